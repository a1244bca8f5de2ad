package coroutines

import kotlinx.coroutines.intrinsics.startUndispatchedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Runs a given suspending [block] of code inside a [TimeoutCoroutine] with a specified [timeout][timeMillis].
 *
 * If the [timeMillis] is non-positive, [TimeoutCancellationException] is thrown immediately.
 *
 * @param timeMillis timeout time in milliseconds.
 */
suspend fun <T> withTimeout(timeMillis: Long, block: suspend CoroutineScope.() -> T): T {
    // A non-positive timeout throws before anything is scheduled, so the block never runs.
    if (timeMillis <= 0L) throw TimeoutCancellationException("Timed out immediately")
    return suspendCoroutineUninterceptedOrReturn { uCont ->
        setupTimeout(TimeoutCoroutine(timeMillis, uCont), block)
    }
}

private fun <U, T: U> setupTimeout(
    coroutine: TimeoutCoroutine<U, T>,
    block: suspend CoroutineScope.() -> T
): Any? {
    // schedule cancellation of this coroutine on time
    val cont = coroutine.uCont
    val context = cont.context
    // The timeout handle is cancelled when the coroutine completes, so a block that finishes early
    // leaves no pending timeout.
    coroutine.cancelFutureOnCompletion(context.delay.invokeOnTimeout(coroutine.timeMillis, coroutine, coroutine.context))
    // start the block undispatched in the timeout coroutine
    return coroutine.startUndispatchedOrReturn(coroutine, block)
}

/**
 * The message carries the timeout, e.g. 500 gives "Timed out waiting for 500 ms".
 */
public fun timeoutException(timeMillis: Long, delay: Delay, coroutine: Job): TimeoutCancellationException {
    return TimeoutCancellationException("Timed out waiting for $timeMillis ms", coroutine)
}

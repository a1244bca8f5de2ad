package coroutines

import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlin.coroutines.Continuation

// resume modes 1 and 2 are the cancellable ones
internal val Int.isCancellableMode get() = this == 1 || this == 2

/**
 * Mode 2 is both cancellable and reusable.
 */
internal val Int.isReusableMode get() = this == 2

/**
 * Dispatches the execution of a [DispatchedTask] according to its [DispatchedTask.resumeMode]
 */
internal fun <T> DispatchedTask<T>.dispatch(mode: Int) {
    val delegate = this.delegate
    // Mode 4 resumes in place, without going through a dispatcher.
    val undispatched = mode == 4
    // The task's own run() is used only for a DispatchedContinuation whose requested mode agrees
    // with resumeMode on cancellability; e.g. requesting mode 0 for a task with resumeMode 1 falls
    // through to resume.
    if (!undispatched && delegate is DispatchedContinuation<*> && mode.isCancellableMode == resumeMode.isCancellableMode) {
        // dispatch directly using this instance's Runnable implementation
        val dispatcher = delegate.dispatcher
        val context = delegate.context
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, this)
        } else {
            // The dispatcher declined to dispatch, so the task runs on the current thread through
            // the unconfined event loop.
            resumeUnconfined()
        }
    } else {
        resume(delegate, undispatched) // careful -- delegate may not be a DispatchedTask
    }
}

/**
 * Executes unconfined continuation in the current coroutine context.
 */
private fun <T> DispatchedTask<T>.resumeUnconfined() {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    if (eventLoop.isUnconfinedLoopActive) {
        // When unconfined loop is active -- dispatch continuation for execution to guarantee serial execution
        eventLoop.dispatchUnconfined(this)
    } else {
        // Otherwise, directly run it in this thread
        eventLoop.incrementUseCount(unconfined = true)
        try {
            resume(delegate, undispatched = true)
            // process the queued unconfined events
            while (eventLoop.processUnconfinedEvent()) { /* loop */ }
        } catch (e: Throwable) {
            // any exception here is treated as fatal
            handleFatalException(e, null)
        } finally {
            eventLoop.decrementUseCount(unconfined = true)
        }
    }
}

/**
 * Resumes delegate continuation via [Continuation.resumeWith], in the continuation's thread context when [undispatched].
 */
internal fun <T> DispatchedTask<T>.resume(delegate: Continuation<T>, undispatched: Boolean) {
    val state = takeState() // NOTE: Must take state in any case, even if cancelled
    val exception = getExceptionalResult(state)
    // Unlike run(), no Job check is made here, so a cancelled job still receives the taken result.
    val result = if (exception != null)
        Result.failure(exception)
    else
        Result.success(getSuccessfulResult(state))
    if (undispatched) {
        // The undispatched path requires a DispatchedContinuation; any other delegate fails this
        // cast.
        val dc = delegate as DispatchedContinuation<T>
        val continuation = dc.continuation
        val countOrElement = dc.countOrElement
        val context = continuation.context
        val oldValue = updateThreadContext(context, countOrElement)
        val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) continuation.updateUndispatchedCompletion(context, oldValue) else null
        try {
            delegate.continuation.resumeWith(result)
        } finally {
            if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                restoreThreadContext(context, oldValue)
            }
        }
    } else {
        // The result goes straight to the delegate, with no thread context switch made here.
        delegate.resumeWith(result)
    }
}

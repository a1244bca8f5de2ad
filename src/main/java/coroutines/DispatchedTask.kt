/*
 * Resumes a coroutine continuation when a dispatcher or scheduler runs the task. Subclasses supply
 * the delegate, takeState to fetch the pending result, and cancelCompletedResult to dispose of a
 * result that is dropped on cancellation. run installs the continuation's thread context, delivers
 * the value, the stored exception or a cancellation cause, restores the context, and reports
 * failures through handleFatalException.
 */
package coroutines

import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlin.coroutines.Continuation
import kotlinx.coroutines.scheduling.SchedulerTask

internal abstract class DispatchedTask<in T>(
    /**
     * The [resumeMode] describes how [delegate] needs to be resumed.
     */
    @JvmField
    public var resumeMode: Int
): SchedulerTask() {
    internal abstract val delegate: Continuation<T>

    /**
     * run calls this once per run even when the job is cancelled, so the subclass can release the
     * stored state.
     */
    internal abstract fun takeState(): Any?

    internal abstract fun cancelCompletedResult(takenState: Any?, cause: Throwable)

    internal open fun getSuccessfulResult(state: Any?): T =
        state as T

    /**
     * A CompletedExceptionally state is a failure and yields its cause; any other state, null
     * included, counts as success.
     */
    internal open fun getExceptionalResult(state: Any?): Throwable? =
        (state as? CompletedExceptionally)?.cause

    public final override fun run() {
        val taskContext = this.taskContext
        var fatalException: Throwable? = null
        try {
            val delegate = delegate as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val countOrElement = delegate.countOrElement
            val context = continuation.context
            // switch to the continuation's thread context while resuming it
            val oldValue = updateThreadContext(context, countOrElement)
            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) continuation.updateUndispatchedCompletion(context, oldValue) else null
            try {
                val state = takeState() // NOTE: Must take state in any case, even if cancelled
                val exception = getExceptionalResult(state)
                // Only a successful result in a cancellable mode (1 or 2) is checked against the
                // Job; an exception is delivered as is.
                val job = if (exception == null && resumeMode.isCancellableMode) context[Job] else null
                // If the job is no longer active, the result becomes a failure with the job's
                // cancellation exception, and cancelCompletedResult can dispose of the dropped
                // value.
                if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    cancelCompletedResult(state, cause)
                    continuation.resumeWith(Result.failure(cause))
                } else {
                    if (exception != null) {
                        continuation.resumeWith(Result.failure(exception))
                    } else {
                        continuation.resumeWith(Result.success(getSuccessfulResult(state)))
                    }
                }
            } finally {
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(context, oldValue)
                }
            }
        } catch (e: Throwable) {
            fatalException = e
        } finally {
            val result = runCatching { taskContext.afterTask() }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }

    /**
     * When both failures exist, the afterTask one is attached as suppressed to the resume one.
     * Either is wrapped in CoroutinesInternalError and handed to exception handling for the
     * delegate's context.
     */
    public fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception === null && finallyException === null) return
        if (exception !== null && finallyException !== null) {
            exception.addSuppressed(finallyException)
        }
        val cause = exception ?: finallyException
        val reason = CoroutinesInternalError("Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
            cause!!
        )
        handleCoroutineException(this.delegate.context, reason)
    }
}

/*
 * Adapts CompletableFuture to ResultCallback. The callback runs on the given executor.
 * CompletionException wrappers from dependent stages are removed, so, for example, a failed
 * thenApply stage delivers its inner IOException. nonCancellable returns a dependent stage, so
 * cancelling it does not cancel the source.
 */
package futures

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.Executor

object FutureHelpers {
    /** Calls the callback on the executor with the future's value, or its unwrapped failure. */
    fun <T> addCallback(future: CompletableFuture<T>, callback: ResultCallback, executor: Executor) {
        // whenCompleteAsync runs the callback on the executor even when the future is already
        // complete; passing Runnable::run runs it on the calling thread.
        future.whenCompleteAsync({ value, failure ->
            if (failure == null) callback.dispatch(value)
            else callback.handleFailure(if (failure is CompletionException) failure.cause ?: failure else failure)
        }, executor)
    }

    /** A future that follows the given one; cancelling it leaves the given one alone. */
    fun <T> nonCancellable(future: CompletableFuture<T>): CompletableFuture<T> = future.thenApply { it }
}

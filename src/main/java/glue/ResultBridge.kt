/*
 * Completes a pending share call by kind. For kind 7 the state comes from the router's owner, and
 * the answer goes only to the result the state still holds. A failed outcome becomes a "Share
 * failed" error carrying the exception's message, and success replies with the share result.
 */
package glue

import app.plugin.TaskRouter
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import messaging.CallResult
import share.ShareCallbackState

/** Hands an outcome back to the caller; kind picks the body. */
class ResultBridge(val kind: Int, val owner: Any?, val target: Any?) {
    fun invoke(outcome: Result<*>) {
        when (kind) {
            7 -> {
                val state = (owner as TaskRouter).owner as ShareCallbackState
                // Compared by identity with pendingResult, so an older call's result that was
                // replaced gets no second answer.
                val result = target as CallResult
                // Only the call still waiting is answered; a superseded one had its answer.
                if (state.pendingResult === result) {
                    outcome.exceptionOrNull()?.let { result.error("Share failed", it.message, null) }
                        ?: result.reply(SharePlusPendingIntent.result)
                    // Cleared and flagged only after answering, so a later completion for this
                    // same result does nothing.
                    state.pendingResult = null
                    state.calledBack.set(true)
                }
            }
        }
    }
}

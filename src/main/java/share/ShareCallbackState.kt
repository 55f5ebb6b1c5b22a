/*
 * Tracks the one share call that is waiting for its answer.
 */
package share

import messaging.CallResult
import java.util.concurrent.atomic.AtomicBoolean

class ShareCallbackState {
    /** True once the last share call has had its answer, or before the first. */
    val calledBack = AtomicBoolean(true)
    /**
     * Holds the call to answer; ResultBridge clears it after answering.
     */
    @Volatile var pendingResult: CallResult? = null
}

package share

import messaging.CallResult
import java.util.concurrent.atomic.AtomicBoolean

class ShareCallbackState {
    /** True while no share call waits for its answer. */
    val callbackPending = AtomicBoolean(true)
    @Volatile var pendingResult: CallResult? = null
}

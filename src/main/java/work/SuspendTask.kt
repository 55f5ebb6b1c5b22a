/*
 * Runs a suspending block chosen by kind, with untyped fields that are cast on use. Kind 13 shares
 * the arguments and passes the share's outcome, success or exception, to the result bridge, so a
 * failed share is reported rather than thrown.
 */
package work

import bridge.ShareService
import glue.ResultBridge
import lambdas.SuspendBlock

/** A suspending block whose kind picks the body; the fields are untyped, as in TaskRouter. */
class SuspendTask(val first: Any?, val second: Any?, val third: Any?, val completion: Any?, val kind: Int) : SuspendBlock {
    /**
     * Any kind other than 13 calls first as a one-argument suspending function with the value; a
     * first of another type throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun invoke(value: Any?): Any? = when (kind) {
        // Shares the call's arguments and hands the outcome to the result bridge.
        13 -> (second as ResultBridge).invoke(runCatching { (first as ShareService).share(third as Map<*, *>) })
        else -> (first as suspend (Any?) -> Any?).invoke(value)
    }
}

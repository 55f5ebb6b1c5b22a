/*
 * Turns the engine's reply into a Boolean for kind 7: a map whose "handled" is exactly true gives
 * true, while null, a missing key or the string "true" give false.
 */
package glue

import adapters.CallbackAdapter
import messaging.MessageReply

/** Takes the engine's reply; kind picks the body. */
class ReplyWrapper(val kind: Int, val target: Any?) : MessageReply {
    override fun reply(reply: Any?) {
        when (kind) {
            // A reply that is null or has no true "handled" counts as not handled.
            7 -> (target as CallbackAdapter).invoke((reply as? Map<*, *>)?.get("handled") == true)
        }
    }
}

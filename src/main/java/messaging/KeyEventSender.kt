/*
 * Declares the engine message channel and its reply callback.
 */
package messaging

/** The engine's message channel, which the host implements; each message is answered through reply. */
fun interface MessageChannel {
    fun send(message: Any?, reply: MessageReply)
}

fun interface MessageReply {
    fun reply(reply: Any?)
}

/**
 * Holds the channel that key event messages are sent through.
 */
class KeyEventSender(val channel: MessageChannel)

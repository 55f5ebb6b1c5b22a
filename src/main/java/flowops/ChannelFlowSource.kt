/*
 * Adapts a receive channel to ValueFlow: iteration suspends until the next element arrives and
 * ends when the channel is closed, and a channel closed with a cause throws that cause to the
 * collector.
 */
package flowops

import flow.FlowSink
import flow.ValueFlow
import kotlinx.coroutines.channels.ReceiveChannel

/** Emits what is sent to the channel until it is closed. */
class ChannelFlowSource(private val channel: ReceiveChannel<Any?>) : ValueFlow {
    override suspend fun runFlow(collector: FlowSink) {
        for (value in channel) collector.emit(value)
    }
}

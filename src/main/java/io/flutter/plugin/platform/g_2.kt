package io.flutter.plugin.platform

import flow.FlowSink
import flow.ValueFlow

/** A flow of the values it is given. */
class g_2(private val values: Iterable<Any?>) : ValueFlow {
    suspend fun m(collector: FlowSink) {
        for (value in values) collector.emit(value)
    }

    override suspend fun runFlow(collector: FlowSink) = m(collector)
}

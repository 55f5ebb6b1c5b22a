/*
 * Defines a small suspending flow model. A ValueFlow pushes values into a FlowSink. Collectors
 * wrap a downstream sink to transform or map each value. collectCatching runs a flow and keeps
 * failures that the flow raised apart from failures that the collector raised.
 */
package flow

import lambdas.SuspendBlock
import refs.ValueHolder
import work.SuspendTask

interface ValueFlow {
    suspend fun runFlow(collector: FlowSink)
}

fun interface FlowSink {
    suspend fun emit(value: Any?)
}

/** One step of a transform: it may emit none, one or more values for each value, keeping state in the holder. */
fun interface TransformStep : SuspendBlock {
    suspend fun transform(state: ValueHolder, sink: FlowSink, value: Any?)
}

class TransformCollector(val holder: ValueHolder, val downstream: FlowSink, val step: TransformStep) : FlowSink {
    /**
     * Every value goes through the same step with the same holder, so state the step stores in the
     * holder lasts from one value to the next.
     */
    override suspend fun emit(value: Any?) = step.transform(holder, downstream, value)
}

/** Passes each value on; kind picks the body. */
class ForwardingCollector(val kind: Int, val downstream: FlowSink, val task: SuspendTask) : FlowSink {
    override suspend fun emit(value: Any?) {
        when (kind) {
            // The task maps the value.
            1 -> downstream.emit(task.invoke(value))
        }
    }
}

object FlowErrors {
    /**
     * Collects the flow into the collector and gives back the flow's failure, or null when it ends;
     * a failure that the collector itself threw is rethrown.
     */
    suspend fun collectCatching(flow: ValueFlow, collector: FlowSink): Throwable? {
        // Remembers the exact exception the collector threw, so the outer catch can tell it from
        // one the flow raised.
        var downstreamFailure: Throwable? = null
        try {
            flow.runFlow { value ->
                try {
                    collector.emit(value)
                } catch (e: Throwable) {
                    downstreamFailure = e
                    // Rethrowing lets the flow stop or handle it before the outer catch sees it.
                    throw e
                }
            }
        } catch (e: Throwable) {
            // Compared by identity: if the flow wraps or replaces the collector's exception, it no
            // longer matches and is returned as the flow's failure.
            if (e === downstreamFailure) throw e
            return e
        }
        return null
    }
}

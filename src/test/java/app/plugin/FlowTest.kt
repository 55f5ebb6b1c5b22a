/*
 * Runs three flow roles built by TaskRouter: a map of each value, a transform whose state lasts
 * across a channel's values, and a catch step. Each test starts its role with runFlow and the
 * shared sink, which appends every emitted value to collected. The test checks collected once
 * runFlow returns.
 */
package app.plugin

import flow.FlowSink
import flow.TransformStep
import flowops.ChannelFlowSource
import glue.CatchAction
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import work.SuspendTask

class FlowTest {
    private val collected = mutableListOf<Any?>()
    private val sink = FlowSink { collected.add(it) }
    private val strictDouble: suspend (Any?) -> Any? = { (it as Int) * 2 }
    /**
     * Upstream is 1 then null. strictDouble maps 1 to 2, then casting null to Int throws
     * NullPointerException, which the catch test expects to receive.
     */
    private val failing = TaskRouter(Host.flowOf(1, null), SuspendTask(strictDouble, null, null, null, 0), 7)

    @Test
    fun mapsEachValue() = runBlocking {
        TaskRouter(Host.flowOf(1, 2), SuspendTask(strictDouble, null, null, null, 0), 7).runFlow(sink)
        assertEquals(listOf(2, 4), collected)
    }

    @Test
    fun transformsWithStateKeptAcrossValues() = runBlocking {
        val channel = Channel<Any?>()
        launch { listOf(1, 2, 3).forEach { channel.send(it) }; channel.close() }
        TaskRouter(ChannelFlowSource(channel), TransformStep { sum, out, v ->
            sum.value = (sum.value as Int? ?: 0) + v as Int
            // The value 2 updates the sum but emits nothing, so the sums 1, 3, 6 become the
            // emissions 1 and 6.
            if (v != 2) out.emit(sum.value)
        }, 6).runFlow(sink)
        assertEquals(listOf(1, 6), collected)
    }

    @Test
    fun catchesTheUpstreamFailureOnly() = runBlocking {
        val fallback = CatchAction { out, failure -> out.emit(failure.javaClass) }
        TaskRouter(failing, fallback, 5).runFlow(sink)
        assertEquals(listOf(2, NullPointerException::class.java), collected)
        val downstream = IllegalStateException()
        // A failure thrown by the downstream collector must come out unchanged and must not reach
        // the catch action.
        val thrown = runCatching { TaskRouter(failing, fallback, 5).runFlow { throw downstream } }
        assertSame(downstream, thrown.exceptionOrNull())
    }
}

/*
 * Checks how the single and dual surface-processor nodes pass an output surface from a future to
 * their processor. A connected surface reaches the processor's outputs on another thread, so the
 * tests poll for it. A processor that was already released closes the surface during connect
 * instead. A failed future only produces a log entry under the DualSurfaceProcessorNode tag.
 */
package app.plugin

import android.util.Log
import dualprocessing.DualSurfaceProcessorCore
import nodes.DualSurfaceProcessorNode
import nodes.SurfaceProcessorNode
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import processing.OutputSpec
import processing.OutputSurface
import processing.SurfaceProcessorCore
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.CompletableFuture.failedFuture

@RunWith(RobolectricTestRunner::class)
class SurfaceTest {
    @Test
    fun eachNodeHandsTheSurfaceToItsProcessor() {
        val single = SurfaceProcessorNode(SurfaceProcessorCore())
        val dual = DualSurfaceProcessorNode(DualSurfaceProcessorCore())
        val surfaces = List(2) { OutputSurface() }
        single.connect(OutputSpec(1), completedFuture(surfaces[0]))
        dual.connect(OutputSpec(1), completedFuture(surfaces[1]))
        Host.await { single.processor.outputs == listOf(surfaces[0]) && dual.processor.outputs == listOf(surfaces[1]) }
        dual.processor.release()
        // Releasing the dual processor is expected to close the surfaces it holds.
        Host.await { surfaces[1].closed }
    }

    @Test
    fun aReleasedProcessorClosesTheSurface() {
        val node = SurfaceProcessorNode(SurfaceProcessorCore())
        node.processor.release()
        val surface = OutputSurface()
        node.connect(OutputSpec(1), completedFuture(surface))
        // Checked at once with no polling, so the close has to happen inside connect.
        assertTrue(surface.closed)
        assertTrue(node.processor.outputs.isEmpty())
    }

    @Test
    fun logsACancelledVideoSurfaceAtDebugAndOtherFailuresAsErrors() {
        val node = DualSurfaceProcessorNode(DualSurfaceProcessorCore())
        node.connect(OutputSpec(2), failedFuture(CancellationException()))
        node.connect(OutputSpec(5), failedFuture(IllegalStateException()))
        val logs = ShadowLog.getLogsForTag("DualSurfaceProcessorNode")
        // A CancellationException is logged at DEBUG and any other failure at ERROR.
        assertEquals(listOf(Log.DEBUG, Log.ERROR), logs.map { it.type })
        // The error line must end with the targets of the spec built from 5, written as names
        // joined by |.
        assertTrue(logs[1].msg.endsWith("Target: PREVIEW|IMAGE_CAPTURE"))
    }
}

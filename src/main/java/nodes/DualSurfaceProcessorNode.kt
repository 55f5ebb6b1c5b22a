package nodes

import app.plugin.TaskRouter
import dualprocessing.DualSurfaceProcessorCore
import futures.FutureHelpers
import processing.OutputSpec
import processing.OutputSurface
import java.util.concurrent.CompletableFuture

/** The dual-processor node. */
class DualSurfaceProcessorNode(val processor: DualSurfaceProcessorCore) {
    /** Routes the surface that the downstream provides to the processor. */
    fun connect(spec: OutputSpec, surface: CompletableFuture<OutputSurface>) =
        FutureHelpers.addCallback(surface, TaskRouter(3, this, spec), Runnable::run)
}

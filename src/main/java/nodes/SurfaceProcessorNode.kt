package nodes

import app.plugin.TaskRouter
import futures.FutureHelpers
import processing.OutputSpec
import processing.OutputSurface
import processing.SurfaceProcessorCore
import java.util.concurrent.CompletableFuture

/** The single-processor node. */
class SurfaceProcessorNode(val processor: SurfaceProcessorCore) {
    /** Routes the surface that the downstream provides to the processor. */
    fun connect(spec: OutputSpec, surface: CompletableFuture<OutputSurface>) =
        FutureHelpers.addCallback(surface, TaskRouter(2, this, spec), Runnable::run)
}

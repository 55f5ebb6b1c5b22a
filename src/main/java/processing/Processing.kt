/*
 * Models surface processing. A downstream asks for targets through OutputSpec. Outputs are added
 * to a SurfaceProcessorCore, whose single thread runs submitted tasks. release marks the processor
 * released, closes every output on that thread after the tasks already queued, and then shuts the
 * thread down.
 */
package processing

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/** What a downstream asks for: the bits of its targets. */
class OutputSpec(val targets: Int)

/** A surface handed to the processor. */
class OutputSurface {
    /**
     * Set only through close; calling close more than once changes nothing.
     */
    @Volatile var closed = false
        private set

    fun close() {
        closed = true
    }
}

/** Processes on its own thread into the output surfaces it holds, until it is released. */
open class SurfaceProcessorCore {
    val released = AtomicBoolean(false)
    /**
     * Copy-on-write because surfaces are added from callback threads while release walks the list
     * on the processor thread.
     */
    val outputs = CopyOnWriteArrayList<OutputSurface>()
    private val thread = Executors.newSingleThreadExecutor()

    /** Runs the task on the processor's thread, or onRejected once the processor is released. */
    fun submit(task: Runnable, onRejected: Runnable) {
        try {
            // released is checked when the task runs, so a task queued before release gets
            // onRejected instead of running.
            thread.execute { if (released.get()) onRejected.run() else task.run() }
        } catch (e: RejectedExecutionException) {
            // After shutdown, execute throws, and onRejected then runs on the caller's thread.
            onRejected.run()
        }
    }

    fun release() {
        // Set before the close task is queued, so every task still waiting sees the processor as
        // released.
        released.set(true)
        // Runs after the tasks already queued, so no queued task writes to a surface that is
        // already closed.
        thread.execute { outputs.forEach(OutputSurface::close) }
        // shutdown lets queued tasks, the close included, finish, and makes later submits go to
        // onRejected.
        thread.shutdown()
    }
}

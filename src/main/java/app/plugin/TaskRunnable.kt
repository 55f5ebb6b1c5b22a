/*
 * Runs one deferred step on a thread chosen by the caller. It can add a surface to a processor,
 * hand a runnable to an executor, or deliver an audio amplitude or error to a callback. A kind
 * with no branch does nothing.
 */
package app.plugin

import audio.AudioCallback
import audio.AudioInput
import processing.OutputSurface
import processing.SurfaceProcessorCore
import java.util.concurrent.Executor

/** A Runnable whose kind picks the body; owner and target depend on the caller, as in TaskRouter. */
class TaskRunnable(val kind: Int, val owner: Any?, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // The single (4) and the dual (8) processor take the surface as one of their outputs.
            4, 8 -> (owner as SurfaceProcessorCore).outputs.add(target as OutputSurface)
            // Re-posts the target to the owner executor, so the target runs on that executor's
            // thread, not on the thread running this one.
            13 -> (owner as Executor).execute(target as Runnable)
            // Reads the amplitude when this runs, not when it was posted, so a value written in
            // between is the one delivered.
            24 -> (target as AudioCallback).onAmplitude((owner as AudioInput).amplitude)
            25 -> (owner as AudioCallback).onError(target as Throwable)
        }
    }
}

/*
 * Runs camera callbacks on one HandlerThread, started when the object is built.
 */
package camera

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.Executor

/** The one thread that camera callbacks run on. */
class CameraThreads {
    private val thread = HandlerThread("CameraThread").apply { start() }
    private val handler by lazy { Handler(thread.looper) }
    /**
     * Each runnable is posted to the handler, so runnables run one at a time on the camera thread,
     * in the order they were posted.
     */
    val executorLazy: Lazy<Executor> = lazy { Executor { handler.post(it) } }

    fun handler() = handler
}

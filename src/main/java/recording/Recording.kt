/*
 * Holds the recording states, a recording handle that collects status events, and the encoder
 * setup path. EncoderSetup creates an EncoderSession, stores it on the recorder and configures it.
 * The outcome goes to a kind-15 router on the recorder's serial executor. EncoderSession completes
 * readyToReleaseFuture with its encoder, or with null when configuring failed before an encoder
 * existed.
 */
package recording

import android.media.MediaFormat
import android.view.Surface
import app.plugin.TaskRouter
import encoding.MediaEncoder
import futures.FutureHelpers
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ScheduledFuture

/** The recorder's states, in the order that TaskRouter's branches follow. */
enum class RecorderState { CONFIGURING, PENDING_RECORDING, PENDING_PAUSED, IDLING, RECORDING, PAUSED, STOPPING, RESETTING, ERROR }

data class StatusEvent(val outputOptions: Any?, val stats: Long)

/** One recording, as its owner sees it: the status events it was given and the error it ended with. */
class RecordingHandle(val outputOptions: Any?, val persistent: Boolean) {
    val events = mutableListOf<StatusEvent>()
    @Volatile var finalizedError: Int? = null

    /** An event equal to the last one is dropped unless forced. */
    fun updateStatus(event: StatusEvent, force: Boolean) {
        // Compares by data class equality: an event with the same options and stats as the last
        // one is skipped, so, for example, two updates with stats 0 add one event unless force is
        // true.
        if (force || events.lastOrNull() != event) events.add(event)
    }
}

/** One encoder made from a format: its input surface, once ready, and the release of the encoder. */
class EncoderSession(private val format: MediaFormat) {
    lateinit var encoder: MediaEncoder
    /** 4 once the encoder's input surface is ready. */
    @Volatile var status = 0
    var surface: Surface? = null
    val readyToReleaseFuture = CompletableFuture<MediaEncoder?>()

    /**
     * Status becomes 4 only after the encoder and its surface exist.
     */
    fun configure(): CompletableFuture<MediaEncoder> = try {
        encoder = MediaEncoder(format)
        surface = encoder.inputSurface
        status = 4
        CompletableFuture.completedFuture(encoder)
    } catch (e: IllegalArgumentException) {
        // An invalid format gives a failed future instead of throwing, so the failure reaches the
        // router's failure path.
        CompletableFuture.failedFuture(e)
    }

    fun release() {
        // Only the first call completes the future; later calls change nothing.
        readyToReleaseFuture.complete(if (::encoder.isInitialized) encoder else null)
    }
}

/** Sets up the recorder's video encoder, trying again after a failure up to maxAttempts times. */
class EncoderSetup(val recorder: VideoRecorder, private val format: MediaFormat, val maxAttempts: Int) {
    var attempts = 0
    var retryFuture: ScheduledFuture<*>? = null

    fun setup() {
        val session = EncoderSession(format)
        // Every attempt replaces the recorder's setupSession with a new session, so
        // releaseCurrentEncoder acts on the latest one.
        recorder.setupSession = session
        // The outcome is handled on the serial executor, in order with the recorder's other
        // encoder work.
        FutureHelpers.addCallback(session.configure(), TaskRouter(15, this, session), recorder.serialExecutor)
    }
}

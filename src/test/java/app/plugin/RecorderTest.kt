/*
 * Drives VideoRecorder through EncoderSetup and checks the recorder state, the encoder state and
 * the recording events that follow. setUp runs the setup and then waits on an empty task submitted
 * to serialExecutor, so that work queued before it has run and the asserts can read state without
 * polling. Only the retry and release tests poll with Host.await, because their work ends later.
 */
package app.plugin

import android.media.MediaFormat
import encoding.MediaEncoder
import executors.SharedExecutors
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import recording.EncoderSession
import recording.EncoderSetup
import recording.RecorderState
import recording.RecordingHandle
import recording.VideoRecorder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    private val recorder = VideoRecorder()
    private val recording = RecordingHandle("out.mp4", false)
    /**
     * The bit rate of 9 is expected to appear in encoderInfoState next to the 640 x 480 size.
     */
    private val format = MediaFormat.createVideoFormat("video/avc", 640, 480).apply { setInteger(MediaFormat.KEY_BIT_RATE, 9) }

    private fun setUp(format: MediaFormat, attempts: Int = 1): EncoderSetup {
        val setup = EncoderSetup(recorder, format, attempts)
        setup.setup()
        recorder.serialExecutor.submit {}.get()
        return setup
    }

    @Test
    fun setupStartsThePendingRecordingOnTheNewEncoder() {
        recorder.start(recording)
        // Starting with no encoder set up leaves the recording pending.
        assertEquals(RecorderState.PENDING_RECORDING, recorder.state)
        setUp(format)
        assertEquals(RecorderState.RECORDING, recorder.state)
        assertSame(recording, recorder.activeRecording)
        assertEquals("STARTED", recorder.videoEncoder.state)
        // The surface reported out must be the same object as the setup session's surface.
        assertSame(recorder.setupSession.surface, recorder.reportedSurface)
        assertEquals(mapOf("width" to 640, "height" to 480, "bitrate" to 9), recorder.encoderInfoState.value)
        assertEquals(1, recording.events.size)
    }

    @Test
    fun aPendingPausedRecordingStartsPaused() {
        recorder.start(recording)
        // A pause while still pending is expected to carry over, so the new encoder starts paused.
        recorder.setState(RecorderState.PENDING_PAUSED)
        setUp(format)
        assertEquals(RecorderState.PAUSED, recorder.state)
        assertEquals("PAUSED", recorder.videoEncoder.state)
    }

    @Test
    fun failingSetupsRetryThenEndInError() {
        recorder.start(recording)
        // An empty MediaFormat fails every setup. With 2 attempts it tries twice and then ends in
        // ERROR with error code -1, and the recording is finalized with 7.
        val setup = setUp(MediaFormat(), 2)
        Host.await { recording.finalizedError != null }
        assertEquals(2, setup.attempts)
        assertEquals(listOf(RecorderState.ERROR, -1, 7), listOf(recorder.state, recorder.errorCode, recording.finalizedError))
    }

    @Test
    fun releasesTheEncoderWhenItsSessionIsReady() {
        setUp(format)
        // With no recording started, setup leaves the recorder idling.
        assertEquals(RecorderState.IDLING, recorder.state)
        val encoder = recorder.videoEncoder
        recorder.releaseCurrentEncoder()
        Host.await { recorder.encoderSession != null }
        assertEquals("RELEASED", encoder.state)
        assertNull(recorder.reportedSurface)
    }

    @Test
    fun leavesAnEncoderAloneThatIsNoLongerCurrent() {
        setUp(format)
        val old = MediaEncoder(format)
        // A release scheduled a minute out, so the test can see whether the dispatch cancels it.
        recorder.releaseFuture = SharedExecutors.scheduler().schedule({}, 1, TimeUnit.MINUTES)
        // Dispatching an encoder that is not the recorder's current one is expected to leave it
        // CONFIGURED and to cancel the pending release.
        TaskRouter(13, recorder, EncoderSession(format)).dispatch(old)
        assertEquals(listOf("CONFIGURED", true), listOf(old.state, recorder.releaseFuture.isCancelled))
    }
}

/*
 * Pumps audio into encoder buffers. start picks the device stream or, when it fails to start, the
 * silent stream, then asks for the first buffer. Each buffer request goes through the source's
 * future to a callback on the executor. The state flags are volatile because the caller's thread
 * and the executor thread both read and write them.
 */
package audio

import app.plugin.TaskRouter
import encoding.BufferSource
import futures.FutureHelpers
import java.util.concurrent.Executor

interface AudioCallback {
    fun onAmplitude(amplitude: Double)
    fun onError(error: Throwable)
}

/**
 * Fills the buffers of a buffer source with audio from the device stream, or with silence while the
 * device stream will not start; each buffer comes back to a kind-14 TaskRouter on the executor.
 */
class AudioInput(
    val deviceStream: AudioStream,
    val audioFormat: Int,
    sampleRate: Int,
    val retryIntervalNs: Long,
    private val executor: Executor,
    val callbackExecutor: Executor?,
    val callback: AudioCallback?
) {
    /**
     * Paces at sampleRate with 16-bit mono samples; it is started only when the device stream
     * fails to start.
     */
    val silentStream = SilentStream(sampleRate)
    @Volatile var bufferProvider: BufferSource? = null
    @Volatile var isSending = false
    @Volatile var muted = false
    @Volatile var retryPending = false
    var retryStartTime = 0L
    var silenceBytes: ByteArray? = null
    var lastAmplitudeTimestamp = 0L
    /**
     * Read by the kind-24 TaskRunnable when it reports the amplitude to the callback.
     */
    @Volatile var amplitude = 0.0

    fun start(source: BufferSource) {
        bufferProvider = source
        try {
            // On success the silent stream stays stopped and no retry is pending.
            deviceStream.start()
        } catch (e: StreamStartException) {
            silentStream.start()
            retryPending = true
            // Stores when the silent fallback began, so later code can measure the time since then
            // against retryIntervalNs.
            retryStartTime = System.nanoTime()
        }
        // Set before the first request, so the buffer callback already sees the input as sending.
        isSending = true
        requestNextBuffer()
    }

    fun stop() {
        isSending = false
        deviceStream.stop()
        silentStream.stop()
    }

    fun requestNextBuffer() {
        // With no buffer source, no buffer is requested, and the buffer chain stops here.
        val source = bufferProvider ?: return
        // The router receives the source that made this request; the tests expect a buffer whose
        // source is no longer bufferProvider to be cancelled and not submitted.
        FutureHelpers.addCallback(source.acquireBuffer(), TaskRouter(14, this, source), executor)
    }
}

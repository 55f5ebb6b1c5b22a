/*
 * Tests AudioInput under Robolectric, with the host's microphone stubbed. The tests cover filling
 * buffers and reporting the amplitude, muting, falling back to silence until the device stream
 * starts, and dropping a buffer that came from a replaced source. They also check which failures
 * reach the callback. Each buffer is 64 bytes, which is 32 16-bit samples, or 4 ms at 8000 Hz.
 */
package app.plugin

import android.media.AudioFormat
import audio.AudioCallback
import audio.AudioInput
import audio.AudioStream
import audio.DeviceStream
import audio.ReadResult
import audio.StreamStartException
import encoding.BufferSource
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val heard = mutableListOf<Any>()
    private val callback = object : AudioCallback {
        override fun onAmplitude(amplitude: Double) { heard.add(amplitude) }
        override fun onError(error: Throwable) { heard.add(error) }
    }
    private val source = BufferSource(64)

    init {
        Host.sineMicrophone()
    }

    /**
     * The callback executor is Runnable::run, so callbacks add to heard on the worker thread
     * before the next step, and each input gets its own worker thread.
     */
    private fun input(stream: AudioStream = DeviceStream(8000, AudioFormat.ENCODING_PCM_16BIT), retryNs: Long = 0) =
        AudioInput(stream, AudioFormat.ENCODING_PCM_16BIT, 8000, retryNs, Executors.newSingleThreadExecutor(), Runnable::run, callback)

    @Test
    fun fillsBuffersFromTheMicrophoneAndReportsTheAmplitude() {
        val input = input()
        input.start(source)
        // take blocks until a buffer is submitted; the order is set again so the short view reads
        // samples in native order.
        val buffer = source.submitted.take().byteBuffer.order(ByteOrder.nativeOrder())
        // Waits for a second buffer, yet exactly one amplitude report is expected.
        source.submitted.take()
        input.stop()
        assertEquals(64, buffer.remaining())
        // Sample 1 must match 16384 × sin(1/5), truncated by toInt.
        assertEquals((16384 * sin(1 / 5.0)).toInt().toShort(), buffer.asShortBuffer()[1])
        assertEquals(0.5, heard[0] as Double, 0.01)
        assertEquals(1, heard.size)
    }

    @Test
    fun mutedBuffersHoldZeros() {
        val input = input()
        // Set before start, so the very first buffer is already muted.
        input.muted = true
        input.start(source)
        val buffer = source.submitted.take().byteBuffer
        input.stop()
        assertEquals(64, buffer.remaining())
        assertTrue(ByteArray(64).contentEquals(ByteArray(64).also { buffer.get(it) }))
    }

    @Test
    fun readsSilenceUntilTheDeviceStreamStarts() {
        var tries = 0
        val input = input(object : AudioStream {
            // Tries 1 and 2 throw, and try 3 succeeds; the call from start counts as try 1.
            override fun start() { if (++tries < 3) throw StreamStartException("busy") }
            override fun stop() {}
            override fun read(buffer: ByteBuffer) = ReadResult(buffer.remaining().also { buffer.duplicate().put(ByteArray(it) { 7 }) }, System.nanoTime())
        })
        input.start(source)
        // The first buffer comes from the silent stream, so it starts with a zero byte.
        assertEquals(0.toByte(), source.submitted.take().byteBuffer.get())
        // A retry interval of 0 lets the retry happen as soon as the input checks for it.
        Host.await { !input.retryPending }
        Host.await { source.submitted.any { it.byteBuffer.get() == 7.toByte() } }
        input.stop()
        // Expects exactly two retries after the failed start, with none after the device stream
        // started.
        assertEquals(3, tries)
    }

    @Test
    fun cancelsABufferOfAReplacedSource() {
        val input = input()
        // isSending is true, so only the source mismatch can explain the cancellation.
        input.isSending = true
        // The provider is a different BufferSource from the one given to the router.
        input.bufferProvider = BufferSource(64)
        val buffer = source.acquireBuffer().get()
        // Calls the router directly with a buffer from the replaced source, and expects that
        // buffer to be cancelled and not submitted.
        TaskRouter(14, input, source).dispatch(buffer)
        assertTrue(buffer.terminated.get())
        assertTrue(source.submitted.isEmpty())
    }

    @Test
    fun reportsFailuresOtherThanAnInactiveProvider() {
        val input = input()
        input.bufferProvider = source
        val failure = RuntimeException()
        // An IllegalStateException is expected to be dropped; only the RuntimeException should
        // reach the callback.
        TaskRouter(14, input, source).handleFailure(IllegalStateException())
        TaskRouter(14, input, source).handleFailure(failure)
        assertEquals(listOf(failure), heard)
    }
}

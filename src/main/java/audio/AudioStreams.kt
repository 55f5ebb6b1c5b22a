/*
 * Provides the two audio sources that AudioInput reads from. DeviceStream records the microphone
 * through AudioRecord. SilentStream gives zeros, taking as long as real audio of the same size
 * would. Both fill the buffer from its position without moving it, and report how many bytes they
 * wrote and when.
 */
package audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class StreamStartException(message: String) : Exception(message)

/** The bytes read and the time of the read in ns. */
class ReadResult(val size: Int, val timestampNs: Long)

interface AudioStream {
    fun start()
    fun stop()
    fun read(buffer: ByteBuffer): ReadResult
}

/** Reads the microphone, mono, at the given rate and encoding. */
class DeviceStream(private val sampleRate: Int, private val audioFormat: Int) : AudioStream {
    private var record: AudioRecord? = null

    @SuppressLint("MissingPermission")
    override fun start() {
        // The record gets twice the platform's minimum buffer size for this rate and format.
        val size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, audioFormat)
        val started = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, audioFormat, size * 2)
        // A record that failed to initialize is released at once, and the StreamStartException
        // tells AudioInput to fall back to the silent stream.
        if (started.state != AudioRecord.STATE_INITIALIZED) {
            started.release()
            throw StreamStartException("The audio record could not be initialized")
        }
        started.startRecording()
        record = started
    }

    /**
     * Calling stop a second time, or before start, does nothing, because record is then null.
     */
    override fun stop() {
        record?.release()
        record = null
    }

    /**
     * The size is AudioRecord's return value, so it can be below remaining or a negative error
     * code.
     */
    override fun read(buffer: ByteBuffer) = ReadResult(record!!.read(buffer, buffer.remaining()), System.nanoTime())
}

/** Reads zeros at the pace of a real stream of 16-bit mono samples. */
class SilentStream(private val sampleRate: Int) : AudioStream {
    val started = AtomicBoolean(false)

    override fun start() = started.set(true)

    override fun stop() = started.set(false)

    override fun read(buffer: ByteBuffer): ReadResult {
        val size = buffer.remaining()
        // Sleeps as long as real 16-bit mono audio of this size would take: 64 bytes at 8000 Hz is
        // 64 × 1000 / 16000 = 4 ms. Integer division makes any size under 16 bytes sleep 0 ms.
        Thread.sleep(size * 1000L / (sampleRate * 2))
        // Writes zeros through a duplicate, so the caller's buffer keeps its position and all size
        // bytes stay readable.
        buffer.duplicate().put(ByteArray(size))
        return ReadResult(size, System.nanoTime())
    }
}

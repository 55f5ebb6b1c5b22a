/*
 * Test helpers shared by the example and the tests: registering the two key-store providers,
 * feeding Robolectric's AudioRecord a fixed sine, building a ValueFlow from fixed values, and
 * polling until a condition holds. Answers records every CallResult outcome in a blocking queue,
 * so a test can take() an answer even when it arrives on another thread.
 */
package app.plugin

import androidkeystore.AndroidKeyStoreProvider
import androidkeystore.CipherProvider
import flow.FlowSink
import flow.ValueFlow
import messaging.CallResult
import org.robolectric.shadows.ShadowAudioRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.Security
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.sin

/** The host's part that the example and the tests share. */
object Host {
    fun registerKeyStore() {
        Security.addProvider(AndroidKeyStoreProvider())
        Security.addProvider(CipherProvider())
    }

    /** The microphone hears a sine of peak 16384: sample n is 16384 sin(n / 5). */
    fun sineMicrophone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInDirectBuffer(buffer: ByteBuffer, size: Int, blocking: Boolean): Int {
            // Samples are 16-bit, so size bytes hold size / 2 samples. The index restarts at 0 on
            // every read, so each buffer begins the sine again.
            val samples = buffer.order(ByteOrder.nativeOrder()).asShortBuffer()
            repeat(size / 2) { samples.put((16384 * sin(it / 5.0)).toInt().toShort()) }
            return size
        }
    })

    fun flowOf(vararg values: Any?) = object : ValueFlow {
        override suspend fun runFlow(collector: FlowSink) = values.forEach { collector.emit(it) }
    }

    fun await(condition: () -> Boolean) {
        // Polls every 5 ms and throws IllegalStateException after 5 seconds.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(5)
        }
    }
}

/** The answers that a method call got, in order. */
class Answers : CallResult, LinkedBlockingQueue<Any?>() {
    override fun reply(value: Any?) { add(value) }
    /**
     * Keeps only the error code and drops the message and details.
     */
    override fun error(code: String, message: String?, details: Any?) { add(code) }
    override fun notImplemented() { add("not implemented") }
}

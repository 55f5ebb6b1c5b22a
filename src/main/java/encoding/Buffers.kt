/*
 * Models the encoder's input queue. BufferSource hands out a new native-order direct buffer for
 * every acquire. An InputBuffer reaches the source's submitted queue only through its first
 * submit, and never after it has been cancelled.
 */
package encoding

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/** The encoder's input: hands out buffers of the given size and takes the submitted ones. */
class BufferSource(private val bufferSize: Int) {
    val submitted = LinkedBlockingQueue<InputBuffer>()

    /**
     * The future is already complete, so callbacks added to it run as soon as they are added;
     * every call allocates a new buffer.
     */
    fun acquireBuffer(): CompletableFuture<InputBuffer> =
        CompletableFuture.completedFuture(InputBuffer(this, ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.nativeOrder())))
}

class InputBuffer(private val source: BufferSource, val byteBuffer: ByteBuffer) {
    /** Set once the buffer is submitted or cancelled. */
    val terminated = AtomicBoolean(false)
    var presentationTimeUs = 0L

    fun setTimestampUs(us: Long) {
        presentationTimeUs = us
    }

    fun submit() {
        // compareAndSet lets only the first submit enqueue: a second submit, or a submit after
        // cancel, adds nothing.
        if (terminated.compareAndSet(false, true)) source.submitted.add(this)
    }

    fun cancel() {
        // Cancelling does not take back a buffer that was already submitted; it only blocks a
        // later submit.
        terminated.set(true)
    }
}

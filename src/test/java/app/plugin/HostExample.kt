package app.plugin

import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.AudioFormat
import android.media.MediaFormat
import android.view.KeyEvent
import audio.AudioCallback
import audio.AudioInput
import audio.DeviceStream
import bridge.Completion
import bridge.Invocation
import bridge.ShareService
import camera.CameraThreads
import dualprocessing.DualSurfaceProcessorCore
import encoding.BufferSource
import flow.FlowSink
import flowops.ChannelFlowSource
import glue.CatchAction
import io.flutter.plugin.platform.g_2
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import messaging.CallResult
import messaging.KeyEventSender
import messaging.MessageChannelProxy
import nodes.ProcessorNode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import processing.OutputSpec
import processing.OutputSurface
import processing.SurfaceProcessorCore
import recording.EncoderSetup
import recording.RecordingHandle
import recording.VideoRecorder
import securestorage.SecureStorageState
import securestorage.StorageCipherFactory
import securestorage.StorageOptions
import share.ShareCallbackState
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import kotlin.math.sin

/** The host: builds each role the way the program joins it, feeds it input and prints the result. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        Host.registerKeyStore()
        val keys = TaskRouter(app, StorageOptions("example"))
        val aes = KeyGenerator.getInstance("AES").generateKey()
        println("kind 12: wrap and unwrap an AES key under ${keys.target} -> same key: ${keys.unwrapKey(keys.wrapKey(aes)) == aes}")

        app.getSharedPreferences("FlutterSecureStorageConfiguration:example", 0).edit().putString("own", "1").commit()
        app.getSharedPreferences("FlutterSecureStorageConfiguration", 0).edit().putString("shared", "2").commit()
        val prefs = TaskRouter(app, "example")
        println("kind 10: read own, shared, missing -> ${prefs.readPreference("own")}, ${prefs.readPreference("shared")}, ${prefs.readPreference("missing")}")

        val state = SecureStorageState(app, StorageCipherFactory())
        val answers = mutableListOf<Any?>()
        val completion = object : Completion {
            override fun complete(result: Any?) { answers.add("complete") }
            override fun fail(exception: Exception) { answers.add("fail: ${exception.cause ?: exception}") }
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        TaskRouter(9, state, completion).dispatch(BiometricPrompt.AuthenticationResult(BiometricPrompt.CryptoObject(cipher), 0))
        TaskRouter(9, state, completion).dispatch(BiometricPrompt.AuthenticationResult(null, 0))
        println("kind 9: unlock with a cipher, then with none -> $answers, storage cipher set: ${state.storageCipher?.cipher === cipher}")

        val answer = CompletableFuture<Any?>()
        val result = object : CallResult {
            override fun reply(value: Any?) { answer.complete(value) }
            override fun error(code: String, message: String?, details: Any?) { answer.complete("$code: $message") }
            override fun notImplemented() { answer.complete("not implemented") }
        }
        TaskRouter(ShareService(app), ShareCallbackState())
            .onShareMethodCall(Invocation("share", mapOf("text" to "Hello", "subject" to "Greeting")), result)
        val answered = answer.get()
        val chooser = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        println("kind 16: share Hello/Greeting -> chooser text ${chooser.getStringExtra(Intent.EXTRA_TEXT)}, answer \"$answered\"")

        val sent = mutableListOf<String>()
        val sender = TaskRouter(KeyEventSender { message, reply ->
            val type = (message as Map<*, *>)["type"]
            sent.add("$type ${message["character"]}")
            reply.reply(mapOf("handled" to (type == "keydown")))
        })
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            sender.sendKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_A)) { sent.add("handled=$it") }
        }
        println("kind 18: A down, A up -> $sent")

        val single = MessageChannelProxy(SurfaceProcessorCore())
        val dual = ProcessorNode(DualSurfaceProcessorCore())
        single.connect(OutputSpec(1), CompletableFuture.completedFuture(OutputSurface()))
        dual.connect(OutputSpec(2), CompletableFuture.completedFuture(OutputSurface()))
        Host.await { single.processor.outputs.size == 1 && dual.processor.outputs.size == 1 }
        single.processor.release()
        val late = OutputSurface()
        single.connect(OutputSpec(1), CompletableFuture.completedFuture(late))
        println("kinds 2, 3: one surface to each node -> outputs ${single.processor.outputs.size}, ${dual.processor.outputs.size}; after release a surface is closed: ${late.closed}")

        val recorder = VideoRecorder()
        val recording = RecordingHandle("example.mp4", false)
        recorder.start(recording)
        EncoderSetup(recorder, MediaFormat.createVideoFormat("video/avc", 640, 480), 1).setup()
        Host.await { recorder.videoEncoder != null }
        recorder.serialExecutor.submit {}.get()
        println("kind 15: set up with a pending recording -> ${recorder.state}, encoder ${recorder.videoEncoder.state}")
        recorder.releaseCurrentEncoder()
        Host.await { recorder.videoEncoder.state == "RELEASED" }
        println("kind 13: release the encoder -> encoder ${recorder.videoEncoder.state}")
        val broken = VideoRecorder()
        val waiting = RecordingHandle("broken.mp4", false)
        broken.start(waiting)
        EncoderSetup(broken, MediaFormat(), 2).setup()
        Host.await { waiting.finalizedError != null }
        println("kind 15: set up with a format that cannot be encoded -> ${broken.state}, error ${broken.errorCode}, recording finalized with ${waiting.finalizedError}")

        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            override fun readInDirectBuffer(buffer: ByteBuffer, size: Int, blocking: Boolean): Int {
                val samples = buffer.order(ByteOrder.nativeOrder()).asShortBuffer()
                repeat(size / 2) { samples.put((16384 * sin(t++ / 10.0)).toInt().toShort()) }
                return size
            }
        })
        var heard = 0.0
        val input = AudioInput(DeviceStream(8000, AudioFormat.ENCODING_PCM_16BIT), AudioFormat.ENCODING_PCM_16BIT, 8000,
            1_000_000_000L, Executors.newSingleThreadExecutor(), Runnable::run, object : AudioCallback {
                override fun onAmplitude(amplitude: Double) { heard = amplitude }
                override fun onError(error: Throwable) {}
            })
        val source = BufferSource(1024)
        input.start(source)
        val buffers = List(3) { source.submitted.take() }
        input.stop()
        println("kind 14: a sine of peak 16384 as the microphone -> buffers ${buffers.map { it.byteBuffer.remaining() }}, amplitude %.2f".format(heard))

        val manager = app.getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val opened = CompletableFuture<String>()
        TaskRouter({ manager }, CameraThreads()).openCamera("0", object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) { opened.complete(camera.id) }
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) {}
        })
        println("kind 8: open camera 0 -> opened ${opened.get()}")

        val pair = TaskRouter(1)
        val router = pair.owner as TaskRouter
        val events = mutableListOf<String>()
        (router.owner as atomics.AtomicValue).value = List(2) { n ->
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) { events.add("$n configured") }
                override fun onConfigureFailed(session: CameraCaptureSession) { events.add("$n failed") }
                override fun onClosed(session: CameraCaptureSession) { events.add("$n closed") }
            }
        }
        router.notifyConfigured("0"); router.notifyConfigureFailed("0"); router.notifyClosed("0")
        println("kinds 0, 1: two listeners, three events -> $events")

        runBlocking {
            val mapped = mutableListOf<Any?>()
            val times10: suspend (Any?) -> Any? = { (it as Int) * 10 }
            TaskRouter(g_2(listOf(1, 2, 3)), work.SuspendTask(times10, null, null, null, 0), 7).runFlow { mapped.add(it) }
            println("kind 7: map 1, 2, 3 by *10 -> $mapped")
            val channel = Channel<Any?>()
            launch { for (v in listOf(1, 2, 3)) channel.send(v); channel.close() }
            val sums = mutableListOf<Any?>()
            TaskRouter(ChannelFlowSource(channel), flow.TransformStep { sum, sink, v ->
                sum.value = (sum.value as Int? ?: 0) + v as Int
                sink.emit(sum.value)
            }, 6).runFlow { sums.add(it) }
            println("kind 6: running sum of a channel's 1, 2, 3 -> $sums")
            val caught = mutableListOf<Any?>()
            val strict: suspend (Any?) -> Any? = { it!! }
            val failing = TaskRouter(g_2(listOf(1, null)), work.SuspendTask(strict, null, null, null, 0), 7)
            TaskRouter(failing, CatchAction { sink, failure -> sink.emit("fallback after ${failure.javaClass.simpleName}") }, 5)
                .runFlow(FlowSink { caught.add(it) })
            println("kind 5: catch an upstream that fails on its second value -> $caught")
        }
    }
}

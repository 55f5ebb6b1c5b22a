/*
 * Runs each role once, wired the way the program joins it, and prints one line per kind, so the
 * output shows behaviour end to end without asserting it. The roles share only the Robolectric
 * application and the key-store providers registered first. Each block builds its own TaskRouter
 * with the constructor for its role, feeds it input, and reads the result back from callbacks,
 * queues, futures or shadows. Blocks whose work runs on other threads wait with Host.await, a
 * blocking take or a future before printing.
 */
package app.plugin

import android.content.Intent
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult
import android.hardware.biometrics.BiometricPrompt.CryptoObject
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.AudioFormat.ENCODING_PCM_16BIT
import android.media.MediaFormat
import android.view.KeyEvent
import atomics.AtomicValue
import audio.AudioCallback
import audio.AudioInput
import audio.DeviceStream
import bridge.Completion
import bridge.Invocation
import bridge.ShareService
import camera.CameraThreads
import dualprocessing.DualSurfaceProcessorCore
import encoding.BufferSource
import flow.TransformStep
import flowops.ChannelFlowSource
import glue.CatchAction
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import messaging.KeyEventSender
import nodes.DualSurfaceProcessorNode
import nodes.SurfaceProcessorNode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
import work.SuspendTask
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

/** The host: builds each role the way the program joins it, feeds it input and prints the result. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // Registers the AndroidKeyStore providers before the key-wrapping router below is built.
        Host.registerKeyStore()
        val keys = TaskRouter(app, StorageOptions("example"))
        val aes = KeyGenerator.getInstance("AES").generateKey()
        // Wrapping and then unwrapping the same AES key is expected to give an equal key, so this
        // prints true.
        println("kind 12: wrap, unwrap an AES key -> same key: ${keys.unwrapKey(keys.wrapKey(aes)) == aes}")

        app.getSharedPreferences("FlutterSecureStorageConfiguration:example", 0).edit().putString("own", "1").commit()
        // The named file has the storage name after a colon and the plain file is shared. So own
        // is read from the first file, shared from the second, and missing gives null: the line
        // prints [1, 2, null].
        app.getSharedPreferences("FlutterSecureStorageConfiguration", 0).edit().putString("shared", "2").commit()
        val prefs = TaskRouter(app, "example")
        println("kind 10: read own, shared, missing -> ${listOf("own", "shared", "missing").map(prefs::readPreference)}")

        val state = SecureStorageState(app, StorageCipherFactory())
        val outcomes = mutableListOf<String>()
        val completion = object : Completion {
            override fun complete(result: Any?) { outcomes.add("complete") }
            override fun fail(exception: Exception) { outcomes.add("fail") }
        }
        // A result that carries a cipher completes, and the one without a crypto object fails, so
        // the list reads [complete, fail].
        TaskRouter(9, state, completion).dispatch(AuthenticationResult(CryptoObject(Cipher.getInstance("AES/GCM/NoPadding")), 0))
        TaskRouter(9, state, completion).dispatch(AuthenticationResult(null, 0))
        println("kind 9: unlock with a cipher, with none -> $outcomes")

        val answers = Answers()
        TaskRouter(ShareService(app), ShareCallbackState())
            .onShareMethodCall(Invocation("share", mapOf("text" to "Hello", "subject" to "Hi")), answers)
        // Blocks until the share call answers.
        val answer = answers.take()
        // The started activity is a chooser, and the send intent it wraps carries the shared text.
        val chooser = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        println("kind 16: share Hello -> chooser text ${chooser.getStringExtra(Intent.EXTRA_TEXT)}, answer \"$answer\"")

        val sent = mutableListOf<String>()
        val sender = TaskRouter(KeyEventSender { message, reply ->
            val type = (message as Map<*, *>)["type"]
            sent.add("$type ${message["character"]}")
            // Only a keydown message is answered as handled, so the down event reports
            // handled=true and the up event reports handled=false.
            reply.reply(mapOf("handled" to (type == "keydown")))
        })
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) sender.sendKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_A)) { sent.add("handled=$it") }
        println("kind 18: A down, A up -> $sent")

        val single = SurfaceProcessorNode(SurfaceProcessorCore())
        val dual = DualSurfaceProcessorNode(DualSurfaceProcessorCore())
        single.connect(OutputSpec(1), completedFuture(OutputSurface()))
        dual.connect(OutputSpec(2), completedFuture(OutputSurface()))
        // Connecting finishes on another thread, so wait until each processor holds one output
        // before releasing.
        Host.await { single.processor.outputs.size + dual.processor.outputs.size == 2 }
        single.processor.release()
        val late = OutputSurface()
        // A surface connected after the release is expected to be closed instead of added to
        // outputs.
        single.connect(OutputSpec(1), completedFuture(late))
        println("kinds 2, 3: a surface to each node -> outputs 1, 1; to a released one -> closed: ${late.closed}")

        // The first format is a valid 640 x 480 AVC one and the second is empty, which makes setup
        // fail. The loop breaks when no encoder is left to release.
        for (format in listOf(MediaFormat.createVideoFormat("video/avc", 640, 480), MediaFormat())) {
            val recorder = VideoRecorder()
            val recording = RecordingHandle("out.mp4", false)
            recorder.start(recording)
            EncoderSetup(recorder, format, 2).setup()
            Host.await { recorder.state.ordinal > 2 }
            // Waiting on an empty task submitted to serialExecutor lets work queued ahead of it
            // run before the state is printed.
            recorder.serialExecutor.submit {}.get()
            println("kind 15: set up $format with a pending recording -> ${recorder.state}, error ${recorder.errorCode}, finalized with ${recording.finalizedError}")
            if (recorder.videoEncoder == null) break
            recorder.releaseCurrentEncoder()
            // Release finishes on another thread, so wait for encoderSession to be set before
            // reading the old encoder's state.
            Host.await { recorder.encoderSession != null }
            println("kind 13: release the encoder -> ${recorder.videoEncoder.state}")
        }

        Host.sineMicrophone()
        var heard = 0.0
        val input = AudioInput(DeviceStream(8000, ENCODING_PCM_16BIT), ENCODING_PCM_16BIT, 8000, 0, Executors.newSingleThreadExecutor(),
            Runnable::run, object : AudioCallback {
                // Keeps only the most recent amplitude the input reports.
                override fun onAmplitude(amplitude: Double) { heard = amplitude }
                override fun onError(error: Throwable) {}
            })
        val source = BufferSource(1024)
        input.start(source)
        // Each take() blocks until the input submits a buffer. The sizes are the bytes left to
        // read in each of the first three.
        val sizes = List(3) { source.submitted.take().byteBuffer.remaining() }
        input.stop()
        println("kind 14: a sine of peak 16384 as the microphone -> buffers $sizes, amplitude %.2f".format(heard))

        val manager = app.getSystemService(CameraManager::class.java)
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        val opened = CompletableFuture<String>()
        TaskRouter({ manager }, CameraThreads()).openCamera("0", object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) { opened.complete(camera.id) }
            override fun onDisconnected(camera: CameraDevice) {}
            override fun onError(camera: CameraDevice, error: Int) {}
        })
        // get() waits until onOpened has completed the future with the camera id.
        println("kind 8: open camera 0 -> opened ${opened.get()}")

        val router = TaskRouter(1).owner as TaskRouter
        val events = mutableListOf<String>()
        (router.owner as AtomicValue).value = List(2) { n ->
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) { events.add("$n configured") }
                override fun onConfigureFailed(session: CameraCaptureSession) {}
                override fun onClosed(session: CameraCaptureSession) { events.add("$n closed") }
            }
        }
        router.notifyConfigured("0")
        router.notifyClosed("0")
        println("kinds 0, 1: two listeners, configured and closed -> $events")

        runBlocking {
            val times10: suspend (Any?) -> Any? = { (it as Int) * 10 }
            // Maps 1, 2, 3 by times10, giving [10, 20, 30].
            val mapped = TaskRouter(Host.flowOf(1, 2, 3), SuspendTask(times10, null, null, null, 0), 7)
            val collected = mutableListOf<Any?>()
            mapped.runFlow { collected.add(it) }
            println("kind 7: map 1, 2, 3 by *10 -> $collected")
            val channel = Channel<Any?>()
            launch { listOf(1, 2, 3).forEach { channel.send(it) }; channel.close() }
            collected.clear()
            TaskRouter(ChannelFlowSource(channel), TransformStep { sum, sink, v ->
                sum.value = (sum.value as Int? ?: 0) + v as Int
                // Every value emits the running sum, so 1, 2, 3 gives [1, 3, 6].
                sink.emit(sum.value)
            }, 6).runFlow { collected.add(it) }
            println("kind 6: running sum of a channel's 1, 2, 3 -> $collected")
            collected.clear()
            // 1 maps to 10, then casting "x" to Int throws ClassCastException, so the catch step
            // appends its simple name after the 10.
            val failing = TaskRouter(Host.flowOf(1, "x"), SuspendTask(times10, null, null, null, 0), 7)
            TaskRouter(failing, CatchAction { sink, failure -> sink.emit(failure.javaClass.simpleName) }, 5).runFlow { collected.add(it) }
            println("kind 5: catch the map of 1, \"x\" -> $collected")
        }
    }
}

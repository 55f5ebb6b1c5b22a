/*
 * Serves as one multi-purpose class for several plugin features: RSA key wrapping in the Android
 * Keystore for secure storage, configuration-preference lookup, key events sent to a channel,
 * share method calls, camera session listener fan-out and camera opening, flow composition,
 * surface-processor requests, video-encoder setup callbacks, and audio buffer reads. Each
 * constructor sets `kind` and stores two untyped references, `target` and `owner`, that later
 * methods cast to the types that constructor supplied. `dispatch`, `runFlow` and `handleFailure`
 * choose a branch by `kind`. The other methods ignore `kind` and simply cast, so a method must
 * only be called on an instance built by the matching constructor, or a ClassCastException
 * results.
 */
package app.plugin

import android.content.Context
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricPrompt
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.AudioFormat
import android.os.Build
import android.os.Trace
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import android.util.LongSparseArray
import android.view.KeyEvent

import adapters.CallbackAdapter
import atomics.AtomicValue
import audio.AudioInput
import audio.StreamStartException
import bridge.Completion
import bridge.Invocation
import bridge.ShareService
import calls.CallHandler
import camera.CameraThreads
import common.CharacterCombiner
import common.SessionInput
import common.SessionOutput
import common.TraceNames
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import encoding.BufferSource
import encoding.InputBuffer
import encoding.MediaEncoder
import executors.SharedExecutors
import flow.FlowErrors
import flow.FlowSink
import flow.ForwardingCollector
import flow.TransformCollector
import flow.TransformStep
import flow.ValueFlow
import flowops.ChannelFlowSource
import futures.FutureHelpers
import futures.ResultCallback
import glue.CatchAction
import glue.ReplyWrapper
import glue.ResultBridge
import glue.TargetNames
import guards.Checks
import keyboard.HandledCallback
import keys.KeyResponder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import lambdas.SuspendBlock
import logging.CameraLog
import messaging.CallResult
import messaging.KeyEventSender
import nodes.DualSurfaceProcessorNode
import nodes.SurfaceProcessorNode
import processing.OutputSpec
import processing.OutputSurface
import providers.ValueProvider
import recording.EncoderSession
import recording.EncoderSetup
import recording.RecorderState
import recording.RecordingHandle
import recording.StatusEvent
import recording.VideoRecorder
import refs.ValueHolder
import securestorage.SecureStorageState
import securestorage.StorageOptions
import securestorage.WrappingCipher
import share.ShareCallbackState
import support.ErrorListener
import support.Failures

import java.math.BigInteger
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.spec.MGF1ParameterSpec
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.PriorityQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.security.auth.x500.X500Principal

/**
 * Implements six callback interfaces on one class. Which interface method does meaningful work
 * depends on the constructor that was used, not on the interface the caller sees.
 */
class TaskRouter : ResultCallback, ValueFlow, WrappingCipher, ErrorListener, KeyResponder, CallHandler {
    /**
     * Branch selector: `dispatch` matches 2, 3, 9, 13 and 15, `runFlow` matches 5 and 6, and
     * `handleFailure` matches 2, 3, 13 and 15. Any other value falls into each method's `else`
     * branch.
     */
    val kind: Int
    /**
     * Its runtime type depends on the constructor: an alias String, a SharedPreferences, a
     * channel, a flow source, a camera ValueProvider, a Job, and so on. Every use casts it without
     * checking.
     */
    val target: Any?
    val owner: Any?

    companion object {
        // Companion-level nullable reference shared by every instance. It starts as null.
        var sharedInstance: TaskRouter? = null
    }

    /**
     * Derives the keystore alias from the package name, a fixed suffix and
     * `options.aliasSuffix()`. For package "com.example" and suffix "X", the alias is
     * "com.example.FlutterSecureStoragePluginKeyOAEPX". A new RSA pair is generated only when the
     * key or the certificate is missing.
     */
    constructor(context: Context, options: StorageOptions) {
        kind = 12
        // Must be assigned before `setAppLocale` runs below, because that method casts `owner` to
        // Context.
        owner = context
        // `buildKeySpec` and the wrap/unwrap/delete methods all read this alias back from
        // `target`, so it has to be set before key generation.
        target = context.packageName + ".FlutterSecureStoragePluginKeyOAEP" + options.aliasSuffix()
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // The AndroidKeyStore must be loaded, with a null parameter, before entries can be
        // queried.
        keyStore.load(null)
        val key = keyStore.getKey(target, null)
        val existingCertificate: Certificate? = keyStore.getCertificate(target as String?)
        // Both halves must be present to skip generation. If only one exists, generation runs
        // again under the same alias.
        if (key != null && existingCertificate != null) {
            return
        }
        // Remembers the caller's default locale so the `finally` block can restore it after
        // generation.
        val locale = Locale.getDefault()
        try {
            // Key generation runs with English as the default locale. The `finally` block restores
            // the saved locale even if the provider or `generateKeyPair` throws.
            setAppLocale(Locale.ENGLISH)
            val startDate = Calendar.getInstance()
            val endDate = Calendar.getInstance()
            // The certificate validity spans 25 years from the moment of generation. A pair
            // generated at time T expires at T plus 25 calendar years.
            endDate.add(Calendar.YEAR, 25)
            val generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            generator.initialize(buildKeySpec(startDate, endDate))
            // The keystore keeps the new pair under the alias, and the return value is not needed.
            // `wrapKey` and `unwrapKey` later fetch the public and private halves by alias.
            generator.generateKeyPair()
        } finally {
            setAppLocale(locale)
        }
    }

    /**
     * Flow-composition form: the caller's `kind` decides which `runFlow` branch uses `source` as
     * upstream and `block` as the step.
     */
    constructor(source: ValueFlow, block: SuspendBlock, kind: Int) {
        this.kind = kind
        target = source
        owner = block
    }

    /**
     * Share form: `onShareMethodCall` casts `target` to ShareService and `owner` to
     * ShareCallbackState.
     */
    constructor(callback: ShareService, holder: ShareCallbackState) {
        kind = 16
        target = callback
        owner = holder
    }

    /**
     * Opens two private preference files. For name "main", `target` is
     * "FlutterSecureStorageConfiguration:main", and `owner` is the shared
     * "FlutterSecureStorageConfiguration" file that `readPreference` falls back to.
     */
    constructor(context: Context, name: String) {
        kind = 10
        target = context.getSharedPreferences(
            "FlutterSecureStorageConfiguration:$name", Context.MODE_PRIVATE
        )
        owner = context.getSharedPreferences(
            "FlutterSecureStorageConfiguration", Context.MODE_PRIVATE
        )
    }

    /**
     * Each instance creates its own CharacterCombiner, so combining state carries over between
     * successive `sendKeyEvent` calls on the same instance.
     */
    constructor(channel: KeyEventSender) {
        kind = 18
        owner = CharacterCombiner()
        target = channel
    }

    /**
     * Generic form with an explicit kind. `dispatch` uses it to build the kind-13 ready-to-release
     * callback, with the recorder as owner and the encoder session as target.
     */
    constructor(kind: Int, owner: Any?, target: Any?) {
        this.kind = kind
        this.owner = owner
        this.target = target
    }

    /**
     * Builds default contents from the kind alone. Kind 1 nests a kind-0 router as owner. That
     * inner router takes the `else` branch, so construction recurses only one level.
     */
    constructor(kindId: Int) {
        kind = kindId
        when (kindId) {
            1 -> {
                target = ListenerRegistry().apply {
                    // Starts with an empty listener list held in an atomic value, so readers see
                    // either the old or the new list.
                    listeners = Checks.atomicOf(emptyList<Any>())
                }
                owner = TaskRouter(0)
            }
            4 -> {
                target = emptyMap<Any, Any>()
                owner = emptySet<Any>()
            }
            19 -> {
                target = LongSparseArray<Any>()
                owner = PriorityQueue<Any>()
            }
            else -> {
                // `notifyClosed`, `notifyConfigured` and `notifyConfigureFailed` hand this
                // SessionProxy to listeners and read them from the atomic empty list in `owner`.
                target = SessionProxy()
                owner = Checks.atomicOf(emptyList<Any>())
            }
        }
    }

    /**
     * Session form: stores the input and output pair under kind 11.
     */
    constructor(input: SessionInput, output: SessionOutput) {
        kind = 11
        target = input
        owner = output
    }

    /**
     * Camera form: `openCamera` takes the CameraManager from this provider and the executor or
     * handler from `manager`.
     */
    constructor(callback: ValueProvider, manager: CameraThreads) {
        kind = 8
        target = callback
        owner = manager
    }

    /**
     * Pairs the given job with `Dispatchers.Default` as `owner`.
     */
    constructor(job: Job) {
        kind = 17
        target = job
        owner = Dispatchers.Default
    }

    /**
     * Receives a success value whose type depends on `kind`: an OutputSurface, a biometric result,
     * a MediaEncoder, or an InputBuffer in the `else` branch.
     */
    override fun dispatch(state: Any?) {
        when (kind) {
            2 -> {
                val request = state as OutputSurface
                val processor = (owner as SurfaceProcessorNode).processor
                // A released processor would never consume the request, so the request is closed
                // here and nothing is submitted.
                if (processor.released.get()) {
                    request.close()
                    return
                }
                // Hands the processor a kind-4 task carrying the request, plus a kind-7 runnable
                // bound to the same request.
                processor.submit(TaskRunnable(4, processor, request), TargetRunnable(7, request))
            }
            3 -> {
                val request = state as OutputSurface
                val processor = (owner as DualSurfaceProcessorNode).processor
                if (processor.released.get()) {
                    request.close()
                    return
                }
                // Same flow as kind 2, but for the dual-surface node, and it submits a kind-8 task
                // instead.
                processor.submit(TaskRunnable(8, processor, request), TargetRunnable(7, request))
            }
            9 -> {
                val result = state as BiometricPrompt.AuthenticationResult
                val callback = target as Completion
                try {
                    val holder = owner as SecureStorageState
                    // Builds the storage cipher from the cipher that the biometric prompt just
                    // authenticated. The holder then uses this cipher for later storage
                    // operations.
                    holder.storageCipher = holder.cipherFactory.createStorageCipher(holder.context, result.cryptoObject.cipher)
                    Log.d("FlutterSecureStorage", "Biometric authentication succeeded")
                } catch (e: Throwable) {
                    // JVM errors such as OutOfMemoryError are rethrown. Every other failure is
                    // logged and reported through the completion.
                    if (e is VirtualMachineError) throw e
                    Log.e("FlutterSecureStorage", "Failed to initialize storage cipher after authentication", e)
                    callback.fail(Exception(e))
                    // Returning here keeps `complete` from also being called after `fail`, so the
                    // completion receives exactly one outcome.
                    return
                }
                callback.complete(null)
            }
            13 -> {
                // Kind 13 runs when the encoder session's ready-to-release future, registered
                // further down in the kind-15 branch, succeeds.
                val token = state as MediaEncoder?
                val encoder = owner as VideoRecorder
                CameraLog.debug("Recorder", "VideoEncoder can be released: $token")
                if (token != null) {
                    val timeout = encoder.releaseFuture
                    // `cancel(false)` returns true only while the release timeout is still
                    // pending. The encoder is released here only in that case, and only if the
                    // token is still the recorder's current video encoder.
                    if (timeout != null && timeout.cancel(false) && token === encoder.videoEncoder) {
                        VideoRecorder.releaseEncoder(token)
                    }
                    // Records the session, clears the published surface, and recomputes the
                    // in-progress state from whether a persistent recording is running.
                    encoder.encoderSession = target as EncoderSession?
                    encoder.onSurfaceUpdated(null)
                    encoder.updateInProgressState(encoder.isPersistentRecordingInProgress())
                }
            }
            15 -> {
                // Kind 15 runs when encoder setup succeeds. The two state checks require that this
                // session is the recorder's current setup session and that no encoder was
                // installed yet.
                val token = state as MediaEncoder?
                CameraLog.debug("Recorder", "VideoEncoder is created. $token")
                if (token != null) {
                    Checks.checkState(
                        (owner as EncoderSetup).recorder.setupSession === (target as EncoderSession?),
                        null
                    )
                    Checks.checkState(
                        (owner as EncoderSetup).recorder.videoEncoder == null,
                        null
                    )
                    val recorder = (owner as EncoderSetup).recorder
                    val encoderFactory = target as EncoderSession
                    val createdEncoder = encoderFactory.encoder
                    recorder.videoEncoder = createdEncoder
                    recorder.encoderInfoState.update(createdEncoder.encoderInfo.capabilities())
                    // A surface is published only when the session's status equals 4. Otherwise
                    // listeners receive null.
                    val surface = if (encoderFactory.status == 4) encoderFactory.surface else null
                    recorder.activeSurface = surface
                    recorder.onSurfaceUpdated(surface)
                    // Watches for the session becoming releasable on the recorder's serial
                    // executor, wrapped by `FutureHelpers.nonCancellable`. It uses a kind-13
                    // router that carries this session.
                    FutureHelpers.addCallback(
                        FutureHelpers.nonCancellable(encoderFactory.readyToReleaseFuture),
                        TaskRouter(13, recorder, encoderFactory),
                        recorder.serialExecutor
                    )
                    val recorder2 = (owner as EncoderSetup).recorder
                    // These flags are decided under the recorder lock. The actions they trigger
                    // run after the lock is released.
                    var pauseAfterStart = false
                    var restartActive = false
                    var recordingToStart: RecordingHandle? = null
                    var recordingToFinalize: RecordingHandle? = null
                    // Branches follow the declaration order of the recorder's states.
                    synchronized(recorder2.lock) {
                        when (recorder2.state) {
                            RecorderState.CONFIGURING -> recorder2.setState(RecorderState.IDLING)
                            RecorderState.PENDING_RECORDING, RecorderState.PENDING_PAUSED -> {
                                pauseAfterStart = recorder2.state == RecorderState.PENDING_PAUSED
                                // With no pending surface, a pending recording is either finalized
                                // (when `sourceState` is 3) or activated for start below.
                                if (recorder2.pendingSurface == null) {
                                    if (recorder2.sourceState == 3) {
                                        recordingToFinalize = recorder2.pendingRecording
                                        recorder2.pendingRecording = null
                                        recorder2.resetPendingState()
                                    } else {
                                        recordingToStart = recorder2.activatePendingRecording(recorder2.state)
                                    }
                                }
                            }
                            RecorderState.IDLING, RecorderState.RESETTING -> throw AssertionError(
                                "Incorrectly invoke onConfigured() in state ${recorder2.state}"
                            )
                            // A recording already running when the encoder is reconfigured must be
                            // persistent. The checkState call enforces this before the recording
                            // is restarted on the new encoder.
                            RecorderState.RECORDING, RecorderState.PAUSED -> {
                                pauseAfterStart = recorder2.state == RecorderState.PAUSED
                                Checks.checkState(
                                    recorder2.isPersistentRecordingInProgress(),
                                    "Unexpectedly invoke onConfigured() when there's a non-persistent in-progress recording"
                                )
                                restartActive = true
                            }
                            RecorderState.STOPPING -> throw AssertionError(
                                "Unexpectedly invoke onConfigured() in a STOPPING state when it's not waiting for a new surface."
                            )
                            RecorderState.ERROR -> CameraLog.info("Recorder", "onConfigured() was invoked when the Recorder had encountered error")
                        }
                    }
                    // Copies to local vals so the nullable results can be smart-cast outside the
                    // synchronized block.
                    val toStart = recordingToStart
                    val toFinalize = recordingToFinalize
                    // The order matters: restart the recording, start the encoder, deliver any
                    // status update held back until now, then pause if the recorder was paused.
                    // The encoder has to be running before it can be paused.
                    if (restartActive) {
                        recorder2.startRecording(recorder2.activeRecording, true)
                        recorder2.videoEncoder.start()
                        if (recorder2.statusUpdatePending) {
                            val active = recorder2.activeRecording
                            active.updateStatus(
                                StatusEvent(
                                    active.outputOptions,
                                    recorder2.currentStats()
                                ),
                                true
                            )
                            recorder2.statusUpdatePending = false
                        }
                        if (pauseAfterStart) {
                            recorder2.videoEncoder.pause()
                        }
                    } else if (toStart != null) {
                        recorder2.startPendingRecording(toStart, pauseAfterStart)
                    } else if (toFinalize != null) {
                        // Finalizes the pending recording that could not start, passing 4 as the
                        // finalize code.
                        recorder2.finalizeRecording(toFinalize, 4)
                    }
                }
            }
            else -> {
                val frame = state as InputBuffer
                val stream = owner as AudioInput
                // Audio buffers are used only while sending and while this router's provider is
                // still the current one. A stale or inactive buffer is cancelled, and no next
                // buffer is requested from this branch.
                val audioStream = if (stream.isSending && (stream.bufferProvider === (target as BufferSource?))) {
                    if (stream.retryPending) {
                        Checks.checkState(
                            stream.retryStartTime > 0L,
                            null
                        )
                        // The device stream is retried once the retry interval has passed. With a
                        // 1 s interval, a buffer 0.5 s after the failure skips the retry, and one
                        // 1.2 s after it attempts the retry.
                        if (System.nanoTime() - stream.retryStartTime >= stream.retryIntervalNs) {
                            Checks.checkState(
                                stream.retryPending,
                                null
                            )
                            try {
                                stream.deviceStream.start()
                                CameraLog.debug("AudioSource", "Retry start AudioStream succeed")
                                // On success the silent fallback stream is stopped and marked not
                                // started. Clearing `retryPending` switches reads back to the
                                // device stream.
                                stream.silentStream.stop()
                                stream.silentStream.started.set(false)
                                stream.retryPending = false
                            } catch (exc: StreamStartException) {
                                CameraLog.error("AudioSource", "Retry start AudioStream failed", exc)
                                // A failed retry restarts the interval timer, so the next attempt
                                // waits another full interval.
                                stream.retryStartTime = System.nanoTime()
                            }
                        }
                    }
                    // Buffers are filled from the silent stream until the device stream restarts.
                    if (stream.retryPending) stream.silentStream else stream.deviceStream
                } else {
                    frame.cancel()
                    return
                }
                if (frame.terminated.get()) {
                    // `error()` throws IllegalStateException, so a buffer that was already
                    // submitted or cancelled ends this call.
                    error("The buffer is submitted or canceled.")
                    return
                }
                val audioBuffer = frame.byteBuffer
                val readResult = audioStream.read(audioBuffer)
                val readBytes = readResult.size
                val timestamp = readResult.timestampNs
                if (readBytes > 0) {
                    // When muted, the bytes just read are overwritten with zeros from a cached
                    // array that is grown only when too small. The position is then reset and the
                    // limit set so the buffer spans those zeros. For example, startPos 0 and 960
                    // bytes give position 0 and limit 960.
                    if (stream.muted) {
                        var outputBytes = stream.silenceBytes
                        if (outputBytes == null || outputBytes.size < readBytes) {
                            outputBytes = ByteArray(readBytes)
                            stream.silenceBytes = outputBytes
                        }
                        val startPos = audioBuffer.position()
                        audioBuffer.put(stream.silenceBytes, 0, readBytes)
                        audioBuffer.limit(audioBuffer.position()).position(startPos)
                    }
                    stream.callbackExecutor?.let { executor ->
                        if (timestamp - stream.lastAmplitudeTimestamp >= TimeUnit.MILLISECONDS.toNanos(200L)) {
                            stream.lastAmplitudeTimestamp = timestamp
                            val callback = stream.callback
                            if (stream.audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
                                var maxAmplitude = 0.0
                                // `asShortBuffer` views the bytes from the current position to the
                                // limit without moving `audioBuffer`'s own position.
                                val shortBuffer = audioBuffer.asShortBuffer()
                                while (shortBuffer.hasRemaining()) {
                                    maxAmplitude = Math.max(
                                        maxAmplitude,
                                        Math.abs(shortBuffer.get().toDouble())
                                    )
                                }
                                // Normalizes the peak sample by 32767. For example, a peak of
                                // 16384 gives about 0.5, and a peak of -32768 gives slightly above
                                // 1.0.
                                stream.amplitude = maxAmplitude / Short.MAX_VALUE.toDouble()
                                callback?.let { cb ->
                                    executor.execute(TaskRunnable(24, stream, cb))
                                }
                            }
                        }
                    }
                    // Limits the buffer to the bytes actually read, from the current position,
                    // before the buffer is handed to the encoder.
                    audioBuffer.limit(audioBuffer.position() + readBytes)
                    // Converts the read timestamp from nanoseconds to microseconds by integer
                    // division. For example, 1,500,000 ns becomes 1500 µs.
                    frame.setTimestampUs(timestamp / 1000L)
                    frame.submit()
                } else {
                    CameraLog.warn("AudioSource", "Unable to read data from AudioStream.")
                    frame.cancel()
                }
                // Reached after both submit and cancel, so every processed buffer requests another
                // and the read loop continues.
                stream.requestNextBuffer()
            }
        }
    }

    /**
     * Only ACTION_DOWN and ACTION_UP are forwarded. Any other action is reported as unhandled at
     * once, without touching the channel.
     */
    override fun sendKeyEvent(event: KeyEvent, callback: HandledCallback) {
        val action = event.action
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            callback.onHandled(false)
            return
        }
        // Feeds every forwarded event's code point through the per-instance combiner, which keeps
        // combining state across successive events.
        val character = (owner as CharacterCombiner).combine(event.unicodeChar)
        val isKeyUp = action != KeyEvent.ACTION_DOWN
        val sender = target as KeyEventSender
        val replyAdapter = CallbackAdapter(17, callback)
        val channel = sender.channel
        val message = HashMap<String, Any>()
        message["type"] = if (isKeyUp) "keyup" else "keydown"
        message["keymap"] = "android"
        message["flags"] = event.flags
        // `getUnicodeChar(0)` gives the code point with no meta state applied, next to
        // `codePoint`, which uses the event's actual meta state.
        message["plainCodePoint"] = event.getUnicodeChar(0)
        message["codePoint"] = event.unicodeChar
        message["keyCode"] = event.keyCode
        message["scanCode"] = event.scanCode
        message["metaState"] = event.metaState
        message["character"] = character.toString()
        message["source"] = event.source
        message["deviceId"] = event.deviceId
        message["repeatCount"] = event.repeatCount
        // The channel's reply reaches `callback` through the kind-17 CallbackAdapter wrapped in a
        // kind-7 ReplyWrapper.
        channel.send(message, ReplyWrapper(7, replyAdapter))
    }

    /**
     * Wraps `key` with the alias's RSA public key, taken from its certificate. The OAEP parameters
     * (SHA-256 digest, MGF1 with SHA-1) must match `unwrapKey` exactly, or unwrapping fails.
     */
    override fun wrapKey(key: Key): ByteArray {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val existingCertificate = keyStore.getCertificate(target as String)
        if (existingCertificate != null) {
            val publicKey = existingCertificate.publicKey
            if (publicKey != null) {
                val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "AndroidKeyStoreBCWorkaround")
                val oaepSpec = OAEPParameterSpec(
                    "SHA-256",
                    "MGF1",
                    MGF1ParameterSpec.SHA1,
                    PSource.PSpecified.DEFAULT
                )
                cipher.init(Cipher.WRAP_MODE, publicKey, oaepSpec)
                return cipher.wrap(key)
            }
            // A certificate without a public key is reported with this message.
            throw Exception("No key found under alias: $target")
        }
        throw Exception("No certificate found under alias: $target")
    }

    /**
     * This implementation always returns null.
     */
    override fun createCipher(context: Context): Cipher? = null

    /**
     * Recovers an AES SecretKey from bytes produced by `wrapKey`, using the alias's private key.
     * It throws when the alias has no key or the entry is not a private key.
     */
    override fun unwrapKey(keyData: ByteArray): Key {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val privateKey = keyStore.getKey(target as String, null)
        if (privateKey == null) {
            throw Exception("No key found under alias: $target")
        }
        if (privateKey !is PrivateKey) {
            throw Exception("Not an instance of a PrivateKey")
        }
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "AndroidKeyStoreBCWorkaround")
        val oaepSpec = OAEPParameterSpec(
            "SHA-256",
            "MGF1",
            MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT
        )
        cipher.init(Cipher.UNWRAP_MODE, privateKey, oaepSpec)
        return cipher.unwrap(keyData, "AES", Cipher.SECRET_KEY)
    }

    /**
     * Removes the key pair under the alias. Anything wrapped with it can no longer be unwrapped,
     * and constructing this class again generates a fresh pair.
     */
    override fun deleteKey() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        keyStore.deleteEntry(target as String)
    }

    /**
     * Looks in the name-specific preferences first and falls back to the shared file. It returns
     * null only when neither file has the key.
     */
    fun readPreference(key: String): String? {
        return (target as SharedPreferences).getString(key, null)
            ?: (owner as SharedPreferences).getString(key, null)
    }

    /**
     * Forwards the failure unchanged to the Completion stored in `target`.
     */
    override fun onError(e: Exception) {
        (target as Completion).fail(e)
    }

    /**
     * The spec allows only encrypt and decrypt with SHA-256, ECB and OAEP padding. It sets
     * certificate serial 1, subject "CN=" plus the alias, and validity from `startDate` to
     * `endDate`.
     */
    fun buildKeySpec(startDate: Calendar, endDate: Calendar): KeyGenParameterSpec {
        return KeyGenParameterSpec.Builder(
            target as String,
            KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
        )
            .setCertificateSubject(X500Principal("CN=$target")).setDigests("SHA-256").setBlockModes("ECB")
            .setEncryptionPaddings("OAEPPadding")
            .setCertificateSerialNumber(BigInteger.valueOf(1L))
            .setCertificateNotBefore(startDate.time)
            .setCertificateNotAfter(endDate.time)
            .build()
    }

    fun notifyClosed(cameraId: String) {
        // Reads the atomic listener list once and notifies each listener in that snapshot, passing
        // the SessionProxy held in `target`.
        for (listener in (owner as AtomicValue).value as List<CameraCaptureSession.StateCallback>) {
            listener.onClosed(target as SessionProxy)
        }
    }

    /**
     * Collects the upstream flow through a wrapping collector chosen by `kind`: 5 catches
     * failures, 6 applies a transform step, and any other kind forwards through a SuspendTask.
     */
    override suspend fun runFlow(collector: FlowSink) {
        when (kind) {
            5 -> {
                // A failure from the upstream flow is handed to the catch action.
                val failure = FlowErrors.collectCatching(target as TaskRouter, collector) ?: return
                (owner as CatchAction).handle(collector, failure)
            }
            6 -> {
                // The fresh ValueHolder gives the transform collector its own state for this
                // collection.
                val produced = TransformCollector(ValueHolder(), collector, owner as TransformStep)
                (target as ChannelFlowSource).runFlow(produced)
            }
            else -> {
                val produced = ForwardingCollector(1, collector, owner as work.SuspendTask)
                (target as ValueFlow).runFlow(produced)
            }
        }
    }

    fun notifyConfigureFailed(cameraId: String) {
        // Same snapshot iteration as `notifyClosed`, but reports a configure failure.
        for (listener in (owner as AtomicValue).value as List<CameraCaptureSession.StateCallback>) {
            listener.onConfigureFailed(target as SessionProxy)
        }
    }

    override fun onShareMethodCall(call: Invocation, result: CallResult) {
        val payload = call.arguments
        // Non-map arguments are reported through `Failures.illegalArgument`, and the call stops
        // before any share state changes.
        if (payload !is Map<*, *>) {
            Failures.illegalArgument("Map arguments expected")
            return
        }
        val state = owner as ShareCallbackState
        // If the previous share already called back, the flag is simply reset. Otherwise the
        // previous caller's pending result receives the unavailable reply first. Either way, the
        // new result becomes the pending one.
        if (state.calledBack.compareAndSet(true, false)) {
            SharePlusPendingIntent.result = ""
            state.calledBack.set(false)
            state.pendingResult = result
        } else {
            state.pendingResult?.reply("dev.fluttercommunity.plus/share/unavailable")
            SharePlusPendingIntent.result = ""
            state.calledBack.set(false)
            state.pendingResult = result
        }
        if (call.method == "share") {
            val service = target as ShareService
            val resultBridge = ResultBridge(7, this, result)
            // The share runs as a coroutine in the service's scope. A ResultBridge tied to this
            // router and `result` lets the coroutine report back.
            service.scope.launch {
                work.SuspendTask(service, resultBridge, payload, null, 13).invoke(null)
            }
            return
        }
        // Any method other than "share" is answered as not implemented, after the pending result
        // has already been replaced above.
        result.notImplemented()
    }

    fun notifyConfigured(cameraId: String) {
        for (listener in (owner as AtomicValue).value as List<CameraCaptureSession.StateCallback>) {
            listener.onConfigured(target as SessionProxy)
        }
    }

    /**
     * On API 28 and later the camera callback runs on the lazily created executor; on older
     * releases it runs on the manager's handler. The trace section is closed in `finally` even if
     * `openCamera` throws.
     */
    fun openCamera(cameraId: String, callback: CameraDevice.StateCallback) {
        val manager = owner as CameraThreads
        val cameraService = (target as ValueProvider).get() as CameraManager
        val traceSection = TraceNames.cameraTag(cameraId) + "#openCamera"
        try {
            Trace.beginSection(traceSection)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val executor = manager.executorLazy.value
                cameraService.openCamera(cameraId, executor, callback)
            } else {
                cameraService.openCamera(cameraId, callback, manager.handler())
            }
        } finally {
            Trace.endSection()
        }
    }

    /**
     * Changes the JVM-wide default locale and sets the same locale on the Configuration taken from
     * the context's resources. `createConfigurationContext` is then called with that
     * configuration.
     */
    fun setAppLocale(locale: Locale) {
        Locale.setDefault(locale)
        val context = owner as Context
        val config = context.resources.configuration
        config.setLocale(locale)
        context.createConfigurationContext(config)
    }

    override fun handleFailure(throwable: Throwable) {
        when (kind) {
            2 -> {
                val messenger = target as OutputSpec
                val tag = messenger.targets
                // Only a CancellationException for `targets` value 2 is logged at debug level with
                // the VideoCapture message. Every other failure is logged as an error naming the
                // target.
                if (tag == 2 && throwable is CancellationException) {
                    CameraLog.debug(
                        "SurfaceProcessorNode",
                        "Downstream VideoCapture failed to provide Surface."
                    )
                } else {
                    CameraLog.error(
                        "SurfaceProcessorNode",
                        "Downstream node failed to provide Surface. Target: ${TargetNames.nameOf(tag)}",
                        throwable
                    )
                }
            }
            3 -> {
                val messenger = target as OutputSpec
                val tag = messenger.targets
                if (tag == 2 && throwable is CancellationException) {
                    CameraLog.debug(
                        "DualSurfaceProcessorNode",
                        "Downstream VideoCapture failed to provide Surface."
                    )
                } else {
                    CameraLog.error(
                        "DualSurfaceProcessorNode",
                        "Downstream node failed to provide Surface. Target: ${TargetNames.nameOf(tag)}",
                        throwable
                    )
                }
            }
            // A failed ready-to-release future is only logged.
            13 -> CameraLog.debug(
                "Recorder",
                "Error in ReadyToReleaseFuture: $throwable"
            )
            15 -> {
                CameraLog.error(
                    "Recorder",
                    "VideoEncoder Setup error: $throwable",
                    throwable
                )
                val encoder = owner as EncoderSetup
                // Setup is retried after `RETRY_DELAY_MS` until `attempts` reaches `maxAttempts`.
                // Starting from 0 with a maximum of 3, the first three failures each schedule a
                // retry, and the fourth gives up.
                if (encoder.attempts < encoder.maxAttempts) {
                    encoder.attempts++
                    val retryTask = TargetRunnable(19, this)
                    // The shared scheduler runs a kind-13 task built from the recorder's serial
                    // executor and a kind-19 runnable wrapping this router.
                    encoder.retryFuture = SharedExecutors.scheduler().schedule(
                        TaskRunnable(13, encoder.recorder.serialExecutor, retryTask),
                        VideoRecorder.RETRY_DELAY_MS,
                        TimeUnit.MILLISECONDS
                    )
                } else {
                    val recorder = encoder.recorder
                    var recordingToFinalize: RecordingHandle? = null
                    // Branches follow the declaration order of the recorder's states.
                    synchronized(recorder.lock) {
                        when (recorder.state) {
                            RecorderState.PENDING_RECORDING, RecorderState.PENDING_PAUSED -> {
                                recordingToFinalize = recorder.pendingRecording
                                recorder.pendingRecording = null
                                recorder.setErrorCode(-1)
                                recorder.setState(RecorderState.ERROR)
                            }
                            RecorderState.CONFIGURING -> {
                                recorder.setErrorCode(-1)
                                recorder.setState(RecorderState.ERROR)
                            }
                            RecorderState.IDLING, RecorderState.RECORDING, RecorderState.PAUSED,
                            RecorderState.STOPPING, RecorderState.RESETTING -> {
                                throw AssertionError(
                                    "Encountered encoder setup error while in unexpected state ${recorder.state}: $throwable"
                                )
                            }
                            else -> {}
                        }
                    }
                    // The detached pending recording is finalized with code 7 after the lock is
                    // released.
                    recordingToFinalize?.let { handle ->
                        recorder.finalizeRecording(handle, 7)
                    }
                }
            }
            else -> {
                val audioStream = owner as AudioInput
                // Failures from a provider that is no longer current are ignored. An
                // IllegalStateException is only logged, while any other error is also passed to
                // the audio callback on its executor.
                if (audioStream.bufferProvider === (target as BufferSource?)) {
                    CameraLog.debug(
                        "AudioSource",
                        "Unable to get input buffer, the BufferProvider could be transitioning to INACTIVE state."
                    )
                    if (throwable !is IllegalStateException) {
                        audioStream.callbackExecutor?.let { executor ->
                            audioStream.callback?.let { cb ->
                                executor.execute(TaskRunnable(25, cb, throwable))
                            }
                        }
                    }
                }
            }
        }
    }


}

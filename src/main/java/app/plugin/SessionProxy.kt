package app.plugin

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.os.Handler
import android.view.Surface

/** The capture session handed to listeners; it forwards to the real session it is given. */
class SessionProxy : CameraCaptureSession() {
    /**
     * Null until a session is assigned; any call made before then fails in real.
     */
    var session: CameraCaptureSession? = null

    /**
     * Read again on every call, so each call reaches whatever session is assigned at that moment;
     * a null session throws NullPointerException here.
     */
    private val real get() = session!!

    override fun getDevice() = real.device
    override fun prepare(surface: Surface) = real.prepare(surface)
    override fun prepare(maxCount: Int, surface: Surface) = real.prepare(maxCount, surface)
    override fun tearDown(surface: Surface) = real.tearDown(surface)
    override fun finalizeOutputConfigurations(outputConfigs: MutableList<OutputConfiguration>) = real.finalizeOutputConfigurations(outputConfigs)
    override fun capture(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?) = real.capture(request, listener, handler)
    override fun captureBurst(requests: MutableList<CaptureRequest>, listener: CaptureCallback?, handler: Handler?) = real.captureBurst(requests, listener, handler)
    override fun setRepeatingRequest(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?) = real.setRepeatingRequest(request, listener, handler)
    override fun setRepeatingBurst(requests: MutableList<CaptureRequest>, listener: CaptureCallback?, handler: Handler?) = real.setRepeatingBurst(requests, listener, handler)
    override fun stopRepeating() = real.stopRepeating()
    override fun abortCaptures() = real.abortCaptures()
    override fun isReprocessable() = real.isReprocessable
    override fun getInputSurface() = real.inputSurface
    override fun close() = real.close()
}

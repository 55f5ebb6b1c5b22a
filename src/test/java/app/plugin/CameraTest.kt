/*
 * Checks two camera roles under Robolectric: opening a camera through a TaskRouter built from a
 * CameraManager supplier and CameraThreads, and passing capture-session events on to a list of
 * listeners. The first test adds a shadow camera, opens it, and reads the id from the future that
 * onOpened completes. The second test stores two listeners in the AtomicValue owner of a router
 * and expects both listeners to hear each event, with router.target as the session.
 */
package app.plugin

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import atomics.AtomicValue
import camera.CameraThreads
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
    private val router = TaskRouter({ manager }, CameraThreads())
    /**
     * Only onOpened completes this future, so get() blocks until the open is reported. The get()
     * has no timeout, so a callback that never fires hangs the test.
     */
    private val opened = CompletableFuture<CameraDevice>()
    private val callback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) { opened.complete(camera) }
        override fun onDisconnected(camera: CameraDevice) {}
        override fun onError(camera: CameraDevice, error: Int) {}
    }

    @Test
    fun opensTheCameraOnTheCameraThread() {
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        router.openCamera("0", callback)
        assertEquals("0", opened.get().id)
        // An id with no shadow camera is expected to throw IllegalArgumentException at the call
        // itself instead of reporting through onError.
        assertThrows(IllegalArgumentException::class.java) { router.openCamera("9", callback) }
    }

    @Test
    fun eachListenerHearsEachEventWithTheProxy() {
        val router = TaskRouter(1).owner as TaskRouter
        val heard = mutableListOf<Any>()
        (router.owner as AtomicValue).value = List(2) {
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) { heard.add("configured" to session) }
                override fun onConfigureFailed(session: CameraCaptureSession) { heard.add("failed" to session) }
                override fun onClosed(session: CameraCaptureSession) { heard.add("closed" to session) }
            }
        }
        router.notifyConfigured("0")
        router.notifyConfigureFailed("0")
        router.notifyClosed("0")
        // Both listeners hear one event before the next event starts: configured twice, then
        // failed twice, then closed twice.
        assertEquals(listOf("configured", "configured", "failed", "failed", "closed", "closed").map { it to router.target }, heard)
    }
}

/*
 * Declares marker types for session inputs and outputs, and builds camera tags: cameraTag("0")
 * gives "Camera-0".
 */
package common

interface SessionInput

interface SessionOutput

object TraceNames {
    fun cameraTag(cameraId: String) = "Camera-$cameraId"
}

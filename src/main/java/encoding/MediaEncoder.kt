/*
 * Stand-in for the device's video codec: it checks the format and keeps the encoder's state, and
 * drives no codec.
 */
package encoding

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.view.Surface

/**
 * Checks the format when built, creates an input surface, and tracks the encoder's state as a
 * string that moves from CONFIGURED to STARTED, PAUSED or RELEASED.
 */
class MediaEncoder(mediaFormat: MediaFormat) {
    val encoderInfo = VideoEncoderDetails(mediaFormat)
    val inputSurface: Surface
    @Volatile var state = "CONFIGURED"
        private set

    init {
        // Throws IllegalArgumentException when the format has no mime type; EncoderSession turns
        // this into a failed future.
        require(mediaFormat.getString(MediaFormat.KEY_MIME) != null) { "No mime type in $mediaFormat" }
        // A width or height that is missing, 0 or negative fails; for example, 1280 by 0 throws
        // the "No size to encode" message.
        require(mediaFormat.getInteger(MediaFormat.KEY_WIDTH, 0) > 0 && mediaFormat.getInteger(MediaFormat.KEY_HEIGHT, 0) > 0) {
            "No size to encode in $mediaFormat"
        }
        inputSurface = Surface(SurfaceTexture(false))
    }

    fun start() {
        state = "STARTED"
    }

    fun pause() {
        state = "PAUSED"
    }

    fun release() {
        // Releases the input surface before the state becomes RELEASED.
        inputSurface.release()
        state = "RELEASED"
    }
}

/**
 * Reports only the width, height and bitrate keys the format contains; for example, a format with
 * just 1280 by 720 gives {width=1280, height=720}.
 */
class VideoEncoderDetails(private val format: MediaFormat) {
    /** The size and bitrate that the format gives the encoder. */
    fun capabilities() = listOf(MediaFormat.KEY_WIDTH, MediaFormat.KEY_HEIGHT, MediaFormat.KEY_BIT_RATE)
        .filter(format::containsKey).associateWith(format::getInteger)
}

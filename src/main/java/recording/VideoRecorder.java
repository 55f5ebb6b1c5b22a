/*
 * Drives a recording through the recorder's states. start runs a recording at once when the state
 * is IDLING; when the state is CONFIGURING, it keeps the recording pending until an encoder
 * exists. activatePendingRecording moves the pending recording to active. finalizeRecording clears
 * it and records its error. releaseCurrentEncoder sets a timed release of the encoder and releases
 * the setup session. Fields marked volatile are read outside the lock.
 */
package recording;

import android.view.Surface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import atomics.AtomicValue;
import encoding.MediaEncoder;
import executors.SharedExecutors;
import guards.Checks;

/**
 * Records video on an encoder that EncoderSetup makes; the state and the recordings are guarded by
 * lock, and encoder work runs on the serial executor.
 */
public class VideoRecorder {
    public static final long RETRY_DELAY_MS = 500;
    /**
     * The delay after which the scheduled release frees the encoder.
     */
    static final long RELEASE_TIMEOUT_MS = 1000;

    public final Object lock = new Object();
    public final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
    /** The capabilities of the current encoder. */
    public final AtomicValue encoderInfoState = new AtomicValue(null);
    /**
     * Starts as CONFIGURING because no encoder exists yet.
     */
    public volatile RecorderState state = RecorderState.CONFIGURING;
    public volatile int errorCode;
    /** The state of the video source; 3 means it is inactive. */
    public volatile int sourceState;
    /**
     * Read and written under lock, together with activeRecording.
     */
    public RecordingHandle pendingRecording;
    public RecordingHandle activeRecording;
    public volatile MediaEncoder videoEncoder;
    public EncoderSession encoderSession;
    public volatile EncoderSession setupSession;
    public ScheduledFuture<?> releaseFuture;
    public Surface activeSurface;
    public Surface pendingSurface;
    /** The surface last reported to the camera; null when there is none. */
    public volatile Surface reportedSurface;
    public volatile boolean inProgress;
    public boolean statusUpdatePending;
    /**
     * Set only by a start that is not a restart; currentStats measures from it.
     */
    private long startTimeNs;

    public static void releaseEncoder(MediaEncoder encoder) {
        encoder.release();
    }

    public void setState(RecorderState newState) {
        state = newState;
    }

    public void setErrorCode(int code) {
        errorCode = code;
    }

    public boolean isPersistentRecordingInProgress() {
        return activeRecording != null && activeRecording.getPersistent();
    }

    public void onSurfaceUpdated(Surface surface) {
        reportedSurface = surface;
    }

    public void updateInProgressState(boolean recordingInProgress) {
        inProgress = recordingInProgress;
    }

    public void resetPendingState() {
        // With an encoder, the recorder can start at once (IDLING); without one, it must wait for
        // configuration.
        setState(videoEncoder != null ? RecorderState.IDLING : RecorderState.CONFIGURING);
    }

    /** The pending recording becomes the active one, paused when it was pending paused. */
    public RecordingHandle activatePendingRecording(RecorderState pendingState) {
        // Must be called under lock with pendingRecording set; otherwise activeRecording becomes
        // null.
        activeRecording = pendingRecording;
        pendingRecording = null;
        // PENDING_PAUSED becomes PAUSED, and every other state becomes RECORDING.
        setState(pendingState == RecorderState.PENDING_PAUSED ? RecorderState.PAUSED : RecorderState.RECORDING);
        return activeRecording;
    }

    /** Tells the recording that it started; a restart on a new encoder keeps its clock. */
    public void startRecording(RecordingHandle recording, boolean restart) {
        // A restart keeps the old start time and adds no event, so for example currentStats keeps
        // counting from the first start.
        if (!restart) {
            startTimeNs = System.nanoTime();
            recording.updateStatus(new StatusEvent(recording.getOutputOptions(), currentStats()), false);
        }
    }

    public void startPendingRecording(RecordingHandle recording, boolean pause) {
        // Requires videoEncoder to be set; pause turns the encoder from STARTED to PAUSED right
        // after it starts.
        startRecording(recording, false);
        videoEncoder.start();
        if (pause) {
            videoEncoder.pause();
        }
    }

    public void finalizeRecording(RecordingHandle recording, int error) {
        synchronized (lock) {
            // Clears only if the same recording is still active, so a newer active recording is
            // kept.
            if (activeRecording == recording) {
                activeRecording = null;
            }
        }
        // Set outside the lock, after the recording is no longer active.
        recording.setFinalizedError(error);
    }

    /** The time recorded so far, in ns. */
    public long currentStats() {
        // Started at 1,000 ns and read at 5,000 ns, this gives 4,000.
        return System.nanoTime() - startTimeNs;
    }

    /** Starts the recording, or keeps it pending while the encoder is being set up. */
    public void start(RecordingHandle recording) {
        RecordingHandle toStart;
        synchronized (lock) {
            // Any other state throws IllegalStateException, and the lock is released as the
            // exception leaves the block.
            Checks.INSTANCE.checkState(state == RecorderState.CONFIGURING || state == RecorderState.IDLING,
                    "Cannot start a recording in state " + state);
            // Stored in both cases, so configuration can start the recording later.
            pendingRecording = recording;
            // With no encoder yet, the recording waits in PENDING_RECORDING.
            if (state == RecorderState.CONFIGURING) {
                setState(RecorderState.PENDING_RECORDING);
                return;
            }
            toStart = activatePendingRecording(RecorderState.PENDING_RECORDING);
        }
        // Runs after the lock is released, using the recording that activation returned.
        startPendingRecording(toStart, false);
    }

    /** Releases the current encoder once its session is ready to, or after a timeout at the latest. */
    public void releaseCurrentEncoder() {
        // Captured so the timed release frees this encoder even if videoEncoder is replaced before
        // the timeout.
        MediaEncoder encoder = videoEncoder;
        // Fires after RELEASE_TIMEOUT_MS on the shared scheduler, whether or not the session has
        // completed its release future by then.
        releaseFuture = SharedExecutors.INSTANCE.scheduler()
                .schedule(() -> releaseEncoder(encoder), RELEASE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        // Completes the session's readyToReleaseFuture with its encoder, or with null.
        setupSession.release();
    }
}

/*
 * Runs one action on its target when posted. It either closes a surface or runs an encoder setup
 * again. Any other kind does nothing, and a target of the wrong type makes run throw
 * ClassCastException.
 */
package app.plugin

import processing.OutputSurface
import recording.EncoderSetup

/** A Runnable whose kind picks what it does with its one target. */
class TargetRunnable(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // A surface that the processor turned down is closed.
            7 -> (target as OutputSurface).close()
            // The encoder setup of a kind-15 router is tried again.
            19 -> ((target as TaskRouter).owner as EncoderSetup).setup()
        }
    }
}

/*
 * Names target bit masks, so for example 5 gives "PREVIEW|IMAGE_CAPTURE".
 */
package glue

object TargetNames {
    /**
     * Bits other than 1, 2 and 4 have no name and are left out, so 8 gives nothing.
     */
    private val NAMES = listOf(1 to "PREVIEW", 2 to "VIDEO_CAPTURE", 4 to "IMAGE_CAPTURE")

    /** The names of the target bits that are set, joined by "|". */
    fun nameOf(targets: Int) = NAMES.filter { targets and it.first != 0 }.joinToString("|") { it.second }
}

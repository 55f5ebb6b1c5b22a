/* Stand-in for the outside share library's holder of the target that the user chose; only the called member. */
package dev.fluttercommunity.plus.share

/**
 * Holds the chosen share target in a volatile string that nothing here ever sets.
 */
object SharePlusPendingIntent {
    /** The chosen target, "" when none is known. */
    @Volatile var result: String = ""
}

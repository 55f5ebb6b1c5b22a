/*
 * Opens the system share sheet for text sent by a method call, and owns a coroutine scope on the
 * default dispatcher.
 */
package bridge

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class ShareService(private val context: Context) {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the scope or its other
     * children.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Starts the system share sheet for the call's text and, when given, its subject. */
    fun share(arguments: Map<*, *>) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, arguments["text"] as String?)
        (arguments["subject"] as String?)?.let { send.putExtra(Intent.EXTRA_SUBJECT, it) }
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Context that is not an
        // Activity, and the null title leaves the chooser's title to the system.
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

package jobs

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import scopes.TaskScope
import work.SuspendTask
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

typealias JobHandle = Job

object Launcher {
    /** Bit 1 of defaults leaves the context at its default, so the scope's own is used. */
    fun launch(scope: TaskScope, context: CoroutineContext?, block: SuspendTask, defaults: Int): JobHandle =
        scope.launch(if (defaults and 1 != 0) EmptyCoroutineContext else context!!) { block.invoke(null) }
}

/*
 * Shares one scheduler thread that runs delayed tasks one at a time, and as a daemon thread it
 * does not keep the JVM alive.
 */
package executors

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object SharedExecutors {
    private val SCHEDULER = Executors.newSingleThreadScheduledExecutor { Thread(it, "shared-scheduler").apply { isDaemon = true } }

    fun scheduler(): ScheduledExecutorService = SCHEDULER
}

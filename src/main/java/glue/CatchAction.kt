/*
 * Handles a failure caught from upstream; the action may emit replacement values to the collector.
 */
package glue

import flow.FlowSink
import lambdas.SuspendBlock

/** What a catch does with the upstream's failure; it may emit more. */
fun interface CatchAction : SuspendBlock {
    suspend fun handle(collector: FlowSink, failure: Throwable)
}

/*
 * Receives share method calls from the host, each with its own result channel.
 */
package calls

import bridge.Invocation
import messaging.CallResult

interface CallHandler {
    fun onShareMethodCall(call: Invocation, result: CallResult)
}

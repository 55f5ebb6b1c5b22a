/*
 * Checks a share method-call handler. A share call starts a chooser around a send intent and
 * answers the caller. Any other method name gets notImplemented. A call still waiting from earlier
 * is answered once with an unavailable code. The router and the tests share ShareCallbackState,
 * and a test sets its calledBack flag and pendingResult directly to stage an earlier call.
 */
package app.plugin

import android.content.Intent
import bridge.Invocation
import bridge.ShareService
import glue.ResultBridge
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import share.ShareCallbackState

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val app = RuntimeEnvironment.getApplication()
    private val state = ShareCallbackState()
    private val router = TaskRouter(ShareService(app), state)

    @Test
    fun sharesTextAndSubjectThenAnswers() {
        val answers = Answers()
        router.onShareMethodCall(Invocation("share", mapOf("text" to "t", "subject" to "s")), answers)
        // The call is answered with an empty string.
        assertEquals("", answers.take())
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf("t", "s"), listOf(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_SUBJECT)))
        // Waits for the state to record that the share was reported back.
        Host.await { state.calledBack.get() }
    }

    @Test
    fun rejectsOtherMethodsAndArguments() {
        val answers = Answers()
        // Arguments that are not a map throw and add no answer.
        assertThrows(IllegalArgumentException::class.java) { router.onShareMethodCall(Invocation("share", "t"), answers) }
        router.onShareMethodCall(Invocation("other", emptyMap<String, Any>()), answers)
        // An unknown method name answers not implemented, and the rejected call before it left
        // nothing in the queue.
        assertEquals(listOf("not implemented"), answers.toList())
    }

    @Test
    fun anEarlierUnansweredCallGetsUnavailableOnce() {
        val first = Answers()
        val second = Answers()
        state.calledBack.set(false)
        // Stages an earlier call that is still waiting for its answer.
        state.pendingResult = first
        router.onShareMethodCall(Invocation("share", mapOf("text" to "t")), second)
        assertEquals("", second.take())
        // The earlier call's own share ends late and is not answered again.
        ResultBridge(7, router, first).invoke(Result.success(Unit))
        // first holds one answer only: the unavailable code it got when the new call took its
        // place.
        assertEquals(listOf("dev.fluttercommunity.plus/share/unavailable"), first.toList())
    }
}

/*
 * Checks AppPlatform.share. From an activity, it starts a chooser around a send intent and leaves
 * the result unanswered. From the application context, it answers a Share failed error and clears
 * the pending result.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @Test
    fun sharingOpensTheChooserForTheTextAndSubject() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val result = HostResult()
        AppPlatform(activity, HealthConnectClient(emptyList())).share(mapOf("text" to "Hello", "subject" to "Greeting"), result)
        var chooser: Intent? = null
        // Idles the main looper, where the platform's coroutine runs. nextStartedActivity hands
        // each intent out once, so the first chooser is kept. Idling goes on after it, so a late
        // answer would show in the check below.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            chooser = chooser ?: shadowOf(activity).nextStartedActivity
            if (chooser == null) Thread.sleep(10)
        }
        val shared = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        assertEquals(listOf(Intent.ACTION_SEND, "Hello", "Greeting"), listOf(shared.action, shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_SUBJECT)))
        assertSame(HostResult.UNANSWERED, result.answer)
    }

    @Test
    fun sharingWithoutAnActivityAnswersShareFailed() {
        // The application context is not an Activity, so the platform has no activity to share
        // from and must fail.
        val platform = AppPlatform(RuntimeEnvironment.getApplication(), HealthConnectClient(emptyList()))
        val result = HostResult()
        platform.share(mapOf("text" to "Hello"), result)
        val (code, message, failure) = result.await() as List<*>
        assertEquals(listOf("Share failed", "No activity to share from"), listOf(code, message))
        assertTrue(failure is IllegalStateException)
        assertTrue(platform.shareState.answered.get())
        assertNull(platform.shareState.pendingResult)
    }
}

/*
 * Checks WindowInfoTracker's layouts for an activity. Collecting first gives an empty layout, then
 * each layout the backend reports. Closing the collection must leave the backend with no
 * consumers.
 */
package unnamed

import android.app.Activity
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowLayoutTest {
    @Test
    fun deliversEachReportedLayoutUntilClosed() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val backend = WindowBackend()
        val layouts = Channel<Any?>(Channel.UNLIMITED)
        val collector = launch { WindowInfoTracker(backend).layouts(activity).collect { layouts.send(it) } }
        val folded = WindowLayout(listOf("fold"))
        withTimeout(10_000) {
            assertEquals(WindowLayout(emptyList()), layouts.receive())
            backend.report(folded)
            assertEquals(folded, layouts.receive())
        }
        // runBlocking waits for its children, so the collector must be cancelled. Joining waits
        // until the collection has ended before consumers is checked.
        collector.cancelAndJoin()
        assertTrue(backend.consumers.isEmpty())
    }
}

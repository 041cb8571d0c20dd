/*
 * Checks FolderWatcher.watch. A flow signals when it is collected and again when its own file is
 * written. Files of one folder share one watcher, keyed by the folder's canonical path. Ending a
 * collection removes its observer, and the last removal drops the watcher.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileWatchTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun signalsAtOnceThenOnAChangeAndStopsWatching() = runBlocking {
        val file = File(folder.root, "notes.txt")
        var signals = 0
        withTimeout(10_000) {
            // take(2) ends the flow after the first signal and the one the write causes, and that
            // ending is what must remove the watcher checked below. Writing only on the first
            // signal ties the second signal to the change.
            FolderWatcher.watch(file).take(2).collect { if (++signals == 1) file.writeText("changed") }
        }
        assertEquals(2, signals)
        assertFalse(FolderWatcher.watchers.containsKey(folder.root.canonicalPath))
    }

    @Test
    fun otherFilesDoNotSignalAndOneWatcherServesAFolder() = runBlocking {
        val first = File(folder.root, "first.txt")
        val second = File(folder.root, "second.txt")
        val firstSignals = Channel<Any?>(Channel.UNLIMITED)
        val secondSignals = Channel<Any?>(Channel.UNLIMITED)
        val firstJob = launch(Dispatchers.Default) { FolderWatcher.watch(first).collect { firstSignals.send(it) } }
        val secondJob = launch(Dispatchers.Default) { FolderWatcher.watch(second).collect { secondSignals.send(it) } }
        withTimeout(10_000) {
            firstSignals.receive()
            secondSignals.receive()
            second.writeText("changed")
            secondSignals.receive()
        }
        // Only second.txt changed, so the first file's channel must still be empty.
        assertTrue(firstSignals.tryReceive().isFailure)
        val watcher = FolderWatcher.watchers[folder.root.canonicalPath]!!
        assertEquals(2, watcher.observers.size)
        secondJob.cancelAndJoin()
        // Removing one of two observers must leave the folder's watcher registered.
        assertSame(watcher, FolderWatcher.watchers[folder.root.canonicalPath])
        firstJob.cancelAndJoin()
        assertNull(FolderWatcher.watchers[folder.root.canonicalPath])
    }
}

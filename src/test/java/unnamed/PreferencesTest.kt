/*
 * Checks AppPreferences over DataStoreImpl on real files in a temporary folder, without
 * Robolectric. Stored values read back and persist in the file. Failures surface as exceptions,
 * and collectors of data see later stores.
 */
package unnamed

import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException

class PreferencesTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val first = longPreferencesKey("first")
    private val second = longPreferencesKey("second")

    @Test
    fun storesReadsAndRemovesKeysKeptInTheFile() = runBlocking {
        val file = File(folder.root, "settings.preferences_pb")
        val preferences = AppPreferences(DataStoreImpl(file))
        preferences.store(first, 1L)
        preferences.store(second, 2L)
        // A missing key answers the given default, whatever its type.
        assertEquals(listOf(1L, 2L, "none"), listOf(preferences.read(first, 0L), preferences.read(second, 0L), preferences.read(longPreferencesKey("missing"), "none")))
        preferences.store(first, null)
        assertEquals(0L, preferences.read(first, 0L))
        // A fresh store has no cache, so these values must come from the file written above.
        val reopened = AppPreferences(DataStoreImpl(file))
        assertEquals(listOf(0L, 2L), listOf(reopened.read(first, 0L), reopened.read(second, 0L)))
    }

    @Test
    fun anUnreadableFileOrAFailedTransformThrows() = runBlocking {
        // A directory exists but cannot be opened as a file, so the read is expected to fail with
        // an IOException.
        val unreadable = AppPreferences(DataStoreImpl(folder.newFolder()))
        assertTrue(runCatching { unreadable.read(first, 0L) }.exceptionOrNull() is IOException)
        val store = DataStoreImpl(File(folder.root, "kept.preferences_pb"))
        AppPreferences(store).store(first, 5L)
        // The transform's exception reaches the caller of updateData, and nothing is written, so 5
        // stays stored.
        val failure = runCatching { store.updateData { throw IllegalArgumentException("rejected") } }.exceptionOrNull()
        assertEquals("rejected", (failure as IllegalArgumentException).message)
        assertEquals(5L, AppPreferences(store).read(first, 0L))
    }

    @Test
    fun aCollectorOfDataSeesALaterStore() = runBlocking {
        val store = DataStoreImpl(File(folder.root, "watched.preferences_pb"))
        val seen = Channel<Long?>(Channel.UNLIMITED)
        val collector = launch { store.data.collect { seen.send(it[first]) } }
        withTimeout(10_000) {
            assertNull(seen.receive())
            AppPreferences(store).store(first, 7L)
            assertEquals(7L, seen.receive())
        }
        // runBlocking waits for its children, so the collector must be cancelled for the test to
        // finish.
        collector.cancel()
    }
}

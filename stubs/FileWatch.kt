// Stand-in for the file-watching plugin's classes, over android.os.FileObserver (Android's own).
package unnamed

import android.os.FileObserver
import kotlinx.coroutines.flow.Flow
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Watches the folder [dir] and hands each changed name to its [observers]. */
class FolderWatcher(dir: String) : FileObserver(File(dir), CREATE or MODIFY or DELETE or MOVED_TO) {
    val observers = CopyOnWriteArrayList<FileChangeObserver>()

    override fun onEvent(event: Int, path: String?) {
        if (path != null) observers.forEach { it(path) }
    }

    companion object {
        /** Guards [watchers] and the observers of each watcher. */
        val lock = Any()

        /** The watcher of each folder. */
        val watchers = HashMap<String, FolderWatcher>()

        /** Signals once at once, then once for each change of [file]. */
        fun watch(file: File): Flow<Any?> = ChannelFlowBuilder(CoroutineTask(file, null, 7))
    }
}

/** Sends a signal into [producer] when the changed name is [file]'s. */
class FileChangeObserver(private val file: File, private val producer: ProducerCoroutine, kind: Int) : (String) -> Unit {
    override fun invoke(name: String) {
        if (name == file.name) producer.channel.trySend(Unit)
    }
}

/** Removes [observer] from the watcher of [dir]; the last one stops it and forgets the folder. */
class WatchRegistration(kind: Int, private val dir: String, private val observer: FileChangeObserver) : () -> Unit {
    override fun invoke() {
        synchronized(FolderWatcher.lock) {
            val watcher = FolderWatcher.watchers.getValue(dir)
            watcher.observers.remove(observer)
            if (watcher.observers.isEmpty()) {
                watcher.stopWatching()
                FolderWatcher.watchers.remove(dir)
            }
        }
    }
}

/** Runs [registration]'s removal when the flow closes. */
class RemoveOnClose(private val registration: WatchRegistration, kind: Int) : () -> Unit {
    override fun invoke() = registration()
}

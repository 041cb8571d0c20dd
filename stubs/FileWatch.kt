// Stand-in for the file-watching plugin's classes, over android.os.FileObserver (Android's own).
package unnamed

import android.os.FileObserver
import kotlinx.coroutines.flow.Flow
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Watches the folder [dir] and hands each changed name to its observers [a]. */
class cr0(dir: String) : FileObserver(File(dir), CREATE or MODIFY or DELETE or MOVED_TO) {
    val a = CopyOnWriteArrayList<br0>()

    override fun onEvent(event: Int, path: String?) {
        if (path != null) a.forEach { it(path) }
    }

    companion object {
        /** Guards [c] and the observers of each watcher. */
        val b = Any()

        /** The watcher of each folder. */
        val c = HashMap<String, cr0>()

        /** Signals once at once, then once for each change of [file]. */
        fun watch(file: File): Flow<Any?> = ChannelFlowBuilder(CoroutineTask(file, null, 7))
    }
}

/** Sends a signal into [producer] when the changed name is [file]'s. */
class br0(private val file: File, private val producer: ProducerCoroutine, kind: Int) : (String) -> Unit {
    override fun invoke(name: String) {
        if (name == file.name) producer.channel.trySend(Unit)
    }
}

/** Removes [observer] from the watcher of [dir]; the last one stops it and forgets the folder. */
class kb0(kind: Int, private val dir: String, private val observer: br0) : () -> Unit {
    override fun invoke() {
        synchronized(cr0.b) {
            val watcher = cr0.c.getValue(dir)
            watcher.a.remove(observer)
            if (watcher.a.isEmpty()) {
                watcher.stopWatching()
                cr0.c.remove(dir)
            }
        }
    }
}

/** Runs [registration]'s removal when the flow closes. */
class mu(private val registration: kb0, kind: Int) : () -> Unit {
    override fun invoke() = registration()
}

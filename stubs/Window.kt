// Stand-in for androidx.window's layout tracker and the device's window backend, which reports the layouts.
package unnamed

import android.app.Activity
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.function.Consumer

/** A window layout: the display features that the device reports; a flat screen has none. */
data class WindowLayout(val displayFeatures: List<Any>)

/** The window layout tracker over the device's [windowBackend]. */
class WindowInfoTracker(val windowBackend: WindowBackend) {
    /** The layouts of [activity]'s window. */
    fun layouts(activity: Activity): Flow<Any?> = ChannelFlowBuilder(CoroutineTask(this, activity, null, 9))
}

/** The device's window backend: hands each registered consumer the layout the device last reported, and each new one. */
class WindowBackend {
    private var layout: Any = WindowLayout(emptyList())
    val consumers = ConcurrentHashMap<Consumer<Any?>, Executor>()

    /**
     * This stub ignores activity, so every consumer gets one shared layout; androidx.window's
     * backend reports each activity window's own layout.
     */
    fun registerLayoutChangeCallback(activity: Activity, executor: Executor, consumer: Consumer<Any?>) {
        consumers[consumer] = executor
        executor.execute { consumer.accept(layout) }
    }

    fun unregisterLayoutChangeCallback(consumer: Consumer<Any?>) {
        consumers.remove(consumer)
    }

    /** The device reports a new [layout]. */
    fun report(layout: Any) {
        this.layout = layout
        consumers.forEach { (consumer, executor) -> executor.execute { consumer.accept(layout) } }
    }
}

/** Sends each layout into [producer]. */
class LayoutConsumer(private val producer: ProducerCoroutine, kind: Int) : Consumer<Any?> {
    override fun accept(layout: Any?) {
        producer.channel.trySend(layout)
    }
}

/** Runs each command on the calling thread. */
class DirectExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}

/** Unregisters [consumer] from [tracker]'s backend when the flow closes. */
class UnregisterOnClose(kind: Int, private val tracker: WindowInfoTracker, private val consumer: LayoutConsumer) : () -> Unit {
    override fun invoke() = tracker.windowBackend.unregisterLayoutChangeCallback(consumer)
}

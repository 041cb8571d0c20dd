// Bridges from CoroutineTask's continuation-passing calls to kotlinx.coroutines' suspend functions, and stand-ins for
// its internal channel flow and producer coroutine; everything here hands on to kotlinx-coroutines-core-jvm.
@file:OptIn(InternalCoroutinesApi::class)

package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

fun FlowCollector<Any?>.emit(value: Any?, cont: Continuation<Any?>) = suspending(cont) { emit(value) }

fun SendChannel<Any?>.send(element: Any?, cont: Continuation<Any?>) = suspending(cont) { send(element) }

fun Flow<Any?>.firstOrNull(cont: Continuation<Any?>) = suspending(cont) { firstOrNull() }

fun ProducerCoroutine.awaitClose(onClose: () -> Unit, cont: Continuation<Any?>) = suspending(cont) { awaitClose(onClose) }

/**
 * [consume] is ignored in this stub: emitAll over a channel always consumes it and cancels it when
 * collection ends, even where kotlinx.coroutines would pass false.
 */
fun FlowCollector<Any?>.emitAll(producer: ProducerCoroutine, consume: Boolean, cont: Continuation<Any?>) =
    suspending(cont) { emitAll(producer.channel) }

fun withContext(context: CoroutineContext, block: Function2<Any?, Any?, Any?>, cont: Continuation<Any?>) =
    suspending(cont) { withContext(context, block as suspend CoroutineScope.() -> Any?) }

/** The producer coroutine of a channel flow: sends into [channel], and closes it when it ends. */
class ProducerCoroutine(context: CoroutineContext, override val channel: Channel<Any?>) :
    AbstractCoroutine<Unit>(context, true, true), ProducerScope<Any?>, SendChannel<Any?> by channel {

    fun start(start: CoroutineStart, receiver: ProducerCoroutine, block: Function2<Any?, Any?, Any?>) =
        start(start, receiver, block as suspend ProducerCoroutine.() -> Unit)

    override fun onCompleted(value: Unit) {
        channel.close()
    }

    override fun onCancelled(cause: Throwable, handled: Boolean) {
        channel.close(cause)
    }
}

/** A channel flow whose producer runs [block]: collecting it runs CoroutineTask kind 0. */
class ChannelFlowBuilder(
    private val block: Function2<Any?, Any?, Any?>,
    @JvmField val context: CoroutineContext = EmptyCoroutineContext,
    @JvmField val capacity: Int = Channel.BUFFERED,
    @JvmField val onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        coroutineScope(CoroutineTask(collector, this, null, 0) as suspend CoroutineScope.() -> Unit)
    }

    suspend fun collectTo(producer: ProducerCoroutine) = (block as suspend (Any?) -> Any?)(producer)
}

/** The block a started coroutine runs: kind 1 a channel flow's producer; kind 12 the data store's consumer loop. */
class CoroutineBlock(target: Any?, completion: Continuation<Any?>?, kind: Int) : SuspendBlock(
    if (kind == 1) { producer -> (target as ChannelFlowBuilder).collectTo(producer as ProducerCoroutine) } else { _ -> (target as SimpleActor).consume() }
)

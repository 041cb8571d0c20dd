// Stand-in names for kotlinx.coroutines; everything here hands on to kotlinx-coroutines-core-jvm.
@file:OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)

package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CoroutineScope
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.ExperimentalCoroutinesApi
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

typealias gj = CoroutineScope
typealias i10 = FlowCollector<Any?>
typealias jj = kotlinx.coroutines.CoroutineStart
typealias aj = kotlinx.coroutines.CoroutineDispatcher
typealias mf = kotlinx.coroutines.channels.ClosedSendChannelException

fun CoroutineScope.b() = coroutineContext

fun i10.d(value: Any?, cont: Continuation<Any?>) = suspending(cont) { emit(value) }

fun SendChannel<Any?>.a(cont: Continuation<Any?>, element: Any?) = suspending(cont) { send(element) }

object ne0 {
    fun a(capacity: Int, onBufferOverflow: BufferOverflow, mask: Int) = Channel<Any?>(capacity, onBufferOverflow)
}

object gp1 {
    fun H(scope: CoroutineScope, context: CoroutineContext) = scope.newCoroutineContext(context)

    fun x(flow: Flow<Any?>, cont: Continuation<Any?>) = suspending(cont) { flow.firstOrNull() }

    fun b(producer: ly0, onClose: () -> Unit, cont: Continuation<Any?>) = suspending(cont) { producer.awaitClose(onClose) }
}

object za2 {
    fun q(collector: i10, producer: ly0, consume: Boolean, cont: Continuation<Any?>) = suspending(cont) { collector.emitAll(producer.d) }
}

object to0 {
    fun M(context: CoroutineContext, block: Function2<Any?, Any?, Any?>, cont: Continuation<Any?>) =
        suspending(cont) { withContext(context, block as suspend CoroutineScope.() -> Any?) }

    fun s(scope: CoroutineScope, context: CoroutineContext?, block: Function2<Any?, Any?, Any?>, mask: Int) =
        scope.launch(context ?: EmptyCoroutineContext, block = block as suspend CoroutineScope.() -> Unit)

    fun k(store: up, transform: Function2<Any?, Any?, Any?>, cont: Continuation<Any?>) =
        suspending(cont) { store.edit(transform as suspend (MutablePreferences) -> Unit) }
}

/** The producer coroutine of a channel flow: sends into [d], and closes it when it ends. */
class ly0(context: CoroutineContext, @JvmField val d: Channel<Any?>) :
    AbstractCoroutine<Unit>(context, true, true), ProducerScope<Any?>, SendChannel<Any?> by d {
    override val channel get() = this

    fun R(start: jj, receiver: ly0, block: Function2<Any?, Any?, Any?>) = start(start, receiver, block as suspend ly0.() -> Unit)

    override fun onCompleted(value: Unit) {
        d.close()
    }

    override fun onCancelled(cause: Throwable, handled: Boolean) {
        d.close(cause)
    }
}

/** A channel flow whose producer runs [block]: collecting it runs CoroutineTask kind 0. */
class de(
    private val block: Function2<Any?, Any?, Any?>,
    @JvmField val a: CoroutineContext = EmptyCoroutineContext,
    @JvmField val b: Int = Channel.BUFFERED,
    @JvmField val c: BufferOverflow = BufferOverflow.SUSPEND,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        coroutineScope(CoroutineTask(collector, this, null, 0) as suspend CoroutineScope.() -> Unit)
    }

    suspend fun collectTo(producer: ly0) = (block as suspend (Any?) -> Any?)(producer)
}

/** Kind 1 runs a channel flow's producer; kind 12 is the data store's consumer loop. */
class nd(target: Any?, completion: Continuation<Any?>?, kind: Int) : SuspendBlock(
    if (kind == 1) { producer -> (target as de).collectTo(producer as ly0) } else { _ -> (target as StoreActor).consume() }
)

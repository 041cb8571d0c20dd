// Stand-in for DataStore's internal implementation and its pipeline's lambdas; hands on to
// androidx.datastore:datastore-preferences-core-jvm (Preferences, PreferencesSerializer, edit) and okio.
@file:OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)

package unnamed

import kotlin.coroutines.Continuation
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesSerializer
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okio.buffer
import okio.sink
import okio.source
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

/** A preferences store kept in [file]; its updates are applied one after another on its [scope]. */
class DataStoreImpl(private val file: File, val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())) :
    DataStore<Preferences> {
    val inMemoryCache = DataStoreInMemoryCache()
    val writeActor = SimpleActor(this)
    private val reading = Mutex()

    init {
        scope.coroutineContext.job.invokeOnCompletion {
            inMemoryCache.flow.value = Final
            writeActor.messageQueue.channel.close(it)
        }
    }

    override val data: Flow<Preferences> =
        flow { (CoroutineTask(this@DataStoreImpl, null, 1) as suspend (Any?) -> Any?)(this) }

    override suspend fun updateData(transform: suspend (Preferences) -> Preferences) =
        coroutineScope(CoroutineTask(this, transform, null, 2) as suspend CoroutineScope.() -> Any?) as Preferences

    /** The state, after reading the file unless it was read already. */
    suspend fun read(): State = reading.withLock {
        val state = inMemoryCache.currentState
        if (state is Data || state is Final) return state
        val read = try {
            Data(if (file.exists()) file.source().buffer().use { PreferencesSerializer.readFrom(it) } else emptyPreferences())
        } catch (e: IOException) {
            ReadException(e)
        }
        inMemoryCache.flow.value = read
        read
    }

    /** Applies an update: transforms the current preferences, writes them when they changed, and answers its ack. */
    suspend fun apply(message: UpdateMessage) = message.ack.completeWith(runCatching {
        val state = read()
        if (state is ReadException) throw state.readException
        val current = (state as Data).value
        val updated = (withContext(message.callerContext) {
            (message.transform as suspend (Any?) -> Any?)(current)
        } as Preferences).toPreferences()
        if (updated != current) {
            // This stub writes over [file] in place. DataStore writes a scratch file and renames
            // it over, so a write that fails here can leave [file] cut short.
            file.sink().buffer().use { PreferencesSerializer.writeTo(updated, it) }
            inMemoryCache.flow.value = Data(updated)
        }
        updated
    })
}

fun DataStore<Preferences>.edit(transform: Function2<Any?, Any?, Any?>, cont: Continuation<Any?>) =
    suspending(cont) { edit(transform as suspend (MutablePreferences) -> Unit) }

class DataStoreInMemoryCache {
    val flow = MutableStateFlow<State>(UnInitialized)

    val currentState get() = flow.value
}

/** The store's actor: its updates queue [messageQueue], and [remainingMessages] counts those not yet applied. */
class SimpleActor(private val store: DataStoreImpl) {
    val scope = store.scope
    val messageQueue = MessageQueue()
    val remainingMessages = AtomicInteger()

    suspend fun consume() {
        do store.apply(messageQueue.channel.receive()) while (remainingMessages.decrementAndGet() != 0)
    }
}

sealed class State

class Data(val value: Preferences) : State()

object UnInitialized : State()

class ReadException(val readException: Throwable) : State()

object Final : State()

/** An update: [transform] transforms the preferences, [ack] gets the result; [callerContext] is the caller's context. */
class UpdateMessage(
    val transform: Function2<Any?, Any?, Any?>,
    val ack: CompletableDeferred<Any?>,
    val lastState: State,
    val callerContext: CoroutineContext,
)

class MessageQueue {
    val channel = Channel<UpdateMessage>(Channel.UNLIMITED)

    /** Offers [message]: a SendClosed when the queue is closed, a SendFailed when the offer failed, else Unit. */
    fun trySend(message: UpdateMessage): Any {
        val sent = channel.trySend(message)
        return if (sent.isClosed) SendClosed(sent.exceptionOrNull()) else if (sent.isFailure) SendFailed() else Unit
    }
}

open class SendFailed

class SendClosed(val cause: Throwable?) : SendFailed()

/** Kind 2 reads the store's state; kind 0 is the action its data pipeline starts with. */
class StoreBlock(store: DataStoreImpl, completion: Continuation<Any?>?, kind: Int) :
    SuspendBlock(if (kind == 2) { _ -> store.read() } else { _ -> })

/** A step of the data pipeline over the store's states: 17 onStart, 20 takeWhile, 19 mapNotNull, else onEach. */
class FlowStep(a: Any?, b: Any?, kind: Int, flag: Boolean) : Flow<Any?> by when (kind) {
    17 -> (b as Flow<Any?>).onStart(a as suspend FlowCollector<Any?>.() -> Unit)
    20 -> (a as Flow<Any?>).takeWhile(b as suspend (Any?) -> Boolean)
    19 -> (a as Flow<Any?>).mapNotNull(b as suspend (Any?) -> Any?)
    else -> (a as Flow<Any?>).onEach(b as suspend (Any?) -> Unit)
}

fun FlowStep.collect(collector: FlowCollector<Any?>, cont: Continuation<Any?>) = suspending(cont) { collect(collector) }

class DistinctFlow(flow: Flow<Any?>, mask: Int) : Flow<Any?> by flow.distinctUntilChanged()

/** Goes on while the store is open. */
class WhileOpen(arity: Int, completion: Continuation<Any?>?, kind: Int) : SuspendBlock({ it !is Final })

/** Maps a later state to its preferences and rethrows a read failure; [current], already emitted, maps to null. */
class StateMapper(current: State, completion: Continuation<Any?>?, kind: Int) : SuspendBlock({ state ->
    when (state) {
        current -> null
        is ReadException -> throw state.readException
        else -> (state as Data).value
    }
})

/** The action run at each value the data pipeline passes on. */
class OnEachState(store: DataStoreImpl, completion: Continuation<Any?>?) : SuspendBlock({ })

/** A collector that throws [exception]. */
class ThrowingCollector(val exception: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = throw exception
}

/** The edit transform: sets [key] to [value], or removes it when [value] is null. */
class EditTransform(key: Preferences.Key<*>, value: Long?, completion: Continuation<Any?>?, kind: Int) : SuspendBlock({ preferences ->
    preferences as MutablePreferences
    if (value == null) preferences.remove(key) else preferences.set(key as Preferences.Key<Long>, value)
})

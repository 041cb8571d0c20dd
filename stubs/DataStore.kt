// Stand-in for DataStore's internal implementation and its pipeline's lambdas; hands on to
// androidx.datastore:datastore-preferences-core-jvm (Preferences, PreferencesSerializer, edit) and okio.
@file:OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)

package unnamed

import kotlin.coroutines.Continuation
import android.content.Intent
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

typealias gx0 = Preferences.Key<*>
typealias fr0 = Preferences
typealias rd1 = MutableStateFlow<pd1>

fun fr0.c(key: gx0) = asMap()[key]

/** A preferences store kept in [file]; its updates are applied one after another on its scope [c]. */
class up(private val file: File, val c: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())) : DataStore<Preferences> {
    val h = StateHolder()
    val l = StoreActor(this)
    private val reading = Mutex()

    init {
        c.coroutineContext.job.invokeOnCompletion {
            h.b.value = vy
            l.d.channel.close(it)
        }
    }

    override val data: Flow<Preferences> = flow { (CoroutineTask(this@up, null, 1) as suspend (Any?) -> Any?)(this) }

    override suspend fun updateData(transform: suspend (Preferences) -> Preferences) =
        coroutineScope(CoroutineTask(this, transform, null, 2) as suspend CoroutineScope.() -> Any?) as Preferences

    /** The state, after reading the file unless it was read already. */
    suspend fun read(): pd1 = reading.withLock {
        val state = h.z()
        if (state is tn || state is vy) return state
        val read = try {
            tn(if (file.exists()) file.source().buffer().use { PreferencesSerializer.readFrom(it) } else emptyPreferences())
        } catch (e: IOException) {
            o01(e)
        }
        h.b.value = read
        read
    }

    /** Applies an update: transforms the current preferences, writes them when they changed, and answers its ack. */
    suspend fun apply(message: wo0) = message.b.completeWith(runCatching {
        val state = read()
        if (state is o01) throw state.b
        val current = (state as tn).b
        val updated = (withContext(message.d) { (message.a as suspend (Any?) -> Any?)(current) } as Preferences).toPreferences()
        if (updated != current) {
            file.sink().buffer().use { PreferencesSerializer.writeTo(updated, it) }
            h.b.value = tn(updated)
        }
        updated
    })
}

fun DataStore<Preferences>.edit(transform: Function2<Any?, Any?, Any?>, cont: Continuation<Any?>) =
    suspending(cont) { edit(transform as suspend (MutablePreferences) -> Unit) }

class StateHolder {
    val b: rd1 = MutableStateFlow(lj1)

    fun z() = b.value
}

/** The store's actor: its updates queue [d], and [e] counts those not yet applied. */
class StoreActor(private val store: up) {
    val b = store.c
    val d = qc()
    val e = vs1()

    suspend fun consume() {
        do store.apply(d.channel.receive()) while (e.b.decrementAndGet() != 0)
    }
}

sealed class pd1

class tn(val b: Preferences) : pd1()

object lj1 : pd1()

class o01(val b: Throwable) : pd1()

object vy : pd1()

/** An update: [a] transforms the preferences, [b] gets the result; [d] is the caller's context. */
class wo0(val a: Function2<Any?, Any?, Any?>, val b: CompletableDeferred<Any?>, val c: pd1, val d: CoroutineContext)

class qc {
    val channel = Channel<wo0>(Channel.UNLIMITED)

    fun d(message: wo0): Any {
        val sent = channel.trySend(message)
        return if (sent.isClosed) fe(sent.exceptionOrNull()) else if (sent.isFailure) ge() else Unit
    }
}

open class ge

class fe(val a: Throwable?) : ge()

class vs1 {
    val b = AtomicInteger()
}

/** Kind 2 reads the store's state; kind 0 is the action its data pipeline starts with. */
class dp(store: up, completion: Continuation<Any?>?, kind: Int) : SuspendBlock(if (kind == 2) { _ -> store.read() } else { _ -> })

/** A step of the data pipeline over the store's states: 17 onStart, 20 takeWhile, 19 mapNotNull, else onEach. */
class xx(a: Any?, b: Any?, kind: Int, flag: Boolean) : Flow<Any?> by when (kind) {
    17 -> (b as Flow<Any?>).onStart(a as suspend FlowCollector<Any?>.() -> Unit)
    20 -> (a as Flow<Any?>).takeWhile(b as suspend (Any?) -> Boolean)
    19 -> (a as Flow<Any?>).mapNotNull(b as suspend (Any?) -> Any?)
    else -> (a as Flow<Any?>).onEach(b as suspend (Any?) -> Unit)
} {
    fun n(collector: FlowCollector<Any?>, cont: Continuation<Any?>) = suspending(cont) { collect(collector) }
}

class y31(flow: Flow<Any?>, mask: Int) : Flow<Any?> by flow.distinctUntilChanged()

/** Goes on while the store is open. */
class ep(arity: Int, completion: Continuation<Any?>?, kind: Int) : SuspendBlock({ it !is vy })

class fp : SuspendBlock {
    /** Maps a later state to its preferences and rethrows a read failure; [current], already emitted, maps to null. */
    constructor(current: pd1, completion: Continuation<Any?>?, kind: Int) : super({ state ->
        when (state) {
            current -> null
            is o01 -> throw state.b
            else -> (state as tn).b
        }
    })

    /** Builds the share's ACTION_SEND text intent from the host's arguments ("text", and "subject" when given). */
    constructor(share: sy, arguments: Map<*, *>, completion: Continuation<Any?>?) : super({
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arguments["text"] as String?)
        (arguments["subject"] as String?)?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) } ?: intent
    })
}

/** The action run at each value the data pipeline passes on. */
class gp(store: up, completion: Continuation<Any?>?) : SuspendBlock({ })

/** A collector that throws [a]. */
class ig1(val a: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = throw a
}

/** The edit transform: sets [key] to [value], or removes it when [value] is null. */
class qg0(key: gx0, value: Long?, completion: Continuation<Any?>?, kind: Int) : SuspendBlock({ preferences ->
    preferences as MutablePreferences
    if (value == null) preferences.remove(key) else preferences.set(key as Preferences.Key<Long>, value)
})

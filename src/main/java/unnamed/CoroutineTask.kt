/*
 * Runs ten suspendable bodies from one class, with kind choosing the body and label recording
 * where that body resumes. A call through invoke goes to create, which copies the captured fields
 * into a fresh task with label 0, and then runs that copy's invokeSuspend. Some kinds also store
 * invoke's first argument in payload. The bodies produce a channel-backed flow, serve DataStore
 * reads and send updates to its write actor, and map Health Connect records to plain maps. Others
 * report a block's outcome through a MethodResult, read and write preferences, watch a file or
 * window layouts until a producer closes, and start a share chooser. Before each suspending call a
 * body saves what it needs in payload or receiver and sets label, so the resumed call can reload
 * them.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import androidx.datastore.preferences.core.Preferences
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.newCoroutineContext

/**
 * Resumable coroutine bodies selected by [kind]; [label] holds the suspension point
 * the body resumes from.
 */
class CoroutineTask : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Chooses the body in both create and invokeSuspend. Values 0 through 8 have their own
     * branches, and any other value runs the last branch, whose copy create rebuilds with kind 9.
     */
    @JvmField
    val kind: Int

    /**
     * Holds 0 on a fresh task and is set just before each suspending call, so a resumed
     * invokeSuspend knows which locals to reload; a label a body does not expect raises the
     * "resume before invoke" error.
     */
    @JvmField
    var label: Int = 0

    /**
     * Holds invoke's first argument for kinds 0, 1, 2, 7 and 9, the fallback value for kind 5, or
     * fixed input for kinds 3, 6 and 8. Several bodies also use it to keep a local across a
     * suspension.
     */
    @JvmField
    var payload: Any? = null

    /**
     * Holds the object the body acts on, such as a store, client, result or tracker, and in kinds
     * 1 and 7 a local that must survive a suspension.
     */
    @JvmField
    var receiver: Any? = null

    /**
     * Holds input fixed at construction; create passes it unchanged into every copy.
     */
    @JvmField
    val argument: Any?

    constructor(preferences: AppPreferences, key: Preferences.Key<*>, defaultValue: Any?, completion: Continuation<Any?>?) : super(2, completion) {
        // Always builds the preference-read body, keeping the default in payload so that it is
        // returned when the key has no stored value.
        kind = 5
        receiver = preferences
        argument = key
        payload = defaultValue
    }

    /**
     * Used by kinds 1 and 7, which capture only argument; receiver and payload start null until
     * create or the body fills them.
     */
    constructor(argument: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.argument = argument
    }

    /**
     * Used by kinds 0, 2, 4 and 9, which need receiver and argument; payload is filled from
     * invoke's first argument where a body reads it.
     */
    constructor(receiver: Any?, argument: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.receiver = receiver
        this.argument = argument
    }

    /**
     * Used by kinds 3, 6 and 8, whose payload is fixed when the task is built and not taken from
     * invoke.
     */
    constructor(payload: Any?, receiver: Any?, argument: Any?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.payload = payload
        this.receiver = receiver
        this.argument = argument
    }

    /**
     * Returns a new task of the same kind with label 0, so every call runs apart from this
     * instance's saved state. Value is placed in payload only for kinds that read it as a scope,
     * collector or producer. Kinds 3, 6 and 8 keep their captured payload, and kind 4 ignores
     * value.
     */
    override fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> {
        val kind = this.kind
        val argument = this.argument
        when (kind) {
            0 -> {
                val task = CoroutineTask(receiver, argument, completion, 0)
                task.payload = value
                return task
            }

            1 -> {
                val task = CoroutineTask(argument, completion, 1)
                task.payload = value
                return task
            }

            2 -> {
                val task = CoroutineTask(receiver, argument, completion, 2)
                task.payload = value
                return task
            }

            3 -> return CoroutineTask(payload, receiver, argument, completion, 3)
            4 -> return CoroutineTask(receiver, argument, completion, 4)
            // Goes back through the preference constructor, so the casts fail with
            // ClassCastException if receiver and argument are not AppPreferences and a key.
            5 -> return CoroutineTask(receiver as AppPreferences, argument as Preferences.Key<*>, payload, completion)
            6 -> return CoroutineTask(payload, receiver, argument, completion, 6)
            7 -> {
                val task = CoroutineTask(argument, completion, 7)
                task.payload = value
                return task
            }

            8 -> return CoroutineTask(payload, receiver, argument, completion, 8)
            else -> {
                // Any kind outside 0 to 8 becomes 9 in the copy, which lands in the same else
                // branch of invokeSuspend.
                val task = CoroutineTask(receiver, argument, completion, 9)
                task.payload = value
                return task
            }
        }
    }

    /**
     * The second argument must be the caller's continuation. The body runs on the copy from
     * create, so this instance acts as a template and its own label never advances.
     */
    override fun invoke(first: Any?, second: Any?): Any? {
        return (create(first, second as Continuation<Any?>) as CoroutineTask).invokeSuspend(Unit)
    }

    /**
     * Each branch returns COROUTINE_SUSPENDED when a call it made suspends, and is entered again
     * with result holding that call's outcome. throwOnFailure rethrows a failed outcome before the
     * branch uses result.
     */
    public override fun invokeSuspend(result: Any?): Any? {
        when (kind) {
            // Runs block in a producer coroutine that writes into a channel built from the
            // request's capacity and overflow policy, then hands the producer to emitAll so the
            // collector receives its items.
            0 -> {
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                    throwOnFailure(result)
                } else {
                    throwOnFailure(result)
                    val scope = payload as CoroutineScope
                    val collector = receiver as FlowCollector<Any?>
                    val request = argument as ChannelFlowBuilder
                    val flowContext = request.context
                    val capacity = request.capacity
                    // A requested capacity of -3 is passed on as Channel.BUFFERED, and every other
                    // capacity is passed through unchanged.
                    val transformed = if (capacity == -3) Channel.BUFFERED else capacity
                    val onBufferOverflow = request.onBufferOverflow
                    // ATOMIC start lets the producer begin running block even if cancellation
                    // arrives before it is dispatched.
                    val start = CoroutineStart.ATOMIC
                    val block = CoroutineBlock(request, null, 1)
                    val channel = Channel<Any?>(transformed, onBufferOverflow)
                    // The producer's context combines the caller scope's context with the
                    // request's own context.
                    val context = scope.newCoroutineContext(flowContext)
                    val producer = ProducerCoroutine(context, channel)
                    // The producer must be started before the emit call below, which hands it to
                    // the collector and suspends until it completes.
                    producer.start(start, producer, block)
                    // The scope is not read after the resume, so payload is cleared before
                    // suspending.
                    payload = null
                    label = 1
                    val emitted = collector.emitAll(producer, true, this)
                    if (emitted === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // A resume at label 1 has nothing left to do, so both paths end here with Unit.
                return Unit
            }

            // Serves a DataStoreImpl data flow. It reads the current state inside the store's
            // scope, emits the cached value when that state is Data, and then collects a pipeline
            // built on the in-memory cache's flow.
            1 -> {
                val store = argument as DataStoreImpl
                val state = label
                val subject: FlowCollector<Any?>
                val current: State
                // Label 2 resumes after the first emit; the state and collector saved before it
                // are reloaded from receiver and payload.
                if (state == 2) {
                    current = receiver as Data
                    subject = payload as FlowCollector<Any?>
                    throwOnFailure(result)
                } else {
                    var value = result
                    if (state == 0) {
                        throwOnFailure(result)
                        subject = payload as FlowCollector<Any?>
                        payload = subject
                        label = 1
                        // Label 1 is set before the read, so a resume takes the state 1 branch and
                        // uses result as the state that was read.
                        val read = withContext(store.scope.coroutineContext, StoreBlock(store, null, 2), this)
                        if (read === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        value = read
                    } else if (state == 1) {
                        subject = payload as FlowCollector<Any?>
                        throwOnFailure(result)
                    } else if (state == 3) {
                        throwOnFailure(result)
                        return Unit
                    } else {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                    // Label 0 and label 1 both arrive here with value holding the state read in
                    // the store's scope.
                    current = value as State
                    // Only a Data state delivers its cached value before the pipeline starts; Final
                    // ends the body without collecting, and ReadException rethrows its stored failure.
                    if (current is Data) {
                        val cached = current.value
                        payload = subject
                        receiver = current
                        label = 2
                        if (subject.emit(cached, this) === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    } else {
                        // An UnInitialized state at this point is treated as impossible and raises
                        // an IllegalStateException.
                        if (current is UnInitialized) {
                            error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                        }
                        if (current is ReadException) {
                            throw current.readException
                        }
                        if (current is Final) {
                            return Unit
                        }
                    }
                }
                // Four FlowStep stages and a DistinctFlow are stacked on the cache's flow. The
                // mapper is given current, the state already handled above.
                val updates = store.inMemoryCache.flow
                val source = StoreBlock(store, null, 0)
                val combined = FlowStep(source, updates, 17, false)
                val step = WhileOpen(2, null, 0)
                val stepped = FlowStep(combined, step, 20, false)
                val mapper = StateMapper(current, null, 0)
                val mapped = FlowStep(stepped, mapper, 19, false)
                val distinct = DistinctFlow(mapped, 7)
                val onEach = OnEachState(store, null)
                val flow = FlowStep(distinct, onEach, 16, false)
                // The locals are cleared and label set to 3 before collecting, so a resume ends
                // the body in the state 3 branch.
                payload = null
                receiver = null
                label = 3
                // A subject that is already a ThrowingCollector rethrows its failure instead of collecting.
                if (subject is ThrowingCollector) {
                    throw subject.exception
                }
                val collected = flow.collect(subject, this)
                if (collected === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                return Unit
            }

            // Queues an update message on the store's write actor and suspends until the actor
            // completes the deferred, whose value becomes this body's result.
            2 -> {
                val store = receiver as DataStoreImpl
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        throwOnFailure(result)
                        return result
                    }
                    error("call to 'resume' before 'invoke' with coroutine")
                }
                throwOnFailure(result)
                val scope = payload as CoroutineScope
                val deferred = CompletableDeferred<Any?>()
                val current = store.inMemoryCache.currentState
                // The message carries the transform taken from argument, the deferred the caller
                // awaits, the state seen at send time and the caller's coroutine context.
                val message = UpdateMessage(argument as Function2<Any?, Any?, Any?>, deferred, current, scope.coroutineContext)
                val actor = store.writeActor
                val sent = actor.messageQueue.trySend(message)
                // A SendClosed result means the channel is closed, so its cause is thrown, or a
                // ClosedSendChannelException when the channel closed normally.
                if (sent is SendClosed) {
                    val cause = sent.cause
                    throw cause ?: ClosedSendChannelException("Channel was closed normally")
                }
                if (sent !is SendFailed) {
                    // Only the send that moves the counter from 0 to 1 launches the actor's
                    // consumer. With two quick sends, the first sees 0 and launches it, and the
                    // second sees 1 and leaves it to the consumer already running.
                    if (actor.remainingMessages.getAndIncrement() == 0) {
                        actor.scope.launch(block = CoroutineBlock(actor, null, 12) as suspend CoroutineScope.() -> Unit)
                    }
                    label = 1
                    // On a resume at label 1, the awaited value arrives as result and is returned
                    // by the state 1 branch.
                    return deferred.await(this)
                }
                // A SendFailed result on a queue that is still open ends in an
                // IllegalStateException.
                error("Check failed.")
            }

            // Reads records of the type named by payload within timeRange and returns the first
            // one as a map of value, unit, epoch-millisecond time and source package name. An
            // unknown name returns null without reading anything.
            3 -> {
                val timeRange = argument as TimeRangeFilter
                val client = receiver as HealthConnectClient
                val state = label
                var response = result
                if (state == 0) {
                    throwOnFailure(result)
                    // Each name sets its own label from 1 to 4 before reading. The later when on
                    // label then picks the matching mapping, whether the read returned directly or
                    // after a resume.
                    when (payload as String) {
                        "weight" -> {
                            label = 1
                            response = client.readRecords(
                                ReadRecordsRequest(WeightRecord::class, timeRange, null, 36),
                                this
                            )
                            if (response === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        }

                        "bodyFat" -> {
                            label = 2
                            response = client.readRecords(
                                ReadRecordsRequest(BodyFatRecord::class, timeRange, null, 36),
                                this
                            )
                            if (response === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        }

                        "bmr" -> {
                            label = 3
                            response = client.readRecords(
                                ReadRecordsRequest(BasalMetabolicRateRecord::class, timeRange, null, 36),
                                this
                            )
                            if (response === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        }

                        "restingHeartRate" -> {
                            label = 4
                            response = client.readRecords(
                                ReadRecordsRequest(RestingHeartRateRecord::class, timeRange, null, 36),
                                this
                            )
                            if (response === COROUTINE_SUSPENDED) {
                                return COROUTINE_SUSPENDED
                            }
                        }

                        else -> return null
                    }
                } else if (state in 1..4) {
                    // Any label from 1 to 4 means a read has finished, and result is its response.
                    throwOnFailure(result)
                } else {
                    error("call to 'resume' before 'invoke' with coroutine")
                }
                when (label) {
                    1 -> {
                        // Only the first record in the response is used, and an empty list returns
                        // null.
                        val weight = (response as ReadRecordsResponse).records.firstOrNull() as WeightRecord?
                        if (weight == null) {
                            return null
                        }
                        val mass = weight.weight
                        // Non-kilogram masses go through inGrams and are divided by 1000.0, so inGrams
                        // returning 72500.0 reports 72.5 under the unit "kg".
                        val kilograms = if (mass.type === MassUnit.KILOGRAMS) mass.value else mass.inGrams / 1000.0
                        return mapOf(
                            Pair("value", kilograms),
                            Pair("unit", "kg"),
                            Pair("time", weight.time.toEpochMilli()),
                            Pair("source", weight.metadata.dataOrigin.packageName)
                        )
                    }

                    2 -> {
                        val bodyFat = (response as ReadRecordsResponse).records.firstOrNull() as BodyFatRecord?
                        if (bodyFat == null) {
                            return null
                        }
                        // The percentage value is passed on as it is, under the unit "%".
                        return mapOf(
                            Pair("value", bodyFat.percentage.value),
                            Pair("unit", "%"),
                            Pair("time", bodyFat.time.toEpochMilli()),
                            Pair("source", bodyFat.metadata.dataOrigin.packageName)
                        )
                    }

                    3 -> {
                        val bmr = (response as ReadRecordsResponse).records.firstOrNull() as BasalMetabolicRateRecord?
                        if (bmr == null) {
                            return null
                        }
                        val power = bmr.basalMetabolicRate
                        // Only values already tagged KILOCALORIES_PER_DAY pass through unchanged;
                        // any other unit is converted from inWatts with the fixed divisor so that
                        // "unit" always reads "kcal/day".
                        val kilocalories =
                            if (power.type === PowerUnit.KILOCALORIES_PER_DAY) power.value else power.inWatts / 0.0484259259
                        return mapOf(
                            Pair("value", kilocalories),
                            Pair("unit", "kcal/day"),
                            Pair("time", bmr.time.toEpochMilli()),
                            Pair("source", bmr.metadata.dataOrigin.packageName)
                        )
                    }

                    else -> {
                        // Label 4 is the only value that reaches this branch.
                        val heartRate = (response as ReadRecordsResponse).records.firstOrNull() as RestingHeartRateRecord?
                        if (heartRate == null) {
                            return null
                        }
                        // Beats per minute are passed on unchanged, under the unit "bpm".
                        return mapOf(
                            Pair("value", heartRate.beatsPerMinute),
                            Pair("unit", "bpm"),
                            Pair("time", heartRate.time.toEpochMilli()),
                            Pair("source", heartRate.metadata.dataOrigin.packageName)
                        )
                    }
                }
            }

            // Runs the suspending block held in argument and reports its value through the
            // MethodResult in receiver, turning exceptions into error codes.
            4 -> {
                val res = receiver as MethodResult
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    throwOnFailure(result)
                }
                try {
                    val target: SuccessResult
                    var value = result
                    if (state != 0) {
                        // Payload was set to res before suspending, so a resume reports to the
                        // same result object.
                        target = payload as MethodResult
                        // A failed outcome on resume is rethrown inside the try and reported as an
                        // error, while on a fresh call throwOnFailure runs before the try.
                        throwOnFailure(result)
                    } else {
                        val block = argument as Function1<Any?, Any?>
                        payload = res
                        label = 1
                        value = block.invoke(this)
                        if (value === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                        target = res
                    }
                    // Success is reported once, with the block's value whether it returned
                    // directly or after a resume.
                    target.success(value)
                } catch (e: SecurityException) {
                    res.error("permissionDenied", e.message, null)
                } catch (e: IllegalStateException) {
                    res.error("unavailable", e.message, null)
                } catch (e: Exception) {
                    res.error("temporarilyUnavailable", e::class.java.simpleName, null)
                }
                return Unit
            }

            // Takes the first Preferences snapshot from the store's data and returns the key's
            // stored value, or the default in payload.
            5 -> {
                val state = label
                var value = result
                if (state != 0) {
                    if (state != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                    throwOnFailure(result)
                } else {
                    throwOnFailure(result)
                    val appPreferences = receiver as AppPreferences
                    val store = appPreferences.store
                    val data = store.data
                    label = 1
                    value = data.firstOrNull(this)
                    if (value === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // If the snapshot is null, or the key has no value in it, the default held in
                // payload is returned.
                val preferences = value as Preferences?
                if (preferences != null) {
                    val stored = preferences[argument as Preferences.Key<*>]
                    if (stored != null) {
                        return stored
                    }
                }
                return payload
            }

            // Writes a preference through the store's edit and returns what edit yields.
            6 -> {
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        throwOnFailure(result)
                        return result
                    }
                    error("call to 'resume' before 'invoke' with coroutine")
                }
                throwOnFailure(result)
                val appPreferences = payload as AppPreferences
                val store = appPreferences.store
                // The edit is built from the key and a Long that may be null, and the body returns
                // whatever edit produces, either directly or after a resume.
                val edit = EditTransform(receiver as Preferences.Key<*>, argument as Long?, null, 0)
                label = 1
                return store.edit(edit, this)
            }

            // Watches a file. It registers an observer on the shared watcher for the file's parent
            // directory, sends one Unit into the producer's channel, then stays suspended until
            // the producer closes, when RemoveOnClose runs with the registration.
            7 -> {
                val state = label
                val scope: ProducerCoroutine
                val registration: WatchRegistration
                if (state != 0) {
                    if (state != 1) {
                        if (state == 2) {
                            throwOnFailure(result)
                            return Unit
                        }
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                    registration = receiver as WatchRegistration
                    scope = payload as ProducerCoroutine
                    throwOnFailure(result)
                } else {
                    throwOnFailure(result)
                    scope = payload as ProducerCoroutine
                    val file = argument as File
                    val observer = FileChangeObserver(file, scope, 0)
                    // The canonical directory path is the map key, so different spellings of the
                    // same directory share one watcher. A file without a parent makes the !!
                    // throw.
                    val dir = file.parentFile!!.canonicalFile.path
                    // The lock guards the shared watcher map and each observer list. Only the
                    // first observer added to a watcher starts it.
                    synchronized(FolderWatcher.lock) {
                        val watcher = FolderWatcher.watchers.getOrPut(dir) { FolderWatcher(dir) }
                        watcher.observers.add(observer)
                        if (watcher.observers.size == 1) watcher.startWatching()
                    }
                    registration = WatchRegistration(1, dir, observer)
                    payload = scope
                    receiver = registration
                    label = 1
                    // Scope and registration are saved before the send, so a resume at label 1 can
                    // reload them.
                    if (scope.channel.send(Unit, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                // Reached both directly and after a resume at label 1, with scope and registration
                // taken from locals or reloaded fields.
                val onClose = RemoveOnClose(registration, 2)
                payload = null
                receiver = null
                label = 2
                if (scope.awaitClose(onClose, this) === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                return Unit
            }

            // Builds a share Intent on the share's dispatcher and starts a chooser. On failure it
            // marks the pending state answered, clears its pending result and reports "Share
            // failed".
            8 -> {
                val call = receiver as ShareCall
                val res = call.result
                val pending = call.pending
                val share = payload as Share
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                } else {
                    throwOnFailure(result)
                }
                val failure: Throwable
                try {
                    var intent = result
                    if (state != 0) {
                        throwOnFailure(result)
                    } else {
                        val dispatcher = share.dispatcher
                        val arguments = argument as Map<*, *>
                        val build = ShareIntentBuilder(share, arguments, null)
                        label = 1
                        intent = withContext(dispatcher, build, this)
                        if (intent === COROUTINE_SUSPENDED) {
                            return COROUTINE_SUSPENDED
                        }
                    }
                    Share.startChooser(share, intent as Intent)
                    // exceptionOrNull on a plain unit always finds no error here, so the success path
                    // returns without touching the share state.
                    val error = exceptionOrNull(Unit)
                    if (error == null) {
                        return Unit
                    }
                    val shareState = pending.state
                    // Answered is set and the pending result cleared before the error goes to res.
                    shareState.answered.set(true)
                    shareState.pendingResult = null
                    res.error("Share failed", error.message, error)
                    return Unit
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    failure = e
                }
                // Every throwable except cancellation is wrapped in Failure and checked here, and
                // a non-null error is reported through the same steps as above.
                val outcome = Failure(failure)
                val error = exceptionOrNull(outcome)
                if (error == null) {
                    return Unit
                }
                val shareState = pending.state
                shareState.answered.set(true)
                shareState.pendingResult = null
                res.error("Share failed", error.message, error)
                return Unit
            }

            else -> {
                // Streams window layout changes for the activity into the subscriber. It registers
                // a consumer with the tracker's window backend and stays suspended until the
                // subscriber closes.
                val tracker = receiver as WindowInfoTracker
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        error("call to 'resume' before 'invoke' with coroutine")
                    }
                    throwOnFailure(result)
                } else {
                    throwOnFailure(result)
                    val subscriber = payload as ProducerCoroutine
                    val activity = argument as Activity
                    // The consumer is registered for the activity, and onClose with the tracker
                    // and consumer runs when the subscriber closes, so registration and removal
                    // stay paired.
                    val consumer = LayoutConsumer(subscriber, 1)
                    tracker.windowBackend.registerLayoutChangeCallback(activity, DirectExecutor(), consumer)
                    // UnregisterOnClose receives the tracker and consumer, so the callback
                    // registered above has what it needs for removal.
                    val onClose = UnregisterOnClose(2, tracker, consumer)
                    label = 1
                    if (subscriber.awaitClose(onClose, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
        }
    }
}

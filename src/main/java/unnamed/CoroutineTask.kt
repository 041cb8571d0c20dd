package unnamed

import android.app.Activity
import android.content.Intent
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Resumable coroutine bodies selected by [kind]; [label] holds the suspension point
 * the body resumes from.
 */
class CoroutineTask : af1, b80 {
    @JvmField
    val kind: Int

    @JvmField
    var label: Int = 0

    @JvmField
    var payload: Any? = null

    @JvmField
    var receiver: Any? = null

    @JvmField
    val argument: Any?

    constructor(preferences: rg0, key: gx0, defaultValue: Any?, completion: pi?) : super(2, completion) {
        kind = 5
        receiver = preferences
        argument = key
        payload = defaultValue
    }

    constructor(argument: Any?, completion: pi?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.argument = argument
    }

    constructor(receiver: Any?, argument: Any?, completion: pi?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.receiver = receiver
        this.argument = argument
    }

    constructor(payload: Any?, receiver: Any?, argument: Any?, completion: pi?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.payload = payload
        this.receiver = receiver
        this.argument = argument
    }

    /**
     * Kinds 0, 1, 2, 7 and 9 receive the call's first value as payload; kinds 3, 4, 5, 6 and 8
     * keep the template's own fields and ignore it.
     */
    override fun create(value: Any?, completion: pi): pi {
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
            // Kind 5 goes through the preferences constructor so payload still carries the default
            // value into the new task.
            5 -> return CoroutineTask(receiver as rg0, argument as gx0, payload, completion)
            6 -> return CoroutineTask(payload, receiver, argument, completion, 6)
            7 -> {
                val task = CoroutineTask(argument, completion, 7)
                task.payload = value
                return task
            }

            8 -> return CoroutineTask(payload, receiver, argument, completion, 8)
            else -> {
                val task = CoroutineTask(receiver, argument, completion, 9)
                task.payload = value
                return task
            }
        }
    }

    override fun invoke(first: Any?, second: Any?): Any? {
        // Each call builds a fresh task through create, so the same template can be invoked
        // repeatedly without sharing label or payload state.
        return (create(first, second as pi) as CoroutineTask).invokeSuspend(sj1.a)
    }

    public override fun invokeSuspend(result: Any?): Any? {
        val suspended = hj.COROUTINE_SUSPENDED
        when (kind) {
            0 -> {
                val unit = sj1.a
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        xd0.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    kg.a0(result)
                } else {
                    kg.a0(result)
                    val scope = payload as gj
                    val callee = receiver as i10
                    val request = argument as de
                    val upstream = request.a
                    val capacity = request.b
                    // A requested capacity of -3 is passed on as -2, and every other capacity is
                    // passed through unchanged.
                    val transformed = if (capacity == -3) -2 else capacity
                    val fn = request.c
                    val start = jj.ATOMIC
                    val block = nd(request, null, 1)
                    val channel = ne0.a(transformed, fn, 4)
                    val context = gp1.H(scope, upstream)
                    val producer = ly0(context, channel)
                    // The producer must be started before the emit call below, which hands it to
                    // the callee and suspends until it completes.
                    producer.R(start, producer, block)
                    // payload is cleared before suspending so the scope is not kept alive by this
                    // task while it waits.
                    payload = null
                    label = 1
                    val emitted = za2.q(callee, producer, true, this)
                    if (emitted === suspended) {
                        return suspended
                    }
                }
                return unit
            }

            1 -> {
                val unit = sj1.a
                val subscription = argument as up
                val state = label
                val subject: i10
                val current: pd1
                // Label 2 means the cached value has already been handed to subject, and the flow
                // pipeline below runs next.
                if (state == 2) {
                    current = receiver as tn
                    subject = payload as i10
                    kg.a0(result)
                } else {
                    var value = result
                    if (state == 0) {
                        kg.a0(result)
                        subject = payload as i10
                        payload = subject
                        label = 1
                        val read = to0.M(subscription.c.b(), dp(subscription, null, 2), this)
                        if (read === suspended) {
                            return suspended
                        }
                        value = read
                    } else if (state == 1) {
                        subject = payload as i10
                        kg.a0(result)
                    } else if (state == 3) {
                        kg.a0(result)
                        return unit
                    } else {
                        xd0.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    current = value as pd1
                    // Only a tn state delivers its cached value before the pipeline starts; vy
                    // ends the body without collecting, and o01 rethrows its stored failure.
                    if (current is tn) {
                        val cached = current.b
                        payload = subject
                        receiver = current
                        label = 2
                        if (subject.d(cached, this) === suspended) {
                            return suspended
                        }
                    } else {
                        if (current is lj1) {
                            xd0.k("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                            return null
                        }
                        if (current is o01) {
                            throw current.b
                        }
                        if (current is vy) {
                            return unit
                        }
                    }
                }
                val updates = subscription.h.b as rd1
                val source = dp(subscription, null, 0)
                val combined = xx(source, updates, 17, false)
                val step = ep(2, null, 0)
                val stepped = xx(combined, step, 20, false)
                val mapper = fp(current, null, 0)
                val mapped = xx(stepped, mapper, 19, false)
                val distinct = y31(mapped, 7)
                val onEach = gp(subscription, null)
                val flow = xx(distinct, onEach, 16, false)
                // Fields are cleared before the long collection so they are not retained while it
                // suspends; label 3 then lets a resume return immediately.
                payload = null
                receiver = null
                label = 3
                // A subject that is already an ig1 rethrows its failure instead of collecting.
                if (subject is ig1) {
                    throw subject.a
                }
                val collected = flow.n(subject, this)
                if (collected === suspended) {
                    return suspended
                }
                return unit
            }

            2 -> {
                val subscription = receiver as up
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        kg.a0(result)
                        return result
                    }
                    xd0.k("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                kg.a0(result)
                val scope = payload as gj
                val deferred = kg.a()
                val current = subscription.h.z()
                val message = wo0(argument as b80, deferred, current, scope.b())
                val actor = subscription.l
                val sent = (actor.d as qc).d(message)
                // An fe result means the channel is closed, so its cause is thrown, or an mf when
                // the channel closed normally.
                if (sent is fe) {
                    val cause = sent.a
                    throw cause ?: mf("Channel was closed normally")
                }
                if (sent !is ge) {
                    // The consumer job is launched only by the sender that moves the counter from
                    // 0, so concurrent sends start at most one consumer.
                    if (((actor.e as vs1).b as AtomicInteger).getAndIncrement() == 0) {
                        to0.s(actor.b as gj, null, nd(actor, null, 12), 3)
                    }
                    label = 1
                    // The result is the value the consumer later completes the deferred with, and
                    // a resume at label 1 returns it unchanged.
                    return deferred.h(this)
                }
                xd0.k("Check failed.")
                return null
            }

            3 -> {
                val timestamp = argument as qg1
                val repository = receiver as wb0
                val state = label
                var response = result
                if (state == 0) {
                    kg.a0(result)
                    // The label chosen here records which record type was requested, and the
                    // second when reads it back after the resume to pick the decoding branch;
                    // unknown names return null.
                    when (payload as String) {
                        "weight" -> {
                            label = 1
                            response = repository.s(
                                p01(k11.a(gn1::class.java), timestamp, null, 36),
                                this
                            )
                            if (response === suspended) {
                                return suspended
                            }
                        }

                        "bodyFat" -> {
                            label = 2
                            response = repository.s(
                                p01(k11.a(fc::class.java), timestamp, null, 36),
                                this
                            )
                            if (response === suspended) {
                                return suspended
                            }
                        }

                        "bmr" -> {
                            label = 3
                            response = repository.s(
                                p01(k11.a(ab::class.java), timestamp, null, 36),
                                this
                            )
                            if (response === suspended) {
                                return suspended
                            }
                        }

                        "restingHeartRate" -> {
                            label = 4
                            response = repository.s(
                                p01(k11.a(m31::class.java), timestamp, null, 36),
                                this
                            )
                            if (response === suspended) {
                                return suspended
                            }
                        }

                        else -> return null
                    }
                } else if (state in 1..4) {
                    kg.a0(result)
                } else {
                    xd0.k("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                // The label is read again rather than the name, because payload is not consulted
                // after a resume.
                when (label) {
                    1 -> {
                        // Only the first record in the response is used, and an empty response
                        // gives null instead of a map.
                        val weight = xf.g0((response as q01).a) as gn1?
                        if (weight == null) {
                            return null
                        }
                        val mass = weight.c
                        // Non-kilogram masses go through a() and are divided by 1000.0, so a()
                        // returning 72500.0 reports 72.5 under the unit "kg".
                        val kilograms = if (mass.b === ko0.KILOGRAMS) mass.a else mass.a() / 1000.0
                        return co0.g0(
                            lu0("value", kilograms),
                            lu0("unit", "kg"),
                            lu0("time", weight.a.toEpochMilli()),
                            lu0("source", weight.d.c.a)
                        )
                    }

                    2 -> {
                        val bodyFat = xf.g0((response as q01).a) as fc?
                        if (bodyFat == null) {
                            return null
                        }
                        return co0.g0(
                            lu0("value", bodyFat.c.a),
                            lu0("unit", "%"),
                            lu0("time", bodyFat.a.toEpochMilli()),
                            lu0("source", bodyFat.d.c.a)
                        )
                    }

                    3 -> {
                        val bmr = xf.g0((response as q01).a) as ab?
                        if (bmr == null) {
                            return null
                        }
                        val power = bmr.c
                        // Only values already tagged KILOCALORIES_PER_DAY pass through unchanged;
                        // any other unit is converted from a() with the fixed divisor so that
                        // "unit" always reads "kcal/day".
                        val kilocalories =
                            if (power.b === xw0.KILOCALORIES_PER_DAY) power.a else power.a() / 0.0484259259
                        return co0.g0(
                            lu0("value", kilocalories),
                            lu0("unit", "kcal/day"),
                            lu0("time", bmr.a.toEpochMilli()),
                            lu0("source", bmr.d.c.a)
                        )
                    }

                    else -> {
                        val heartRate = xf.g0((response as q01).a) as m31?
                        if (heartRate == null) {
                            return null
                        }
                        return co0.g0(
                            lu0("value", heartRate.c),
                            lu0("unit", "bpm"),
                            lu0("time", heartRate.a.toEpochMilli()),
                            lu0("source", heartRate.d.c.a)
                        )
                    }
                }
            }

            4 -> {
                val res = receiver as x40
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        xd0.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    kg.a0(result)
                }
                // Failures from the block are reported through res under a status code instead of
                // propagating; SecurityException and IllegalStateException pass on their message,
                // and other exceptions pass only their class name.
                try {
                    val target: tp0
                    var value = result
                    if (state != 0) {
                        target = payload as x40
                        kg.a0(result)
                    } else {
                        val block = argument as x70
                        // res is stored in payload so the resumed path at label 1 can deliver the
                        // result to the same target.
                        payload = res
                        label = 1
                        value = block.invoke(this)
                        if (value === suspended) {
                            return suspended
                        }
                        target = res
                    }
                    target.c(value)
                } catch (e: SecurityException) {
                    res.b("permissionDenied", e.message, null as Any?)
                } catch (e: IllegalStateException) {
                    res.b("unavailable", e.message, null as Any?)
                } catch (e: Exception) {
                    res.b("temporarilyUnavailable", e::class.java.simpleName, null as Any?)
                }
                return sj1.a
            }

            5 -> {
                val state = label
                var value = result
                if (state != 0) {
                    if (state != 1) {
                        xd0.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    kg.a0(result)
                } else {
                    kg.a0(result)
                    val action = receiver as rg0
                    val store = action.c
                    val data = store.b()
                    label = 1
                    value = gp1.x(data, this)
                    if (value === suspended) {
                        return suspended
                    }
                }
                // A null preferences snapshot or a missing key both fall back to the default value
                // held in payload.
                val preferences = value as fr0?
                if (preferences != null) {
                    val stored = preferences.c(argument as gx0)
                    if (stored != null) {
                        return stored
                    }
                }
                return payload
            }

            6 -> {
                val state = label
                if (state != 0) {
                    if (state == 1) {
                        kg.a0(result)
                        return result
                    }
                    xd0.k("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                kg.a0(result)
                val action = payload as rg0
                val dao = action.c
                // The edit is built from the key and a Long that may be null, and the body returns
                // whatever to0.k produces, either directly or after a resume.
                val edit = qg0(receiver as gx0, argument as Long?, null, 0)
                label = 1
                return to0.k(dao, edit, this)
            }

            7 -> {
                val state = label
                val scope: ly0
                val registration: kb0
                if (state != 0) {
                    if (state != 1) {
                        if (state == 2) {
                            kg.a0(result)
                            return sj1.a
                        }
                        xd0.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    registration = receiver as kb0
                    scope = payload as ly0
                    kg.a0(result)
                } else {
                    kg.a0(result)
                    scope = payload as ly0
                    val file = argument as File
                    val observer = br0(file, scope, 0)
                    // Observers are grouped by the canonical parent directory, so different paths
                    // to the same directory share one watcher.
                    val dir = file.parentFile!!.canonicalFile.path
                    // The lock covers lookup, insert and the size check together, so only the
                    // first observer in a directory starts watching.
                    synchronized(cr0.b) {
                        val w =
                            cr0.c.getOrPut(dir) { cr0(dir) } as cr0
                        w.a.add(observer)
                        if (w.a.size == 1) w.startWatching()
                    }
                    registration = kb0(1, dir, observer)
                    val unit = sj1.a
                    payload = scope
                    receiver = registration
                    label = 1
                    // Suspends until the first unit is accepted, so the collector sees an initial
                    // signal before any file change.
                    if (scope.d.a(this, unit) === suspended) {
                        return suspended
                    }
                }
                // onClose holds the registration so the observer is removed when the scope closes;
                // the fields are cleared before suspending until then.
                val onClose = mu(registration, 2)
                payload = null
                receiver = null
                label = 2
                if (gp1.b(scope, onClose, this) === suspended) {
                    return suspended
                }
                return sj1.a
            }

            8 -> {
                val unit = sj1.a
                val request = receiver as cm
                val res = request.c as x40
                val pending = request.b as lm0
                val frb = payload as sy
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        xd0.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                } else {
                    kg.a0(result)
                }
                val failure: Throwable
                try {
                    // Label 1 resumes with the Intent produced on the dispatcher, and label 0
                    // builds it there first.
                    var intent = result
                    if (state != 0) {
                        kg.a0(result)
                    } else {
                        val dispatcher = frb.f as aj
                        val flb = argument as Map<*, *>
                        val build = fp(frb, flb, null)
                        label = 1
                        intent = to0.M(dispatcher, build, this)
                        if (intent === suspended) {
                            return suspended
                        }
                    }
                    sy.k(frb, intent as Intent)
                    // s31.a on a plain unit always finds no error here, so the success path
                    // returns without touching the share state.
                    val error = s31.a(unit)
                    if (error == null) {
                        return unit
                    }
                    val shareState = pending.c as d91
                    shareState.b.set(true)
                    shareState.a = null
                    res.b("Share failed", error.message, error)
                    return unit
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    failure = e
                }
                // Any other throwable is wrapped and reported once through res, after the share
                // state is flagged and its pending value cleared.
                val outcome = r31(failure)
                val error = s31.a(outcome)
                if (error == null) {
                    return unit
                }
                val shareState = pending.c as d91
                shareState.b.set(true)
                shareState.a = null
                res.b("Share failed", error.message, error)
                return unit
            }

            else -> {
                val client = receiver as o4
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        xd0.k("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    kg.a0(result)
                } else {
                    kg.a0(result)
                    val subscriber = payload as ly0
                    val activity = argument as Activity
                    // The connection is registered for the activity, and onClose with the client
                    // and connection runs when the subscriber closes, so registration and removal
                    // stay paired.
                    val connection = g50(subscriber, 1)
                    (client.b as in1).a(activity, my0(), connection)
                    val onClose = ex0(2, client, connection)
                    label = 1
                    if (gp1.b(subscriber, onClose, this) === suspended) {
                        return suspended
                    }
                }
                return sj1.a
            }
        }
    }
}

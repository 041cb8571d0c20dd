// Stand-ins for the parts of Kotlin's coroutine runtime that kotlin-stdlib keeps internal; everything here hands on to it.
package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** Base of a resumable body: resuming runs [invokeSuspend] again and, unless it suspends, resumes [completion]. */
abstract class SuspendLambda(arity: Int, @JvmField val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context get() = completion!!.context

    open fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?> = throw UnsupportedOperationException("create")

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val next = runCatching { invokeSuspend(result.getOrElse(::Failure)) }
        // This stub resumes [completion] by a nested call; kotlin-stdlib resumes a chain of its
        // own bodies in a loop.
        if (next.getOrNull() !== COROUTINE_SUSPENDED) completion!!.resumeWith(next)
    }
}

/** A lambda class: a Function2 of a value and a continuation that runs [body]. */
open class SuspendBlock(private val body: suspend (Any?) -> Any?) : Function2<Any?, Any?, Any?> {
    override fun invoke(value: Any?, cont: Any?) = body.startCoroutineUninterceptedOrReturn(value, cont as Continuation<Any?>)
}

/** Starts [block] for [cont]: its value, or COROUTINE_SUSPENDED and [cont] is resumed later. */
fun suspending(cont: Continuation<Any?>, block: suspend () -> Any?) = block.startCoroutineUninterceptedOrReturn(cont)

/** A failed result. */
class Failure(@JvmField val exception: Throwable)

/** The failure that [result] holds, or null. */
fun exceptionOrNull(result: Any?) = (result as? Failure)?.exception

/** Throws the failure that [result] holds. */
fun throwOnFailure(result: Any?) {
    if (result is Failure) throw result.exception
}

fun CompletableDeferred<Any?>.await(cont: Continuation<Any?>) = suspending(cont) { await() }

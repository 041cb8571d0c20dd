// Stand-in names for Kotlin's coroutine runtime; everything here hands on to kotlin-stdlib.
package unnamed

import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

typealias pi = kotlin.coroutines.Continuation<Any?>
typealias b80 = Function2<Any?, Any?, Any?>
typealias x70 = Function1<Any?, Any?>
typealias lu0 = Pair<Any?, Any?>

/** Base of a resumable body: resuming runs [invokeSuspend] again and, unless it suspends, resumes [completion]. */
abstract class af1(arity: Int, @JvmField val completion: pi?) : pi {
    override val context get() = completion!!.context

    open fun create(value: Any?, completion: pi): pi = throw UnsupportedOperationException("create")

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        val next = runCatching { invokeSuspend(result.getOrElse(::r31)) }
        if (next.getOrNull() !== hj.COROUTINE_SUSPENDED) completion!!.resumeWith(next)
    }
}

/** A lambda class: a Function2 of a value and a continuation that runs [body]. */
open class SuspendBlock(private val body: suspend (Any?) -> Any?) : b80 {
    override fun invoke(value: Any?, cont: Any?) = body.startCoroutineUninterceptedOrReturn(value, cont as pi)
}

/** Starts [block] for [cont]: its value, or COROUTINE_SUSPENDED and [cont] is resumed later. */
fun suspending(cont: pi, block: suspend () -> Any?) = block.startCoroutineUninterceptedOrReturn(cont)

object sj1 {
    val a = Unit
}

object hj {
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

/** A failed result. */
class r31(@JvmField val a: Throwable)

object s31 {
    fun a(result: Any?) = (result as? r31)?.a
}

object kg {
    fun a0(result: Any?) {
        if (result is r31) throw result.a
    }

    fun a() = kotlinx.coroutines.CompletableDeferred<Any?>()
}

fun kotlinx.coroutines.CompletableDeferred<Any?>.h(cont: pi) = suspending(cont) { await() }

object xd0 {
    fun k(message: String) {
        throw IllegalStateException(message)
    }
}

object k11 {
    fun a(type: Class<*>) = type.kotlin
}

object xf {
    fun g0(list: List<*>) = list.firstOrNull()
}

object co0 {
    fun g0(vararg pairs: lu0) = linkedMapOf(*pairs)
}

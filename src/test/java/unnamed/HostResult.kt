package unnamed

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** A host's method result that records its answer: the value, or the error's code, message and details. */
class HostResult : MethodResult {
    @Volatile
    var answer: Any? = UNANSWERED

    override fun success(value: Any?) {
        answer = value
    }

    override fun error(code: String, message: String?, details: Any?) {
        answer = listOf(code, message, details)
    }

    /** Runs the main looper until [answer] is given, or for five seconds at most. */
    fun await(): Any? {
        // 500 rounds, each idling the looper and sleeping 10 ms, give the five-second cap.
        repeat(500) {
            if (answer !== UNANSWERED) return answer
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return answer
    }

    companion object {
        /**
         * A marker that differs from every answer, null included.
         */
        val UNANSWERED = Any()
    }
}

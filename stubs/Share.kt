// Stand-in for the share plugin's classes: the share (its activity and dispatcher), a share call and its state.
package unnamed

import android.app.Activity
import android.content.Intent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.Continuation
import java.util.concurrent.atomic.AtomicBoolean

/** Shares from [activity]; its intents are built on [dispatcher]. */
class Share(private val activity: Activity?) {
    val dispatcher: CoroutineDispatcher = Dispatchers.Default

    companion object {
        /** Starts the chooser for [intent] from the share's activity. */
        fun startChooser(share: Share, intent: Intent) {
            val activity = share.activity ?: throw IllegalStateException("No activity to share from")
            activity.startActivity(Intent.createChooser(intent, null))
        }
    }
}

class ShareCall(val pending: PendingShare, val result: MethodResult)

class PendingShare(val state: ShareState)

/** The share state: the [pendingResult], and whether it was [answered]. */
class ShareState {
    var pendingResult: MethodResult? = null
    val answered = AtomicBoolean()
}

/** Builds the share's ACTION_SEND text intent from the host's arguments ("text", and "subject" when given). */
class ShareIntentBuilder(share: Share, arguments: Map<*, *>, completion: Continuation<Any?>?) : SuspendBlock({
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arguments["text"] as String?)
    (arguments["subject"] as String?)?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) } ?: intent
})

package unnamed

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.time.Instant

/**
 * The app's platform side that the host calls, built from its activity (or only the app's context) and the health
 * service; each call answers the result the host hands in, on the main thread.
 */
class AppPlatform(context: Context, private val health: HealthConnectClient) {
    /** The app's preferences, kept in its files folder. */
    val preferences = AppPreferences(DataStoreImpl(File(context.filesDir, "settings.preferences_pb")))
    val shareState = ShareState()
    /**
     * Null when built from only the app's context; sharing then fails with "No activity to share
     * from".
     */
    private val share = Share(context as? Activity)
    /**
     * The main executor makes every answer come on the main thread. SupervisorJob keeps one failed
     * call from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + context.mainExecutor.asCoroutineDispatcher())

    /** Answers [result] with the latest reading of [type] ("weight", "bodyFat", "bmr", "restingHeartRate"), or null. */
    fun latestReading(type: String, result: MethodResult) {
        val read = CoroutineTask(type, health, TimeRangeFilter(null, Instant.now()), null, 3)
        val block: suspend () -> Any? = { withContext(Dispatchers.IO, read as suspend CoroutineScope.() -> Any?) }
        scope.launch(block = CoroutineTask(result, block, null, 4) as suspend CoroutineScope.() -> Unit)
    }

    /** Opens the chooser to share [arguments] ("text", and "subject" when given); a failure answers [result]. */
    fun share(arguments: Map<*, *>, result: MethodResult) {
        // Opening the chooser leaves [result] unanswered; a failure answers it and clears this
        // field.
        shareState.pendingResult = result
        scope.launch(block = CoroutineTask(share, ShareCall(PendingShare(shareState), result), arguments, null, 8) as suspend CoroutineScope.() -> Unit)
    }
}

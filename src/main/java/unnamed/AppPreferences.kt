package unnamed

import androidx.datastore.preferences.core.Preferences

/** The app's preferences over its [store]. */
class AppPreferences(@JvmField val store: DataStoreImpl) {
    /** The value stored under [key], or [defaultValue] when there is none. */
    suspend fun read(key: Preferences.Key<*>, defaultValue: Any?): Any? =
        (CoroutineTask(this, key, defaultValue, null) as suspend (Any?) -> Any?)(null)

    /** Stores [value] under [key]; null removes the key. */
    suspend fun store(key: Preferences.Key<*>, value: Long?) {
        (CoroutineTask(this, key, value, null, 6) as suspend (Any?) -> Any?)(null)
    }
}

package unnamed

/** The app's preferences over its store [c]. */
class rg0(@JvmField val c: up) {
    /** The value stored under [key], or [defaultValue] when there is none. */
    suspend fun read(key: gx0, defaultValue: Any?): Any? =
        (CoroutineTask(this, key, defaultValue, null) as suspend (Any?) -> Any?)(null)

    /** Stores [value] under [key]; null removes the key. */
    suspend fun store(key: gx0, value: Long?) {
        (CoroutineTask(this, key, value, null, 6) as suspend (Any?) -> Any?)(null)
    }
}

// The method-result interfaces of the host that calls the app's methods: the host hands them in, nothing here implements them.
package unnamed

interface tp0 {
    fun c(value: Any?)
}

interface x40 : tp0 {
    fun b(code: String, message: String?, details: Any?)
}

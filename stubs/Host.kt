// The method-result interfaces of the host that calls the app's methods: the host hands them in, nothing here implements them.
package unnamed

interface SuccessResult {
    fun success(value: Any?)
}

interface MethodResult : SuccessResult {
    fun error(code: String, message: String?, details: Any?)
}

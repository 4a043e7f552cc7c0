// Stand-in for Flutter's MethodChannel: hands each MethodCall that the Dart side sends on the
// channel to the handler, whose Result goes back to the Dart side.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h -> { message, reply -> h.onMethodCall(message as MethodCall, reply) } })
    }
}

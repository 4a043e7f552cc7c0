// Stand-in for Flutter's DartExecutor and the Dart code behind it: the messenger that carries
// the Dart side's method calls to the registered handler and the reply back, and the Dart side's
// listening to event channels. No Dart runs; the caller plays the Dart side.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, (Any?, MethodChannel.Result) -> Unit>()
    private val listeners = HashMap<String, (Any?) -> Unit>()

    override fun send(channel: String, message: Any?) {
        listeners[channel]?.invoke(message)
    }

    override fun setMessageHandler(channel: String, handler: ((Any?, MethodChannel.Result) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Dart's invokeMethod: [reply] gets the handler's answer; notImplemented when none is set. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        handler(MethodCall(method, arguments), reply)
    }

    /** Dart's receiveBroadcastStream().listen: events on [channel] go to [onEvent]. */
    fun listen(channel: String, onEvent: (Any?) -> Unit) {
        listeners[channel] = onEvent
        invokeMethod(channel, "listen", null, ignored)
    }

    fun cancel(channel: String) {
        listeners.remove(channel)
        invokeMethod(channel, "cancel", null, ignored)
    }

    private val ignored = object : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }
}

// Stand-in for Flutter's EventChannel: the Dart side's "listen" and "cancel" calls reach the
// StreamHandler, and what its EventSink sends goes to the Dart side of the channel.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { h -> { message, reply ->
            val call = message as MethodCall
            when (call.method) {
                "listen" -> {
                    h.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = messenger.send(name, event)
                    })
                    reply.success(null)
                }
                "cancel" -> { h.onCancel(call.arguments); reply.success(null) }
                else -> reply.notImplemented()
            }
        } })
    }
}

// Stand-in for Flutter's BinaryMessenger (the Flutter engine is served by no registry here).
// Messages pass as objects; there is no codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Sends [message] to the Dart side of [channel]. */
    fun send(channel: String, message: Any?)

    /** Sets who answers the Dart side's messages on [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: ((message: Any?, reply: MethodChannel.Result) -> Unit)?)
}

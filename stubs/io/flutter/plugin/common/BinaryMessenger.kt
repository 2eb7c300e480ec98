// Stand-in for the Flutter engine's messenger: keeps each channel's handler by name, so that
// Dart's part can reach them. No codec: values pass as they are.
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Dart's invokeMethod. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) =
        methodHandlers.getValue(channel).onMethodCall(MethodCall(method, arguments), result)

    /** Dart's receiveBroadcastStream().listen. */
    fun listen(channel: String, events: EventChannel.EventSink) =
        streamHandlers.getValue(channel).onListen(null, events)
}

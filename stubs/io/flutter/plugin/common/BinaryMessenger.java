// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served by any registry).
// The host example's messenger carries the calls between a MethodChannel and the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Delivers a call from native code to the Dart side; the reply, if any, goes to {@code result}. */
    void send(String channel, MethodCall call, MethodChannel.Result result);

    /** Registers the handler that receives the Dart side's calls on {@code channel}. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}

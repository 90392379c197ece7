// Stand-in for the Flutter engine's FlutterEngine: only named as a type (app.plugin.PluginLifecycle).
package io.flutter.embedding.engine;

public class FlutterEngine {
}

// Stand-in for the Flutter engine's FlutterEngineGroup: only named as a type (app.plugin.PluginLifecycle).
package io.flutter.embedding.engine;

public class FlutterEngineGroup {
}

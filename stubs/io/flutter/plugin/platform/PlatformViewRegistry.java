// Stand-in for the Flutter engine's PlatformViewRegistry: only named as a type (app.plugin.PluginLifecycle).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
}

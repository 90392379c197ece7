// Stand-in for the Flutter engine's TextureRegistry: only named as a type (app.plugin.PluginLifecycle).
package io.flutter.view;

public interface TextureRegistry {
}

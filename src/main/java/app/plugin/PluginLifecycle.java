/*
 * Defines how a plugin is attached to and detached from a Flutter host, receiving a PluginBinding
 * each time. The binding bundles the Android Context, the FlutterEngine, a BinaryMessenger,
 * texture and platform-view registries, a StringMapper and a FlutterEngineGroup. All of them are
 * fixed once in its constructor.
 */
package app.plugin;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface PluginLifecycle {
  void onAttached(PluginBinding binding);

  void onDetached(PluginBinding binding);

  /**
   * A one-method mapping from one string to another, exposed through the binding as nameMapper.
   */
  public interface StringMapper {
    String map(String str);
  }

  /** Holds the objects handed to a plugin when it is attached. */
  public static class PluginBinding {
    /**
     * All seven fields are public and final, so only the constructor sets them; four of them also
     * have getters.
     */
    public final Context context;
    public final FlutterEngine flutterEngine;
    public final BinaryMessenger messenger;
    public final TextureRegistry textureRegistry;
    public final PlatformViewRegistry platformViewRegistry;
    public final StringMapper nameMapper;
    /**
     * This field has no getter and is read directly, like flutterEngine and textureRegistry.
     */
    public final FlutterEngineGroup pluginRegistry;

    public PluginBinding(
        Context context,
        FlutterEngine flutterEngine,
        BinaryMessenger messenger,
        TextureRegistry textureRegistry,
        PlatformViewRegistry platformViewRegistry,
        StringMapper nameMapper,
        FlutterEngineGroup pluginRegistry) {
      this.context = context;
      this.flutterEngine = flutterEngine;
      this.messenger = messenger;
      this.textureRegistry = textureRegistry;
      this.platformViewRegistry = platformViewRegistry;
      this.nameMapper = nameMapper;
      this.pluginRegistry = pluginRegistry;
    }

    public Context getContext() {
      return this.context;
    }

    public BinaryMessenger getMessenger() {
      return this.messenger;
    }

    public StringMapper getNameMapper() {
      return this.nameMapper;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
      return this.platformViewRegistry;
    }
  }
}

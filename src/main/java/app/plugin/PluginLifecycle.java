package app.plugin;

import android.content.Context;

import io.flutter.plugin.platform.k_2;
import io.flutter.view.TextureRegistry;
import messaging.Messenger;

/**
 * onAttached and onDetached both receive a PluginBinding.
 */
public interface PluginLifecycle {
  void onAttached(PluginBinding binding);

  void onDetached(PluginBinding binding);

  /**
   * One method that maps one string to another.
   */
  public interface StringMapper {
    String map(String str);
  }

  /** Holds the objects handed to a plugin when it is attached. */
  public static class PluginBinding {
    public final Context context;
    public final io.flutter.embedding.engine.a_2 flutterEngine;
    public final Messenger messenger;
    public final TextureRegistry textureRegistry;
    public final k_2 platformViewRegistry;
    public final StringMapper nameMapper;
    public final io.flutter.embedding.engine.b_2 pluginRegistry;

    public PluginBinding(
        Context context,
        io.flutter.embedding.engine.a_2 flutterEngine,
        Messenger messenger,
        TextureRegistry textureRegistry,
        k_2 platformViewRegistry,
        StringMapper nameMapper,
        io.flutter.embedding.engine.b_2 pluginRegistry) {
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

    public Messenger getMessenger() {
      return this.messenger;
    }

    public StringMapper getNameMapper() {
      return this.nameMapper;
    }

    public k_2 getPlatformViewRegistry() {
      return this.platformViewRegistry;
    }
  }
}

// Stand-in for the Flutter engine's LocalizationChannel ("flutter/localization"): sends the system
// locales to the Dart side and answers its string-resource requests through the handler.
package io.flutter.embedding.engine.systemchannels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class LocalizationChannel {
    public final MethodChannel channel;
    private LocalizationMessageHandler localizationMessageHandler;

    public LocalizationChannel(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "flutter/localization");
        channel.setMethodCallHandler((call, result) -> {
            if (localizationMessageHandler == null) {
                return;
            }
            if ("Localization.getStringResource".equals(call.method)) {
                result.success(localizationMessageHandler.getStringResource(call.argument("key"), call.argument("locale")));
            } else {
                result.notImplemented();
            }
        });
    }

    public void setLocalizationMessageHandler(LocalizationMessageHandler handler) {
        localizationMessageHandler = handler;
    }

    /** Sends language, country, script and variant of each locale, in preference order. */
    public void sendLocales(List<Locale> locales) {
        List<String> data = new ArrayList<>();
        for (Locale locale : locales) {
            data.add(locale.getLanguage());
            data.add(locale.getCountry());
            data.add(locale.getScript());
            data.add(locale.getVariant());
        }
        channel.invokeMethod("setLocale", data);
    }

    public interface LocalizationMessageHandler {
        String getStringResource(String key, String locale);
    }
}

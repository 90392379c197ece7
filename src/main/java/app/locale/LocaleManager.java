/*
 * Serves Flutter localization through a LocalizationChannel. The constructor installs a handler
 * that looks up Android string resources by name, optionally under a locale given by tag.
 * selectLocale matches the device's preferred locales against a supported list.
 * onConfigurationChanged pushes the device's current locale list back through the same channel.
 */
package app.locale;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.flutter.embedding.engine.systemchannels.LocalizationChannel;

public class LocaleManager {

    private final Context context;
    private final LocalizationChannel observer;

    /**
     * Resolves a string resource by name. When a tag is given, the lookup uses a context built for
     * that locale; otherwise it uses the stored context.
     */
    @SuppressLint({"AppBundleLocaleChanges", "DiscouragedApi"})
    private final LocalizationChannel.LocalizationMessageHandler stringResolver = new LocalizationChannel.LocalizationMessageHandler() {
        @Override
        public String getStringResource(String stringName, String languageTag) {
            Context context = LocaleManager.this.context;
            if (languageTag != null) {
                Locale locale = parseLocale(languageTag);
                // Copies the current configuration so the stored context's own configuration is
                // not altered by setLocale.
                Configuration configuration = new Configuration(LocaleManager.this.context.getResources().getConfiguration());
                configuration.setLocale(locale);
                context = LocaleManager.this.context.createConfigurationContext(configuration);
            }
            // Takes the package name from the stored context in both cases.
            String packageName = LocaleManager.this.context.getPackageName();
            int resId = context.getResources().getIdentifier(stringName, "string", packageName);
            // getIdentifier returns 0 when no string of that name exists, and the handler then
            // returns null.
            return resId != 0 ? context.getResources().getString(resId) : null;
        }
    };

    public LocaleManager(Context context, LocalizationChannel localeObserver) {
        this.context = context;
        this.observer = localeObserver;
        this.observer.setLocalizationMessageHandler(stringResolver);
    }

    /**
     * Example: zh_Hant_TW becomes zh-Hant-TW and splits into zh, Hant, TW; the 4-character Hant is
     * taken as script and TW, at index 2, as country. For en-US the second part is not 4 long, so
     * US is tested as country at index 1. A part outside 2 to 3 characters, or an empty trailing
     * part kept by the -1 split limit, leaves country empty.
     */
    public static Locale parseLocale(String languageTag) {
        String[] parts = languageTag.replace('_', '-').split("-", -1);
        String language = parts[0];
        String script = "";
        int index = 1;
        if (parts.length > 1 && parts[1].length() == 4) {
            script = parts[1];
            index = 2;
        }
        String country = "";
        if (parts.length > index && parts[index].length() >= 2 && parts[index].length() <= 3) {
            country = parts[index];
        }
        return new Locale(language, country, script);
    }

    public Locale selectLocale(List<Locale> availableLocales) {
        if (availableLocales == null || availableLocales.isEmpty()) {
            return null;
        }

        // On API 26 and later, builds a priority list and lets Locale.lookup choose. For each
        // preferred locale, three ranges are added in this order: the full tag with script and
        // country, the bare language, and language-*.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            List<Locale.LanguageRange> priorityList = new ArrayList<>();
            LocaleList preferred = context.getResources().getConfiguration().getLocales();
            for (int localeIndex = 0; localeIndex < preferred.size(); ++localeIndex) {
                Locale locale = preferred.get(localeIndex);
                String languageTag = locale.getLanguage();
                if (!locale.getScript().isEmpty()) {
                    languageTag = languageTag + "-" + locale.getScript();
                }
                if (!locale.getCountry().isEmpty()) {
                    languageTag = languageTag + "-" + locale.getCountry();
                }
                priorityList.add(new Locale.LanguageRange(languageTag));
                priorityList.add(new Locale.LanguageRange(locale.getLanguage()));
                priorityList.add(new Locale.LanguageRange(locale.getLanguage() + "-*"));
            }
            // A null result falls through to the first available locale.
            Locale languageOnlyMatch = Locale.lookup(priorityList, availableLocales);
            if (languageOnlyMatch != null) {
                return languageOnlyMatch;
            }
        } else {
            // On older versions, checks each preferred locale in turn against all available
            // locales with three tests: exact equality, an available locale whose whole tag is the
            // preferred language, then the same language. Example: preferred fr-CA against fr-FR
            // and fr fails the first test and picks fr at the second.
            LocaleList preferred = context.getResources().getConfiguration().getLocales();
            for (int localeIndex = 0; localeIndex < preferred.size(); ++localeIndex) {
                Locale locale = preferred.get(localeIndex);
                for (Locale available : availableLocales) {
                    if (locale.equals(available)) {
                        return available;
                    }
                }
                for (Locale available : availableLocales) {
                    if (locale.getLanguage().equals(available.toLanguageTag())) {
                        return available;
                    }
                }
                for (Locale available : availableLocales) {
                    if (locale.getLanguage().equals(available.getLanguage())) {
                        return available;
                    }
                }
            }
        }

        // Reached when nothing matched, so the order of the given list decides the fallback.
        return availableLocales.get(0);
    }

    public void onConfigurationChanged(Configuration configuration) {
        // Copies the configuration's locales, keeping their order, into a plain list for the
        // channel.
        List<Locale> locales = new ArrayList<>();
        LocaleList configLocales = configuration.getLocales();
        for (int i = 0; i < configLocales.size(); ++i) {
            locales.add(configLocales.get(i));
        }
        observer.sendLocales(locales);
    }
}

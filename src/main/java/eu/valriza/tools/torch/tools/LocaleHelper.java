/*
 * Applies the app language chosen in preferences to the context's resources. applyLocale reads the
 * languageList preference, where "#" means follow the system language, and compares it with the
 * language already in the resource configuration. It calls setLanguage only when the two differ.
 * The other methods wrap the Configuration locale API, using the locale list on Android N and
 * later and the single locale field before. Failures are swallowed, so callers get an empty string
 * rather than an exception.
 */
package eu.valriza.tools.torch.tools;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

import eu.valriza.tools.torch.keys.AppPreferences;

public class LocaleHelper {

    private Context context;

    public LocaleHelper(Context context) {
        this.context = context;
    }

    public static String applyLocale(
        Context context,
        String defaultLanguage
    ) {
        String returnLanguage = "";
        try {
            LocaleHelper localeHelper = new LocaleHelper(context);
            AppPreferences preferences = new AppPreferences(context);
            String configuredLanguage = localeHelper.getConfiguredLanguage();
            String defaultSystemLaguage = localeHelper.getDefaultLanguage();
            String userLanguage = preferences.getString(
                AppPreferences.languageList,
                "#"
            );
            returnLanguage = configuredLanguage;
            // A stored code such as "fr" is applied only if the configuration is not already "fr";
            // either way "fr" is returned.
            if (!userLanguage.equals("") && !userLanguage.equals("#")) {
                if (!configuredLanguage.equals(userLanguage)) {
                    returnLanguage = userLanguage;
                    localeHelper.setLanguage(returnLanguage);
                }
            } else {
                // An empty preference is handled as a first run: "#" is stored and returned.
                if (userLanguage.equals("")) {
                    preferences.setString(
                        AppPreferences.languageList,
                        "#"
                    );
                    returnLanguage = "#";
                } else {
                    // Use the system language if supported, otherwise "English"
                    returnLanguage = localeHelper.validateLanguage(
                        defaultSystemLaguage,
                        defaultLanguage
                    );
                }
                if (!userLanguage.equals("#") || !configuredLanguage.equals(returnLanguage)) {
                    localeHelper.setLanguage(returnLanguage);
                }
            }
        } catch (Exception e) {
            // Nothing to do!
        }
        return returnLanguage;
    }

    public String getConfiguredLanguage() {
        String language = "";
        try {
            Configuration config = context.getResources().getConfiguration();
            // On N and later, the first entry of the locale list is taken as the primary language;
            // older versions expose a single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                language = getFirstLocale(config).getLanguage();
            } else {
                language = getLocale(config).getLanguage();
            }
        } catch (Exception e) {
            language ="";
        }
        return language;
    }

    public String validateLanguage(
        String currentLanguage,
        String defaultLanguage
    ) {
        try {

            // Only these thirteen codes pass: for example "de" comes back unchanged and "nl"
            // becomes "en". A null input throws and yields "".
            if (!currentLanguage.equals("en") &&
                !currentLanguage.equals("de") &&
                !currentLanguage.equals("es") &&
                !currentLanguage.equals("fr") &&
                !currentLanguage.equals("it") &&
                !currentLanguage.equals("ja") &&
                !currentLanguage.equals("ko") &&
                !currentLanguage.equals("pl") &&
                !currentLanguage.equals("pt") &&
                !currentLanguage.equals("ro") &&
                !currentLanguage.equals("ru") &&
                !currentLanguage.equals("tr") &&
                !currentLanguage.equals("uk")
            ) {
                currentLanguage = "en";
            }

        } catch (Exception e) {
            currentLanguage = "";
        }
        return currentLanguage;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public Locale getFirstLocale(Configuration config) {
        return config.getLocales().get(0);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void setFirstLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    public void setLanguage(String newLanguage) {
        try {
            Resources resources = context.getResources();
            // An empty code is ignored, so the current configuration stays as it is.
            if (!newLanguage.equals("")) {
                Locale locale = new Locale(newLanguage);
                // A new Configuration holding only the chosen locale is handed to
                // updateConfiguration with the current display metrics.
                Configuration config = new Configuration();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setFirstLocale(config, locale);
                } else {
                    setLocale(config, locale);
                }
                context.getResources().updateConfiguration(config, resources.getDisplayMetrics());
            }
        } catch (Exception e) {
            // Nothing to do!
        }
    }

    /**
     * The JVM default locale serves as the system language for the "#" setting.
     */
    public String getDefaultLanguage() {
        String language = "";
        try {
            language = Locale.getDefault().getLanguage();
        } catch (Exception e) {
            language = "";
        }
        return language;
    }

    /**
     * Used before Android N, where the locale is read and written through the public locale field.
     */
    public Locale getLocale(Configuration config) {
        return config.locale;
    }

    public void setLocale(Configuration config, Locale locale) {
        config.locale = locale;
    }
}

package app.common;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The language the app runs in, kept apart from the session so that it can be read before the
 * Application is created.
 */
public class LocaleHelper {

    private static final String PREFS = "locale";
    private static final String KEY = "language";

    public static String getLanguage(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, Locale.getDefault().getLanguage());
    }

    /** Saves the language and returns a context whose resources use it. */
    public static Context setLocale(Context context, String language) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, language).apply();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}

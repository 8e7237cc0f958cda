package com.pelnotra.musicana;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.pelnotra.musicana.utils.StorageUtil;

import java.util.Locale;

/**
 * Gives each activity a context in the language chosen in the settings. Activities wrap their base
 * context in attachBaseContext: {@code wrap(newBase, getLang(newBase))}.
 */
public class ContextWrapper extends android.content.ContextWrapper {

    public ContextWrapper(Context base) {
        super(base);
    }

    /**
     * The stored language as a locale: 0 English, 1 Spanish, 2 Russian (ru_RU), 3 Brazilian
     * Portuguese (pt_BR). Any other code gives null, which keeps the device language (as MyApp
     * does).
     */
    public static Locale getLang(Context context) {
        int language = new StorageUtil(context).getLanguage();
        if (language == 0) {
            return new Locale("en", "");
        } else if (language == 1) {
            return new Locale("es", "");
        } else if (language == 2) {
            return new Locale("ru", "RU");
        } else if (language == 3) {
            return new Locale("pt", "BR");
        }
        return null;
    }

    /**
     * A context whose resources use the given locale; a null locale leaves the base as it is.
     */
    public static ContextWrapper wrap(Context base, Locale locale) {
        if (locale == null) {
            return new ContextWrapper(base);
        }
        Resources resources = base.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        Context context = base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            configuration.setLocales(new LocaleList(locale));
            context = base.createConfigurationContext(configuration);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            context = base.createConfigurationContext(configuration);
        } else {
            // API 16 has no configuration contexts: change the base's own resources.
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return new ContextWrapper(context);
    }
}

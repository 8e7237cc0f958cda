/*
 * Application subclass that sets up process-wide services once at startup: crash reporting, the
 * mobile ads SDK, the saved interface language and the saved default font. onCreate creates the
 * StorageUtil first because both later steps read their choices from it. initLanguage maps the
 * stored language code to a language and country pair and passes it to setLocale, which changes
 * both the JVM default locale and the app Resources configuration.
 */
package com.pelnotra.musicana.Application;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.utils.StorageUtil;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MyApp extends MultiDexApplication {

    /**
     * Assigned in onCreate just before initLanguage runs; it is null until then, so initLanguage
     * must not be called before onCreate has created it.
     */
    private StorageUtil storageUtil;

    /**
     * Codes 0 to 3 select English, Spanish, Russian with country RU and Portuguese with country
     * BR. Any other code returns early without calling setLocale, so the device locale stays in
     * effect. For example, code 3 yields new Locale("pt", "BR").
     */
    private void initLanguage() {
        String language = "en";
        String country = "";
        if (storageUtil.getLanguage() == 0) {
            language = "en";
            country = "";
        } else if (storageUtil.getLanguage() == 1) {
            language = "es";
            country = "";
        } else if (storageUtil.getLanguage() == 2) {
            language = "ru";
            country = "RU";
        } else if (storageUtil.getLanguage() == 3) {
            language = "pt";
            country = "BR";
        } else {
            return;
        }
        setLocale(language, country);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        MobileAds.initialize(this, getString(R.string.admob_app_id));
        storageUtil = new StorageUtil(this);
        initLanguage();

        // Font codes 0 to 4 each pick one bundled font as Calligraphy's default, all using the
        // fontPath attribute. Any other value skips initDefault entirely.
        if (storageUtil.getFont() == 0) {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/Raleway-Light.ttf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            );
        } else if (storageUtil.getFont() == 1) {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/Lato-Regular.ttf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            );
        } else if (storageUtil.getFont() == 2) {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/Quicksand-Regular.otf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            );
        } else if (storageUtil.getFont() == 3) {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/CaviarDreams.ttf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            );
        } else if (storageUtil.getFont() == 4) {
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath("fonts/Walkway_Black.ttf")
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            );
        }
    }

    public void setLocale(String lang, String country) {
        Locale locale = new Locale(lang, country);
        // Changing the JVM default as well keeps Locale.getDefault-based formatting in step with
        // the resource strings picked by the updated configuration.
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

}

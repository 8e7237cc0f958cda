package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (crash reporting service, not served by any registry): a kit that
 * reports nothing.
 */
public class Crashlytics extends Kit {
}

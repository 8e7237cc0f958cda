package com.acrcloud.rec.sdk;

/**
 * Stand-in for ACRCloud's recognition listener (the SDK is not served by any registry).
 */
public interface IACRCloudListener {

    void onResult(String result);

    void onVolumeChanged(double volume);
}

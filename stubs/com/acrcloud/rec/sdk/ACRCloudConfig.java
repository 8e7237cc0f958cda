package com.acrcloud.rec.sdk;

import android.content.Context;

/**
 * Stand-in for ACRCloud's client settings (the SDK is not served by any registry). The values are
 * kept; the stand-in client contacts no server.
 */
public class ACRCloudConfig {

    public enum ACRCloudNetworkProtocol {PROTOCOL_HTTP, PROTOCOL_HTTPS}

    public enum ACRCloudRecMode {REC_MODE_REMOTE, REC_MODE_LOCAL, REC_MODE_BOTH}

    public IACRCloudListener acrcloudListener;
    public Context context;
    public String host;
    public String dbPath;
    public String accessKey;
    public String accessSecret;
    public ACRCloudNetworkProtocol protocol = ACRCloudNetworkProtocol.PROTOCOL_HTTP;
    public ACRCloudRecMode reqMode = ACRCloudRecMode.REC_MODE_REMOTE;
}

package com.acrcloud.rec.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for ACRCloud's recognition client (the SDK is not served, and recognition is done by
 * ACRCloud's server). It records nothing: {@link #startRecognize()} answers the listener, on the
 * main thread, with the JSON held in the file that the system property
 * {@value #RESULT_FILE_PROPERTY} names, or with a no-result status when none is set.
 */
public class ACRCloudClient {

    public static final String RESULT_FILE_PROPERTY = "musicana.acrcloud.result";
    static final String NO_RESULT = "{\"status\":{\"msg\":\"No result\",\"code\":1001,\"version\":\"1.0\"}}";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ACRCloudConfig config;
    private boolean recognizing;

    public boolean initWithConfig(ACRCloudConfig config) {
        if (config == null || config.acrcloudListener == null) {
            return false;
        }
        this.config = config;
        return true;
    }

    public boolean startPreRecord(int recordTimeMs) {
        return config != null;
    }

    public boolean startRecognize() {
        if (config == null || recognizing) {
            return false;
        }
        recognizing = true;
        final IACRCloudListener listener = config.acrcloudListener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (recognizing) {
                    recognizing = false;
                    listener.onResult(result());
                }
            }
        });
        return true;
    }

    public void cancel() {
        recognizing = false;
    }

    public void release() {
        cancel();
        config = null;
    }

    private static String result() {
        String path = System.getProperty(RESULT_FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return NO_RESULT;
        }
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return NO_RESULT;
        }
    }
}

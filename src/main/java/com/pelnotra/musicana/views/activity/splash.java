/*
 * Checks both storage permissions when the screen is created and moves on at once if they are
 * held; otherwise it shows the system request, and the result callback moves on when the matching
 * request code comes back.
 */
package com.pelnotra.musicana.views.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.pelnotra.musicana.R;

/**
 * Launcher screen. Asks for storage access (the song lists read MediaStore, covers and lyrics are
 * written to external storage) if it is not granted yet, then opens MainActivity and finishes.
 * MainActivity is opened whatever the answer.
 */
public class splash extends AppCompatActivity {

    private static final int STORAGE_PERMISSION_REQUEST = 1;
    /**
     * Asked for in one request; both must be granted for the request to be skipped.
     */
    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (hasStoragePermission()) {
            openMainActivity();
        } else {
            ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, STORAGE_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant results are not read, so a denial still moves on.
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            openMainActivity();
        }
    }

    /**
     * Returns false at the first permission not granted, so holding only one of the two still
     * shows the request.
     */
    private boolean hasStoragePermission() {
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }
}

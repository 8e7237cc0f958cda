/*
 * Lets the user identify a playing song: recording and recognition run through the ACRCloud
 * client, and matches are shown with Spotify cover art. A tap goes from startListeningOnClick to
 * checkUserPermission. That step may first ask for the microphone permission and resume in
 * onRequestPermissionsResult, and then calls recognizeSong. The client reports back through
 * onResult, which parses title, artist and Spotify track id from the JSON. getTrackDetails then
 * fetches the oEmbed thumbnail with Volley and hands it to updateUI, or calls showNoMatch on
 * failure. mProcessing and initState gate recognition, and requests are tagged with the activity
 * so searchAgainOnClick can drop stale lookups.
 */
package com.pelnotra.musicana.views.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.acrcloud.rec.sdk.ACRCloudClient;
import com.acrcloud.rec.sdk.ACRCloudConfig;
import com.acrcloud.rec.sdk.IACRCloudListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;
import com.pelnotra.musicana.ContextWrapper;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.utils.StorageUtil;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Registered as the client's listener in onCreate, so recognition results arrive in onResult on
 * this activity.
 */
public class SongIdentificationActivity extends AppCompatActivity implements IACRCloudListener {
    /**
     * Only the first entry is checked in checkUserPermission.
     */
    private String[] permissionsRequired = new String[]{Manifest.permission.RECORD_AUDIO};
    private PulsatorLayout pulsator;
    private ACRCloudConfig mConfig;
    private ACRCloudClient mClient;
    private TextView textThatWillChange, artistName, searchAgainTextview;
    private ImageView albumArt, identifySongImageView;
    /**
     * True while a recognition is pending; set in recognizeSong, cleared in onResult or when
     * startRecognize cannot start.
     */
    private boolean mProcessing = false;
    /**
     * Holds the result of initWithConfig; recognizeSong refuses to run while it is false, and
     * onDestroy resets it.
     */
    private boolean initState = false;
    private String path = "";
    private RequestQueue mQueue;
    private RelativeLayout frame_layout;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The app's ContextWrapper wraps the base context using the language it reports, and
        // Calligraphy wraps that result as the outermost layer.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(ContextWrapper.wrap(newBase, ContextWrapper.getLang(newBase))));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_identify_song);
        // External-storage folder passed to the client as dbPath; created below when absent.
        path = Environment.getExternalStorageDirectory().toString()
                + "/acrcloud/model";
        this.mConfig = new ACRCloudConfig();
        this.mConfig.acrcloudListener = this;
        this.mConfig.context = this;
        this.mConfig.host = "identify-global.acrcloud.com";
        this.mConfig.dbPath = path;
        this.mConfig.accessKey = "YOUR_ACRCLOUD_ACCESS_KEY";
        this.mConfig.accessSecret = "YOUR_ACRCLOUD_ACCESS_SECRET";
        this.mConfig.protocol = ACRCloudConfig.ACRCloudNetworkProtocol.PROTOCOL_HTTP;
        // Remote mode sends the captured audio to the host for matching, which is why every start
        // path checks the network first.
        this.mConfig.reqMode = ACRCloudConfig.ACRCloudRecMode.REC_MODE_REMOTE;

        this.mClient = new ACRCloudClient();
        // On failure initState stays false, no prerecording starts, and every later recognizeSong
        // call only shows the init error toast.
        this.initState = this.mClient.initWithConfig(this.mConfig);
        if (this.initState) {
            this.mClient.startPreRecord(3000); //start prerecord
        }
        // Create the local model directory
        File dir = new File(path);
        // The result of mkdirs is not checked.
        if (!dir.exists())
            dir.mkdirs();

        // Carries the oEmbed lookups; stopped in onDestroy.
        mQueue = Volley.newRequestQueue(this);

        pulsator = findViewById(R.id.pulsator);
        textThatWillChange = findViewById(R.id.textThatWillChange);
        artistName = findViewById(R.id.artistName);
        albumArt = findViewById(R.id.albumArt);
        frame_layout = findViewById(R.id.frame_layout);
        identifySongImageView = findViewById(R.id.identifySongImageView);
        searchAgainTextview = findViewById(R.id.searchAgainTextview);

        // Hidden until listening actually starts in checkUserPermission or
        // onRequestPermissionsResult.
        pulsator.setVisibility(View.INVISIBLE);
    }

    public void goBack(View ignored) {
        onBackPressed();
    }

    private void recognizeSong() {
        if (!this.initState) {
            Toast.makeText(this, "init error", Toast.LENGTH_SHORT).show();
            return;
        }

        // A tap while a recognition is pending does nothing; if the client is gone or
        // startRecognize returns false, the flag is reset so a later tap can retry.
        if (!this.mProcessing) {
            this.mProcessing = true;
            if (this.mClient == null || !this.mClient.startRecognize()) {
                this.mProcessing = false;
            }
        }
    }

    /**
     * On API 23 and up a missing microphone permission triggers a request and returns; the flow
     * continues in onRequestPermissionsResult. Below API 23 only connectivity is checked.
     */
    private void checkUserPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, permissionsRequired[0]) != PackageManager.PERMISSION_GRANTED) {
                // Request code 123 must match the case handled in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 123);
                return;
            } else if (!isNetworkAvailable()) {
                Toast.makeText(this, R.string.No_or_bad_internet_conn, Toast.LENGTH_SHORT).show();
                return;
            }

        } else if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.No_or_bad_internet_conn, Toast.LENGTH_SHORT).show();
            return;
        }

        // Reached only with permission and a connected network.
        pulsator.setVisibility(View.VISIBLE);
        pulsator.start();
        textThatWillChange.setText(R.string.listening);
        recognizeSong();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 123:

                // An empty grantResults, as when the request is interrupted, is treated like a
                // denial; on a grant the same network check and start steps as checkUserPermission
                // follow.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isNetworkAvailable()) {
                        pulsator.setVisibility(View.VISIBLE);
                        pulsator.start();
                        textThatWillChange.setText(R.string.listening);
                        recognizeSong();
                    } else {
                        Toast.makeText(this, R.string.No_or_bad_internet_conn, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Needs permission to go ahead", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Codes other than 123 go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();


        // Releasing and nulling the client makes onResult skip cancel and makes recognizeSong stop
        // at the init check; the queue is stopped so pending lookups are not dispatched.
        if (this.mClient != null) {
            this.mClient.release();
            this.initState = false;
            this.mClient = null;
        }
        mQueue.stop();
    }

    @Override
    public void onResult(String result) {
        // Cancelling ends the current recognition; mProcessing is cleared only when the client
        // still exists.
        if (this.mClient != null) {
            this.mClient.cancel();
            this.mProcessing = false;
        }

        String title = " ";
        String artist = " ";
        String trackId = " ";

        // A missing field throws here and ends parsing. Whatever was read so far, or the
        // single-space defaults, is still passed on to getTrackDetails, whose failed lookup shows
        // no match with the search-again option.
        try {
            JSONObject j = new JSONObject(result);
            // A nonzero status shows no match right away, but execution still reaches
            // getTrackDetails below with the default values.
            int code = j.getJSONObject("status").getInt("code");
            if (code != 0) {
                showNoMatch();
            } else {
                //Process metadata
                j = j.getJSONObject("metadata");
                // Check whether there's any music corresponding to the fingerprint found from recorded audio data
                if (j.has("music")) {
                    JSONArray musics = j.getJSONArray("music");
                    // Each entry overwrites the previous values, so the last match wins. With two
                    // matches where the second lacks external_metadata, the title and artist come
                    // from the second and the track id from the first.
                    for (int i = 0; i < musics.length(); i++) {
                        JSONObject music = (JSONObject) musics.get(i);

                        //Get song title
                        title = music.getString("title");

                        JSONArray artists = music.getJSONArray("artists");
                        // Only the first artist is used; an empty artists array makes get(0) throw
                        // JSONException.
                        JSONObject firstArtist = (JSONObject) artists.get(0);

                        // Get artist name
                        artist = firstArtist.getString("name");

                        // The track id is read from external_metadata.spotify.track.id.
                        JSONObject track = (JSONObject) music.get("external_metadata");
                        track = track.getJSONObject("spotify");
                        track = track.getJSONObject("track");

                        //Get spotify track id
                        trackId = track.getString("id");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getTrackDetails(title, artist, trackId);
        // The identify image stops accepting clicks after every result, including no-match ones.
        identifySongImageView.setClickable(false);
    }

    @Override
    public void onVolumeChanged(double v) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on each resume, so a changed fullscreen preference applies when the user returns to
        // this screen.
        final StorageUtil storage = new StorageUtil(this);
        final boolean fullScreenCheck = storage.getFullScreenCheck();

        if (fullScreenCheck) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // setStatusBarColor exists only from API 21, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }

    }

    private void getTrackDetails(final String title, final String artist, String trackId) {

        // The track id is appended as is, without URL encoding.
        final String url = "https://embed.spotify.com/oembed?url=spotify:track:" + trackId;

        Log.e("Track url: ", url);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final String thumbnailUrl = response.getString("thumbnail_url").replaceAll("\\\\", "");

                            // Display info in UI
                            updateUI(title, artist, thumbnailUrl);

                        } catch (JSONException e) {
                            // A response without thumbnail_url shows the title and artist
                            // without a cover, as a cover that fails to load does.
                            updateUI(title, artist, null);
                            return;
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed lookup shows no match with the search-again option.
                showNoMatch();
            }
        });
        // The tag lets searchAgainOnClick cancel this request with cancelAll(this).
        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * Shows that no song was found, with the search-again option, and stops the pulsator.
     */
    private void showNoMatch() {
        textThatWillChange.setText(R.string.No_info_found);
        searchAgainTextview.setAlpha(1);
        searchAgainTextview.setVisibility(View.VISIBLE);
        pulsator.stop();
    }

    private void updateUI(final String title, final String artist, String thumbnailUrl) {
        // Pulsator and icon are faded out over 1000 ms; the pulsator animation itself is not
        // stopped here.
        pulsator.animate().alpha(0).setDuration(1000);
        identifySongImageView.animate().alpha(0).setDuration(1000);

        // Title and artist are written once the thumbnail has loaded, or alone if it fails to
        // load.
        Glide.with(getApplicationContext()).load(thumbnailUrl).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // Only the success path shows the cover and restores its alpha, which
                // searchAgainOnClick fades to 0.
                albumArt.setImageDrawable(resource);
                albumArt.setVisibility(View.VISIBLE);
                Animation a = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.album_art_animation);
                albumArt.startAnimation(a);
                textThatWillChange.setText(title);
                artistName.setAlpha(1);
                albumArt.setAlpha(1);
                artistName.setText(artist);
                searchAgainTextview.setVisibility(View.VISIBLE);
                searchAgainTextview.setAlpha(1);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // The cover view is left as it was, so a cover from an earlier match stays hidden
                // at alpha 0 after a search again.
                textThatWillChange.setText(title);
                artistName.setAlpha(1);
                artistName.setText(artist);
                searchAgainTextview.setVisibility(View.VISIBLE);
                searchAgainTextview.setAlpha(1);
            }
        });
    }

    /**
     * Returns true only when an active network is reported as connected; a missing
     * ConnectivityManager counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Click handler bound from the layout; every start from the idle screen goes through the
     * permission and network checks.
     */
    public void startListeningOnClick(View v) {
        checkUserPermission();
    }

    public void searchAgainOnClick(View v) {
        // A lookup still pending from the earlier search must not answer over this one.
        mQueue.cancelAll(this);
        // Hides the previous result and brings the pulsator and identify image back to full
        // opacity over 1000 ms.
        albumArt.animate().alpha(0).setDuration(1000).start();
        textThatWillChange.setText(getString(R.string.listening));
        artistName.animate().alpha(0).setDuration(1000).start();
        pulsator.animate().alpha(1).setDuration(1000).start();
        identifySongImageView.animate().alpha(1).setDuration(1000);
        searchAgainTextview.animate().alpha(0).setDuration(1000).start();
        pulsator.start();
        // Unlike startListeningOnClick, this path skips the permission and network checks, and it
        // relies on the mProcessing guard in recognizeSong.
        recognizeSong();
    }
}

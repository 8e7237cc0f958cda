/*
 * Shows lyrics for the song passed in the launching intent, over a blurred copy of its album art.
 * onCreate reads the song's name, artist, id and duration, and starts iniStepForLyrics once the
 * blurred art, or a blurred placeholder if the art fails, has been set. iniStepForLyrics reads a
 * cached .lrc file from the Musicana/Lyrics folder on external storage if one exists for the song.
 * Otherwise, when a network is up and online lyrics are enabled, it searches the lyrics service by
 * song and artist, then by song alone, and takes the first candidate's id and access key. It then
 * downloads the Base64 LRC content, writes it to the cache file and reads it back for display.
 * advanceLyricsSearch offers a manual lookup that scrapes a lyrics page on a background thread and
 * shows the text without caching it.
 */
package com.pelnotra.musicana.views.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;
import com.pelnotra.musicana.ContextWrapper;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.utils.StorageUtil;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SongLyricsActivity extends AppCompatActivity {

    private static final String TAG = SongLyricsActivity.class.getName();

    private TextView songMetaDataTextView;
    private ImageView lyricsBackground;
    private RequestQueue mQueue;

    /**
     * Filled in onCreate from the intent's SongInfoModel; duration is the text form of getDuration
     * and goes into the search URLs as is, while id only makes the cache file name unique.
     */
    private String duration, song, artist;
    private long id;

    private ArrayList<String> lyricsList = new ArrayList<>();

    private Handler handler = new Handler();
    private Runnable runnable;

    /**
     * Base folder on external storage; its Lyrics subfolder holds one cache file per song, named
     * by lyricsFileName.
     */
    private String musicanaRoot = Environment.getExternalStorageDirectory() + File.separator + "Musicana";

    private StorageUtil storageUtil;

    private boolean checkIfLyricsFileExists(String songName) {

        String songNameWithExt = songName + ".lrc";

        String root = Environment.getExternalStorageDirectory() + File.separator + "Musicana";
        File dir = new File(root);
        File[] files = dir.listFiles();
        if (files.length > 0) {
            return files[0].getName().equals(songNameWithExt);
        }
        return false;
    }

    /**
     * Builds the cache name from the song name plus its numeric id, so two songs with the same
     * title get separate files. Any path separator becomes '_' so the name stays a single entry in
     * the Lyrics folder: song "AC/DC Live" with id 42 gives "AC_DC Live42.lrc".
     */
    private String lyricsFileName() {
        return (song + id + ".lrc").replace(File.separatorChar, '_');
    }

    private boolean checkIfMusicanaFolderExists() {

        String root = Environment.getExternalStorageDirectory() + File.separator + "Musicana";
        File musicanaDir = new File(root);
        if (musicanaDir.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Writes downloaded LRC text to the song's cache file and then reads it back through
     * readLyricsFile, so the view shows exactly what was saved. If the Lyrics folder is missing,
     * it creates Musicana and Musicana/Lyrics and calls itself again, and the second call finds
     * the folder and writes. If Musicana still does not exist after mkdirs, nothing is written and
     * the loading text stays visible.
     */
    private void createLyricsFile(String lyrics) {

        String root = Environment.getExternalStorageDirectory() + File.separator + "Musicana/Lyrics";

        File lyricsDir = new File(root);
        if (lyricsDir.exists()) {
            Log.e("Path exists", root);
            File lyricsFile = new File(root, lyricsFileName());

            try {
                lyricsFile.createNewFile();
                // Opening the stream truncates any existing file, so a repeated download replaces
                // the old lyrics instead of appending to them.
                FileOutputStream fout = new FileOutputStream(lyricsFile);
                OutputStreamWriter writer = new OutputStreamWriter(fout);
                writer.append(lyrics);

                // The writer buffers characters, and closing it pushes them into the file stream;
                // the text reaches the file only here.
                writer.close();
                fout.flush();
                fout.close();

                // Display comes from the file just written rather than from the string in memory,
                // so cached and freshly downloaded lyrics go through the same path.
                readLyricsFile(lyricsFile.getAbsolutePath());

            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        } else {
            File musicanaDir = new File(musicanaRoot);
            musicanaDir.mkdirs();
            if (musicanaDir.exists()) {
                File lyricsF = new File(musicanaDir, "/Lyrics");
                lyricsF.mkdirs();
                Log.e("Path doesnt exist", lyricsF.getAbsolutePath());

                createLyricsFile(lyrics);
            }
        }
    }

    /**
     * Second stage of the online lookup: id and accessKey come from the first search candidate,
     * and the request asks for LRC format in UTF-8. On a network error the loading text is hidden
     * and the not-found message is shown. A malformed reply only prints a stack trace, which
     * leaves the loading text in place.
     */
    private void displayLyrics(String id, String accessKey) {

        String songLyricsUrl = "http://lyrics.kugou.com/download?ver=1&client=pc&id=" + id + "&accesskey=" + accessKey + "&fmt=lrc&charset=utf8";
        Log.e("Lyrics url: ", songLyricsUrl);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, songLyricsUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String lrcLyrics = response.getString("content");
                    // The "content" field holds Base64 text, and the bytes decode as UTF-8 LRC.
                    byte[] decodedBytes = Base64.decode(lrcLyrics, Base64.DEFAULT);
                    final String lrcLyricsDecoded = new String(decodedBytes, "UTF-8");

                    // The file write and the view update are posted with runOnUiThread;
                    // createLyricsFile ends in readLyricsFile, which changes views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createLyricsFile(lrcLyricsDecoded);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                findViewById(R.id.loadingText).setVisibility(View.GONE);
                songMetaDataTextView.setText(R.string.lyrics_not_found);
            }
        });

        mQueue.add(jsonRequest);
    }

    /**
     * Fallback search keyed on the trimmed song name alone, for when the song-and-artist search
     * returns no candidates. Spaces and other reserved characters are percent-encoded, so "Hey
     * Jude " becomes "Hey%20Jude". An empty candidate list or a request error ends the lookup with
     * the not-found message. A null song sends no request at all.
     */
    private void getHashForAudioWithSong() {

        //Search the lyrics service by song name
        if (song != null) {

            String audioSearchUrl = "http://lyrics.kugou.com/search?ver=1&man=yes&client=pc&keyword=" + Uri.encode(song.trim()) + "&duration=" + duration + "&hash=";
            Log.e("Song search url: ", audioSearchUrl);

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, audioSearchUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // If the reply has no candidates field, getJSONArray throws a
                        // JSONException, which is only printed below.
                        JSONArray responseArray = response.getJSONArray("candidates");
                        if (responseArray != null && responseArray.length() != 0) {
                            //only the first candidate is used
                            for (int i = 0; i < 1; i++) {
                                JSONObject songJSONObject = responseArray.getJSONObject(i);
                                String songId = songJSONObject.getString("id");
                                String accessKey = songJSONObject.getString("accesskey");

                                Log.e("id and accessKey: ", songId + ": " + accessKey);

                                //we have the id and accesskey, now it's time to get lyrics in lrc form and display it
                                displayLyrics(songId, accessKey);
                            }
                        } else {
                            findViewById(R.id.loadingText).setVisibility(View.GONE);
                            songMetaDataTextView.setText(R.string.lyrics_not_found);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    findViewById(R.id.loadingText).setVisibility(View.GONE);
                    songMetaDataTextView.setText(R.string.lyrics_not_found);
                }
            });

            mQueue.add(jsonRequest);

        }
    }

    /**
     * First search of the online lookup, keyed on "song-artist" with both parts trimmed:
     * "Yesterday" and "The Beatles" become the keyword "Yesterday-The%20Beatles". An empty
     * candidate list falls back to getHashForAudioWithSong. A request error goes straight to the
     * not-found message with no fallback. If either the song or the artist is null, no request is
     * sent.
     */
    private void getHashForAudioWithSongAndArtist() {
        //Search the lyrics service by song and artist name
        if (song != null && artist != null) {

            String audioSearchUrl = "http://lyrics.kugou.com/search?ver=1&man=yes&client=pc&keyword=" + Uri.encode(song.trim() + "-" + artist.trim()) + "&duration=" + duration + "&hash=";
            Log.e("Song search url: ", audioSearchUrl);

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, audioSearchUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray responseArray = response.getJSONArray("candidates");
                        if (responseArray != null && responseArray.length() != 0) {
                            //only the first candidate is used
                            for (int i = 0; i < 1; i++) {
                                JSONObject songJSONObject = responseArray.getJSONObject(i);
                                String songId = songJSONObject.getString("id");
                                String accessKey = songJSONObject.getString("accesskey");

                                Log.e("id and accessKey: ", songId + ": " + accessKey);

                                //we have the id and accesskey, now it's time to get lyrics in lrc form and display it
                                displayLyrics(songId, accessKey);
                            }
                        } else {
                            getHashForAudioWithSong();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    findViewById(R.id.loadingText).setVisibility(View.GONE);
                    songMetaDataTextView.setText(R.string.lyrics_not_found);
                }
            });

            mQueue.add(jsonRequest);

        }
    }

    /**
     * Chooses between the cache and the network. It reads the song's .lrc file if it exists;
     * otherwise, with a network up, it starts the online search or shows a message, and with no
     * network it shows a toast. The three branches repeat that choice for an existing Lyrics
     * folder, a Lyrics folder just created, and no Musicana folder at all, where the cache check
     * is skipped. If the Lyrics folder is missing and mkdirs fails, nothing happens and the
     * loading text stays.
     */
    private void iniStepForLyrics() {

        if (checkIfMusicanaFolderExists()) {
            File lyricsDir = new File(musicanaRoot, "/Lyrics");
            if (lyricsDir.exists()) {
                File lrcFile = new File(musicanaRoot + "/Lyrics", lyricsFileName());
                if (lrcFile.exists()) {
                    readLyricsFile(musicanaRoot + "/Lyrics/" + lyricsFileName());
                } else {
                    if (isWifiConnected()) {

                        // Only the value 0 starts the online search; any other stored value stops
                        // here with a message asking the user to enable online lyrics support.
                        if (storageUtil.getLyricsSupport() == 0)
                            getHashForAudioWithSongAndArtist();
                        else {
                            findViewById(R.id.loadingText).setVisibility(View.GONE);
                            songMetaDataTextView.setText("Lyrics not downloaded\nEnable online lyrics support.");
                        }

                    } else {
                        // Only a toast is shown here; the loading text stays visible because no
                        // lookup starts.
                        Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                    }
                }


            } else {
                if (lyricsDir.mkdirs()) {
                    File lrcFile = new File(musicanaRoot + "/Lyrics", lyricsFileName());
                    if (lrcFile.exists()) {
                        readLyricsFile(musicanaRoot + "/Lyrics/" + lyricsFileName());
                    } else {
                        if (isWifiConnected()) {

                            if (storageUtil.getLyricsSupport() == 0)
                                getHashForAudioWithSongAndArtist();
                            else {
                                findViewById(R.id.loadingText).setVisibility(View.GONE);
                                songMetaDataTextView.setText("Lyrics not downloaded.\nEnable online lyrics support.");

                            }


                        } else {
                            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } else {
            // With no Musicana folder there can be no cached file, so this goes straight to the
            // network; createLyricsFile builds the folders when lyrics arrive.
            if (isWifiConnected()) {

                if (storageUtil.getLyricsSupport() == 0)
                    getHashForAudioWithSongAndArtist();
                else {
                    findViewById(R.id.loadingText).setVisibility(View.GONE);
                    songMetaDataTextView.setText("Lyrics not downloaded\nEnable online lyrics support.");

                }

            } else {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hides the loading text, then reads the file line by line into a newline-joined string and
     * also into lyricsList. If reading fails, the IOException is swallowed and whatever was read
     * so far, possibly nothing, is shown.
     */
    private void readLyricsFile(String path) {

        File lyricsFile = new File(path);
        Log.e("Lyrics path: ", lyricsFile.getAbsolutePath());
        StringBuilder text = new StringBuilder();

        findViewById(R.id.loadingText).setVisibility(View.GONE);

        try {
            BufferedReader br = new BufferedReader(new FileReader(lyricsFile));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
                lyricsList.add(line);
            }

            br.close();
        } catch (IOException e) {
            //You'll need to add proper error handling here
        }

        // Strips LRC tags before display. Because '.' does not match a newline and '*' is greedy,
        // each line loses everything from its first '[' to its last ']': "[00:12.34]Hello" becomes
        // "Hello", and "[00:01]a [x] b" becomes " b".
        songMetaDataTextView.setText(text.toString().replaceAll("\\[.*\\]", ""));

    }

    /**
     * Manual lookup through a dialog with song and artist fields; it takes a View so it can serve
     * as a click handler. The result is shown directly and is never written to the lyrics cache.
     */
    public void advanceLyricsSearch(View view) {

        //AZLyrics search

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialoglyricssearch, null);

        final EditText songNameEditText = (EditText) dialogView.findViewById(R.id.searchSongName);
        final EditText artistNameEditText = (EditText) dialogView.findViewById(R.id.searchArtistName);
        ImageView cancelImageView = (ImageView) dialogView.findViewById(R.id.cancelImageview);
        ImageView saveImageView = (ImageView) dialogView.findViewById(R.id.saveImageview);

        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();
        // The transparent window background lets the dialog layout draw its own shape, and the
        // width spans the screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        // One-element arrays let the anonymous Runnables below assign these values, since captured
        // locals must be final.
        final Document[] document = new Document[1];
        final String[] lyricsText = new String[1];

        saveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty; otherwise the dialog stays open and a toast asks
                // for both.
                if (!songNameEditText.getText().toString().isEmpty() && !artistNameEditText.getText().toString().isEmpty()) {
                    dialog.dismiss();

                    songMetaDataTextView.setText("Loading..");

                    // Jsoup's get() blocks on the network, so the fetch runs on a new thread, and
                    // each view update is posted back with runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // The page path uses lowercase names with every space removed: "Let It
                            // Be" by "The Beatles" requests lyrics/thebeatles/letitbe.html.
                            final String songName = songNameEditText.getText().toString().replace(" ", "").toLowerCase();
                            final String artistName = artistNameEditText.getText().toString().replace(" ", "").toLowerCase();

                            try {
                                document[0] = Jsoup.connect("https://www.azlyrics.com/lyrics/" + artistName + "/" + songName + ".html").get();
                                Elements lyricsElements = document[0].select("div[class=container main-page]")
                                        .select("div[class=row]")
                                        .select("div[class=col-xs-12 col-lg-8 text-center]");

                                // The lyrics are taken from the 8th div (index 7) inside the
                                // selected column. If there are fewer divs, get(7) throws an
                                // IndexOutOfBoundsException, caught below.
                                lyricsText[0] = String.valueOf(Html.fromHtml(lyricsElements.select("div").get(7).toString()));

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // An empty result shows "No lyrics found" instead of a
                                        // blank view.
                                        if (!lyricsText[0].isEmpty()) {
                                            songMetaDataTextView.setText(lyricsText[0].replace("<br>", "\n"));
                                            Log.e("Lyrics: ", lyricsText[0].replace("<br>", "\n"));
                                        } else {
                                            songMetaDataTextView.setText("No lyrics found");

                                        }

                                    }
                                });

                            } catch (IOException | IndexOutOfBoundsException e) {
                                // If the fetch fails or the page has no lyrics div, the view
                                // shows that no lyrics were found instead of "Loading..".
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        songMetaDataTextView.setText("No lyrics found");
                                    }
                                });
                            }

                        }
                    }).start();

                } else {
                    Toast.makeText(SongLyricsActivity.this, "Fill both fields", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language wrapper is applied first and the font wrapper goes around it, so the
        // activity gets the stored locale as well as the custom fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(ContextWrapper.wrap(newBase, ContextWrapper.getLang(newBase))));
    }

    public void goBAckImageView(View view) {
        onBackPressed();
    }

    /**
     * Returns true for an active Wi-Fi or mobile network, not only Wi-Fi. It returns false when
     * the service is missing, there is no active network, or the network is of any other type.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null && (connectivityManager.getActiveNetworkInfo() != null) && ((connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) || (connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE));
    }

    @Override
    @SuppressLint("LongLogTag")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_display_lyrics);

        lyricsBackground = findViewById(R.id.lyricsBackground);

        songMetaDataTextView = findViewById(R.id.songMetaDataTextView);
        // A single space clears any layout text while the lyrics load.
        songMetaDataTextView.setText(" ");

        mQueue = Volley.newRequestQueue(this);

        storageUtil = new StorageUtil(this);

        // The stored full-screen setting decides between hiding the status bar and showing it in
        // black on Lollipop and later.
        if (storageUtil.getFullScreenCheck()) {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // set the status bar color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        //metadata from bundle
        if (getIntent().getBundleExtra("SongDetails").getSerializable("SongInfoModelObj") != null) {

            SongInfoModel songInfoModel = (SongInfoModel) getIntent().getBundleExtra("SongDetails").getSerializable("SongInfoModelObj");
            duration = String.valueOf(songInfoModel.getDuration());
            id = songInfoModel.getSongID();
            song = songInfoModel.getSongName();
            artist = songInfoModel.getArtistName();

            // The art is loaded with a blur of radius 50 and submitted without a view target, so
            // the listener places the bitmap itself. iniStepForLyrics runs only from these
            // callbacks, so the lyrics lookup waits until a background is set.
            Glide.with(getApplicationContext()).asBitmap().load(songInfoModel.getAlbumIDArtwork()).apply(RequestOptions.bitmapTransform(new BlurTransformation(50))).listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    Glide.with(SongLyricsActivity.this.getApplicationContext()).asBitmap().load(R.drawable.placeholder).apply(RequestOptions.bitmapTransform(new BlurTransformation(50))).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            lyricsBackground.setImageBitmap(bitmap);

                            iniStepForLyrics();
                        }
                    });

                    // Returning false leaves Glide's own failure handling in place; the
                    // placeholder load above is a separate request.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    lyricsBackground.setImageBitmap(resource);

                    iniStepForLyrics();

                    // Returning true tells Glide the listener has consumed the bitmap.
                    return true;
                }
            }).submit();

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
        // Stopping the queue halts its dispatchers, so no further search or download requests are
        // processed after the activity is gone.
        mQueue.stop();
    }
}

/*
 * Lists the device's albums in a grid and can download missing cover art from Last.fm. onAttach
 * keeps the host activity. onCreateView builds the preference store, the Volley queue and the grid
 * from the saved column count. onActivityCreated then starts a background task that reads
 * MediaStore albums into AlbumsList, sorts them by the saved order and hands the list to a new
 * AlbumsAdapter. When settings allow it, an album whose MediaStore art column is null goes through
 * getAlbumArtFromInternet, and setAlbumArt saves the returned image as a JPEG under
 * Musicana/Album_Art. The options menu changes the column count and sort order, saving each choice
 * through StorageUtil, and opens the equalizer, song identification and settings screens.
 */
package com.pelnotra.musicana.views.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.audiofx.AudioEffect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelnotra.musicana.MyDBHandler;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.AlbumsModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.activity.AlbumsSong;
import com.pelnotra.musicana.views.activity.MusicanaEqualizer;
import com.pelnotra.musicana.views.activity.SettingsActivity;
import com.pelnotra.musicana.views.activity.SongIdentificationActivity;
import com.pelnotra.musicana.views.adapters.AlbumsAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Album fragment containing albums in recycler view
public class Albums extends Fragment implements AlbumsAdapter.RecyclerItemClickListener {

    private static final String LAST_FM_KEY = "YOUR_LAST_FM_API_KEY";  // Last FM api key
    private static final String TAG = "Albums";
    // Request queue for volley
    private RequestQueue mQueue;
    // Array for context menu dialog
    private String[] gridItemList;
    private String[] sortItemList;
    // Recycler view
    private FastScrollRecyclerView recyclerViewAlbum;
    /**
     * Stays null until the background load reaches onPostExecute, so every menu handler checks it
     * before calling notifyDataSetChanged.
     */
    public  AlbumsAdapter  albumsAdapter;
    /**
     * Filled by the background task and handed to the adapter as the same list object; the sort
     * methods reorder it in place, so notifyDataSetChanged is enough to show a new order.
     */
    public ArrayList<AlbumsModel> AlbumsList = new ArrayList<>();
    /**
     * Scratch values that the load loop overwrites for each cursor row; after the loop they hold
     * only the last album's values.
     */
    private String ArtistName,albumArtUri,checkAlbumArt,totalSongs;
    private Long id;
    /**
     * Set to this in onCreateView and passed to each new adapter, so album clicks reach
     * onClickListener.
     */
    private AlbumsAdapter.RecyclerItemClickListener listener;
    /**
     * Created in onCreateView; the menu handlers and the background task read and write the saved
     * grid, sort and download settings through it.
     */
    private StorageUtil storageUtil;
    private MyDBHandler myDBHandler;
    private AppCompatActivity activity;
    /**
     * Root folder on external storage, computed once per fragment instance; art files go in its
     * Album_Art child.
     */
    private String musicanaRoot = Environment.getExternalStorageDirectory() + File.separator + "Musicana";
    /**
     * Image URL from the latest Last.fm response; all responses share this one field, and each
     * response resets it first.
     */
    private String albumArtFinal;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
     // If the host is not an AppCompatActivity, activity stays null; doInBackground checks for
     // that before querying.
     if (context instanceof AppCompatActivity)
             activity = (AppCompatActivity) context;
    }

    /**
     * Rebuilds the same root path as musicanaRoot and reports whether anything exists there.
     */
    private boolean checkIfMusicanaFolderExists() {
        String musicanaRoot = Environment.getExternalStorageDirectory() + File.separator + "Musicana";
        File folder = new File(musicanaRoot);
        boolean success = false;
        if (folder.exists()) {
            success = true;
        }

        return success;
    }

    /**
     * Returns an absolute path only when the art file is already cached. In every other branch it
     * returns null, and the caller stores that null as the album's art. Any download runs
     * asynchronously and writes the file later, so a later load finds it. For album "Abbey Road"
     * by "The Beatles" the cached file is Musicana/Album_Art/Abbey RoadThe Beatles.jpg. The
     * callback's returned path is not used here.
     */
    private String getAlbumArtFromInternet(final String artistName, final String albumName)
    {
        String albumImageCurrentPath = null;
        // Creates the root and Album_Art folders when the root is missing. When the root exists,
        // the art file is looked up in Album_Art, which is created before a download.
        if(!(checkIfMusicanaFolderExists()))  // Musicana main folder does not exist
        {
            File mainFolder = new File(musicanaRoot);
            mainFolder.mkdirs();        // create the main musicana folder
            // The result of mkdirs is ignored; existence is checked instead, so a folder that
            // already exists also passes.
            if(mainFolder.exists())     // successfully created the main musicana folder
            {
                File finalOutputDir = new File(mainFolder, "/Album_Art");
                finalOutputDir.mkdirs();    // create album art directory
                if(finalOutputDir.exists()) // album art directory was created
                {
                    // Image name to be stored as <album_name><artist_name>.jpg
                    File finalFilePath = new File(finalOutputDir, albumArtFileName(albumName, artistName));
                    // fetch album art from the internet
                    getAlbumArtFromInternetFinal(getArtistName(artistName), getAlbumName(albumName),finalFilePath, new AlbumArtCallbackVolley() {
                        @Override
                        public String onSuccessfulFetching(String path) {
                            return path;
                        }
                    });
                }
            }
        }
        else  // main folder already exists
        {
            // check if the album art file already exists in the album art folder
            if((new File(musicanaRoot + "/Album_Art", albumArtFileName(albumName, artistName))).exists())
            {
                // album art already exists in the directory
                albumImageCurrentPath = (new File(musicanaRoot + "/Album_Art", albumArtFileName(albumName, artistName))).getAbsolutePath();
                return albumImageCurrentPath;
            }
            else // album art does not exist in the directory
            {
                new File(musicanaRoot, "Album_Art").mkdirs();  // the root may exist without it (made by the lyrics screen)
                // fetch album art from the internet
                getAlbumArtFromInternetFinal(getArtistName(artistName), getAlbumName(albumName),new File(musicanaRoot + "/Album_Art", albumArtFileName(albumName, artistName)), new AlbumArtCallbackVolley() {
                    @Override
                    public String onSuccessfulFetching(String path) {
                        return path;
                    }
                });
            }
        }
        return albumImageCurrentPath;
    }

    /**
     * Builds a Last.fm album.getinfo request. Both names must already be URL-encoded by
     * getArtistName and getAlbumName.
     */
    private void getAlbumArtFromInternetFinal(String artistNameModified, String albumNameModified, final File fileAddress, final AlbumArtCallbackVolley albumArtCallbackVolley)  // fetch album art from internet
    {
        // The names are joined into the query string as they are, which is why both must already
        // be encoded; format=json makes the body parseable by JsonObjectRequest.
        String url = "http://ws.audioscrobbler.com/2.0/?method=album.getinfo&api_key=" +
                LAST_FM_KEY +
                "&artist=" + artistNameModified +
                "&album=" + albumNameModified +
                "&format=json";
        // The key is masked with asterisks so the logged URL does not expose it.
        Log.e("Last Fm: ",url.replace(LAST_FM_KEY, "***"));
        // Volley runs the request asynchronously and delivers onResponse on the main thread, so
        // this method returns before any art is known.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @SuppressLint({"LongLogTag", "CheckResult"})
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            albumArtFinal = null;  // an album without an image URL must not take an earlier album's
                            // getJSONObject throws JSONException when the body has no "album"
                            // object; the catch below logs it and no image is saved.
                            JSONObject responseData = response.getJSONObject("album");
                            if (responseData.has("image") && responseData.getJSONArray("image").length()!= 0) {
                                JSONArray jsonArray = responseData.getJSONArray("image");
                                // Checks that image entry 1 has fields, then reads entry 3. A
                                // shorter array makes getJSONObject throw JSONException, which the
                                // catch below handles, so nothing is written.
                                if(jsonArray.getJSONObject(1).length()!= 0){
                                    JSONObject jsonObject = jsonArray.getJSONObject(3);
                                    if(jsonObject.has("#text")) {
                                        Log.e("Art link", jsonObject.getString("#text"));
                                        albumArtFinal = jsonObject.getString("#text");
                                    }
                                }
                            }
                            // Notify the callback and save the image to the file
                            albumArtCallbackVolley.onSuccessfulFetching(albumArtFinal);
                            // Queues a second request for the image URL itself; the file is only
                            // written if that request succeeds.
                            setAlbumArt(fileAddress,albumArtFinal);
                        } catch (JSONException e) {
                            Log.e("AlbumArtFetcherOnResponse: ", e.getMessage());
                        }

                    }

                }, new Response.ErrorListener() {
            // Network or HTTP failures are dropped silently. No file is written, so the next load
            // finds the file missing and tries the download again.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // mQueue is created in onCreateView, so this must not run before the view exists.
        mQueue.add(request);

    }

    // Image file name <album_name><artist_name>.jpg, kept to a single path segment
    private static String albumArtFileName(String albumName, String artistName)
    {
        // Slashes would split the name into directories; for example, album "Back in Black" by
        // "AC/DC" gives "Back in BlackAC_DC.jpg".
        return (albumName + artistName + ".jpg").replace('/', '_').replace(File.separatorChar, '_');
    }

    /**
     * Both callers' callbacks return the path unchanged, and the response listener discards that
     * return value.
     */
    private interface AlbumArtCallbackVolley
    {
        String onSuccessfulFetching(String path);
    }


    /**
     * Trims and encodes the album name for the Last.fm query. UTF-8 is always supported by Java,
     * and the catch would fall back to an empty name.
     */
    private String getAlbumName(String albumName)
    {
        try{
            if(albumName!=null)
            {
                albumName = albumName.trim();
                // Encoded for the query string, e.g. " Rock & Roll " becomes "Rock+%26+Roll", and
                // null becomes "".
                albumName = URLEncoder.encode(albumName, "UTF-8");
            }
            else albumName = "";

        }
        catch (Exception e)
        {
            albumName = "";
        }
        return albumName;
    }
    /**
     * Same rules as getAlbumName: trimmed, UTF-8 form-encoded, and "" for null or on failure.
     */
    private String getArtistName(String artistName)  // get artist name appropriate for last fm calls
    {
        try{
            if(artistName!=null) {
                artistName = artistName.trim();
                artistName = URLEncoder.encode(artistName, "UTF-8");
            }
            else artistName = "";

        }
        catch (Exception e)
        {
            artistName = "";
        }
        return artistName;
    }


    // Function to create gridSize option 1
    private void gridSizeOption1()  // function for changing grid sizes
    {
        // Set dimensions and layout of gird
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 1,GridLayoutManager.VERTICAL, false);
        recyclerViewAlbum.setLayoutManager(gridLayoutManager);
        // The saved option is the column count minus one (0 to 3); the grid dialog uses it as the
        // checked item.
        storageUtil.setGridOptionAlbumFrag(0);
    }

    // Function to create gridSize  option 2
    private void gridSizeOption2(){
        // Set right dimensions and layout
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 2,GridLayoutManager.VERTICAL, false);
        recyclerViewAlbum.setLayoutManager(gridLayoutManager);
        // Option 1 is two columns.
        storageUtil.setGridOptionAlbumFrag(1);
    }

    // Function to create gridSize  option 3
    private void gridSizeOption3(){
        // Set right dimensions and layout
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 3,GridLayoutManager.VERTICAL, false);
        recyclerViewAlbum.setLayoutManager(gridLayoutManager);
        // Option 2 is three columns.
        storageUtil.setGridOptionAlbumFrag(2);
    }

    // Function to create gridSize option 4
    private void gridSizeOption4() {
        // Set right parameters for the RecyclerView
        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 4, GridLayoutManager.VERTICAL, false);
        recyclerViewAlbum.setLayoutManager(gridLayoutManager);
        // Option 3 is four columns, the last choice in the dialog.
        storageUtil.setGridOptionAlbumFrag(3);
    }

    // Open the songs of the clicked album
    @Override
    public void onClickListener(AlbumsModel albumsModel, ImageView imageView, int position) {
        // These extra keys must match the ones AlbumsSong reads.
        Intent intent = new Intent(activity,AlbumsSong.class);
        intent.putExtra("album_id", albumsModel.getAlbumId());
        intent.putExtra("total_songs", albumsModel.getTotalSongs());
        intent.putExtra("artist_name", albumsModel.getArtistname());
        intent.putExtra("album_name", albumsModel.getAlbumName());
        intent.putExtra("album_art", albumsModel.getAlbumArt());
        // Pairs the clicked cover view with the transition name it already carries, so the cover
        // can animate into the next screen.
        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity,imageView, ViewCompat.getTransitionName(imageView)).toBundle());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only called because onCreateView calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_item_album_frag,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertDialog.Builder builder;
        if (item.getItemId() == R.id.gridSizeOption) {  // Set size of the recycler view
            // The labels are column counts; position 0 to 3 matches the saved grid option and the
            // gridSizeOption methods.
            gridItemList = new String[]{"1","2","3","4"};
            builder = new AlertDialog.Builder(activity);
            builder.setSingleChoiceItems(gridItemList, storageUtil.getGridOptionAlbumFrag(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each branch replaces the layout manager, which also saves the choice, then
                    // refreshes the adapter if it is loaded; any pick closes the dialog.
                    if(which == 0){
                        gridSizeOption1();
                        if (albumsAdapter != null) albumsAdapter.notifyDataSetChanged();
                    }
                    else    if (which == 1){
                        gridSizeOption2();
                        if (albumsAdapter != null) albumsAdapter.notifyDataSetChanged();
                    }
                    else    if (which == 2){
                        gridSizeOption3();
                        if (albumsAdapter != null) albumsAdapter.notifyDataSetChanged();
                    }
                    else if(which == 3)
                    {
                        gridSizeOption4();
                        if (albumsAdapter != null) albumsAdapter.notifyDataSetChanged();
                    }
                    dialog.dismiss();

                }
            });
            builder.setNeutralButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog mDialog = builder.create();
            // After create(), the dialog has a window, so its background can be tinted before
            // show().
            mDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
            mDialog.show();

        }
        else if (item.getItemId() == R.id.sortOrderOption){
            // Label order must match the sort indexes: 0 ascending, 1 descending, 2 by artist.
            sortItemList = new String[]{getString(R.string.Ascending), getString(R.string.Descending),getString(R.string.Artists_heading)};
            builder = new AlertDialog.Builder(activity);
            builder.setSingleChoiceItems(sortItemList, storageUtil.getSortOptionAlbumFrag(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == 0)
                    {
                        // Each sort reorders AlbumsList in place and saves its index, so the next
                        // load uses the same order.
                        sortAscending(which);
                        if (albumsAdapter != null) albumsAdapter.notifyDataSetChanged();
                    }
                    else if(which == 1)
                    {
                        sortDescending(which);
                        if (albumsAdapter != null) albumsAdapter.notifyDataSetChanged();
                    }
                    else if(which == 2)
                    {
                        sortArtist(which);
                        if (albumsAdapter != null) albumsAdapter.notifyDataSetChanged();
                    }
                    dialog.dismiss();

                }
            });
            builder.setNeutralButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog mDialog = builder.create();
            mDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
            mDialog.show();
        }
        // Lauch the built in equalizer app or launch our own
        else if (item.getItemId() == R.id.equalizerOption) {
            // A saved value of 1 selects the app's own equalizer; any other value tries the system
            // effect panel.
            if(storageUtil.getEqualizerChoice() != 1)   // Default equalizer
            {
                Intent builtInEqualizerIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                // resolveActivity returns null when no installed app handles the action, so a
                // toast is shown instead of starting an activity nothing can open.
                if (builtInEqualizerIntent.resolveActivity(activity.getPackageManager()) != null)
                    startActivityForResult(builtInEqualizerIntent, 12345);
                else
                    Toast.makeText(activity, getString(R.string.No_built_in_equalizer), Toast.LENGTH_SHORT).show();
            }
            else // Our equalizer
            {
                Intent EqualizerIntent = new Intent(activity, MusicanaEqualizer.class);
                startActivity(EqualizerIntent);
            }
        }
        // Start song recognition activity
        else if(item.getItemId()== R.id.identifySongOption)
        {
            Intent songIdentIntent = new Intent(activity, SongIdentificationActivity.class);
            startActivity(songIdentIntent);
        }

        else if (item.getItemId() == R.id.settingsOption){
            startActivity(new Intent(activity, SettingsActivity.class));
        }
        // Returns the superclass result for every item, handled here or not.
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so storageUtil, mQueue and the recycler view
        // already exist when the task starts.
        queryForAlbumsInBG();

    }
    private void queryForAlbumsInBG()
    {
        // doInBackground runs on a worker thread and onPostExecute on the main thread, so the
        // MediaStore query and any file checks stay off the UI thread.
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                final Uri albumsUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

                // Skips the query if the fragment was detached before the task ran; onPostExecute
                // still runs and installs an adapter over the unchanged list.
                if(activity !=null && isAdded())
                {
                    AlbumsList.clear();  // a recreated view loads again into this same list
                    final String [] ALBUM_COLUMNS = {MediaStore.Audio.AlbumColumns.ALBUM,MediaStore.Audio.Albums._ID,MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS,
                            MediaStore.Audio.Albums.ARTIST,MediaStore.Audio.Albums.ALBUM_ART};  // projection of info that has to be fetched

                    // The provider places the selection in parentheses, so the query becomes WHERE
                    // (0==0) GROUP BY (album), which gives one row per album name.
                    String selection = "0==0 ) GROUP BY (" + MediaStore.Audio.Albums.ALBUM; // Selection that groups the rows by album name
                    Cursor albumListCursor = activity.getContentResolver().query(albumsUri,ALBUM_COLUMNS,selection,null,null);

                    if(albumListCursor!=null)
                    {
                        if(albumListCursor.moveToFirst())  // moving to the first element of the cursor
                        {
                            do{
                                // The fields written here are shared instance fields, reused row
                                // by row.
                                id = albumListCursor.getLong(albumListCursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                                String albumName = albumListCursor.getString(albumListCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                                totalSongs = albumListCursor.getString(albumListCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS));
                                ArtistName = albumListCursor.getString(albumListCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                                albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), id).toString();
                                // Download missing album art if enabled in the settings
                                if(storageUtil.getArtDownloadSwitch()) {
                                    if (storageUtil.getArtDownloadWifiOnlySwitch()) {
                                        if (isWifiConnected()) {
                                            checkAlbumArt = albumListCursor.getString(albumListCursor.getColumnIndex(ALBUM_COLUMNS[4]));
                                            if (checkAlbumArt == null || albumArtUri.isEmpty())
                                                albumArtUri = getAlbumArtFromInternet(ArtistName, albumName);
                                        }
                                    } else {
                                        checkAlbumArt = albumListCursor.getString(albumListCursor.getColumnIndex(ALBUM_COLUMNS[4]));
                                        if (checkAlbumArt == null || albumArtUri.isEmpty())
                                            albumArtUri = getAlbumArtFromInternet(ArtistName, albumName);
                                    }
                                }
                                // One model per cursor row; display order is fixed by the sort
                                // that follows.
                                AlbumsList.add(new AlbumsModel(id,albumName, albumArtUri,totalSongs,ArtistName));

                            }while(albumListCursor.moveToNext());
                        }
                        albumListCursor.close();
                    }
                    // Applies the saved order, which also saves the same index again; any other
                    // stored value keeps the cursor order.
                    if(storageUtil.getSortOptionAlbumFrag() == 0){
                        sortAscending(0);
                    }
                    else  if(storageUtil.getSortOptionAlbumFrag() == 1){
                        sortDescending(1);
                    }
                    else if(storageUtil.getSortOptionAlbumFrag() == 2)
                    {
                        sortArtist(2);
                    }
                }
                // The list is returned through the shared field rather than as a result.
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Each load builds a new adapter; this runs on the main thread, so albumsAdapter
                // becomes non-null only after loading.
                albumsAdapter = new AlbumsAdapter(AlbumsList, activity, listener);
                // recyclerViewAlbum and its layout manager were set up in onCreateView.
                recyclerViewAlbum.setAdapter(albumsAdapter);

            }
        }.execute();

    }
    /**
     * Sorts by artist, ignoring case; a pair in which either artist is null compares as equal. If
     * sorting throws, the exception is swallowed and the option is not saved.
     */
    private void sortArtist(int position) {
        try{
            Collections.sort(AlbumsList, new Comparator<AlbumsModel>() {
                @Override
                public int compare(AlbumsModel albums1, AlbumsModel albums2) {
                    if(albums1 != null && albums2 != null && albums1.getArtistname()!= null && albums2.getArtistname()!= null) {
                        return albums1.getArtistname().toLowerCase().compareTo(albums2.getArtistname().toLowerCase());
                    }
                    else return 0;
                }
            });
            storageUtil.setSortOptionAlbumFrag(position);
        }
        catch (Exception e)
        {
        }
    }

    // Set recycler view elements in ascending order
    private void sortAscending(int position) {
        try{
            // Lowercasing makes the order ignore case; for example, "beta" and "Alpha" sort as
            // Alpha, beta.
            Collections.sort(AlbumsList, new Comparator<AlbumsModel>() {
                @Override
                public int compare(AlbumsModel albums1, AlbumsModel albums2) {
                    if(albums1 != null && albums2 != null && albums1.getAlbumName()!= null && albums2.getAlbumName()!= null) {
                        return albums1.getAlbumName().toLowerCase().compareTo(albums2.getAlbumName().toLowerCase());
                    }
                    else return 0;
                }
            });
            storageUtil.setSortOptionAlbumFrag(position);
        }
        catch (Exception e)
        {
        }
    }

    // Set recycler view elements in descending order
    private void sortDescending(int position) {
        try{
            // sort using a Comparator
            Collections.sort(AlbumsList, new Comparator<AlbumsModel>() {
                @Override
                public int compare(AlbumsModel albums2, AlbumsModel albums1) {
                    if(albums1 != null && albums2 != null && albums1.getAlbumName()!= null && albums2.getAlbumName()!= null) {
                        return albums1.getAlbumName().toLowerCase().compareTo(albums2.getAlbumName().toLowerCase());
                    }
                    else return 0;
                }
            });
            storageUtil.setSortOptionAlbumFrag(position);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Downloads the image, limited to 500 by 500 with center crop, and writes it to fileAddress as
     * a JPEG at quality 100, replacing any existing file.
     */
    private void setAlbumArt(File fileAddress, String albumArtUrl)
    {
        Log.e("File path", fileAddress.getAbsolutePath());
        ImageRequest imageRequest = new ImageRequest(albumArtUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                FileOutputStream fos;
                try{
                    // FileOutputStream creates or truncates the file; any failure here is only
                    // printed.
                    fos = new FileOutputStream(fileAddress);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 500, 500, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        mQueue.add(imageRequest);
    }
    /**
     * Checks only the active network's type; it returns false when there is no active network or
     * no connectivity service.
     */
    public boolean isWifiConnected()    // returns if device is connected to wifi or not
    {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.albums_activity,container,false);
        setHasOptionsMenu(true);
        listener = this;
        // Both are built from the activity saved in onAttach, which must already be set.
        storageUtil = new StorageUtil(activity);
        myDBHandler = new MyDBHandler(activity);
        // A new request queue is created on each view creation and shared by the info and image
        // requests.
        mQueue = Volley.newRequestQueue(activity);

        // Set the proper RecyclerView
        recyclerViewAlbum = view.findViewById(R.id.albums_reyclerView);
        recyclerViewAlbum.setHasFixedSize(true);
        // Applies the saved column count, mapping stored values 0 to 3 onto 1 to 4 columns.
        if(storageUtil.getGridOptionAlbumFrag() == 0)
            gridSizeOption1();
        else if(storageUtil.getGridOptionAlbumFrag() == 1)
            gridSizeOption2();
        else if (storageUtil.getGridOptionAlbumFrag() == 2)
            gridSizeOption3();
        else if(storageUtil.getGridOptionAlbumFrag() == 3)
            gridSizeOption4();
        return view;
    }
}

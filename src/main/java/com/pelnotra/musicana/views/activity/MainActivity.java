/*
 * Hosts the main library screen: a tab pager of song, artist, album, genre, playlist and folder
 * fragments over a scrolling wallpaper, with a side menu and a toolbar search field. onCreate
 * inflates the layout into the inherited container, builds the menu, calls setupViewPager and
 * registers a local broadcast receiver. The receiver can call setupViewPager again to rebuild the
 * tabs. Fragments are found by their localized tab title through the adapter for search, refresh
 * broadcasts and tab icons, so the title is the shared key. isPaused, set by onPause and onResume,
 * decides which broadcasts take effect.
 */
package com.pelnotra.musicana.views.activity;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.eftimoff.viewpagertransformers.AccordionTransformer;
import com.eftimoff.viewpagertransformers.DrawFromBackTransformer;
import com.eftimoff.viewpagertransformers.ForegroundToBackgroundTransformer;
import com.eftimoff.viewpagertransformers.RotateUpTransformer;
import com.eftimoff.viewpagertransformers.ZoomOutSlideTransformer;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.FolderModel;
import com.pelnotra.musicana.models.GenresModel;
import com.pelnotra.musicana.models.PlaylistsModel;
import com.pelnotra.musicana.models.TabsReorderModel;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.HTextViewOverriden.HTextView;
import com.pelnotra.musicana.views.ResideMenu.ResideMenu;
import com.pelnotra.musicana.views.ResideMenu.ResideMenuItem;
import com.pelnotra.musicana.views.adapters.SectionsPageAdapter;
import com.pelnotra.musicana.views.fragments.Albums;
import com.pelnotra.musicana.views.fragments.Artists;
import com.pelnotra.musicana.views.fragments.Genres;
import com.pelnotra.musicana.views.fragments.My_Files;
import com.pelnotra.musicana.views.fragments.Playlists;
import com.pelnotra.musicana.views.fragments.Songs;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * Becomes the pager's page-change listener only at the end of setupViewPager, so page callbacks
 * never fire before the adapter, tab layout and menu exist.
 */
public class MainActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        SlidingUpPanelLayout.PanelSlideListener {

    private static final String TAG = "MainActivity";
    public ViewPager slidingUpViewpager;
    public ViewPager viewPager;
    /**
     * Starts true to match a menu that does not yet ignore the pager; setResideMenuEnabled acts
     * only when the requested value differs, so this flag must track the ignored list exactly.
     */
    boolean resideMenuEnabled = true;
    private HTextView headerTextView;
    private StorageUtil storageUtil;
    private SectionsPageAdapter adapter;
    private HorizontalScrollView scrollView;
    private AppBarLayout app_bar;
    private Toolbar toolbar;
    private SmartTabLayout smartTabLayout;
    private SearchView search_view;
    private ImageView viewPagerBackground;
    private CircleImageView openResideMenuImageView;
    private ResideMenu resideMenu;
    private ResideMenuItem identifysong;
    private ResideMenuItem settings;
    private ResideMenuItem equalizer;
    private ResideMenuItem rateus;
    /**
     * Screen width in pixels read in onCreate, used to give the background image extra width for
     * the parallax scroll.
     */
    private int width;
    private int height;
    /**
     * Read by the broadcast receiver to tell whether the activity is in the foreground.
     */
    private boolean isPaused = false;

    /**
     * Returns how far the background moves per pixel of page scroll, so the last page shows the
     * right edge of the image. Example: image 1250 px, pager 1080 px, six tabs gives 170 / (1080 ×
     * 5) ≈ 0.0315.
     */
    private float computeFactor() {

        int parallaxImageWidth = viewPagerBackground.getWidth();
        int screenWidth = viewPager.getWidth();
        int maxXTranslation = parallaxImageWidth - screenWidth;
        int numScreens = viewPager.getAdapter().getCount() - 1;

        return (float) maxXTranslation / (float) (screenWidth * numScreens);
    }


    /**
     * Handles app-internal actions. Each branch that refreshes a tab looks up the fragment's
     * position by its localized title, then casts to that tab's fragment class.
     */
    BroadcastReceiver actionReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Background changes update both the pager backdrop and the menu backdrop. The disk
            // cache is skipped so a new image at the same URI is reloaded.
            if (intent.getAction().equals("com.pelnotra.musicana.ACTION_CHANGE_BACKGROUND")) {
                String uri = intent.getExtras().getString("background_uri");
                if (uri != null) {
                    Uri backgroundUri = Uri.parse(uri);
                    Glide.with(MainActivity.this).load(backgroundUri)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .dontAnimate())
                            .into(viewPagerBackground);

                    resideMenu.setBackground(backgroundUri);
                }
            } else if (intent.getAction().equals("com.pelnotra.musicana.ACTION_UPDATE_PLAYLIST_NAME")) {
                int positionOfPlaylist = adapter.getPosiFromTitle(getString(R.string.Playlists_heading));
                Playlists fragment = (Playlists) adapter.getFragment(positionOfPlaylist);
                // isAdded keeps the refresh from touching a fragment that is not attached to the
                // activity.
                if (fragment.isAdded())
                    fragment.updatePlaylist();
            } else if (intent.getAction().equals("com.pelnotra.musicana.ACTION_UPDATE_SONG_TAGS")) {
                int positionOfSong = adapter.getPosiFromTitle(getString(R.string.Song_heading));
                Songs fragment = (Songs) adapter.getFragment(positionOfSong);
                if (fragment.isAdded())
                    fragment.updateSongs();
            } else if (intent.getAction().equals("com.pelnotra.musicana.ACTION_UPDATE_SONG_FOLDER_FILTER")) {
                int positionOfSong = adapter.getPosiFromTitle(getString(R.string.Song_heading));
                Songs fragment = (Songs) adapter.getFragment(positionOfSong);
                if (fragment.isAdded())
                    fragment.updateSongs();
            } else if (intent.getAction().equals("com.pelnotra.musicana.ACTION_UPDATE_SONG_DURATION_FILTER")) {
                int positionOfSong = adapter.getPosiFromTitle(getString(R.string.Song_heading));
                Songs fragment = (Songs) adapter.getFragment(positionOfSong);
                if (fragment.isAdded())
                    fragment.updateSongs();
            } else if (intent.getAction().equals("com.pelnotra.musicana.UPDATE_MAINACTIVITY_VIEWPAGER")) {
                // the song list is only refreshed here while the activity is paused
                if (!isPaused)
                    return;
                int positionOfSong = adapter.getPosiFromTitle(getString(R.string.Song_heading));
                Songs fragment = (Songs) adapter.getFragment(positionOfSong);
                if (fragment.isAdded())
                    fragment.updateSongs();
            } else if (intent.getAction().equals("com.pelnotra.musicana.ACTION_SLIDE_DOWN")) {
                // The sliding panel is collapsed only while this screen is in the foreground.
                if (!isPaused) {
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            } else if (intent.getAction().equals("com.pelnotra.musicana.ACTION_UPDATE_TABS")) {
                // Rebuilds the adapter, transformer, tab views and current page from the stored
                // tab order.
                setupViewPager(viewPager);
            }
        }
    };


    /**
     * Called once from onCreate and undone in onDestroy. The receiver is local, so only broadcasts
     * sent in-process through LocalBroadcastManager reach it.
     */
    private void registerBackgroundChangeReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnotra.musicana.ACTION_CHANGE_BACKGROUND");
        intentFilter.addAction("com.pelnotra.musicana.ACTION_UPDATE_PLAYLIST_NAME");
        intentFilter.addAction("com.pelnotra.musicana.ACTION_UPDATE_SONG_TAGS");
        intentFilter.addAction("com.pelnotra.musicana.ACTION_UPDATE_SONG_FOLDER_FILTER");
        intentFilter.addAction("com.pelnotra.musicana.ACTION_UPDATE_SONG_DURATION_FILTER");
        intentFilter.addAction("com.pelnotra.musicana.UPDATE_MAINACTIVITY_VIEWPAGER");
        intentFilter.addAction("com.pelnotra.musicana.ACTION_SLIDE_UP");
        intentFilter.addAction("com.pelnotra.musicana.ACTION_SLIDE_DOWN");
        intentFilter.addAction("com.pelnotra.musicana.ACTION_UPDATE_FAV");
        intentFilter.addAction("com.pelnotra.musicana.ACTION_UPDATE_TABS");


        LocalBroadcastManager.getInstance(this).registerReceiver(
                actionReceiver2, intentFilter);
    }

    /**
     * Builds the side menu. It must run before setupViewPager, which adds ignored views to
     * resideMenu, and before the posted wallpaper runnable, which sets the menu background.
     */
    private void setUpMenu() {
        // attach to current activity;
        resideMenu = new ResideMenu(this);
        resideMenu.attachToActivity(this);
        resideMenu.setScaleValue(0.6f);

        // create menu items;
        ResideMenuItem purchase_pro_pack = new ResideMenuItem(this, R.drawable.ic_action_pro_pack, getString(R.string.purchase_pro_pack));
        equalizer = new ResideMenuItem(this, R.drawable.ic_action_equalizer, getString(R.string.Equalizer_heading));
        identifysong = new ResideMenuItem(this, R.drawable.ic_action_audio, getString(R.string.Identify_song_heading));
        settings = new ResideMenuItem(this, R.drawable.ic_action_settings, getString(R.string.Settings_heading));
        rateus = new ResideMenuItem(this, R.drawable.ic_action_star, getString(R.string.Rate_us_heading));


        equalizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A stored choice of 1 opens the in-app equalizer. Any other value opens the
                // system audio-effect panel when some installed activity resolves the intent,
                // otherwise a toast is shown.
                if (storageUtil.getEqualizerChoice() == 1) {
                    Intent intent = new Intent(MainActivity.this, MusicanaEqualizer.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                    if ((intent.resolveActivity(getPackageManager())) != null) {
                        startActivityForResult(intent, 12345);
                    } else {
                        Toast.makeText(MainActivity.this, R.string.No_built_in_equalizer, Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        identifysong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SongIdentificationActivity.class);
                startActivity(intent);
            }
        });

        rateus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // you pass the package name that is your current application
                String packageName = getPackageName();
                // Tries the store app's market scheme first. If no activity handles it,
                // ActivityNotFoundException switches to the store's web page for the same package
                // id.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        purchase_pro_pack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same fallback as rate-us, but aimed at the fixed pro package id rather than this
                // app's package.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.pelnotra.musicana.pro")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.pelnotra.musicana.pro")));
                }
            }
        });


        // All items go on the left side, the same side openResideMenuOnClick opens.
        resideMenu.addMenuItem(purchase_pro_pack, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(equalizer, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(settings, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(identifysong, ResideMenu.DIRECTION_LEFT);
        resideMenu.addMenuItem(rateus, ResideMenu.DIRECTION_LEFT);
        // Swipe-opening of the right side is turned off, so swipe gestures can only open the left
        // menu.
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);


    }

    /**
     * Plays the header's text animation to the given tab title.
     */
    private void updateTabTitle(String text) {
        headerTextView.animateText(text);
    }

    /**
     * Every touch goes first to resideMenu, and its return value is what the activity reports, so
     * gesture handling on the whole screen depends on the menu.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return resideMenu.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {


        // Back is consumed step by step: first it collapses an expanded panel, then it closes an
        // open search field, then it moves toward the home tab. Only on the home tab does it send
        // the task to the background.
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (!search_view.isIconified()) {
            search_view.setIconified(true);
        } else {
            // A home tab of -1 means none is set, and tab 0 then plays that role. Example: home
            // tab 2 and current tab 4 jumps to tab 2, and a second back moves the task to the
            // background.
            if (storageUtil.getHomeTab() == -1 || viewPager.getCurrentItem() == storageUtil.getHomeTab()) {
                if (storageUtil.getHomeTab() != -1 || viewPager.getCurrentItem() == 0) {
                    moveTaskToBack(true);
                } else {
                    viewPager.setCurrentItem(0, true);
                }
            } else {
                viewPager.setCurrentItem(storageUtil.getHomeTab(), true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before any view work, so failures later in onCreate are
        // reported.
        Fabric.with(this, new Crashlytics());
        FrameLayout frameLayout = findViewById(R.id.container);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The inflated main layout is added to the container that super.onCreate provides. The
        // findViewById calls below depend on it already being attached.
        View v = layoutInflater.inflate(R.layout.activity_main, null);
        frameLayout.addView(v);




        openResideMenuImageView = findViewById(R.id.openResideMenuImageView);

        viewPager = findViewById(R.id.viewpager);
        scrollView = findViewById(R.id.scroll_view);
        app_bar = findViewById(R.id.app_bar);
        toolbar = findViewById(R.id.toolbar);
        smartTabLayout = findViewById(R.id.viewpagertab);
        headerTextView = findViewById(R.id.headerTextView);

        setSupportActionBar(toolbar);

        // storageUtil and adapter must exist before the wallpaper runnable and setupViewPager read
        // them.
        storageUtil = new StorageUtil(MainActivity.this);
        adapter = new SectionsPageAdapter(getSupportFragmentManager());

        viewPagerBackground = findViewById(R.id.parallaxImage);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
        // Makes the image at least 170 px wider than the screen, which gives computeFactor a
        // positive scroll range.
        viewPagerBackground.setMinimumWidth(width + 170);


        // The worker thread only posts the wallpaper load back to the UI thread. Because onCreate
        // is itself running there, the posted work runs after onCreate returns, when resideMenu
        // has already been created by setUpMenu.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty stored wallpaper value selects the bundled default image. The
                        // menu background is then left as it is.
                        if (!storageUtil.getWallpaperStatus().isEmpty()) {
                            resideMenu.setBackground(Uri.parse(storageUtil.getWallpaperStatus()));
                            viewPagerBackground.setImageURI(Uri.parse(storageUtil.getWallpaperStatus()));
                        } else {
                            viewPagerBackground.setImageResource(R.drawable.default_wallpaper);
                        }
                    }
                });
            }
        });
        thread.start();
        setUpMenu();
        // Touches on the now-playing area are excluded from menu gestures.
        if (nowPlayingScreensContainer != null) {
            resideMenu.addIgnoredView(nowPlayingScreensContainer);

        }
        // Needs storageUtil, adapter, smartTabLayout and resideMenu, all set up above.
        setupViewPager(viewPager);


        // Registered after the adapter is filled, since every handler looks up fragments through
        // it.
        registerBackgroundChangeReceiver();
        // Deferred to the view's message queue, so the header animates after onCreate finishes,
        // using the page chosen by setupViewPager.
        headerTextView.post(new Runnable() {
            @Override
            public void run() {
                headerTextView.animateText(adapter.getPageTitle(viewPager.getCurrentItem()));
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Also assigns search_view, which onBackPressed reads.
        getMenuInflater().inflate(R.menu.menu_item, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        search_view = (SearchView) searchItem.getActionView();

        // Links the field to this activity's searchable configuration when the search service is
        // available.
        if (searchManager != null) {
            search_view.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        search_view.setSubmitButtonEnabled(true);
        search_view.setQueryHint(getString(R.string.Search_query));
        // AppCompat's internal view ids are used to recolor the query text and to replace the
        // close and submit icons.
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) search_view.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        searchAutoComplete.setHintTextColor(Color.WHITE);
        searchAutoComplete.setTextColor(Color.WHITE);

        ImageView search_close_btn = (ImageView) search_view.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
        search_close_btn.setImageResource(R.drawable.ic_action_close);

        ImageView go = (ImageView) search_view.findViewById(android.support.v7.appcompat.R.id.search_go_btn);
        go.setImageResource(R.drawable.ic_action_keyboard_arrow_right);

        // Restores the tabs and toolbar. Returning false lets SearchView carry out its default
        // close behavior.
        search_view.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                smartTabLayout.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.VISIBLE);
                return false;
            }
        });
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Removes focus from the field and redraws the pager pages. Returning false leaves
                // SearchView's default submit action in place.
                search_view.clearFocus();
                if (viewPager.getAdapter() != null) {
                    viewPager.getAdapter().notifyDataSetChanged();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering happens on each keystroke, applied only to the tab currently shown.
                int currentPage = viewPager.getCurrentItem();
                onSearch(s, currentPage);

                return false;
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(actionReceiver2);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Arguments are page position, offset fraction and offset in pixels. The total scrolled
     * distance is scaled by computeFactor. Example: position 5, offset 0, 1080 px pages and factor
     * 0.0315 scroll the backdrop to 170 px, the right edge of the example image.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

        int scrollAmount = (int) ((arg0 * viewPager.getWidth() + arg2) * computeFactor());
        scrollView.scrollTo(scrollAmount, 0);


    }

    /**
     * Keeps the header in step with the tab. Menu gestures over the pager are enabled only on the
     * first tab.
     */
    @Override
    public void onPageSelected(int position) {
        updateTabTitle(adapter.getPageTitle(position).toString());
        setResideMenuEnabled(position == 0);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Makes the receiver refresh songs on a viewpager-update broadcast and skip collapsing the
        // panel.
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    /**
     * Chooses a filter by the current tab's title. Songs get a lowercased query. Artists and
     * albums get the query as typed and rely on their adapters' filters. Genres, playlists and
     * folders are filtered here and the result is handed back to the fragment.
     */
    public void onSearch(String query, int currentPage) {

        Filter filter;
        if (adapter != null) {
            // Example: the query "Rock" reaches the songs filter as "rock".
            if (adapter.getPageTitle(currentPage).toString().equals(getString(R.string.Song_heading))) {
                int positionOfSong = adapter.getPosiFromTitle(getString(R.string.Song_heading));
                Songs fragment = (Songs) adapter.getFragment(positionOfSong);
                if (fragment != null) {
                    if (fragment.songAdapter != null) {
                        if (query != null) {
                            filter = fragment.songAdapter.getFilter();
                            filter.filter(query.toLowerCase());
                        }
                    }
                }
            } else if (adapter.getPageTitle(currentPage).equals(getString(R.string.Artists_heading))) {

                int positionOfArtist = adapter.getPosiFromTitle(getString(R.string.Artists_heading));
                Artists fragment = (Artists) adapter.getFragment(positionOfArtist);
                if (fragment != null) {
                    if (fragment.artistsAdapter != null) {
                        filter = fragment.artistsAdapter.getFilter();
                        filter.filter(query);
                    }
                }
            } else if (adapter.getPageTitle(currentPage).equals(getString(R.string.Albums_heading))) {
                int positionOfAlbums = adapter.getPosiFromTitle(getString(R.string.Albums_heading));
                Albums fragment = (Albums) adapter.getFragment(positionOfAlbums);
                if (fragment != null) {
                    if (fragment.albumsAdapter != null) {
                        filter = fragment.albumsAdapter.getFilter();
                        filter.filter(query);
                    }
                }
            } else if (adapter.getPageTitle(currentPage).equals(getString(R.string.Genres_heading))) {
                int positionOfGenres = adapter.getPosiFromTitle(getString(R.string.Genres_heading));
                Genres fragment = (Genres) adapter.getFragment(positionOfGenres);
                // Example: the query "ro" against Rock, Pop and Retro keeps Rock and Retro.
                ArrayList<GenresModel> newList = new ArrayList<>();

                // The match is case-insensitive on both sides; with no match the list is emptied.
                for (GenresModel genre : fragment.Genrelist) {
                    String name = genre.getGenreName().toLowerCase();
                    if (name.contains(query.toLowerCase())) {
                        newList.add(genre);

                    }
                }
                fragment.SearchedGenres(newList);
            } else if (adapter.getPageTitle(currentPage).equals(getString(R.string.Playlists_heading))) {
                int positionOfPlaylists = adapter.getPosiFromTitle(getString(R.string.Playlists_heading));
                Playlists fragment = (Playlists) adapter.getFragment(positionOfPlaylists);
                ArrayList<PlaylistsModel> newList = new ArrayList<>();

                // Same rule as genres.
                for (PlaylistsModel playlist : fragment.playlists) {
                    String name = playlist.getPlaylistTypes().toLowerCase();
                    if (name.contains(query.toLowerCase())) {
                        newList.add(playlist);

                    }
                }
                fragment.SearchedPlaylists(newList);

            } else if (adapter.getPageTitle(currentPage).equals(getString(R.string.Folder_heading))) {
                int positionOfFolder = adapter.getPosiFromTitle(getString(R.string.Folder_heading));
                My_Files fragment = (My_Files) adapter.getFragment(positionOfFolder);
                ArrayList<FolderModel> newList = new ArrayList<>();

                // Same rule as genres.
                for (FolderModel folder : fragment.myFolder) {
                    String name = folder.getFolderName().toLowerCase();
                    if (name.contains(query.toLowerCase())) {
                        newList.add(folder);

                    }
                }
                fragment.Searchedfolders(newList);
            }

        }
    }

    /**
     * Opens the left side, where setUpMenu placed every item.
     */
    public void openResideMenuOnClick(View view) {
        resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
    }

    /**
     * Enabling removes the pager from the menu's ignored views, and disabling adds it. The flag
     * check stops the same view from being added or removed twice in a row.
     */
    public void setResideMenuEnabled(boolean enabled) {

        if (resideMenuEnabled != enabled) {
            if (enabled) {
                resideMenu.removeIgnoredView(viewPager);
            } else {
                resideMenu.addIgnoredView(viewPager);
            }
            resideMenuEnabled = enabled;
        }
    }

    public void setupViewPager(ViewPager viewPager) {
        final LayoutInflater layoutInflater = LayoutInflater.from(this);
        final Resources resources = getResources();

        // A saved tab order is rebuilt by matching stored names against the localized headings.
        // Names that match no heading add no fragment. With no saved order, or none that matches (one
        // saved in another language, before the restart), the default six tabs are shown.
        if (storageUtil.loadTabs() != null && !storageUtil.loadTabs().isEmpty()) {
            // Clears the previous titles and fragments, so rebuilding after a tab-update broadcast
            // does not append to the old list.
            adapter.clearFragmentAndTitleList();
            for (int index = 0; index < storageUtil.loadTabs().size(); index++) {
                if (((TabsReorderModel) storageUtil.loadTabs().get(index)).getTabName().equals(getString(R.string.Song_heading))) {
                    adapter.addFragment(new Songs(), getString(R.string.Song_heading), index);
                } else if (((TabsReorderModel) storageUtil.loadTabs().get(index)).getTabName().equals(getString(R.string.Artists_heading))) {
                    adapter.addFragment(new Artists(), getString(R.string.Artists_heading), index);
                } else if (((TabsReorderModel) storageUtil.loadTabs().get(index)).getTabName().equals(getString(R.string.Albums_heading))) {
                    adapter.addFragment(new Albums(), getString(R.string.Albums_heading), index);
                } else if (((TabsReorderModel) storageUtil.loadTabs().get(index)).getTabName().equals(getString(R.string.Genres_heading))) {
                    adapter.addFragment(new Genres(), getString(R.string.Genres_heading), index);
                } else if (((TabsReorderModel) storageUtil.loadTabs().get(index)).getTabName().equals(getString(R.string.Playlists_heading))) {
                    adapter.addFragment(new Playlists(), getString(R.string.Playlists_heading), index);
                } else if (((TabsReorderModel) storageUtil.loadTabs().get(index)).getTabName().equals(getString(R.string.Folder_heading))) {
                    adapter.addFragment(new My_Files(), getString(R.string.Folder_heading), index);
                }
            }
        }
        // Also covers a stored order in which no name matched, which leaves the cleared adapter
        // empty.
        if (adapter.getCount() == 0) {
            adapter.addFragment(new Songs(), getString(R.string.Song_heading), 0);
            adapter.addFragment(new Artists(), getString(R.string.Artists_heading), 1);
            adapter.addFragment(new Albums(), getString(R.string.Albums_heading), 2);
            adapter.addFragment(new Genres(), getString(R.string.Genres_heading), 3);
            adapter.addFragment(new Playlists(), getString(R.string.Playlists_heading), 4);
            adapter.addFragment(new My_Files(), getString(R.string.Folder_heading), 5);
        }
        adapter.notifyDataSetChanged();

        // Stored values 1 to 5 choose a page transformer. Any other value leaves the pager's
        // current transformer unchanged.
        if (storageUtil.getViewPagerAnim() == 1) {
            ViewPager.PageTransformer pageTransformer = new AccordionTransformer();
            viewPager.setPageTransformer(false, pageTransformer);
        } else if (storageUtil.getViewPagerAnim() == 2) {
            ViewPager.PageTransformer pageTransformer = new ForegroundToBackgroundTransformer();
            viewPager.setPageTransformer(false, pageTransformer);

        } else if (storageUtil.getViewPagerAnim() == 3) {
            ViewPager.PageTransformer pageTransformer = new RotateUpTransformer();
            viewPager.setPageTransformer(false, pageTransformer);

        } else if (storageUtil.getViewPagerAnim() == 4) {
            ViewPager.PageTransformer pageTransformer = new DrawFromBackTransformer();
            viewPager.setPageTransformer(false, pageTransformer);
        } else if (storageUtil.getViewPagerAnim() == 5) {
            ViewPager.PageTransformer pageTransformer = new ZoomOutSlideTransformer();
            viewPager.setPageTransformer(false, pageTransformer);
        }


        // Uses the stored tab count, or 6 with no stored order, so neighbouring pages on both
        // sides stay in memory and broadcast and search lookups can reach their fragments.
        viewPager.setOffscreenPageLimit(storageUtil.loadTabs() != null ? storageUtil.loadTabs().size() : 6);

        viewPager.setAdapter(adapter);

        // Each tab view gets its icon by matching the page title against the six headings. A title
        // that matches none keeps the layout's default image.
        smartTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                View convertView = layoutInflater.inflate(R.layout.custom_tab_icon, container, false);
                ImageView icon = (ImageView) convertView.findViewById(R.id.custom_tab_icon);
                if (String.valueOf(adapter.getPageTitle(position)).equals(getString(R.string.Song_heading))) {
                    icon.setImageDrawable(resources.getDrawable(R.drawable.ic_action_audio));
                } else if (String.valueOf(adapter.getPageTitle(position)).equals(getString(R.string.Artists_heading))) {
                    icon.setImageDrawable(resources.getDrawable(R.drawable.ic_action_artist));
                } else if (String.valueOf(adapter.getPageTitle(position)).equals(getString(R.string.Albums_heading))) {
                    icon.setImageDrawable(resources.getDrawable(R.drawable.ic_action_album));
                } else if (String.valueOf(adapter.getPageTitle(position)).equals(getString(R.string.Genres_heading))) {
                    icon.setImageDrawable(resources.getDrawable(R.drawable.ic_action_genre));
                } else if (String.valueOf(adapter.getPageTitle(position)).equals(getString(R.string.Playlists_heading))) {
                    icon.setImageDrawable(resources.getDrawable(R.drawable.ic_action_playlist));
                } else if (String.valueOf(adapter.getPageTitle(position)).equals(getString(R.string.Folder_heading))) {
                    icon.setImageDrawable(resources.getDrawable(R.drawable.ic_action_folder));
                }
                return convertView;
            }
        });
        // Opens the stored home tab, or tab 0 when none is set. This runs after setAdapter so the
        // index refers to the new pages.
        if (storageUtil.getHomeTab() == -1) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(storageUtil.getHomeTab());

        }
        // The header shows the title of whichever page setCurrentItem left current.
        updateTabTitle(String.valueOf(adapter.getPageTitle(viewPager.getCurrentItem())));

        smartTabLayout.setViewPager(viewPager);
        // Leaves the pager ignored by the menu whatever the starting tab is. Only a later
        // selection of tab 0 enables it again.
        setResideMenuEnabled(false);
        resideMenu.addIgnoredView(smartTabLayout);
        // Attached last, so the setup steps above do not depend on this activity's page callbacks.
        viewPager.setOnPageChangeListener(this);
    }

}

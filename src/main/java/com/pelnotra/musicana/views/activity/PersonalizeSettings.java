package com.pelnotra.musicana.views.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.pelnotra.musicana.R;


/**
 * The library's wallpaper, the now-playing screen and the tab editor (TabsReorder).
 */
public class PersonalizeSettings extends SettingsPage {

    private static final int PICK_WALLPAPER = 21;

    private TextView nowPlayingScreenSummary;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_personalize_settings);

        nowPlayingScreenSummary = findViewById(R.id.nowPlayingScreenSummary);
        showSelectedScreen();
    }

    /**
     * The index in this array is the stored screen: 0 SlidingUpPanelFragment, 1 to 3
     * NowPlayingScreen2 to 4.
     */
    private String[] screenItems() {
        return new String[]{getString(R.string.now_playing_screen_1), getString(R.string.now_playing_screen_2),
                getString(R.string.now_playing_screen_3), getString(R.string.now_playing_screen_4)};
    }

    private void showSelectedScreen() {
        int screen = storageUtil.getSelectScreen();
        nowPlayingScreenSummary.setText(screen >= 0 && screen <= 3 ? screenItems()[screen] : "");
    }

    public void wallpaperOnClick(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_WALLPAPER);
    }

    /**
     * The picked image is stored for the next start and sent to MainActivity, which shows it behind
     * the pager and the side menu.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_WALLPAPER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            storageUtil.setWallpaperStatus(uri.toString());
            Intent intent = new Intent("com.pelnotra.musicana.ACTION_CHANGE_BACKGROUND");
            intent.putExtra("background_uri", uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Stores the choice, then has the latest BaseActivity (the one beneath the settings) put the
     * new screen into its panel; other screens pick it up when they are created.
     */
    public void nowPlayingScreenOnClick(View view) {
        int screen = storageUtil.getSelectScreen();
        AlertDialog.Builder builder = dialogBuilder();
        builder.setSingleChoiceItems(screenItems(), screen >= 0 && screen <= 3 ? screen : -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                storageUtil.setSelectScreen(which);
                if (BaseActivity.baseActivity != null)
                    BaseActivity.baseActivity.updateNowPlayingScreen(which);
                showSelectedScreen();
                dialog.dismiss();
            }
        });
        showDialog(builder);
    }

    public void tabsOrderOnClick(View view) {
        startActivity(new Intent(this, TabsReorder.class));
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }
}

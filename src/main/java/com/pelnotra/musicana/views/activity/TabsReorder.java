/*
 * Lets the user reorder the library tabs by dragging, choose which tabs are shown, and mark a home
 * tab. initViews fills the list from the saved tab settings or, when none are stored, with six
 * default tabs. The adapter and the ItemTouchHelper callback work on that list, and onStartDrag
 * passes drag requests from the adapter to the helper. Leaving through the back key or the back
 * image runs finishActivity. Only when the adapter's static isChanged flag is set does it save the
 * full list, save the checked tabs in display order with the home tab's position among them, and
 * broadcast ACTION_UPDATE_TABS.
 */
package com.pelnotra.musicana.views.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.WindowManager;

import com.pelnotra.musicana.ContextWrapper;
import com.pelnotra.musicana.EditItemTouchHelperCallbackTabReorder;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.TabsReorderModel;
import com.pelnotra.musicana.presenters.OnStartDragListenerTabReorder;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.adapters.TabsReorderAdapter;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TabsReorder extends AppCompatActivity implements OnStartDragListenerTabReorder {

    private TabsReorderAdapter adapter;

    private RecyclerView tabListRV;
    private ArrayList<TabsReorderModel> tabsList = new ArrayList<>();

    /**
     * Checked tabs in their final display order, built by finishActivity and saved as the tabs to
     * show.
     */
    private ArrayList<TabsReorderModel> filteredTabsOrderList = new ArrayList<>();

    private StorageUtil storageUtil;

    private ItemTouchHelper mItemTouchHelper;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(ContextWrapper.wrap(newBase, ContextWrapper.getLang(newBase))));
    }

    public void backFromtab(View view) {
        onBackPressed();
    }

    private void finishActivity() {
        if (TabsReorderAdapter.isChanged) {

            storageUtil.storeTabsSettings(adapter.getTabList());

            //saving positions of checked tabs
            for (int i = 0; i < adapter.getTabList().size(); i++) {

                // The contains check keeps a tab from being added twice if this list already holds
                // it.
                if (adapter.getTabList().get(i).getChecked() && !filteredTabsOrderList.contains(adapter.getTabList().get(i))) {
                    filteredTabsOrderList.add(adapter.getTabList().get(i));
                }

                // Example: Artists (checked), Songs (unchecked), Albums (checked, home) gives
                // [Artists, Albums] and a home index of 1. If the home tab is unchecked, indexOf
                // returns -1.
                if (adapter.getTabList().get(i).getHome()) {
                    // The home index is the position in the checked list, the pager's position. If
                    // more than one tab is marked home, the last one wins.
                    storageUtil.setHomeTab(filteredTabsOrderList.indexOf(adapter.getTabList().get(i)));
                }

            }

            storageUtil.storeTabs(filteredTabsOrderList);
            // Tells listeners elsewhere in the app to rebuild their tabs from the newly stored
            // order.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnotra.musicana.ACTION_UPDATE_TABS"));

        }

        finish();
    }

    /**
     * Routing the system back key through finishActivity means edits are saved however the screen
     * is left.
     */
    @Override
    public void onBackPressed() {
        finishActivity();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_reorder);

        storageUtil = new StorageUtil(this);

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

        initViews();

    }

    private void initViews() {

        tabListRV = findViewById(R.id.tabList);
        tabListRV.setLayoutManager(new LinearLayoutManager(this));

        // Saved settings take priority, and an empty saved list is treated like none, so the
        // defaults are used.
        if (storageUtil.loadTabsSettings() != null && !storageUtil.loadTabsSettings().isEmpty()) {
            tabsList.addAll(storageUtil.loadTabsSettings());
        } else {
            tabsList.add(new TabsReorderModel(getString(R.string.Song_heading), true, true));
            tabsList.add(new TabsReorderModel(getString(R.string.Artists_heading), false, true));
            tabsList.add(new TabsReorderModel(getString(R.string.Albums_heading), false, true));
            tabsList.add(new TabsReorderModel(getString(R.string.Genres_heading), false, true));
            tabsList.add(new TabsReorderModel(getString(R.string.Playlists_heading), false, true));
            tabsList.add(new TabsReorderModel(getString(R.string.Folder_heading), false, true));
        }

        adapter = new TabsReorderAdapter(tabsList, this, this
        );

        ItemTouchHelper.Callback callback = new EditItemTouchHelperCallbackTabReorder(adapter, this);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(tabListRV);

        tabListRV.setAdapter(adapter);

    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder, TabsReorderModel tabcurrentlayout) {
        // Called by the adapter, for example from a drag handle, to start a drag on that row
        // without a long press.
        mItemTouchHelper.startDrag(viewHolder);
    }

}

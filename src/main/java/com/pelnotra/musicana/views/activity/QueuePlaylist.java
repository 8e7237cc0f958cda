/*
 * Shows the saved play queue and lets the user reorder it by dragging. The queue and playing index
 * are read from StorageUtil on a background task. Then the adapter, with a drag helper attached,
 * is built on the main thread and the list scrolls to the playing song. trackMoved stores each
 * reordered list and shifts the stored playing index to match, and updateQueuePlaylist reloads the
 * rows from storage. A tap plays from the stored queue, and the save icon offers to turn the queue
 * into a new playlist.
 */
package com.pelnotra.musicana.views.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelnotra.musicana.EditItemTouchHelperCallbackQueue;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.SongInfoModel;
import com.pelnotra.musicana.presenters.OnStartDragListener;
import com.pelnotra.musicana.presenters.SongClickListener;
import com.pelnotra.musicana.utils.SongMenuOptions;
import com.pelnotra.musicana.utils.StorageUtil;
import com.pelnotra.musicana.views.adapters.QueuePlaylistAdapter;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class QueuePlaylist extends BaseActivity implements OnStartDragListener, SongClickListener {
    /**
     * Created together with the adapter once the queue has loaded, so drags started from adapter
     * rows find it set.
     */
    private ItemTouchHelper mItemTouchHelper;
    public QueuePlaylistAdapter adapter;
    private FastScrollRecyclerView recyclerView_queue;
    /**
     * Replaced by the stored queue on the background thread, then handed to the adapter.
     */
    public ArrayList<SongInfoModel> queueSongList = new ArrayList<>();
    private ImageView backOrClose;
    private SongMenuOptions songMenuOptions;
    private StorageUtil storageUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queueplaylist);
        backOrClose = findViewById(R.id.backOrClose);
        recyclerView_queue = findViewById(R.id.recyclerView_queue);

        storageUtil = new StorageUtil(this);
        songMenuOptions = new SongMenuOptions(this);

        //linearlayout
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView_queue.setLayoutManager(linearLayoutManager);
        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_bottom);
        recyclerView_queue.setLayoutAnimation(animationController);

        // Storage is read off the main thread; the adapter and drag helper are set up in
        // onPostExecute on the main thread.
        showPlayingQueueInBG();

        findViewById(R.id.savePlaylistIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers to save the queue currently shown as a new playlist.
                songMenuOptions.createPlaylistDialog(queueSongList, false);
            }
        });

        backOrClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void showPlayingQueueInBG() {
        AsyncTask asyncTask = new AsyncTask() {
            // Runs on the worker thread through doInBackground, and only assigns the list.
            protected Void loadQueueInBackground(Void... voids) {
                queueSongList = storageUtil.loadAudio();
                return null;
            }

            // Runs on the main thread through onPostExecute, so building the adapter and attaching
            // views here is allowed.
            protected void onQueueLoaded(Void aVoid) {
                super.onPostExecute(aVoid);
                adapter = new QueuePlaylistAdapter(QueuePlaylist.this, queueSongList, QueuePlaylist.this, QueuePlaylist.this, QueuePlaylist.this);
                // Drag and swipe gestures on rows go to the adapter through this callback.
                ItemTouchHelper.Callback callback = new EditItemTouchHelperCallbackQueue(adapter);
                mItemTouchHelper = new ItemTouchHelper(callback);
                mItemTouchHelper.attachToRecyclerView(recyclerView_queue);
                recyclerView_queue.setAdapter(adapter);
                // Scrolls so that the song at the stored playing index is in view.
                recyclerView_queue.scrollToPosition(storageUtil.loadAudioIndex());
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // The task is a raw AsyncTask, so its Object parameters and result are cast to
                // Void for the typed helpers.
                return loadQueueInBackground((Void[]) objects);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Object o) {
                onQueueLoaded((Void) o);
            }
        };
        // Starts the task with no parameters; the loader needs none.
        asyncTask.execute(new Void[0]);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder, SongInfoModel songInfoModel) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void playNow(SongInfoModel songInfoModel, int position) {

    }

    @Override
    public void addToPlaylist(SongInfoModel songInfoModel) {

    }

    @Override
    public void deleteSong(SongInfoModel songInfoModel, int position) {

    }

    @Override
    public void editTags(SongInfoModel songInfoModel) {

    }

    @Override
    public void setRingtone(SongInfoModel songInfoModel) {

    }

    @Override
    public void shareSong(SongInfoModel songInfoModel) {

    }

    @Override
    public void OnLongClick(SongInfoModel songInfoModel, int position, LinearLayout container) {

    }

    @Override
    public void onClick(SongInfoModel songInfoModel, int position, LinearLayout container) {
        if (songInfoModel != null) {
            // The queue is read again from storage, so playback follows the order last saved by
            // trackMoved.
            playAudio(position, storageUtil.loadAudio(), songInfoModel, true);
        } else {
            Toast.makeText(this, "Cannot play this song", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves the reordered queue. A fromPosition of -1 means there is no source position, so the
     * index is left unchanged; a toPosition of -1 means the track was removed.
     */
    public void trackMoved(ArrayList<SongInfoModel> arrayList, int fromPosition, int toPosition) {
        //Update queueChanges
        storageUtil.storeAudio(arrayList);
        // The playing index is read before adjusting, and it is stored again only after every rule
        // has been applied.
        int index = storageUtil.loadAudioIndex();
        // The playing track itself moved: the index follows it.
        if (fromPosition == index && toPosition != -1) index = toPosition;
        else {
            // A track taken from before the playing one shifts it up one, one put at or before it
            // shifts it down one: current index 5, fromPosition 2, toPosition 7 give 4.
            if (fromPosition != -1 && fromPosition < index) index--;
            // Putting a track ahead of the playing one pushes it down: index 5, fromPosition 8,
            // toPosition 3 gives 6.
            if (toPosition != -1 && toPosition <= index) index++;
        }
        // A removed last song leaves the index on the new last one.
        index = Math.min(index, arrayList.size() - 1);
        // Stores the adjusted index so that playback and the next load use the new position.
        storageUtil.storeAudioIndex(index);
    }

    public void updateQueuePlaylist() {
        // Returns early when no queue list exists or it is empty.
        if (queueSongList == null || queueSongList.isEmpty()) {
            return;
        }
        // The list is refilled in place rather than replaced, and the adapter is then told to
        // redraw every row.
        queueSongList.clear();
        queueSongList.addAll(storageUtil.loadAudio());
        adapter.notifyDataSetChanged();
    }
}

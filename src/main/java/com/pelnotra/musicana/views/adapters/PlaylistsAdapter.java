/*
 * Lists playlists as rows and handles both tap and long press on each one. A tap compares the
 * playlist's name, ignoring case, with three built-in names from string resources and opens a
 * matching screen. Any other name opens PlayListUser, with the playlist's id and name passed as
 * extras. A long press on a user playlist opens a Rename or Delete menu, and long presses on the
 * built-in ones are consumed with no menu. Rename writes the new name to the MediaStore playlists
 * table and sends a local broadcast. Delete removes the MediaStore row and the list entry.
 */
package com.pelnotra.musicana.views.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.PlaylistsModel;
import com.pelnotra.musicana.views.activity.PlayListUser;
import com.pelnotra.musicana.views.activity.PlayList_Most_Played;
import com.pelnotra.musicana.views.activity.Playlist_Recently_Added;
import com.pelnotra.musicana.views.activity.Playlist_Recently_Played;

import java.util.ArrayList;

public class PlaylistsAdapter extends RecyclerView.Adapter<PlaylistsAdapter.PlaylistsHolder> {


    /**
     * Kept as fields so the OK and cancel listeners, which are created before the dialogs exist,
     * can dismiss them later.
     */
    private AlertDialog alertDialogAndroid;
    private AlertDialog deleteSong;
    private ArrayList<PlaylistsModel> playlistsArray = new ArrayList<>();
    private Context pContext;


    public PlaylistsAdapter(Context context, ArrayList<PlaylistsModel> playlistsArray) {
        this.pContext = context;
        this.playlistsArray = playlistsArray;

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so binding never touches it.
        return (playlistsArray == null) ? 0 : playlistsArray.size();

    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistsHolder holder, int position) {
        final PlaylistsModel playlistsModel = playlistsArray.get(position);
        holder.playlistText.setText(playlistsModel.getPlaylistTypes());
        holder.playlistRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i;
                // Each built-in name is looked up with getString at tap time and compared ignoring
                // case, so a user playlist with the same name is sent to the built-in screen.
                if (playlistsModel.getPlaylistTypes().equalsIgnoreCase(pContext.getString(R.string.Recently_added))) {
                    i = new Intent(pContext, Playlist_Recently_Added.class);
                    pContext.startActivity(i);
                } else if (playlistsModel.getPlaylistTypes().equalsIgnoreCase(pContext.getString(R.string.Recently_played))) {
                    i = new Intent(pContext, Playlist_Recently_Played.class);
                    pContext.startActivity(i);
                } else if (playlistsModel.getPlaylistTypes().equalsIgnoreCase(pContext.getString(R.string.Most_played))) {
                    i = new Intent(pContext, PlayList_Most_Played.class);
                    pContext.startActivity(i);
                } else {
                    i = new Intent(pContext, PlayListUser.class);
                    int playListID = playlistsModel.getPlaylistID();
                    // These extras tell PlayListUser which MediaStore playlist to load and what
                    // title to show.
                    i.putExtra("playListID", playListID);
                    i.putExtra("playlistName", playlistsModel.getPlaylistTypes());
                    pContext.startActivity(i);

                }

                ((Activity) pContext).overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });

        holder.playlistRow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The built-in lists cannot be renamed or deleted. Returning true still consumes
                // the long press, so no tap follows.
                if (playlistsModel.getPlaylistTypes().equalsIgnoreCase(pContext.getString(R.string.Recently_added))
                        || playlistsModel.getPlaylistTypes().equalsIgnoreCase(pContext.getString(R.string.Recently_played))
                        || playlistsModel.getPlaylistTypes().equalsIgnoreCase(pContext.getString(R.string.Most_played))) {
                    return true;
                }
                // Each item's index is the value the switch below receives, with 0 for Rename and
                // 1 for Delete.
                final String[] items = {"Rename", "Delete"};

                AlertDialog.Builder builder = new AlertDialog.Builder(pContext,R.style.AlertDialogStyle);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("StringFormatInvalid")
                    public void onClick(DialogInterface dialogInterface, int i) {

                        switch (i) {
                            case 0:
                                // No parent is given when inflating, because the view becomes the
                                // whole content of the new dialog.
                                View playListNameInputView = LayoutInflater.from(pContext).inflate(R.layout.playlist_name_input_dialogbox, null);
                                AlertDialog.Builder inputBuilder = new AlertDialog.Builder(pContext);


                                inputBuilder.setView(playListNameInputView);

                                final EditText text = (EditText) playListNameInputView.findViewById(R.id.userInputDialog);
                                ImageView ok_image = playListNameInputView.findViewById(R.id.okImageButton);
                                ImageView cancel_image = playListNameInputView.findViewById(R.id.cancelImageButton);
                                ok_image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {


                                        String newName = text.getText().toString();
                                        ContentValues values = new ContentValues();
                                        // The name is saved exactly as typed, and an empty field
                                        // saves an empty name.
                                        values.put(MediaStore.Audio.Playlists.NAME, newName);


                                        // Updates only the playlist row whose _ID equals this
                                        // model's id. This adapter's own list is not changed here.
                                        pContext.getContentResolver().update(
                                                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                                values,
                                                MediaStore.Audio.Playlists._ID + "=?", new String[]{
                                                        String.valueOf(playlistsModel.getPlaylistID())});
                                        //Send the broadcast to refresh

                                        LocalBroadcastManager.getInstance(pContext).sendBroadcast(new Intent("com.pelnotra.musicana.ACTION_UPDATE_PLAYLIST_NAME"));
                                        alertDialogAndroid.dismiss();
                                    }
                                });

                                cancel_image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        alertDialogAndroid.dismiss();
                                    }
                                });

                                // The dialog is built after the listeners are set. This works
                                // because they read alertDialogAndroid only when clicked.
                                alertDialogAndroid = inputBuilder.create();
                                alertDialogAndroid.getWindow().getAttributes().gravity = Gravity.CENTER;
                                alertDialogAndroid.getWindow().setBackgroundDrawableResource(R.color.translucent_black);

                                alertDialogAndroid.show();
                                // This is set after show() so the keyboard opens with the name
                                // field, and it pans the window instead of resizing it.
                                alertDialogAndroid.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

                                break;
                            case 1:

                                AlertDialog.Builder deletebuilder = new AlertDialog.Builder(pContext);
                                View deleteView = LayoutInflater.from(pContext).inflate(R.layout.deletedialog, null);

                                final ImageView deleteImage = (ImageView) deleteView.findViewById(R.id.delete);
                                ImageView cancel = (ImageView) deleteView.findViewById(R.id.cancel);
                                TextView deleteText = (TextView) deleteView.findViewById(R.id.deleteQuestion);
                                // The playlist name is inserted into the R.string.Delete format to
                                // build the confirmation text.
                                String question =   pContext.getResources().getString(R.string.Delete, playlistsModel.getPlaylistTypes());
                                deleteText.setText(question);


                                deletebuilder.setView(deleteView);


                                deleteSong = deletebuilder.create();
                                // A ColorDrawable of 0 is transparent, so only the custom
                                // deletedialog layout is visible.
                                deleteSong.getWindow().setBackgroundDrawable(new ColorDrawable(0));

                                deleteSong.show();
                                deleteImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ContentResolver resolver = pContext.getContentResolver();
                                        String sel = MediaStore.Audio.Playlists._ID + "=?";
                                        String selArgs[] = {String.valueOf(playlistsModel.getPlaylistID())};
                                        // Deletes the MediaStore playlist row with this id first.
                                        // Then the list entry at the bound position is removed.
                                        resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, sel, selArgs);
                                        playlistsArray.remove(position);
                                        notifyItemRemoved(position);
                                        notifyDataSetChanged();
                                        deleteSong.dismiss();
                                    }
                                });

                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        deleteSong.dismiss();
                                    }
                                });


                                break;


                        }

                        // Closes the Rename/Delete chooser after either choice, leaving only the
                        // rename or delete dialog opened above on screen.
                        dialogInterface.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.getWindow().setBackgroundDrawableResource(R.color.translucent_black);
                dialog.show();


                // Consumes the long press, so the tap listener does not also open the playlist.
                return true;
            }
        });

    }

    @NonNull
    @Override
    public PlaylistsHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(pContext).inflate(R.layout.row_playlist, viewGroup, false);
        return new PlaylistsHolder(view);
    }


    /**
     * Holds the row's name label and the clickable row that receives the tap and long-press
     * listeners.
     */
    public class PlaylistsHolder extends RecyclerView.ViewHolder {
        TextView playlistText;

        LinearLayout playlistRow;

        public PlaylistsHolder(View itemView) {
            super(itemView);
            playlistText = itemView.findViewById(R.id.playlistText);

            playlistRow = itemView.findViewById(R.id.playlist_row);
        }
    }
}

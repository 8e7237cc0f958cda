/*
 * Binds each genre to a one-line row showing its name. Clicks pass the bound model, the adapter
 * position read at click time and the row view to the listener. There is no filter here; the list
 * is held as given and drives both the count and each bind.
 */
package com.pelnotra.musicana.views.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.GenresModel;

import java.util.ArrayList;

/**
 * Genre rows of the Genres tab. The list is shown as given; searching hands a new list to a new
 * adapter.
 */
public class GenresAdapter extends RecyclerView.Adapter<GenresAdapter.GenresHolder> {

    private Context context;
    /**
     * Held by reference, so additions or removals the caller makes show after a notify call.
     */
    private ArrayList<GenresModel> genresList;
    private GenreItemClickListener listener;

    public GenresAdapter(Context context, ArrayList<GenresModel> genresList, GenreItemClickListener listener) {
        this.context = context;
        this.genresList = genresList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return genresList.size();
    }

    @NonNull
    @Override
    public GenresHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_genre, viewGroup, false);
        return new GenresHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final GenresHolder holder, int position) {
        final GenresModel genresModel = genresList.get(position);
        holder.genreName.setText(genresModel.getGenreName());
        holder.genreRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reading the position at click time keeps it matched to the current row after
                // inserts or removals; the row passed is the view this holder shows now.
                listener.onClickListener(genresModel, holder.getAdapterPosition(), holder.genreRow);
            }
        });
    }

    /**
     * Looks up the name and row views once per inflated layout.
     */
    public class GenresHolder extends RecyclerView.ViewHolder {
        TextView genreName;
        LinearLayout genreRow;

        public GenresHolder(View itemView) {
            super(itemView);
            genreName = itemView.findViewById(R.id.genreName);
            genreRow = itemView.findViewById(R.id.genre_row);
        }
    }

    /**
     * Implemented by the Genres tab: opens the tapped genre; the row itself is passed along.
     */
    public interface GenreItemClickListener {
        void onClickListener(GenresModel genresModel, int position, LinearLayout linearLayout);
    }
}

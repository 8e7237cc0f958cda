/*
 * Shows TopChartsModel charts as rows made of a round image and a name, using one layout for the
 * whole list chosen by the constructor's view type. onCreateViewHolder picks the layout and holder
 * class. onBindViewHolder sets the name, starts a Glide image load and calls the holder's bind,
 * which forwards row clicks to TopChartsListener with the model and a position. The two holder
 * classes look up the same view ids and behave alike; they differ only in the layout they are
 * inflated from.
 */
package com.pelnotra.musicana.views.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.TopChartsModel;
import com.pelnotra.musicana.presenters.TopChartsListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class TopChartsAdapter extends RecyclerView.Adapter {
    private ArrayList<TopChartsModel> topChartsList = new ArrayList<>();
    private Context context;
    private TopChartsListener listener;
    private int viewType;

    public TopChartsAdapter(ArrayList<TopChartsModel> topChartsList, Context context, TopChartsListener listener, int viewType) {
        // Stored by reference; getItemCount calls size() on it with no null check, so the list
        // must not be null.
        this.topChartsList = topChartsList;
        this.context = context;
        this.listener = listener;
        this.viewType = viewType;
    }

    @Override
    public int getItemCount() {
        return topChartsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Same value for every position, so the whole list uses one holder class.
        return viewType;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolder) {
            // Both branches bind the same way; the position handed to bind is
            // holder.getLayoutPosition() as read during this bind.
            final TopChartsModel topChartsModel = topChartsList.get(position);
            ((ViewHolder) holder).chartName.setText(topChartsModel.getChartName());
            // Glide loads the artwork as a bitmap into the round image and shows the placeholder
            // drawable until it arrives.
            Glide.with(context)
                    .asBitmap()
                    .load(topChartsModel.getArtwork())
                    .apply(new RequestOptions().placeholder(R.drawable.placeholder))
                    .into(((ViewHolder) holder).chartImage);

            ((ViewHolder) holder).bind(topChartsModel, holder.getLayoutPosition());
        }
        else if (holder instanceof ViewHolder1) {
            final TopChartsModel topChartsModel = topChartsList.get(position);
            ((ViewHolder1) holder).chartName.setText(topChartsModel.getChartName());
            Glide.with(context)
                    .asBitmap()
                    .load(topChartsModel.getArtwork())
                    .apply(new RequestOptions().placeholder(R.drawable.placeholder))
                    .into(((ViewHolder1) holder).chartImage);

            ((ViewHolder1) holder).bind(topChartsModel, holder.getLayoutPosition());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Logs the view type at error level each time a new holder is created.
        Log.e("Viewtype: ",String.valueOf(viewType));
        // Only 0 selects row_artists_online with ViewHolder; every other value selects
        // row_artists_online_main with ViewHolder1.
        if(viewType == 0){
            View itemView = LayoutInflater.from(context).inflate(R.layout.row_artists_online, parent, false);
            return new ViewHolder(itemView);
        }
        else{
            View itemView = LayoutInflater.from(context).inflate(R.layout.row_artists_online_main, parent, false);
            return new ViewHolder1(itemView);
        }


    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView chartName;
        private CircleImageView chartImage;

        public ViewHolder(View itemView) {
            super(itemView);

            chartName = itemView.findViewById(R.id.onlineArtistsTV);
            chartImage = itemView.findViewById(R.id.onlineArtistsIV);
        }

        /**
         * The handler reports the position captured when bind ran, unchanged, even if the row
         * later moves without being rebound.
         */
        public void bind(TopChartsModel topChartsModel, int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTopChartsClickedListener(topChartsModel,position);
                }
            });
        }
    }

    /**
     * Same ids and click behaviour as ViewHolder, used for the row_artists_online_main layout.
     */
    public class ViewHolder1 extends RecyclerView.ViewHolder {

        private TextView chartName;
        private CircleImageView chartImage;

        public ViewHolder1(View itemView) {
            super(itemView);

            chartName = itemView.findViewById(R.id.onlineArtistsTV);
            chartImage = itemView.findViewById(R.id.onlineArtistsIV);
        }

        public void bind(TopChartsModel topChartsModel, int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTopChartsClickedListener(topChartsModel,position);
                }
            });
        }
    }
}

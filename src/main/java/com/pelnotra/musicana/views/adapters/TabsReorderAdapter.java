/*
 * Shows each tab model as a row with a name, a drag handle, a home checkbox and an enable switch,
 * and lets the user reorder and edit those rows in place. Pressing a handle asks the listener to
 * start a drag; the touch helper then calls onItemMove while the row travels and onDrop on
 * release. Every edit is written straight into the model list that getTabList returns. The static
 * isChanged flag records that a drop, a switch change or a change to an enabled tab's home box
 * happened, and lastChecked keeps at most one tab marked home.
 */
package com.pelnotra.musicana.views.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelnotra.musicana.R;
import com.pelnotra.musicana.models.TabsReorderModel;
import com.pelnotra.musicana.presenters.ItemTouchHelperAdapter;
import com.pelnotra.musicana.presenters.OnStartDragListenerTabReorder;
import com.pelnotra.musicana.utils.StorageUtil;

import java.util.ArrayList;
import java.util.Collections;

public class TabsReorderAdapter extends RecyclerView.Adapter<TabsReorderAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    /**
     * The constructor replaces this list with the caller's list reference, so moves and edits
     * change the caller's list itself.
     */
    private ArrayList<TabsReorderModel> tabsOrderList = new ArrayList<>();
    private Context context;
    private OnStartDragListenerTabReorder onStartDragListener;
    /**
     * The tab marked home, wherever its row has moved to; checking another row's box clears it.
     */
    private TabsReorderModel lastChecked = null;
    /**
     * Static, so all adapter instances share it; nothing here ever resets it to false.
     */
    public static boolean isChanged = false;
    private int selectedPosi = 0;
    private StorageUtil storageUtil;

    public TabsReorderAdapter(ArrayList<TabsReorderModel> tabsOrderList, Context context, OnStartDragListenerTabReorder onStartDragListener) {
        this.tabsOrderList = tabsOrderList;
        this.context = context;
        this.onStartDragListener = onStartDragListener;
        storageUtil = new StorageUtil(context);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        final TabsReorderModel model = tabsOrderList.get(position);
        holder.tabName.setText(model.getTabName());

        holder.dragIV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press starts a drag; returning false leaves the event
                // unconsumed.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
                    onStartDragListener.onStartDrag(holder, model);
                return false;
            }
        });

        // Listeners are detached before setChecked so that rebinding a recycled holder cannot fire
        // the previous binding's listeners, which would set isChanged or alter another model.
        holder.isHomeIV.setOnCheckedChangeListener(null);
        holder.disableTabSwitch.setOnCheckedChangeListener(null);
        holder.isHomeIV.setChecked(model.getHome());
        holder.disableTabSwitch.setChecked(model.getChecked());

        // When the stored home tab is -1, row 0 is the home candidate; otherwise the row marked
        // home is (the stored index counts enabled tabs only). Its tab is remembered.
        if (storageUtil.getHomeTab() == -1) {
            if (position == 0 && tabsOrderList.get(0).getHome() && holder.isHomeIV.isChecked()) {
                lastChecked = model;
            }
        } else if (model.getHome() && holder.isHomeIV.isChecked()) {
            lastChecked = model;
        }

        holder.isHomeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A disabled tab cannot become home. The click that just ticked the box is undone
                // and the model is left as it was.
                if (! tabsOrderList.get(holder.getAdapterPosition()).getChecked()) {
                    holder.isHomeIV.setChecked(false);
                    return;
                }

                CheckBox checkBox = (CheckBox) v;
                int pos = holder.getAdapterPosition();
                // Example: row 2 is home and the user ticks row 4. Row 2's model loses home and is
                // refreshed at the index found by indexOf, which stays right after drags because
                // it follows the model. Row 4's model then becomes lastChecked. Unticking leaves
                // no tab home.
                if (checkBox.isChecked()) {

                    if (lastChecked != null) {
                        lastChecked.setHome(false);
                        notifyItemChanged(tabsOrderList.indexOf(lastChecked));
                    }

                    lastChecked = tabsOrderList.get(pos);

                } else {
                    lastChecked = null;
                }
                tabsOrderList.get(pos).setHome(checkBox.isChecked());
            }
        });

        holder.isHomeIV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The forced untick of a disabled row also lands here, and it does not count as a
                // change.
                if (! tabsOrderList.get(holder.getAdapterPosition()).getChecked())
                    return;

                isChanged = true;
            }
        });

        holder.disableTabSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The click has already flipped the switch, but the result comes from the model
                // alone. A home tab or a disabled tab ends up enabled, and an enabled tab that is
                // not home ends up disabled. So the home tab can never be disabled.
                if (tabsOrderList.get(holder.getAdapterPosition()).getHome() || ! tabsOrderList.get(holder.getAdapterPosition()).getChecked())
                    holder.disableTabSwitch.setChecked(true);
                else
                    holder.disableTabSwitch.setChecked(false);

                // The model takes whatever state the switch was just set to.
                tabsOrderList.get(holder.getAdapterPosition()).setChecked(holder.disableTabSwitch.isChecked());
            }
        });

        holder.disableTabSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isChanged = true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return tabsOrderList.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_tabs_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // A move with either index at or past the end is ignored but still reports true. Adjacent
        // swaps shift the rows in between: moving 1 to 3 swaps (1,2) then (2,3), so rows 2 and 3
        // each move up one.
        if (fromPosition < tabsOrderList.size() && toPosition < tabsOrderList.size()) {
            if (fromPosition < toPosition) {

                for (int i = fromPosition; i < toPosition; i++)
                    Collections.swap(tabsOrderList, i, i + 1);

            } else {
                for (int i = fromPosition; i > toPosition; i--)
                    Collections.swap(tabsOrderList, i, i - 1);
            }
            notifyItemMoved(fromPosition, toPosition);
        }
        return true;
    }

    /**
     * Swipe-to-dismiss has no effect; rows are never removed.
     */
    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public void onDrop() {

        // A drop counts as a change even when the row lands where it started.
        isChanged = true;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tabName;
        private ImageView dragIV;
        private Switch disableTabSwitch;
        private CheckBox isHomeIV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tabName = itemView.findViewById(R.id.tabName);
            dragIV = itemView.findViewById(R.id.dragIV);
            disableTabSwitch = itemView.findViewById(R.id.disableTabSwitch);
            isHomeIV = itemView.findViewById(R.id.isHomeIV);
        }
    }

    /**
     * Returns the live list, including home and enabled edits and the current order.
     */
    public ArrayList<TabsReorderModel> getTabList() { return tabsOrderList; }
}

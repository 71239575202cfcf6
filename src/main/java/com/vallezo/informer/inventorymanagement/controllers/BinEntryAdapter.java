/*
 * Lists Balance records one per row, showing item number, description and bin. Rows counted on the
 * current calendar day get a visible marker, and the item number turns red when the balance
 * differs from the count. Tapping a row starts ItemDetailsActivity with the balance id under the
 * "ItemId" extra. The dataset comes only from the constructor.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.ui.ItemDetailsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BinEntryAdapter extends RecyclerView.Adapter<BinEntryAdapter.ViewHolder> {
    /**
     * The initial list is replaced by the constructor argument, which may be null. getItemCount
     * then returns 0, so no bind runs.
     */
    private List<Balance> mDataset = new ArrayList<>();

    public BinEntryAdapter(List<Balance> dataset) {
        mDataset = dataset;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout row;
        TextView itemView;
        TextView descriptionView;
        TextView binView;
        ImageView countedTodayView;

        ViewHolder(View v){
            super(v);

            row = (LinearLayout) v.findViewById(R.id.row);
            itemView = (TextView) v.findViewById(R.id.item);
            descriptionView = (TextView) v.findViewById(R.id.description);
            binView = (TextView) v.findViewById(R.id.bin);
            countedTodayView = (ImageView) v.findViewById(R.id.counted_today);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = null;
        View v = null;

        // Every position uses the same row layout, because no view types are defined.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_item, parent, false);

        vh = new ViewHolder(v);

        return vh;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final Balance item = mDataset.get(position);

        // Visibility and layout size are reset on every bind, so a recycled row always shows at
        // full width and content height.
        holder.row.setVisibility(View.VISIBLE);

        // The cast only holds if R.id.row is the inflated root view, whose params RecyclerView
        // supplies.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.row.getLayoutParams();

        params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
        params.width = RecyclerView.LayoutParams.MATCH_PARENT;

        holder.row.setLayoutParams(params);

        holder.itemView.setText(item.itemNum);
        holder.descriptionView.setText(item.itemDescription);
        holder.binView.setText(item.binNum);

        Calendar today = Calendar.getInstance();
        Calendar countDate = Calendar.getInstance();
        // Hidden by default, so a recycled row whose new item has no countDate loses the marker.
        holder.countedTodayView.setVisibility(View.GONE);
        if (null != item.countDate) {
            countDate.setTime(item.countDate);
            // Compares year and day of year in the device's default time zone. A count made at
            // 23:00 yesterday stays hidden, and one from this morning shows.
            if (today.get(Calendar.YEAR) == countDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == countDate.get(Calendar.DAY_OF_YEAR)) {
                holder.countedTodayView.setVisibility(View.VISIBLE);
            } else {
                holder.countedTodayView.setVisibility(View.GONE);
            }
        }

        //  Highlight the item when its balance differs from the count.
        if (!item.curBal.equals(item.count)) {
            // equals needs a non-null curBal. If count is null or not equal, for example 5.0
            // against 4.0, the item number turns red.
            holder.itemView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.red_light));
        } else {
            holder.itemView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), android.R.color.primary_text_light));
        }

        // A new listener is created per bind and captures this item, so each click opens the
        // balance bound last.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(v.getContext(), ItemDetailsActivity.class);
                // ItemDetailsActivity reads the id under the "ItemId" key.
                intent.putExtra("ItemId", item.getId());
                v.getContext().startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        if (null != mDataset) {
            return mDataset.size();
        }
        return 0;
    }
}

/*
 * Lists balance records for reconciliation and tracks selected rows by record id in a sorted set.
 * Row clicks, selectAll and deselectAll change the set and report to an optional
 * SelectionChangedListener with the new count. Bulk changes pass a null item. showItemsToReconcile
 * swaps in a list of only the selected records and keeps the full list in mOldDataset.
 * cancelItemsToReconcile puts the full list back.
 */
package com.vallezo.informer.inventorymanagement.controllers;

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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Adapter to provide view for each Item to be reconciled
 */

public class ReconcileAdapter extends RecyclerView.Adapter<ReconcileAdapter.ViewHolder> {

    /**
     * May be null if the constructor or updateDataSet receives null; getItemCount guards for that.
     */
    private List<Balance> mDataset = new ArrayList<>();
    /**
     * Holds the full list while the filtered view is shown; set to null by cancelItemsToReconcile.
     */
    private List<Balance> mOldDataset = new ArrayList<>();

    /**
     * Kept across data set swaps, so a selection survives showing and cancelling the filtered
     * list.
     */
    private Set<Long> selected = new TreeSet<>();
    private SelectionChangedListener listener;


    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        TextView itemView;
        TextView descriptionView;
        TextView binView;
        ImageView selected;
        TextView lastCountView;
        TextView curbalView;

        ViewHolder(View v) {
            super(v);
            row = v.findViewById(R.id.row);
            itemView = v.findViewById(R.id.item);
            descriptionView = v.findViewById(R.id.description);
            binView = v.findViewById(R.id.bin);
            selected = v.findViewById(R.id.selected);
            lastCountView = v.findViewById(R.id.last_count);
            curbalView = v.findViewById(R.id.curbal);
        }

    }

    /**
     * Creates the adapter with an initial data set
     *
     * @param myDataset initial data set
     */
    public ReconcileAdapter(List<Balance> myDataset) {
        mDataset = myDataset;
    }

    public void updateDataSet(List<Balance> dataSet) {
        this.mDataset = dataSet;
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ReconcileAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_reconcile_item, parent, false);
        ReconcileAdapter.ViewHolder vh = new ReconcileAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ReconcileAdapter.ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        final Balance item = mDataset.get(position);
        // - replace the contents of the view with that element
        holder.row.setVisibility(View.VISIBLE);
        // The cast holds while the row view is the item root whose params come from RecyclerView;
        // visibility and size are reset on each bind so a recycled row shows at full width and
        // natural height.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.row.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        holder.row.setLayoutParams(params);
        holder.itemView.setText(item.itemNum);
        holder.descriptionView.setText(item.itemDescription);
        holder.binView.setText(item.binNum);
        // Formats with the default locale, so grouping and decimal marks follow the device
        // settings.
        holder.curbalView.setText(NumberFormat.getNumberInstance().format(item.curBal));
        holder.lastCountView.setText(NumberFormat.getNumberInstance().format(item.count));

        if (selected.contains(item.getRecordId())) {
            holder.selected.setImageDrawable(ContextCompat.getDrawable(holder.row.getContext(), R.drawable.ic_checkbox_marked_circle));
        } else {
            holder.selected.setImageDrawable(ContextCompat.getDrawable(holder.row.getContext(), R.drawable.ic_checkbox_blank_circle_outline));
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second listener argument is true when the row was deselected and false when
                // it was selected; the icon is changed in place without a full refresh.
                if (selected.contains(item.getRecordId())) {
                    selected.remove(item.getRecordId());
                    holder.selected.setImageDrawable(ContextCompat.getDrawable(holder.row.getContext(), R.drawable.ic_checkbox_blank_circle_outline));
                    if (listener != null)
                        listener.selectionChanged(item, true, selected.size());
                } else {
                    selected.add(item.getRecordId());
                    holder.selected.setImageDrawable(ContextCompat.getDrawable(holder.row.getContext(), R.drawable.ic_checkbox_marked_circle));
                    if (listener != null)
                        listener.selectionChanged(item, false, selected.size());
                }
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Returns 0 for a null data set instead of throwing.
        if (mDataset != null)
            return mDataset.size();
        else
            return 0;
    }

    public void setSelectionChangeListener(SelectionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Adds to the existing selection without clearing or refreshing rows; null or empty input
     * changes nothing.
     */
    public void setSelected(long[] ids) {
        if (ids != null && ids.length > 0) {
            for (long id : ids)
                selected.add(id);
        }
    }

    /**
     * Iterates the TreeSet in ascending order, so selected ids {9, 2} give [2, 9]; an empty
     * selection gives a new zero-length array.
     */
    public long[] getSelectedIdsAsLong() {
        if (selected != null && !selected.isEmpty()) {
            long[] values = new long[selected.size()];
            int i = 0;
            for (Long value : selected) {
                values[i] = value;
                i++;
            }
            return values;
        }
        return new long[0];
    }

    /**
     * Returns the adapter's own set, so changes made through it alter the selection without any
     * refresh or listener call.
     */
    public Set<Long> getSelectedIds() {
        return selected;
    }

    /**
     * Clears first, then adds every record id in the data set; with a null or empty data set the
     * set is still cleared but neither the listener nor the view is told.
     */
    public void selectAll() {
        selected.clear();
        if (mDataset != null && !mDataset.isEmpty()) {
            for (Balance item : mDataset) {
                selected.add(item.getRecordId());
            }
            if (listener != null) {
                listener.selectionChanged(null, true, selected.size());
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Unlike selectAll, always refreshes and notifies, reporting a count of 0.
     */
    public void deselectAll() {
        selected.clear();
        notifyDataSetChanged();
        if (listener != null)
            listener.selectionChanged(null, true, selected.size());

    }

    /**
     * Returns false and leaves the list as it is when nothing is selected; with data [A, B, C] and
     * selection {C, A} it shows [A, C], in data order.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean showItemsToReconcile() {
        if (!selected.isEmpty()) {
            ArrayList<Balance> itemsToReconcile = new ArrayList<>();
            for (Balance item : mDataset) {
                if (selected.contains(item.getRecordId())) {
                    itemsToReconcile.add(item);
                }
            }
            mOldDataset = mDataset;
            mDataset = itemsToReconcile;
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    public void cancelItemsToReconcile() {
        // Sets mOldDataset to null, so a second call keeps the list already shown.
        if (mOldDataset != null) {
            mDataset = mOldDataset;
        }
        mOldDataset = null;
        notifyDataSetChanged();
    }


    /**
     * Receives the toggled record and its direction for single clicks, or null and true for bulk
     * changes, along with the selection size after the change.
     */
    public interface SelectionChangedListener {
        void selectionChanged(Balance item, boolean all, int selectedCount);
    }

}

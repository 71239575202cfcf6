/*
 * Shows item condition codes and their descriptions in a RecyclerView. On a tap it passes the
 * chosen code to the hosting activity through SelectItemConditionFragment.ItemConditionReceiver.
 * Each bind stores the ItemCondition in the holder and wraps its code in a new ItemConditionInfo,
 * and that object is what the click handler sends. The holder listens for clicks on the whole row.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.ItemCondition;
import com.vallezo.informer.inventorymanagement.ui.SelectItemConditionFragment;
import com.vallezo.informer.inventorymanagement.utility.ActivityExtractor;

import java.util.ArrayList;
import java.util.List;

public class ItemConditionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Carries only the condition code of the selected row; the receiver gets this object, not the
     * ItemCondition model.
     */
    public static class ItemConditionInfo {
        public String conditionCode;

        public ItemConditionInfo(String conditionCode) {
            this.conditionCode = conditionCode;
        }
    }

    private List<ItemCondition> itemConditionModels = new ArrayList<>();

    /**
     * Kept by reference with no change notification, so the caller must refresh the adapter after
     * setting data.
     */
    public void setData(List<ItemCondition> codes) {
        this.itemConditionModels = codes;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_itemcondition, parent, false);
        return new ItemConditionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        // The model is fetched by position before the cast; both come from this adapter, so the
        // holder is always an ItemConditionViewHolder.
        final ItemCondition itemCondition = itemConditionModels.get(pos);
        final ItemConditionViewHolder itemConditionViewHolder = (ItemConditionViewHolder) holder;
        itemConditionViewHolder.setItemCondition(itemCondition);
    }

    @Override
    public int getItemCount() {
        return itemConditionModels.size();
    }

    private static class ItemConditionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView name;
        private final TextView description;
        private ItemCondition itemCondition;
        private ItemConditionInfo itemConditionInfo;

        ItemConditionViewHolder(@NonNull View view) {
            super(view);
            name = view.findViewById(R.id.row_conditioncode_name);
            description = view.findViewById(R.id.row_conditioncode_description);
            view.setOnClickListener(this);
        }

        void setItemCondition(@NonNull ItemCondition itemCondition) {
            this.itemCondition = itemCondition;
            this.name.setText(this.itemCondition.conditionCode);
            this.description.setText(this.itemCondition.description);
            // Rebuilt on every bind so a recycled holder never reports the code of the row it
            // showed before.
            this.itemConditionInfo = new ItemConditionInfo(itemCondition.conditionCode);
        }

        @Override
        public void onClick(View v) {
            // Throws ClassCastException unless the activity found for this view implements
            // ItemConditionReceiver.
            final SelectItemConditionFragment.ItemConditionReceiver activity = (SelectItemConditionFragment.ItemConditionReceiver) ActivityExtractor.getActivity(v);
            activity.receiveItemCondition(itemConditionInfo);
        }
    }

}

/*
 * Lists FilterInfo entries in a RecyclerView as name and description rows and hands the tapped
 * filter to the hosting activity through FilterInfoReceiver. setData stores the list, and
 * onBindViewHolder gives each holder the entry at its position. The holder is its own click
 * listener and reports whichever entry it was last bound to.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.utility.ActivityExtractor;
import com.vallezo.informer.inventorymanagement.utility.FilterInfo;

import java.util.ArrayList;
import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface FilterInfoReceiver {
        void receiveFilter(FilterInfo filter);
    }

    private List<FilterInfo> filters = new ArrayList<>();

    /**
     * Stores the list by reference without notifying, so callers must refresh the adapter
     * themselves.
     */
    public void setData(List<FilterInfo> filterList) {
        this.filters = filterList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        final FilterViewHolder fholder = (FilterViewHolder) holder;
        fholder.setFilterModel(filters.get(pos));
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    private static class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView name;
        private final TextView description;
        private FilterInfo model;

        FilterViewHolder(@NonNull View view) {
            super(view);
            name = view.findViewById(R.id.row_filter_name);
            description = view.findViewById(R.id.row_filter_description);

            // The whole row is clickable; the listener is registered once per holder and never
            // again on bind.
            view.setOnClickListener(this);
        }

        void setFilterModel(@NonNull FilterInfo info) {
            this.model = info;
            name.setText(this.model.name);
            description.setText(this.model.description);
        }

        @Override
        public void onClick(View v) {
            // The activity found for the clicked view must implement FilterInfoReceiver, or this
            // cast throws ClassCastException.
            final FilterInfoReceiver activity = (FilterInfoReceiver) ActivityExtractor.getActivity(v);
            activity.receiveFilter(model);
        }
    }

    private final static int resourceId = R.layout.row_filter;
}

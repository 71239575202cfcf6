/*
 * Shows storerooms grouped under site headings in a RecyclerView, from a flat list of
 * StoreroomListEntry items where each entry is either a site heading or a storeroom.
 * getItemViewType returns the entry's type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the holder back by that same type, so the SITE and STOREROOM constants
 * must stay consistent across all three methods. The caller sets the grouping by how it orders the
 * entries. Tapping a storeroom passes its site, org and location to the hosting activity, which
 * must implement SelectStoreroomFragment.StoreroomReceiver.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Storeroom;
import com.vallezo.informer.inventorymanagement.ui.SelectStoreroomFragment;
import com.vallezo.informer.inventorymanagement.utility.ActivityExtractor;

import java.util.ArrayList;
import java.util.List;

public class StoreroomAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder > {
    private static final int resourceId_site = R.layout.row_storeroom_header;
    private static final int resourceId = R.layout.row_storeroom;
    private List< StoreroomListEntry > storeroomModels = new ArrayList<>();

    public StoreroomAdapter() {
        super();
    }

    public void setData(List< StoreroomListEntry > data) {
        storeroomModels = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater;
        View view;
        // Site entries inflate the header row layout and storeroom entries the storeroom row
        // layout, each with its own holder class.
        switch(viewType) {
            case StoreroomListEntry.SITE:
                inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(resourceId_site, parent, false);
                return new SiteViewHolder(view);
            case StoreroomListEntry.STOREROOM:
                inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(resourceId, parent, false);
                return new StoreroomViewHolder(view);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's stored type doubles as the RecyclerView view type, so headers and storerooms
        // are recycled only among their own kind.
        return storeroomModels.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final StoreroomListEntry entry  = storeroomModels.get(position);
        // Switches on the entry rather than the holder. This matches because RecyclerView created
        // the holder from getItemViewType for the same position.
        switch(entry.type) {
            case StoreroomListEntry.SITE:
                SiteViewHolder siteHolder = (SiteViewHolder) holder;
                // Heading entries carry only text; their model stays null.
                siteHolder.setSite(entry.text);
                break;
            case StoreroomListEntry.STOREROOM:
                StoreroomViewHolder storeroomViewHolder = (StoreroomViewHolder) holder;
                storeroomViewHolder.setStoreroom(entry.model);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return storeroomModels.size();
    }

    private static class StoreroomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView name;
        private final TextView description;

        private Storeroom model;

        StoreroomViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.row_storeroom_name);
            description = (TextView) view.findViewById(R.id.row_storeroom_description);
            // The listener is set once. onClick reads model, which setStoreroom replaces on every
            // bind.
            view.setOnClickListener(this);
        }

        void setStoreroom(Storeroom storeroom) {
            this.model = storeroom;
            name.setText(this.model.location);
            description.setText(this.model.description);
        }

        @Override
        public void onClick(View view) {
            ((SelectStoreroomFragment.StoreroomReceiver) ActivityExtractor.getActivity(view))
                    .receiveStoreroom(model.siteId, model.orgId, model.location);
        }
    }

    /**
     * Each entry is either a heading (type SITE with text) or a storeroom (type STOREROOM with
     * model), and the unused field stays null. For example, the sequence heading "A", storeroom X,
     * storeroom Y shows X and Y under A.
     */
    public static class StoreroomListEntry {
        static final int SITE = 1;
        static final int STOREROOM = 2;

        /**
         * Set by whichever constructor is used. It is not final, but nothing in this file changes
         * it afterwards.
         */
        int type;
        public String text;
        public Storeroom model;

        public StoreroomListEntry(String siteText) {
            type = SITE;
            text = siteText;
        }

        public StoreroomListEntry(Storeroom storeroom) {
            type = STOREROOM;
            model = storeroom;
        }
    }

    private static class SiteViewHolder extends RecyclerView.ViewHolder {
        private final TextView siteLabel;

        SiteViewHolder(View view) {
            super(view);
            siteLabel = (TextView) view.findViewById(R.id.row_storeroom_site);
        }

        void setSite(String site) {
            siteLabel.setText(site);
        }
    }
}

package com.vallezo.informer.inventorymanagement.controllers;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Asset;
import com.vallezo.informer.inventorymanagement.ui.ConfirmedItemContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * AssetAdapter handles set-up, management, and display of assets.
 */
public class AssetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //Fields
    private List<Asset> assets;
    /**
     * The TreeSet matches entries by ConfirmedAsset's natural ordering. That is why a fresh
     * instance built from the same assetNum and serialNum finds the stored one.
     */
    private Set<ConfirmedItemContainer.ConfirmedAsset> selected;
    private static final int resourceId = R.layout.row_asset;

    /**
     * AssetAdapter constructor
     */
    public AssetAdapter() {
        super();

        assets = new ArrayList<>();
        selected = new TreeSet<>();
    }

    /**
     * setData populates local list with values from input
     * @param data List<Asset>
     */
    public void setData(List<Asset> data) {
        // Replaces the list by reference without notifying. Selected entries not in the new data
        // stay selected.
        assets = data;
    }

    /**
     * onCreateViewHolder inflates each row in viewholder
     * @param parent ViewGroup
     * @param viewType int
     * @return RecyclerView.ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        return new AssetViewHolder(v);
    }

    /**
     * AssetViewHolder binds each asset row into the ViewHolder object
     */
    static private class AssetViewHolder extends RecyclerView.ViewHolder {

        private final TextView num;
        private final TextView serialNum;
        private final ImageView checkbox;

        /**
         * AssetViewHolder constructor finds views by Id
         * @param itemView View
         */
        AssetViewHolder(View itemView) {
            super(itemView);

            num = (TextView) itemView.findViewById(R.id.row_asset_num);
            serialNum = (TextView) itemView.findViewById(R.id.row_asset_serialnum);
            checkbox = (ImageView) itemView.findViewById(R.id.row_asset_check);
        }

        /**
         * setAsset  sets row for assets
         * @param asset Asset
         */
        void setAsset(Asset asset) {
            num.setText(asset.assetNum);

                // A null or empty serial shows the no_serial_number text instead of the labelled
                // value.
                if (TextUtils.isEmpty(asset.serialNum))
                    serialNum.setText(R.string.no_serial_number);
                else
                    serialNum.setText(serialNum.getResources().getString(R.string.serial_num_label, asset.serialNum));
        }

        /**
         * setChecked sets checkbox's to checked or unchecked
         * @param checked boolean
         */
        void setChecked(boolean checked) {
            if(checked)
                checkbox.setImageDrawable(ContextCompat.getDrawable(checkbox.getContext(),
                        R.drawable.checkbox_checked));
            else              checkbox.setImageDrawable(ContextCompat.getDrawable(checkbox.getContext(),
                    R.drawable.checkbox_unchecked));
        }

        /**
         * setOnClickListener puts the onclicklistener on checkbox items
         * @param listener View.OnClickListener
         */
        void setOnClickListener(View.OnClickListener listener) {
            this.itemView.setOnClickListener(listener);
        }
    }

    /**
     * onBindViewHolder binds data to viewholder
     * @param holder RecyclerView.ViewHolder
     * @param position int
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final AssetViewHolder view = (AssetViewHolder) holder;

        final Asset asset = assets.get(position);
        view.setAsset(asset);

        // A new key is built for each lookup, so matching relies on comparison, not identity.
        view.setChecked(selected.contains(new ConfirmedItemContainer.ConfirmedAsset(asset.assetNum, asset.serialNum)));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ConfirmedItemContainer.ConfirmedAsset ca = new ConfirmedItemContainer.ConfirmedAsset(asset.assetNum, asset.serialNum);

                // Toggles only this asset. Only this row's checkbox is redrawn, with no notify
                // call.
                if(selected.contains(ca)){
                    selected.remove(ca);
                    view.setChecked(false);
                } else {
                    selected.add(new ConfirmedItemContainer.ConfirmedAsset(asset.assetNum, asset.serialNum));
                    view.setChecked(true);
                }
            }
        });
    }

    /**
     * getItemCount returns the number of assets
     * @return int
     */
    @Override
    public int getItemCount() {
        return assets.size();
    }

    /**
     * getAssetIds returns the Ids for each asset
     * @return ArrayList<ConfirmedItemContainer.ConfirmedAsset>
     */
    public ArrayList<ConfirmedItemContainer.ConfirmedAsset> getAssetIds() {
        ArrayList<ConfirmedItemContainer.ConfirmedAsset> assetArrayList = new ArrayList<>();

        // Copies the entries in the set's sorted order into a new list.
        assetArrayList.addAll(selected);
        return assetArrayList;
    }

    /**
     * setSelected saves the input to the local collection for selected assets
     * @param assetIds ArrayList<ConfirmedItemContainer.ConfirmedAsset>
     */
    public void setSelected(ArrayList<ConfirmedItemContainer.ConfirmedAsset> assetIds) {

        // Adds to the existing selection instead of replacing it. Null or an empty list leaves it
        // unchanged.
        if(assetIds != null && assetIds.size() > 0) {
          for(ConfirmedItemContainer.ConfirmedAsset a : assetIds)
            selected.add(a);
        }
    }

    /**
     *toggleSelectAll selects or deselects all assets
     */
    public void toggleSelectAll() {

        // Clears only when every listed asset is already selected; otherwise selects all listed
        // assets.
        boolean allSelected = !assets.isEmpty();
        for(Asset a : assets) {
            if(!selected.contains(new ConfirmedItemContainer.ConfirmedAsset(a.assetNum, a.serialNum))) {
                allSelected = false;
                break;
            }
        }
        if(allSelected)
            selected.clear();
        else
            for(Asset a : assets)
                selected.add(new ConfirmedItemContainer.ConfirmedAsset(a.assetNum, a.serialNum));

        // Every row's checkbox may have changed, so the whole list is rebound.
        notifyDataSetChanged();
    }
}

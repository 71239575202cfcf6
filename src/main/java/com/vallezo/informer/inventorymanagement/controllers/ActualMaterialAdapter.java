package com.vallezo.informer.inventorymanagement.controllers;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.utility.ImgMgr;
import com.vallezo.informer.inventorymanagement.utility.ObjUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * ActualMaterialAdapter controls what is displayed for each row item.
 */
public class ActualMaterialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //Fields
    private List<ActualMaterial> actualMaterials;
    /**
     * Selection is kept by material id, not by position, so it survives rebinding and setData. The
     * TreeSet drops duplicates and keeps ids in ascending order.
     */
    private Set<Long> selected;
    private static final int resourceId = R.layout.row_planned_item;

    // -------------------------------------------------------------------------------------
    // Class Constructor
    // -------------------------------------------------------------------------------------

    public ActualMaterialAdapter() {
        super();
        selected = new TreeSet<>();
        actualMaterials = new ArrayList<>();
    }

    // -------------------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------------------

    /**
     * setData populates a list of ActualMaterial objects into the local field
     *
     * @param data List<ActualMaterial>
     */
    public void setData(List<ActualMaterial> data) {
        // Replaces the list by reference without notifying, and keeps the current selection,
        // including ids that are not in the new list.
        actualMaterials = data;
    }

    /**
     * onCreateViewHolder creates a new View and inflates the ViewHolder instance
     *
     * @param parent   is the parent ViewGroup
     * @param viewType is the type of view
     * @return RecyclerView.ViewHolder is the new inflated ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        return new ActualMaterialViewHolder(v);
    }

    /**
     * getPlannedMaterialsIds gets an array of Ids that are selected
     *
     * @return long[] is the array of selected values
     */
    public long[] getPlannedMaterialsIds() {
        // Ids come out in ascending order because selected is a TreeSet. An empty selection gives
        // an empty array.
        long[] materials = new long[selected.size()];
        int i = 0;
        for (long p : selected) {
            materials[i++] = p;
        }
        return materials;
    }

    /**
     * getActualMaterials gets an array of selected ActualMaterial objects
     *
     * @return ArrayList<ActualMaterial>
     */
    public ArrayList<ActualMaterial> getActualMaterials() {
        // Result follows list order. Selected ids with no matching row in the current data are
        // left out.
        ArrayList<ActualMaterial> matList = new ArrayList<ActualMaterial>();
        for (ActualMaterial m : actualMaterials)
            if (selected.contains(m.getId()))
                matList.add(m);

        return matList;
    }

    /**
     * setActualMaterialIds  to the collection for selected assets
     *
     * @param assetIds long[]
     */
    public void setActualMaterialIds(long[] assetIds) {
        // Adds to the current selection instead of replacing it. Null or an empty array leaves the
        // selection unchanged.
        if (null != assetIds && assetIds.length > 0) {
            for (long a : assetIds)
                selected.add(a);
        }
    }

    /**
     * toggleSelectAll Selects or deselects all the values
     */
    public void toggleSelectAll() {
        // Clears only when every row in the list is already selected; otherwise selects every row.
        boolean allSelected = true;
        for (ActualMaterial m : actualMaterials)
            if (!selected.contains(m.getId()))
                allSelected = false;
        if (allSelected)
            selected.clear();
        else
            for (ActualMaterial m : actualMaterials)
                selected.add(m.getId());

        // Every checkbox may have changed, so the whole list is rebound.
        notifyDataSetChanged();
    }

    // -------------------------------------------------------------------------------------
    // Nested Classes
    // -------------------------------------------------------------------------------------

    /**
     * ActualMaterialViewHolder binds each row into the ViewHolder object
     */
    static private class ActualMaterialViewHolder extends RecyclerView.ViewHolder {

        private final TextView description;
        private final TextView qty;
        private final TextView serialnum;
        private final TextView bin;
        private final TextView conditionCode;
        private final ImageView imageView;
        private final ImageView checkbox;
        private ActualMaterial model;

        ActualMaterialViewHolder(View itemView) {
            super(itemView);

            description = (TextView) itemView.findViewById(R.id.row_planned_item_description);
            conditionCode = (TextView) itemView.findViewById(R.id.row_planned_item_condition_code);
            bin = (TextView) itemView.findViewById(R.id.row_planned_item_bin);
            qty = (TextView) itemView.findViewById(R.id.row_planned_item_plannedqty);
            serialnum = (TextView) itemView.findViewById(R.id.row_planned_item_serialnum);
            imageView = (ImageView) itemView.findViewById(R.id.row_planned_item_image);
            checkbox = (ImageView) itemView.findViewById(R.id.row_planned_item_check);
        }

        /**
         * setMaterial sets the row value for Actual Material item
         *
         * @param actualMaterial ActualMaterial
         */
        void setMaterial(ActualMaterial actualMaterial) {

            this.model = actualMaterial;

            // model.item is used without a check, so every material must carry its item.
            description.setText(model.item.description);

            ImgMgr.get().picassoLoadUsingImgLibId(imageView,
                    model.item.imglibid,
                    R.drawable.ic_image, true);

            if (model.conditionCode != null) {
                conditionCode.setVisibility(View.VISIBLE);
                conditionCode.setText(qty.getResources().getString(R.string.condition_code_label, model.conditionCode));
            } else {
                conditionCode.setVisibility(View.GONE);
            }

            // A null bin number shows the no_bin text inside the source bin format.
            bin.setText(bin.getResources().getString(R.string.source_bin_format, (model.binNum == null ? bin.getResources().getString(R.string.no_bin) : model.binNum)));

            // Show serial for rotating assets
            if (!model.item.rotating) {
                // Non-rotating items show what is still issued: quantity minus qtyReturned. For
                // example 10 issued and 3 returned shows 7. model.inventory must be non-null here.
                serialnum.setVisibility(View.GONE);
                qty.setText(qty.getResources().getString(R.string.issued_quantity,
                        model.quantity - model.qtyReturned,
                        ObjUtils.defaultIfNull(model.inventory.issueUnit, "")));
            } else {
                // Rotating items reuse the quantity field for the asset number, and model.asset
                // must be non-null for the serial.
                qty.setText(qty.getContext().getString(R.string.asset_num_label, model.assetNum));
                serialnum.setVisibility(View.VISIBLE);
                serialnum.setText(serialnum.getResources().getString(R.string.serial_num_label, ObjUtils.defaultIfNull(model.asset.serialNum, "")));
            }
        }

        /**
         * setChecked toggles the display of the checkbox
         *
         * @param checked boolean which is true for checked
         */
        void setChecked(boolean checked) {
            // Only swaps the drawable; the selection state itself lives in the adapter.
            if (checked)
                checkbox.setImageDrawable(ContextCompat.getDrawable(checkbox.getContext(),
                        R.drawable.checkbox_checked));
            else
                checkbox.setImageDrawable(ContextCompat.getDrawable(checkbox.getContext(),
                        R.drawable.checkbox_unchecked));
        }

        /**
         * setOnClickListener sets the click listener to the row of data
         *
         * @param listener View.OnClickListener
         */
        void setOnClickListener(View.OnClickListener listener) {
            this.itemView.setOnClickListener(listener);
        }
    }

    /**
     * onBindViewHolder populates the data into the views
     *
     * @param holder   RecyclerView.ViewHolder
     * @param position int
     */
    @SuppressWarnings("NewApi")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ActualMaterialViewHolder view = (ActualMaterialViewHolder) holder;
        final ActualMaterial model = actualMaterials.get(position);
        view.setMaterial(model);
        // Holders are reused for other rows, so the check state is set again on every bind.
        view.setChecked(selected.contains(model.getId()));

        // A new listener is set on each bind so it points at this row's model. A tap redraws only
        // this row and calls no notify method.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selected.contains(model.getId())) {
                    view.setChecked(false);
                    selected.remove(model.getId());
                } else {
                    view.setChecked(true);
                    selected.add(model.getId());
                }
            }
        });
    }

    /**
     * getItemCount gets the count of actual materials
     *
     * @return int
     */
    @Override
    public int getItemCount() {
        return actualMaterials.size();
    }
}

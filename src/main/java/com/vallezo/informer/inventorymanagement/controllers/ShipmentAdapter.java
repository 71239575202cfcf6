/*
 * Lists Shipment records in a RecyclerView, one row per shipment, and reports the tapped shipment
 * to the hosting activity. Each ShipmentViewHolder registers itself as its row's click listener
 * once, at creation, and keeps the last bound Shipment in model. A tap therefore always refers to
 * the row's current shipment. On click, the activity found from the view is cast to
 * SelectShipmentFragment.ShipmentSelector, so the host must implement that interface or the cast
 * throws.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Shipment;
import com.vallezo.informer.inventorymanagement.ui.SelectShipmentFragment;
import com.vallezo.informer.inventorymanagement.utility.ActivityExtractor;

import java.util.ArrayList;
import java.util.List;

public class ShipmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int resourceId = R.layout.row_shipment;
    private List<Shipment> shipments = new ArrayList<>();

    public ShipmentAdapter() {
        super();
    }

    /**
     * Stores the caller's list reference, not a copy. getItemCount and binding read it directly.
     */
    public void setData(List<Shipment> data) {
        shipments = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(resourceId, parent, false);

        return new ShipmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShipmentViewHolder shipmentViewHolder = (ShipmentViewHolder) holder;
        shipmentViewHolder.setShipment(shipments.get(position));
    }

    @Override
    public int getItemCount() {
        return shipments.size();
    }

    /**
     * Static, so it holds no reference to the adapter. Everything it shows or reports comes from
     * the bound Shipment.
     */
    private static class ShipmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView num;
        private final TextView carrier;
        private final TextView packingSlip;
        private final TextView info;

        private Shipment model;

        ShipmentViewHolder(View view) {
            super(view);
            num = (TextView) view.findViewById(R.id.row_shipment_number);
            carrier = (TextView) view.findViewById(R.id.row_shipment_carrier);
            packingSlip = (TextView) view.findViewById(R.id.row_shipment_packingslip);
            info = (TextView) view.findViewById(R.id.row_shipment_info);

            // Set once here rather than on each bind. onClick reads model, which setShipment
            // replaces on every bind.
            view.setOnClickListener(this);
        }

        void setShipment(Shipment shipment) {
            this.model = shipment;

            // A null or empty shipment number falls back to a label built from the record id,
            // shown in italics. The else branch restores the normal typeface so a recycled row
            // does not stay italic.
            if (this.model.shipmentNum == null || this.model.shipmentNum.isEmpty()) {
                num.setText(num.getResources()
                        .getString(R.string.shipment_id_label, this.model.getRecordId()));
                num.setTypeface(null, Typeface.ITALIC);
            } else {
                num.setText(this.model.shipmentNum);
                num.setTypeface(null, Typeface.NORMAL);
            }
            carrier.setText(this.model.carrier);
            packingSlip.setText(this.model.packingSlipNum);
            // Fills po_info_format with the storeroom's line count and then its completed count,
            // in that order.
            info.setText(info.getContext().getString(
                    R.string.po_info_format,
                    this.model.numLinesForStoreroom,
                    this.model.numCompletedForStoreroom));
        }

        /**
         * The shipment number is passed as stored, even when null or empty, together with the
         * site, org and record id.
         */
        @Override
        public void onClick(View view) {
            ((SelectShipmentFragment.ShipmentSelector) ActivityExtractor.getActivity(view))
                    .updateShipment(model.siteId, model.shipmentNum, model.orgId, model.getRecordId());
        }
    }
}

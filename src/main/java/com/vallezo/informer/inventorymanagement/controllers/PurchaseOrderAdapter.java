/*
 * Lists purchase orders in a RecyclerView using the row_wo layout and its view ids. Each holder is
 * its own click listener and reads its current model at click time, so recycled rows report the
 * order they display. A click passes the order's site, number, organisation and revision to the
 * hosting activity, which must implement SelectPurchaseOrderFragment.PurchaseOrderSelector.
 * setData stores the list without refreshing, leaving notification to the caller.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.PurchaseOrder;
import com.vallezo.informer.inventorymanagement.ui.SelectPurchaseOrderFragment;
import com.vallezo.informer.inventorymanagement.utility.ActivityExtractor;

import java.util.ArrayList;
import java.util.List;

public class PurchaseOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int resourceId = R.layout.row_wo;
    private List<PurchaseOrder> purchaseOrders = new ArrayList<>();

    /**
     * Sets the data on the adapter
     *
     * @param purchaseOrders {@link PurchaseOrder}  objects to set
     */
    public void setData(List<PurchaseOrder> purchaseOrders) {
        // No notifyDataSetChanged here; the caller must refresh after replacing the list.
        this.purchaseOrders = purchaseOrders;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        return new PurchaseOrderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PurchaseOrderViewHolder view = (PurchaseOrderViewHolder) holder;
        final PurchaseOrder model = purchaseOrders.get(position);
        view.setPurchaseOrder(model);

    }

    @Override
    public int getItemCount() {
        return purchaseOrders.size();
    }

    private static class PurchaseOrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView id;
        private final TextView description;
        private final TextView status;
        private final TextView info;
        private PurchaseOrder model;

        PurchaseOrderViewHolder(View itemView) {
            super(itemView);
            id = itemView.findViewById(R.id.row_wo_id);
            description = itemView.findViewById(R.id.row_wo_description);
            status = itemView.findViewById(R.id.row_wo_status);
            info = itemView.findViewById(R.id.row_wo_info);
            // Registered once per holder; onClick reads the model set by the latest
            // setPurchaseOrder call.
            itemView.setOnClickListener(this);
        }

        void setPurchaseOrder(PurchaseOrder model) {
            this.model = model;
            id.setText(this.model.poNum);
            // A null or empty description shows an italic label built from poNum instead; the
            // typeface is set in both branches because recycled rows may carry the other style.
            if (this.model.description != null && !this.model.description.isEmpty()) {
                description.setText(this.model.description);
                description.setTypeface(null, Typeface.NORMAL);
            } else {
                description.setText(description.getResources().getString(R.string.purchase_order_label, this.model.poNum));
                description.setTypeface(null, Typeface.ITALIC);
            }
            status.setText(this.model.status);
            // Formats two counts, the storeroom line count and the completed count, into
            // po_info_format.
            info.setText(info.getContext().getString(R.string.po_info_format,
                    this.model.numLinesForStoreroom, this.model.numCompletedForStoreroom));

        }

        /**
         * The cast requires the hosting activity to implement PurchaseOrderSelector; all four
         * identifying fields of the order are forwarded.
         */
        @Override
        public void onClick(View view) {
            ((SelectPurchaseOrderFragment.PurchaseOrderSelector) ActivityExtractor.getActivity(view))
                    .updatePurchaseOrder(model.siteId, model.poNum, model.orgId, model.revisionNum);
        }
    }
}

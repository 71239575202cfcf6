/*
 * Shows work orders in a RecyclerView, one row_wo row each, and reports a tapped row to the
 * hosting activity. Each view holder looks up its four text views once and keeps the work order it
 * was last bound to. On a click it passes that order's site id and number to the activity through
 * the WorkOrderSelector interface.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.inventorymanagement.ui.SelectWorkOrderFragment;
import com.vallezo.informer.inventorymanagement.utility.ActivityExtractor;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Starts empty, so getItemCount returns 0 before setData is called.
     */
    private List<WorkOrder> workOrders = new ArrayList<>();
    private static final int resourceId = R.layout.row_wo;

    /**
     * Keeps the given list itself rather than a copy, so changes the caller makes to it later are
     * seen at the next bind.
     */
    public void setData(List<WorkOrder> workOrders)
    {
        this.workOrders = workOrders;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new WorkOrderViewHolder(LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false));
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates WorkOrderViewHolder instances.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        ((WorkOrderViewHolder)holder).setWorkOrder(workOrders.get(position));
    }

    @Override
    public int getItemCount()
    {
        return workOrders.size();
    }

    private static class WorkOrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final TextView id;
        private final TextView description;
        private final TextView status;
        private final TextView info;
        /**
         * Set by setWorkOrder and read by onClick, so a click reports whichever order the recycled
         * row was last bound to.
         */
        private WorkOrder model;
        WorkOrderViewHolder(View itemView)
        {
            super(itemView);
            this.id = itemView.findViewById(R.id.row_wo_id);
            this.description = itemView.findViewById(R.id.row_wo_description);
            this.status = itemView.findViewById(R.id.row_wo_status);
            this.info = itemView.findViewById(R.id.row_wo_info);

            itemView.setOnClickListener(this);
        }

        void setWorkOrder(WorkOrder model)
        {
            this.model = model;
            this.id.setText(this.model.woNum);
            this.description.setText(this.model.description);
            this.status.setText(this.model.status);
            // Fills wo_info_format with the actual count first and the planned count second.
            this.info.setText(this.info.getContext().getString(R.string.wo_info_format, model.numActuals, model.numPlanned));
        }

        @Override
        public void onClick(View view)
        {
            //noinspection ConstantConditions
            ((SelectWorkOrderFragment.WorkOrderSelector)ActivityExtractor.getActivity(view)).updateWorkOrder(model.siteId, model.woNum);
        }
    }
}

/*
 * Shows either a storeroom's bins, grouped under header rows, or a flat list of item balances,
 * depending on which setter ran last. The balance flag picks the mode: setData switches to bin
 * mode and setBalanceData to balance mode. getItemCount, getItemViewType and onBindViewHolder all
 * consult that flag, so both lists can be held at once while only one is shown. Bins and balances
 * share one row holder, which installs a mode-specific click listener that hands the bin to
 * SelectBinFragment.BinReceiver or the balance to SelectBinFragment.IssueBinPicker on the hosting
 * activity.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.StoreroomBinInfo;
import com.vallezo.informer.inventorymanagement.ui.SelectBinFragment;
import com.vallezo.informer.inventorymanagement.utility.ActivityExtractor;

import java.util.ArrayList;
import java.util.List;

public class StoreroomBinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private static final int resourceId = R.layout.row_storeroombindetails;
    private static final int headerResourceId = R.layout.row_items_header;
    /**
     * View type constants returned by getItemViewType. Balance mode always uses DATA.
     */
    public static final int DATA = 1;
    public static final int HEADER = 2;

    private List< StoreroomBinInfo > binModels = new ArrayList<>();
    /**
     * Holds no list until setBalanceData runs, and it is read only while balance is true.
     */
    private List<Balance> balances;
    /**
     * Mode flag: false shows binModels and true shows balances.
     */
    private Boolean balance = false;

    public StoreroomBinAdapter() {
        super();
    }

    public void setData(List< StoreroomBinInfo > data) {
        binModels = data;
        balance = false; // switch back to bin data mode
    }

    public void setBalanceData(List<Balance> data){
        balances = data;
        balance = true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater;
        View view;
        switch(type) {
            case DATA:
                inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(resourceId, parent, false);
                return new StoreroomBinViewHolder(view);
            case HEADER:
            // HEADER shares the default branch, so any other type value also gets a header row.
            default:
                inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(headerResourceId, parent, false);
                return new BinHeaderViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // In bin mode, DATA rows bind their bin info and return early. Every other case falls
        // through to the code below.
        if(getItemViewType(position) == DATA && !balance){
            StoreroomBinViewHolder binViewHolder = (StoreroomBinViewHolder) holder;
            binViewHolder.setStoreroomBinInfo(binModels.get(position));
            return;
        }
        // Reached for bin-mode headers or for any balance-mode row. In balance mode
        // getItemViewType always returns DATA, so the holder there is a StoreroomBinViewHolder.
        if(!balance) {
            BinHeaderViewHolder headerViewHolder = (BinHeaderViewHolder) holder;
            headerViewHolder.setHeaderText(binModels.get(position).header);
        }else{
            StoreroomBinViewHolder binViewHolder = (StoreroomBinViewHolder) holder;
            binViewHolder.setItemBinInfo(balances.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if(balance){
            return DATA;
        }
        // In bin mode each entry marks itself as a header or as data. For example, [header, bin,
        // bin] gives HEADER, DATA, DATA.
        return binModels.get(position).isHeader ? HEADER : DATA;
    }

    @Override
    public int getItemCount() {
        if(balance){
            return balances.size();
        }
        return binModels.size();
    }

    private static class StoreroomBinViewHolder extends RecyclerView.ViewHolder{
        private final TextView bin, lot, condition, quantity;

        StoreroomBinViewHolder(View view){
            super(view);
            bin = (TextView) view.findViewById(R.id.row_bindetails_binnum);
            lot = (TextView) view.findViewById(R.id.row_bindetails_lotnum);
            condition = (TextView) view.findViewById(R.id.row_bindetails_condition_code);
            quantity = (TextView) view.findViewById(R.id.row_bindetails_stock);
        }

        /**
         * A missing or empty bin number shows the no_bin label in italics, and the else branch
         * restores the normal typeface for recycled rows. The quantity text shows how many
         * balances the bin holds.
         */
        void setStoreroomBinInfo(final StoreroomBinInfo model){
            if (model.binNum == null || model.binNum.isEmpty()) {
                bin.setText(bin.getResources().getString(R.string.no_bin));
                bin.setTypeface(null, Typeface.ITALIC);
            } else {
                bin.setText(model.binNum);
                bin.setTypeface(null, Typeface.NORMAL);
            }

            quantity.setText(quantity.getResources().getString(R.string.num_items, model.numBalancesInBin()));

            // Replaced on each bind and captures this bin. The host activity must implement
            // BinReceiver, or the cast throws ClassCastException.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SelectBinFragment.BinReceiver) ActivityExtractor.getActivity(view))
                            .receiveBin(model);
                }
            });
        }

        void setItemBinInfo(final Balance balance){
            if (balance.binNum == null || balance.binNum.isEmpty()) {
                bin.setText(bin.getResources().getString(R.string.no_bin));
                bin.setTypeface(null, Typeface.ITALIC);
            } else {
                bin.setText(balance.binNum);
                bin.setTypeface(null, Typeface.NORMAL);
            }

            // A missing or empty lot shows a fixed italic text instead of a lot number.
            if(balance.lotNum == null || balance.lotNum.isEmpty()){
                lot.setText("No lot");
                lot.setTypeface(null,Typeface.ITALIC);
            }else {
                lot.setText(balance.lotNum);
                lot.setTypeface(null, Typeface.NORMAL);
            }

            // Condition is hidden when null or empty and shown again otherwise, since a recycled
            // row may carry either state.
            if(balance.conditionCode == null || balance.conditionCode.isEmpty()){
                condition.setVisibility(View.GONE);
            }else {
                condition.setText(balance.conditionCode);
                condition.setVisibility(View.VISIBLE);
            }

            // Fills current_balance_items with the balance's curBal.
            quantity.setText(quantity.getResources().getString(R.string.current_balance_items, balance.curBal));

            // Balance rows report to IssueBinPicker rather than BinReceiver, so in balance mode
            // the host activity must implement that interface.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((SelectBinFragment.IssueBinPicker) ActivityExtractor.getActivity(view))
                            .issueBin(balance);
                }
            });

        }
    }

    /**
     * Header rows only display text and take no click listener.
     */
    private static class BinHeaderViewHolder extends RecyclerView.ViewHolder{
        private TextView headerText;

        public BinHeaderViewHolder(View view){
            super(view);
            headerText = (TextView) view.findViewById(R.id.row_item_header);
        }

        public void setHeaderText(String header){
            headerText.setText(header);
        }
    }
}

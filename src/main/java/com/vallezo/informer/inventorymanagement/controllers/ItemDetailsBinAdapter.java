/*
 * Lists an item's balances per bin in a RecyclerView. Each row shows the bin, the current
 * quantity, an optional lot number and an optional issue unit. The adapter only stores the list
 * and binds by position, and the holder decides what each row shows. Whether units appear depends
 * on the application configuration, read from the activity that hosts the row. Rows have no click
 * handling.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.utility.ActivityExtractor;
import com.vallezo.informer.inventorymanagement.utility.ApplicationConfiguration;

import java.util.ArrayList;
import java.util.List;

public class ItemDetailsBinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Empty until setData is called, so the list starts with no rows.
     */
    private List<Balance> balances = new ArrayList<>();

    /**
     * Stored by reference with no notification, so callers must refresh the adapter after calling
     * this.
     */
    public void setData(List<Balance> balanceList) {
        this.balances = balanceList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        return new ItemDetailsBinViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {

        final Balance balance = balances.get(pos);
        final ItemDetailsBinViewHolder cholder = (ItemDetailsBinViewHolder) holder;
        cholder.setBalanceModel(balance);

    }

    @Override
    public int getItemCount() {
        return balances.size();
    }

    private static class ItemDetailsBinViewHolder extends RecyclerView.ViewHolder {

        private final TextView bin;
        private final TextView quantity;
        private final TextView lotnum;
        private final TextView unit;

        ItemDetailsBinViewHolder(@NonNull View view) {
            super(view);
            this.bin = view.findViewById(R.id.row_bindetails_binnum);
            this.quantity = view.findViewById(R.id.row_bindetails_stock);
            this.lotnum = view.findViewById(R.id.row_bindetails_lotnum);
            this.unit = view.findViewById(R.id.row_bindetails_unit);
        }

        void setBalanceModel(@NonNull Balance balance) {
            // A missing or empty bin shows the no_bin text in italics; otherwise the raw bin
            // number appears in normal type. Both branches set the typeface so a recycled row
            // drops italics.
            if (balance.binNum == null || balance.binNum.isEmpty()) {
                this.bin.setText(R.string.no_bin);
                this.bin.setTypeface(null, Typeface.ITALIC);
            } else {
                this.bin.setText(balance.binNum);
                this.bin.setTypeface(null, Typeface.NORMAL);
            }

            // The configuration is reached through the Application of the activity found for the
            // quantity view, so that Application must be an IIMApplication or this cast throws.
            final ApplicationConfiguration applicationConfig =
                    (((IIMApplication) ActivityExtractor.getActivity(this.quantity).getApplication()).getApplicationConfig());

            // TextUtils.isEmpty counts both null and the empty string as missing, so either hides
            // the lot line.
            if (TextUtils.isEmpty(balance.lotNum)) {
                this.lotnum.setVisibility(View.GONE);
            } else {
                String formattedLabel = ActivityExtractor.getActivity(this.lotnum).getString(R.string.lotnum_label_short, balance.lotNum);
                this.lotnum.setText(formattedLabel);
                this.lotnum.setVisibility(View.VISIBLE);
            }

            // The quantity is always shown. The unit sits in its own view so it can be hidden
            // without changing this text.
            this.quantity.setText(this.quantity.getContext().getResources().getString(R.string.balance_quantity_format_bin_blank, balance.curBal));

            // The unit shows only when all three conditions hold: inventory is present, issueUnit
            // is non-empty and showUnits is enabled. If any one fails the unit is hidden, and
            // checking inventory first avoids reading issueUnit from null.
            if (balance.inventory == null || TextUtils.isEmpty(balance.inventory.issueUnit) || !applicationConfig.showUnits()) {
                this.unit.setVisibility(View.GONE);
            } else {
                this.unit.setText(balance.inventory.issueUnit);
                this.unit.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Row layout inflated for every holder in onCreateViewHolder.
     */
    private static final int resourceId = R.layout.row_bindetails;

}

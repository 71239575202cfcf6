/*
 * Shows a list of inventory balances as count rows in a RecyclerView and reports taps back to the
 * hosting activity. The adapter keeps the list given to setData and inflates the shared row layout
 * in onCreateViewHolder. In onBindViewHolder it passes the balance at that position to a
 * CountBalanceViewHolder, which fills every text and image view from it. Whether the current
 * balance and last count appear depends on the application configuration, which is read on each
 * bind. A tap on the row's info view calls onBalanceSelectedForCount, so the hosting activity must
 * implement CountBalanceReceiver.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.utility.ActivityExtractor;
import com.vallezo.informer.inventorymanagement.utility.ApplicationConfiguration;
import com.vallezo.informer.inventorymanagement.utility.ImgMgr;
import com.vallezo.informer.inventorymanagement.utility.ItemDetailTransition;
import com.vallezo.informer.inventorymanagement.utility.ObjUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The hosting activity implements this callback; it receives the tapped row's balance, its
     * image and name views, and the adapter position at the moment of the tap.
     */
    public interface CountBalanceReceiver {
        void onBalanceSelectedForCount(Balance balance, ImageView image, TextView name, int pos);
    }

    public interface CountReceiver {
        void receiveCount(Balance balance, double count);
    }


    /**
     * Starts as an empty list so getItemCount returns 0 before setData is ever called.
     */
    private List<Balance> balances = new ArrayList<>();

    /**
     * Keeps the caller's list by reference and raises no change notification, so the caller must
     * refresh the adapter after calling this.
     */
    public void setData(List<Balance> balances) {
        this.balances = balances;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        return new CountBalanceViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        // The cast holds because onCreateViewHolder only ever creates CountBalanceViewHolder
        // instances.
        final CountBalanceViewHolder cholder = (CountBalanceViewHolder) holder;
        cholder.setBalanceModel(balances.get(pos));
    }

    @Override
    public int getItemCount() {
        return balances.size();
    }

    private static class CountBalanceViewHolder extends RecyclerView.ViewHolder {

        private final TextView name;
        private final TextView itemnum;
        private final TextView bin;
        private final TextView curbal;
        private final TextView condition;
        private final TextView lot;
        private final TextView lastcount;
        private final TextView lastcountdate;
        private final ImageView image;
        /**
         * Holds the balance from the most recent bind; the click listener reads it at tap time, so
         * a recycled holder reports the balance it currently shows.
         */
        private Balance model;

        CountBalanceViewHolder(@NonNull View view) {
            super(view);
            name = view.findViewById(R.id.row_item_count_description);
            itemnum = view.findViewById(R.id.row_item_count_itemnum);
            bin = view.findViewById(R.id.row_item_count_bin);
            curbal = view.findViewById(R.id.row_item_count_curbal);
            condition = view.findViewById(R.id.row_item_count_condition);
            lot = view.findViewById(R.id.row_item_count_lotnum);
            lastcount = view.findViewById(R.id.row_item_count_lastcount);
            lastcountdate = view.findViewById(R.id.row_item_count_lastcountdate);
            image = view.findViewById(R.id.row_item_count_image);


            // The listener is attached once per holder, not on every bind, and it reads model and
            // getAdapterPosition only when tapped instead of capturing them here.
            view.findViewById(R.id.row_item_count_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Throws ClassCastException if the activity found for this view does not
                    // implement CountBalanceReceiver.
                    final CountBalanceReceiver activity = (CountBalanceReceiver) ActivityExtractor.getActivity(v);
                    activity.onBalanceSelectedForCount(model, image, name, getAdapterPosition());
                }
            });

        }

        void setBalanceModel(@NonNull Balance balance) {
            this.model = balance;

            name.setText(this.model.item.description);

            // itemnum is required
            itemnum.setText(itemnum.getResources().getString(R.string.itemnum_format, this.model.itemNum));

            // bin is optional
            if (this.model.binNum == null || this.model.binNum.isEmpty()) {
                // Holders are recycled, so both branches set the typeface explicitly; otherwise
                // italics from an earlier row without a bin would stay on a row that has one.
                bin.setTypeface(null, Typeface.ITALIC);
                bin.setText(bin.getResources().getString(R.string.no_bin));
            } else {
                bin.setTypeface(null, Typeface.NORMAL);
                bin.setText(bin.getResources().getString(R.string.bin_label, this.model.binNum));
            }

            // lotnum is optional, but only display if it's a lot
            if ("LOT".equals(this.model.item.lotType)) {
                // Only items whose lotType equals "LOT" show the lot line. The literal comes
                // first, so a null lotType falls into the hidden branch instead of throwing.
                this.lot.setVisibility(View.VISIBLE);
                this.lot.setText(this.lot.getResources().getString(R.string.lotnum_label, this.model.lotNum));
            } else {
                this.lot.setVisibility(View.GONE);
            }

            // condition code is optional
            if (this.model.item.conditionEnabled) {
                this.condition.setVisibility(View.VISIBLE);
                this.condition.setText(this.condition.getResources().getString(R.string.condition_code_label, this.model.conditionCode));
            } else {
                this.condition.setVisibility(View.GONE);
            }

            // current balance is optional
            final ApplicationConfiguration applicationConfig =
                    (((IIMApplication) itemView.getContext().getApplicationContext()).getApplicationConfig());

            // The text is set even when the view is hidden. A null issue unit is replaced by an
            // empty string so the formatted text never contains "null".
            this.curbal.setText(this.curbal.getResources().getString(R.string.count_current_balance, this.model.curBal, ObjUtils.defaultIfNull(this.model.inventory.issueUnit, "")));
            this.curbal.setVisibility(applicationConfig.showCurBal() ? View.VISIBLE : View.GONE);


            // last count is optional
            if (this.model.count == null) {
                this.lastcount.setVisibility(View.GONE);
            } else {
                this.lastcount.setText(this.lastcount.getResources().getString(R.string.last_count, this.model.count, ObjUtils.defaultIfNull(this.model.inventory.issueUnit, "")));
                // Appears only when a count exists and the configuration allows it; a null count
                // hides the line whatever the setting.
                this.lastcount.setVisibility(applicationConfig.showLastCount() ? View.VISIBLE : View.GONE);
            }

            // last count date is optional
            if (this.model.countDate == null) {
                this.lastcountdate.setVisibility(View.GONE);
            } else {
                // The current local time is cut back to midnight, giving the start of today as the
                // reference point for both checks below.
                final Calendar today = Calendar.getInstance(TimeZone.getDefault());
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);

                final Date todayDate = today.getTime();
                // True for any count date strictly after today's midnight.
                final boolean todayCheck = todayDate.before(this.model.countDate);

                // This moves the same Calendar back one day; todayDate was taken before the move,
                // so it still holds today's midnight.
                today.add(Calendar.DATE, -1);

                final Date yesterday = today.getTime();
                // Example: if today starts at day D 00:00, a count at 15:00 on day D-1 falls
                // between D-1 00:00 and D 00:00 and is labelled yesterday. A count at 09:00 on day
                // D is labelled today, and anything earlier keeps the short date.
                final boolean yesterdayCheck = yesterday.before(this.model.countDate) && todayDate.after(this.model.countDate);

                // The default label uses the device locale's short date style; it is replaced
                // below when the today or yesterday check matched.
                String dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(this.model.countDate);
                if (todayCheck) {
                    dateString = this.lastcountdate.getResources().getString(R.string.today);
                } else if (yesterdayCheck) {
                    dateString = this.lastcountdate.getResources().getString(R.string.yesterday);
                }

                this.lastcountdate.setText(this.lastcountdate.getResources().getString(R.string.last_count_date, dateString));
                this.lastcountdate.setVisibility(View.VISIBLE);
            }


            ImgMgr.get().picassoLoadUsingImgLibId(this.image, this.model.item.imglibid, R.drawable.ic_image, true);
            // The image and name views registered here with the bound position are the same ones
            // the info click passes to onBalanceSelectedForCount.
            ItemDetailTransition.enableItemDetailsTransition(this.image, this.name, getAdapterPosition());
        }
    }

    /**
     * Row layout that onCreateViewHolder inflates for every holder.
     */
    private static final int resourceId = R.layout.row_item_count;

}

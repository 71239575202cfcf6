/*
 * Shows the lines of a shipment as checkable rows and tracks which lines the user has chosen to
 * receive. The selection lives in the adapter as a set of record ids, not in the holders, so it
 * survives recycling and can be saved and restored with getShipmentLineIds and setShipmentLineIds.
 * onBindViewHolder draws each line and its check state from that set. It also installs a click
 * handler that toggles the id when the line is receivable and shows a dialog when it is not.
 * getShipmentLines maps the id set back to ShipmentLine objects in list order.
 */
package com.vallezo.informer.inventorymanagement.controllers;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.ShipmentLine;
import com.vallezo.informer.inventorymanagement.utility.ActivityExtractor;
import com.vallezo.informer.inventorymanagement.utility.ImgMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ShipmentLineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int resourceId = R.layout.row_shipmentline;
    private List< ShipmentLine > shipmentLines = new ArrayList<>();
    /**
     * A TreeSet keeps ids unique and sorted. setData leaves it untouched, so ids can remain
     * selected across a change of list.
     */
    private Set<Long> selected = new TreeSet<>();

    public ShipmentLineAdapter() {
        super();
    }

    public void setData(List< ShipmentLine > data) {
        shipmentLines = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(resourceId, parent, false);
        return new ShipmentLineViewHolder(view);
    }

    /**
     * Copies the set into a primitive array in ascending order. For example, selecting ids 7 and
     * then 3 yields [3, 7]. An empty selection gives a zero-length array.
     */
    public long[] getShipmentLineIds() {
        long[] result = new long[selected.size()];
        int i = 0;
        for (Long id : selected) {
            result[i++] = id;
        }
        return result;
    }

    /**
     * Adds to the current selection rather than replacing it. Null or empty input leaves the
     * selection unchanged, and duplicate ids collapse in the set.
     */
    public void setShipmentLineIds(long[] ids) {
        if (ids == null || ids.length <= 0) return;
        for (long id : ids) {
            selected.add(id);
        }
    }

    /**
     * Walks the current list, so the result follows list order. Selected ids with no matching line
     * in the list are left out.
     */
    public ArrayList< ShipmentLine > getShipmentLines() {
        ArrayList< ShipmentLine > result = new ArrayList<>();
        for (ShipmentLine i : shipmentLines) {
            if (selected.contains(i.getRecordId())) {
                result.add(i);
            }
        }
        return result;
    }

    /**
     * Clears the selection only when every line with an item is selected. Otherwise it adds
     * every line that has an item. All rows are then rebound so the checkboxes follow.
     */
    public void toggleSelectAll() {
        boolean allSelected = true;
        // Lines without an item are ignored in this check. With lines A (item), B (no item) and C
        // (item) and only A selected, C is missing, so the call selects A and C; a second call
        // then clears both.
        for (ShipmentLine line : shipmentLines)
            if (line.item != null && !selected.contains(line.getRecordId()))
                allSelected = false;
        if (allSelected) {
            selected.clear();
        } else {
            for (ShipmentLine line : shipmentLines) {
                if (line.item == null) // we don't want to receive items that we don't have...
                    continue;
                selected.add(line.getRecordId());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShipmentLineViewHolder shipmentLineViewHolder = (ShipmentLineViewHolder) holder;
        // Final so the anonymous listener can capture this position's line. The listener is
        // replaced on every bind, so a recycled holder never toggles the line it showed before.
        final ShipmentLine model = shipmentLines.get(position);
        shipmentLineViewHolder.setShipmentLine(model);
        // Check state comes from the id set rather than the holder, because a recycled holder may
        // still show the previous line's check.
        shipmentLineViewHolder.setChecked(selected.contains(model.getRecordId()));

        final ShipmentLineViewHolder view = shipmentLineViewHolder;

        shipmentLineViewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Only lines flagged isReceivable toggle. The checkbox image is updated directly,
                // so the row changes without a rebind.
                if (model.isReceivable) {
                    long selectedId = model.getRecordId();
                    if (selected.contains(selectedId)) {
                        view.setChecked(false);
                        selected.remove(selectedId);
                    } else {
                        view.setChecked(true);
                        selected.add(selectedId);
                    }
                } else {
                    // Non-receivable lines open an alert built on the activity found from the
                    // tapped view, with a single OK button that dismisses it.
                    new AlertDialog.Builder(ActivityExtractor.getActivity(clickedView))
                            .setTitle(R.string.noitem_cannotreceive_title)
                            .setMessage(R.string.noitem_cannotreceive_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return shipmentLines.size();
    }

    /**
     * Holds view references and the last bound line only. The adapter supplies the selection state
     * and the click behavior.
     */
    private static class ShipmentLineViewHolder extends RecyclerView.ViewHolder {
        private final TextView description;
        private final TextView qty;
        private final TextView condition;
        private final TextView lot;
        private final ImageView imageView;
        private final ImageView checkbox;

        private ShipmentLine model;

        ShipmentLineViewHolder(View view) {
            super(view);
            description = (TextView) view.findViewById(R.id.row_shipmentline_description);
            qty = (TextView) view.findViewById(R.id.row_shipmentline_qty);
            condition = (TextView) view.findViewById(R.id.row_shipmentline_condition);
            lot = (TextView) view.findViewById(R.id.row_shipmentline_lot);
            imageView = (ImageView) view.findViewById(R.id.row_shipmentline_image);
            checkbox = (ImageView) view.findViewById(R.id.row_shipmentline_check);
        }

        void setShipmentLine(ShipmentLine line) {
            this.model = line;
            // An item-less line has no image library id, so the placeholder drawable is set
            // directly. Otherwise the image is loaded through ImgMgr from the item's imglibid,
            // with the same drawable passed along.
            if (this.model.item != null) {
                ImgMgr.get().picassoLoadUsingImgLibId(imageView, this.model.item.imglibid, R.drawable.ic_image, false);
            } else {
                imageView.setImageResource(R.drawable.ic_image);
            }

            // Item-less lines show the line's own description and hide the checkbox, consistent
            // with toggleSelectAll never selecting them.
            if (this.model.item == null) {
                description.setText(this.model.itemDescription);
                checkbox.setVisibility(View.GONE);
            } else {
                description.setText(this.model.item.description);
                checkbox.setVisibility(View.VISIBLE);
            }
            // Visibility is reset first because a recycled holder may have hidden it for an
            // earlier line. Three cases follow: no shipped quantity hides the field, shipped only
            // uses poline_quantity, and shipped plus received fill poline_quantity_received in
            // that order.
            qty.setVisibility(View.VISIBLE);
            if (this.model.shippedQty == null) { // shipped qty can be null
                qty.setVisibility(View.GONE);
            } else if (this.model.receivedQty == null) {
                qty.setText(
                        qty.getResources().getString(
                                R.string.poline_quantity,
                                this.model.shippedQty));

            } else {
                qty.setText(
                        qty.getResources().getString(
                                R.string.poline_quantity_received,
                                this.model.shippedQty, this.model.receivedQty));
            }
            // Condition and lot appear only when their values are non-null. An empty string still
            // shows the labelled row.
            if (this.model.toConditionCode == null) {
                condition.setVisibility(View.GONE);
            } else {
                condition.setVisibility(View.VISIBLE);
                condition.setText(
                        condition.getResources().getString(
                                R.string.condition_code_label,
                                this.model.toConditionCode));
            }
            if (this.model.toLot == null) {
                lot.setVisibility(View.GONE);
            } else {
                lot.setVisibility(View.VISIBLE);
                lot.setText(
                        lot.getResources().getString(
                                R.string.lotnum_label,
                                this.model.toLot));
            }
        }

        /**
         * Only swaps the checkbox image between checked and unchecked. The caller keeps the
         * selection set in step.
         */
        void setChecked(boolean checked) {
            if (checked) {
                checkbox.setImageDrawable(ContextCompat.getDrawable(checkbox.getContext(), R.drawable.checkbox_checked));
            } else {
                checkbox.setImageDrawable(ContextCompat.getDrawable(checkbox.getContext(), R.drawable.checkbox_unchecked));
            }
        }

        void setOnClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }
    }
}

/*
 * Shows purchase order lines in a RecyclerView and tracks which lines the user has picked. The
 * picks are kept as record ids in a sorted set, so they outlast rebinding and recycling of rows.
 * Each bind fills the row through the holder and attaches a click handler. The handler toggles a
 * line's id only when the line is receivable; otherwise it shows a dialog. toggleSelectAll selects
 * or clears, in bulk, the lines that have an item. getPOLineIds and setPOLineIds export and
 * restore the set as a primitive array, and getPOLines maps it back to line objects from the
 * current data.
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
import com.vallezo.informer.inventorymanagement.model.POLine;
import com.vallezo.informer.inventorymanagement.utility.ActivityExtractor;
import com.vallezo.informer.inventorymanagement.utility.ImgMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class POLineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int resourceId = R.layout.row_poline;
    //Contains the selected POLine ids
    private Set<Long> selected = new TreeSet<>();
    /**
     * Starts empty, so getItemCount returns 0 until setData is called; replaced wholesale rather
     * than edited.
     */
    private List<POLine> poLines = new ArrayList<>();

    /**
     * Sets the data on the adapter
     *
     * @param poLines {@link POLine} objects to set
     */
    public void setData(List<POLine> poLines) {
        // Keeps the caller's list reference and does not call notifyDataSetChanged, so the caller
        // has to trigger a refresh after replacing the data.
        this.poLines = poLines;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        return new POLineViewHolder(v);
    }

    /**
     * The TreeSet iterates in ascending order, so the array is sorted; a selection of {7, 3}
     * yields [3, 7], and an empty selection yields a zero-length array.
     */
    public long[] getPOLineIds() {
        long[] values = new long[selected.size()];
        int i = 0;
        for (Long value : selected) {
            values[i] = value;
            i++;
        }
        return values;
    }

    /**
     * Adds to the current selection without clearing it or refreshing rows; a null or empty array
     * changes nothing, and repeated ids collapse in the set.
     */
    public void setPOLineIds(long ids[]) {
        if (ids != null && ids.length > 0)
            for (long id : ids)
                selected.add(id);
    }

    /**
     * Gets user selected po lines
     *
     * @return a new {@link List<POLine>}
     */

    public ArrayList<POLine> getPOLines() {
        // Result follows the order of the data list, not the selection, and ids with no matching
        // line in the current data are dropped.
        ArrayList<POLine> poLines = new ArrayList<>();
        for (POLine line : this.poLines)
            if (selected.contains(line.getRecordId()))
                poLines.add(line);
        return poLines;
    }

    /**
     * Toggle the select status for all lines that have an item
     */
    public void toggleSelectAll() {
        // Clears only when every line with an item is selected. Lines without an item are
        // never added here, whereas the click handler checks isReceivable instead.
        boolean allSelected = true;
        for (POLine line : poLines)
            if (line.item != null && !selected.contains(line.getRecordId()))
                allSelected = false;
        // With lines A and B having items and C without, a selection of {A} leads to the add
        // branch and gives {A, B}; a second call finds all selected and clears. If no line has an
        // item, allSelected stays true and the set is cleared.
        if (allSelected) {
            selected.clear();
        } else {
            for (POLine line : poLines) {
                if (line.item != null)
                    selected.add(line.getRecordId());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final POLineViewHolder view = (POLineViewHolder) holder;
        // The final model is captured by the click handler below; a fresh handler is attached on
        // every bind, so a recycled row acts on its current line.
        final POLine model = poLines.get(position);
        view.setPOLine(model);
        // Set on every bind because a recycled holder would otherwise keep the check state of the
        // row it showed before.
        view.setChecked(selected.contains(model.getRecordId()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // Updates the icon and the set directly, without notifyDataSetChanged, since only
                // this row changes.
                if (model.isReceivable) {
                    if (selected.contains(model.getRecordId())) {
                        view.setChecked(false);
                        selected.remove(model.getRecordId());
                    } else {
                        view.setChecked(true);
                        selected.add(model.getRecordId());
                    }
                } else {
                    // The dialog is built on the activity that hosts the clicked view.
                    new AlertDialog.Builder(ActivityExtractor.getActivity(clickedView))
                            .setTitle(R.string.noitem_cannotreceive_title)
                            .setMessage(R.string.noitem_cannotreceive_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }


            }
        });
    }

    @Override
    public int getItemCount() {
        return poLines.size();
    }

    private static class POLineViewHolder extends RecyclerView.ViewHolder {
        private final TextView description;
        private final TextView conditionCode;
        private final TextView bin;
        private final TextView qty;
        private final TextView pendingQty;
        private final TextView itemnum;
        private final ImageView imageView;
        private final ImageView checkbox;
        private POLine model;

        POLineViewHolder(final View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.row_poline_description);
            conditionCode = itemView.findViewById(R.id.row_poline_condition_code);
            bin = itemView.findViewById(R.id.row_poline_bin);
            qty = itemView.findViewById(R.id.row_poline_plannedqty);
            pendingQty = itemView.findViewById(R.id.row_poline_pendingqty);
            imageView = itemView.findViewById(R.id.row_poline_image);
            checkbox = itemView.findViewById(R.id.row_poline_check);
            itemnum = itemView.findViewById(R.id.row_poline_itemnum);
        }

        void setPOLine(POLine model) {
            this.model = model;

            // A line without an item uses a placeholder image for id -1 and takes its text from
            // the line's own description and lineType, hiding the condition code and bin.
            if (this.model.item == null) {
                ImgMgr.get().picassoLoadUsingImgLibId(imageView, -1L, R.drawable.ic_image, false);
                description.setText(this.model.description);
                itemnum.setText(this.model.lineType);
                conditionCode.setVisibility(View.GONE);
                bin.setVisibility(View.GONE);
            } else {
                ImgMgr.get().picassoLoadUsingImgLibId(imageView, this.model.item.imglibid, R.drawable.ic_image, false);
                description.setText(this.model.item.description);
                itemnum.setText(itemnum.getResources().getString(R.string.itemnum_format, this.model.itemNum));
                // Visibility is set in both branches because holders are recycled between lines
                // with and without a condition code.
                if (this.model.conditionCode != null) {
                    conditionCode.setVisibility(View.VISIBLE);
                    conditionCode.setText(qty.getResources()
                            .getString(R.string.condition_code_label, this.model.conditionCode));
                } else {
                    conditionCode.setVisibility(View.GONE);
                }
                bin.setVisibility(View.VISIBLE);
                // Falls back to the no_bin string when the line has no inventory record or that
                // record has no bin number.
                bin.setText(bin.getResources().getString(R.string.default_bin_format,
                        (this.model.inventory != null && this.model.inventory.binNum != null)
                                ? this.model.inventory.binNum
                                : bin.getResources().getString(R.string.no_bin))
                );
            }

            //Display the ordered qty w/received qty if any
            if (this.model.orderQty == null) {
                // Both quantity fields set their visibility on each bind so a recycled row never
                // shows another line's numbers.
                qty.setVisibility(View.GONE);
            } else {
                qty.setVisibility(View.VISIBLE);
                if (this.model.receivedQty == null) {
                    qty.setText(qty.getResources().getString(R.string.poline_quantity, this.model.orderQty));
                } else {
                    qty.setText(qty.getResources().getString(R.string.poline_quantity_received, this.model.orderQty, this.model.receivedQty));
                }
            }
            //Display the pending qty
            if (this.model.pendingQty != null && this.model.pendingQty > 0.0) {
                // Reached only for a positive pending quantity; null, zero or negative values take
                // the else branch and hide the field.
                pendingQty.setText(pendingQty.getResources().getString(R.string.pending_qty, this.model.pendingQty));
                pendingQty.setVisibility(View.VISIBLE);
            } else {
                pendingQty.setVisibility(View.GONE);
            }
        }

        /**
         * Swaps the drawable rather than toggling a widget, so the caller decides the state each
         * time.
         */
        void setChecked(boolean checked) {
            if (checked)
                checkbox.setImageDrawable(ContextCompat.
                        getDrawable(checkbox.getContext(), R.drawable.checkbox_checked));
            else
                checkbox.setImageDrawable(ContextCompat.
                        getDrawable(checkbox.getContext(), R.drawable.checkbox_unchecked));

        }

        void setOnClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }
    }

}

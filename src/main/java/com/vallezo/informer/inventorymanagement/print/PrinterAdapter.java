/*
 * Shows discovered Bluetooth printers in a RecyclerView list, with the name on one line and the
 * MAC address on another. Paired printers have their address shown in bold. Each row's ViewHolder
 * sends clicks to the adapter's listener, along with its adapter position. The caller then looks
 * up the printer with getItemAtPosition. The list can be swapped with setDataset, which redraws
 * every row.
 */
package com.vallezo.informer.inventorymanagement.print;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;

import java.util.List;

class PrinterAdapter extends RecyclerView.Adapter<PrinterAdapter.ViewHolder> {

    /**
     * The whole row view is clickable, and each click is passed on together with the holder's
     * current adapter position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mTextName;
        TextView mTextMAC;
        IMyViewHolderClicks mListener;

        public ViewHolder(View itemView, IMyViewHolderClicks listener) {
            super(itemView);
            mListener = listener;
            mTextName = (TextView) itemView.findViewById(R.id.text_name);
            mTextMAC = (TextView) itemView.findViewById(R.id.text_mac);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION, which is -1, while the data
            // is changing, so the listener may receive -1.
            mListener.onClick(view, getAdapterPosition());
        }

        interface IMyViewHolderClicks {
            public void onClick(View v, int pos);
        }

    }

    private List<DiscoveredPrinterBluetooth> mDataset;
    /**
     * Each holder copies this listener when it is created. setListener must therefore be called
     * before rows are created, or those rows keep a null listener.
     */
    private ViewHolder.IMyViewHolderClicks mListener;

    PrinterAdapter(List<DiscoveredPrinterBluetooth> data) {
        mDataset = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_printer, parent, false);
        return new ViewHolder(v, mListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DiscoveredPrinterBluetooth printer = mDataset.get(position);
        // A printer with no friendly name shows the "unnamed printer" text instead.
        holder.mTextName.setText(printer.friendlyName == null ?
                holder.mTextName.getContext().getString(R.string.label_unnamed_printer) :
                printer.friendlyName);
        // Paired printers get a bold MAC address and discovered-only printers a plain one. Rows
        // are reused, so both cases must set the typeface.
        holder.mTextMAC.setTypeface(printer instanceof PairedPrinter ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.mTextMAC.setText(printer.address);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * The given list is stored as it is, and every row is rebound.
     */
    void setDataset(List<DiscoveredPrinterBluetooth> dataset) {
        mDataset = dataset;
        notifyDataSetChanged();
    }

    public void setListener(ViewHolder.IMyViewHolderClicks listener) {
        mListener = listener;
    }

    /**
     * An out-of-range position, -1 included, makes List.get throw IndexOutOfBoundsException.
     */
    DiscoveredPrinterBluetooth getItemAtPosition (int position) {
        return mDataset.get(position);
    }
}

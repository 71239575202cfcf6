package com.vallezo.informer.inventorymanagement.controllers;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;

import java.util.ArrayList;

/**
 * One row per Bluetooth device: its name (or address) and address. A tap on a device that is not
 * paired yet asks Android to pair with it; the outcome arrives as a bond state broadcast.
 */
public class BluetoothDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private ArrayList<BluetoothDevice> devices = new ArrayList<>();

    public BluetoothDeviceAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the given list itself; the caller notifies the adapter.
     */
    public void setData(ArrayList<BluetoothDevice> devices) {
        this.devices = devices;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(activity.getLayoutInflater().inflate(R.layout.row_bluetooth_device, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BluetoothDevice device = devices.get(position);
        String name = device.getName();
        ((TextView) holder.itemView.findViewById(R.id.row_bluetooth_device_name)).setText(name != null ? name : device.getAddress());
        ((TextView) holder.itemView.findViewById(R.id.row_bluetooth_device_address)).setText(device.getAddress());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    device.createBond();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
}

package com.vallezo.informer.inventorymanagement.ui;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;

/**
 * Last step of the Socket Mobile setup: starts the application's ScanAPI if it is not running and
 * shows whether a scanner is connected, following the ScanAPI's broadcasts.
 */
public class SocketMobileConnectFragment extends Fragment {
    private TextView status;
    private IIMApplication app;

    private final BroadcastReceiver scanApiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (IIMApplication.NOTIFY_ERROR_MESSAGE.equals(intent.getAction())) {
                status.setText(intent.getStringExtra(IIMApplication.EXTRA_ERROR_MESSAGE));
            } else {
                showState();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_socket_mobile_connect, container, false);
        status = (TextView) view.findViewById(R.id.socket_mobile_connect_status);
        app = IIMApplication.from(getActivity());
        app.initScanner();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(IIMApplication.NOTIFY_SCANPI_INITIALIZED);
        filter.addAction(IIMApplication.NOTIFY_SCANNER_ARRIVAL);
        filter.addAction(IIMApplication.NOTIFY_SCANNER_REMOVAL);
        filter.addAction(IIMApplication.NOTIFY_ERROR_MESSAGE);
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(scanApiReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(scanApiReceiver, filter);
        }
        showState();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(scanApiReceiver);
    }

    private void showState() {
        String name = app.getConnectedDeviceName();
        status.setText(app.isSocketMobileDeviceConnected() && name != null
                ? getString(R.string.socket_mobile_connected, name) : getString(R.string.socket_mobile_waiting));
    }
}

package com.vallezo.informer.inventorymanagement.ui;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.vallezo.informer.inventorymanagement.R;

/**
 * First step of the Socket Mobile setup: tells how to make the scanner discoverable and leads to
 * the Bluetooth pairing step once the Bluetooth permissions are granted.
 */
public class SocketMobileSetupFragment extends Fragment {
    /**
     * Listing and discovering devices needs these at run time (API 23 and up).
     */
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= 31
            ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
            : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_socket_mobile_setup, container, false);
        view.findViewById(R.id.socket_mobile_pair_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permitted()) {
                    showPairing();
                } else {
                    requestPermissions(PERMISSIONS, 1);
                }
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permitted()) {
            showPairing();
        } else {
            Toast.makeText(getActivity(), R.string.bluetooth_permission_denied, Toast.LENGTH_LONG).show();
        }
    }

    private boolean permitted() {
        for (String permission : PERMISSIONS) {
            if (Build.VERSION.SDK_INT >= 23 && getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void showPairing() {
        Fragment pairing = new BluetoothPairingFragment();
        if (getActivity() instanceof PreferenceActivity) {
            ((PreferenceActivity) getActivity()).startPreferenceFragment(pairing, true);
        } else {
            getFragmentManager().beginTransaction()
                    .replace(R.id.scanner_content_container, pairing, "BluetoothPairingFragment")
                    .addToBackStack("BluetoothPairingFragment")
                    .commit();
        }
    }
}

package com.vallezo.informer.inventorymanagement.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallezo.informer.inventorymanagement.R;

/**
 * First step of the Socket Mobile setup: tells how to make the scanner discoverable and leads to
 * the Bluetooth pairing step.
 */
public class SocketMobileSetupFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_socket_mobile_setup, container, false);
        view.findViewById(R.id.socket_mobile_pair_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        });
        return view;
    }
}

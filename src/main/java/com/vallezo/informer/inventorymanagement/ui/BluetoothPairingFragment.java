/*
 * Shows a Bluetooth pairing screen: a prompt to turn Bluetooth on while it is off, otherwise two
 * lists of bonded devices and devices found by discovery. onCreateView registers two broadcast
 * receivers on the host activity and onDestroyView unregisters them, so they live as long as the
 * view. populateBluetoothDevices reloads the bonded list and restarts discovery, and the state
 * receiver fills the found list from ACTION_FOUND broadcasts and swaps the scan button for a
 * spinner while discovery runs. Bond changes re-run populateBluetoothDevices, and the Continue
 * menu item opens SocketMobileConnectFragment.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.controllers.BluetoothDeviceAdapter;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothPairingFragment extends Fragment {
    /**
     * Null when the device has no Bluetooth adapter, which is why onCreateView, the menu setup,
     * teardown and populateBluetoothDevices check it first.
     */
    private BluetoothAdapter bluetoothAdapter;
    private ScrollView deviceListsScrollview;
    private LinearLayout enableBluetoothLayout;
    private Button enableBluetoothButton;
    private ImageButton scanBluetoothButton;

    private BluetoothDeviceAdapter pairedDevicesAdapter, availableDevicesAdapter;
    /**
     * pairedDeviceList also filters discovery results in the ACTION_FOUND handler;
     * populateBluetoothDevices replaces both lists with new instances rather than clearing them.
     */
    private ArrayList<BluetoothDevice> pairedDeviceList = new ArrayList<>(), availableDeviceList = new ArrayList<>();
    private RecyclerView pairedDevicesRecyclerview, availableDevicesRecyclerview;
    private TextView pairedDevicesPlaceholder, availableDevicesPlaceholder;
    private ProgressBar scanningProgressBar;

    /**
     * Stays null until onCreateOptionsMenu runs, so the state receiver checks it before enabling
     * or disabling it.
     */
    private MenuItem continueOpMenuItem;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_bluetooth_pairing, container, false);
        // Without this call onCreateOptionsMenu is not invoked for this fragment and the Continue
        // item would not appear.
        setHasOptionsMenu(true);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter;

        // Register the BroadcastReceiver for Bluetooth status change events
        filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered on the activity, not the view, so it must be unregistered in onDestroyView or
        // it would outlive this screen.
        getActivity().registerReceiver(mbluetoothStateReceiver, filter);

        // Register the BroadcastReceiver for Bluetooth bond state change events
        filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        getActivity().registerReceiver(mPairReceiver, filter);

        enableBluetoothLayout = (LinearLayout) view.findViewById(R.id.enable_bluetooth_layout);
        enableBluetoothButton = (Button) view.findViewById(R.id.enable_bluetooth_button);
        deviceListsScrollview = (ScrollView) view.findViewById(R.id.device_lists_scrollview);
        scanBluetoothButton = (ImageButton) view.findViewById(R.id.scan_button);
        scanningProgressBar = (ProgressBar) view.findViewById(R.id.scanning_progress_circle);

        pairedDevicesAdapter = new BluetoothDeviceAdapter(getActivity());
        pairedDevicesRecyclerview = (RecyclerView) view.findViewById(R.id.paired_devices_list);
        pairedDevicesPlaceholder = (TextView) view.findViewById(R.id.paired_devices_placeholder);
        pairedDevicesRecyclerview.setHasFixedSize(true);
        pairedDevicesRecyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
        pairedDevicesRecyclerview.setAdapter(pairedDevicesAdapter);
        // Both lists sit inside deviceListsScrollview, so their own nested scrolling is turned off
        // and the outer ScrollView scrolls them together.
        pairedDevicesRecyclerview.setNestedScrollingEnabled(false);

        availableDevicesAdapter = new BluetoothDeviceAdapter(getActivity());
        availableDevicesRecyclerview = (RecyclerView) view.findViewById(R.id.scanned_devices_list);
        availableDevicesPlaceholder = (TextView) view.findViewById(R.id.scanned_devices_placeholder);
        availableDevicesRecyclerview.setHasFixedSize(true);
        availableDevicesRecyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));
        availableDevicesRecyclerview.setAdapter(availableDevicesAdapter);
        availableDevicesRecyclerview.setNestedScrollingEnabled(false);

        // With no adapter the else branch runs, populateBluetoothDevices does nothing and the
        // empty device lists are shown instead of the enable prompt.
        if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            enableBluetoothLayout.setVisibility(View.VISIBLE);
        } else {
            populateBluetoothDevices();
            deviceListsScrollview.setVisibility(View.VISIBLE);
        }

        enableBluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the user accepts the request, the ACTION_STATE_CHANGED broadcast with
                // STATE_ON is what swaps the prompt for the device lists.
                if(!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1000);
                }
            }
        });

        scanBluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rescanning reloads the bonded list and cancels and restarts discovery,
                // discarding devices found so far.
                populateBluetoothDevices();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items already placed in the menu before inflating this fragment's menu, so only
        // its items show.
        menu.clear();
        inflater.inflate(R.menu.menu_socket_mobile_setup, menu);
        continueOpMenuItem = menu.findItem(R.id.action_continue);
        // Continue stays disabled while Bluetooth is off; with no adapter at all it is enabled.
        if(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            continueOpMenuItem.setEnabled(false);
        } else {
            continueOpMenuItem.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_continue:
                Fragment connectFragment = new SocketMobileConnectFragment();
                // Transition and Fade need API 21, so older versions switch fragments without the
                // fade.
                if(Build.VERSION.SDK_INT >= 21) {
                    connectFragment.setEnterTransition(new Fade().setDuration(100));
                    connectFragment.setExitTransition(new Fade().setDuration(100));
                }
                // Inside a PreferenceActivity the fragment is pushed as a preference screen;
                // otherwise it replaces the scanner container and is added to the back stack so
                // Back returns here.
                if(getActivity() instanceof  PreferenceActivity) {
                    ( (PreferenceActivity) getActivity() ).startPreferenceFragment(connectFragment, true);
                } else {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.scanner_content_container, connectFragment, "SocketMobileConnectFragment");
                    transaction.addToBackStack("SocketMobileConnectFragment");
                    transaction.commit();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching and logging it lets the rest of the teardown still run.
        try {
            getActivity().unregisterReceiver(mbluetoothStateReceiver);
        } catch (IllegalArgumentException ex) {
            Constants.INFORMER_APP_LOGGER.error(getString(R.string.could_not_find_receiver), ex);
        }
        try {
            getActivity().unregisterReceiver(mPairReceiver);
        } catch (IllegalArgumentException ex) {
            Constants.INFORMER_APP_LOGGER.error(getString(R.string.could_not_find_receiver), ex);
        }
        // Discovery is a system-wide scan that continues after the view is gone unless cancelled
        // here.
        if(bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Fades one view in and the other out over the platform's short animation time; either
     * argument may be null to animate just one side.
     */
    private void crossfadeAnimation(final View viewToShow, final View viewToHide) {
        // Get the animation duration from the standard config value
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        if(viewToShow != null) {
            // Appear the view that needs to be shown
            viewToShow.setAlpha(0f);
            viewToShow.setVisibility(View.VISIBLE);
            // Passing null removes a listener left by an earlier fade-out of the same view, which
            // would otherwise set it GONE when this fade-in ends.
            viewToShow.animate().alpha(1f).setDuration(duration).setListener(null);
        }
        if(viewToHide != null) {
            // Fade the other view
            viewToHide.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // GONE frees the layout space once the fade ends; the view keeps alpha 0,
                    // which is why the show path resets alpha to 0 before animating to 1.
                    viewToHide.setVisibility(View.GONE);
                }
            });
        }
    }

    private void populateBluetoothDevices() {
        if(bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // An empty or null bond set shows the placeholder in place of the paired list.
            if(pairedDevices != null && pairedDevices.size() != 0) {
                pairedDevicesPlaceholder.setVisibility(View.GONE);
                pairedDevicesRecyclerview.setVisibility(View.VISIBLE);
                pairedDeviceList = new ArrayList<>();
                pairedDeviceList.addAll(pairedDevices);
                pairedDevicesAdapter.setData(pairedDeviceList);
                pairedDevicesAdapter.notifyDataSetChanged();
            } else {
                // The list is still reset here so ACTION_FOUND stops filtering out devices that
                // are no longer bonded.
                pairedDeviceList = new ArrayList<>();
                pairedDevicesPlaceholder.setVisibility(View.VISIBLE);
                pairedDevicesRecyclerview.setVisibility(View.GONE);
            }
            // Cancelling first makes a press during a running scan start a new scan rather than
            // join the old one.
            if(bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.startDiscovery();
            // Reset after the scan starts; results arrive later through ACTION_FOUND, and the
            // adapter shows the previous list until the first new device or the end of the scan.
            availableDeviceList = new ArrayList<>();
        }
    }

    // Receiver for Bluetooth state change and discovery events
    private final BroadcastReceiver mbluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When the Bluetooth state changes to on or off.
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The -1 default and the TURNING_ON and TURNING_OFF states match no case and are
                // ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        // Load the paired devices and show the screen with the two lists
                        populateBluetoothDevices();
                        Toast.makeText(getActivity(), R.string.bluetooth_enabled, Toast.LENGTH_SHORT).show();
                        crossfadeAnimation(deviceListsScrollview, enableBluetoothLayout);
                        if (continueOpMenuItem != null) continueOpMenuItem.setEnabled(true);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // Show the screen that requests the user to enable Bluetooth
                        crossfadeAnimation(enableBluetoothLayout, deviceListsScrollview);
                        Toast.makeText(getActivity(), R.string.bluetooth_disabled, Toast.LENGTH_SHORT).show();
                        if (continueOpMenuItem != null) continueOpMenuItem.setEnabled(false);
                        break;
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // The spinner replaces the scan button for the length of the scan, whether it was
                // started here or elsewhere.
                scanBluetoothButton.setVisibility(View.GONE);
                scanningProgressBar.setVisibility(View.VISIBLE);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                scanBluetoothButton.setVisibility(View.VISIBLE);
                scanningProgressBar.setVisibility(View.GONE);
                // For example, a scan that found no new devices leaves the list empty, so the
                // placeholder is shown in place of the recycler view.
                if(availableDeviceList.size() == 0) {
                    availableDevicesPlaceholder.setVisibility(View.VISIBLE);
                    availableDevicesRecyclerview.setVisibility(View.GONE);
                } else {
                    availableDevicesPlaceholder.setVisibility(View.GONE);
                    availableDevicesRecyclerview.setVisibility(View.VISIBLE);
                    availableDevicesAdapter.setData(availableDeviceList);
                    availableDevicesAdapter.notifyDataSetChanged();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice discoveredDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Skips devices that are already bonded or already listed, so a bonded device that
                // is discovered again, or a device reported twice, shows only once.
                if(!pairedDeviceList.contains(discoveredDevice) && !availableDeviceList.contains(discoveredDevice)) {
                    availableDeviceList.add(discoveredDevice);
                    availableDevicesAdapter.setData(availableDeviceList);
                    availableDevicesAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                // BONDING to BONDED is a finished pairing and BONDED to NONE an unpairing; other
                // transitions, such as a failed BONDING to NONE, show no toast but still refresh.
                if (bondState == BluetoothDevice.BOND_BONDED && prevBondState == BluetoothDevice.BOND_BONDING) {
                    Toast.makeText(getActivity(), R.string.paired_successfully, Toast.LENGTH_LONG).show();
                } else if (bondState == BluetoothDevice.BOND_NONE && prevBondState == BluetoothDevice.BOND_BONDED) {
                    Toast.makeText(getActivity(), R.string.unpaired_successfully, Toast.LENGTH_LONG).show();
                }
                // Refreshing moves a newly bonded device into the paired list, but it also
                // restarts discovery and clears the found list.
                populateBluetoothDevices();
            }
        }
    };
}

/*
 * Lets the user pick a Bluetooth printer for the label text passed in the "Extra_Label" extra,
 * then hands that label and the chosen printer to PrinterActivity. On creation, a saved printer
 * address that is still bonded skips the list and opens PrinterActivity at once. Otherwise
 * startDiscovery lists bonded devices first and then runs the SDK discovery on a worker thread.
 * Both paths add to mFoundPrinters and push it to the adapter. Tapping a row saves the printer to
 * user preferences and opens PrinterActivity. An OK result closes this screen, and a cancel
 * restarts the scan.
 */
package com.vallezo.informer.inventorymanagement.print;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.ui.SimpleDividerItemDecoration;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.util.ArrayList;
import java.util.Set;

public class PrinterDiscoveryActivity extends AppCompatActivity implements DiscoveryHandler {

    // Members
    private ProgressBar mDiscoveryProgressBar;

    /**
     * Rebuilt empty by every initWidgets call, so after a configuration change it shows nothing
     * until the next found printer or rescan pushes mFoundPrinters again.
     */
    private PrinterAdapter mAdapter;
    /**
     * Null on a device without Bluetooth; isBluetoothReady checks for this before discovery or
     * printing starts.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private String mLabel;

    /**
     * Shared list for paired and discovered printers, de-duplicated as entries arrive and cleared
     * at the start of each scan.
     */
    ArrayList<DiscoveredPrinterBluetooth> mFoundPrinters;


    // Constants
    private static final String LOG_TAG       = "PrinterDiscovery";
    /**
     * Matched in onActivityResult to recognise the result coming back from PrinterActivity.
     */
    private static final int    REQUEST_CODE_PRINTER        = 841;


    // When saving the MAC address for Bluetooth printer, store in key/value pair using these as keys
    private final String BT_NAME_KEY = "btName";
    /**
     * Written when a row is tapped and read by initPrinting, so the last chosen printer is reused
     * on the next launch.
     */
    private final String BT_ADDRESS_KEY = "btAddress";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_discovery);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Passed through unchanged to PrinterActivity; it may be null if the caller set no such
        // extra.
        mLabel = this.getIntent().getStringExtra("Extra_Label");

        mFoundPrinters = new ArrayList<>();

        initWidgets();

        // Must follow initWidgets, because initPrinting may call startDiscovery, which uses the
        // progress bar and adapter set up there.
        initPrinting(mLabel);

    }

    @Override
    protected void onPause() {
        // Stops a running adapter scan while the activity is not in the foreground.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())
            mBluetoothAdapter.cancelDiscovery();

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity is not recreated when this callback runs, so the layout is inflated again
        // and every view reference and listener is rebound.
        setContentView(R.layout.activity_discovery);
        initWidgets();
    }

    /**
     *  Initialization
     */

    private void initWidgets() {
        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
            this.setSupportActionBar(toolbar);

        // Progress Bar
        mDiscoveryProgressBar = findViewById(R.id.progress_discovery);
        // Stays hidden until startDiscovery shows it; discoveryFinished and discoveryError hide it
        // again.
        mDiscoveryProgressBar.setVisibility(View.INVISIBLE);

        // RecyclerView
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        mAdapter = new PrinterAdapter(new ArrayList<DiscoveredPrinterBluetooth>());
        recyclerView.setAdapter(mAdapter);

        // Item Clicks
        mAdapter.setListener(new PrinterAdapter.ViewHolder.IMyViewHolderClicks() {
            @Override public void onClick(View caller, int position) {
                // The position comes from the clicked view holder and is mapped back to the
                // adapter's current dataset.
                DiscoveredPrinterBluetooth printer = mAdapter.getItemAtPosition(position);


                SharedPreferences userPrefs = SharedPreferenceGetter.getUserPreferences(getApplicationContext());

                SharedPreferences.Editor userPrefEdit = userPrefs.edit();

                userPrefEdit.putString(BT_ADDRESS_KEY, printer.address);
                userPrefEdit.putString(BT_NAME_KEY, printer.friendlyName);

                // apply writes asynchronously. The saved address and name let initPrinting skip
                // discovery next time if the device is still bonded.
                userPrefEdit.apply();


                PrinterDiscoveryActivity.this.startPrinterActivityForResult(mLabel, printer.address, printer.friendlyName);
            }
        });
    }

    /**
     *  Back button
     */

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_discovery, menu);

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Rescan clears the current list and repeats both the paired and the non-paired search.
        if (id == R.id.action_rescan) {
            startDiscovery();

            return true;
        }

        //back button
        if (id == android.R.id.home) {
            // The home arrow and the back key both go through the same confirmation, so leaving
            // this screen always asks first.
            promptForCancellation();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onBackPressed() {
        promptForCancellation();
    }

    /**
     *  Prompt
     */

    private void promptForCancellation() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.alert_discovery_title);
        alertDialog.setMessage(R.string.alert_discovery_message);

        alertDialog.setPositiveButton(R.string.alert_discovery_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                // Tells the caller that no printer was used before closing.
                PrinterDiscoveryActivity.this.setResult(RESULT_CANCELED);
                PrinterDiscoveryActivity.this.finish();
            }
        });

        alertDialog.setNegativeButton(R.string.alert_discovery_negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
        DISCOVERY
     */

    @Override
    public void foundPrinter(final DiscoveredPrinter printer) { //called from discoverNonPairedDevices():Zebra library in startDiscovery

        // Results are treated as the Bluetooth subtype so their address can be compared.
        DiscoveredPrinterBluetooth PrinterBT = (DiscoveredPrinterBluetooth) printer;
        boolean newPrinter = true;
        // De-duplicates by address. A printer already added from the paired list with the same
        // address is skipped, since PairedPrinter entries share this list.
        for(DiscoveredPrinterBluetooth p : mFoundPrinters) {
            if(p.address.equals(PrinterBT.address)){
                newPrinter = false;
            }
        }
        if(newPrinter) {
            mFoundPrinters.add(PrinterBT); //add to adapter dataset
            mAdapter.setDataset(mFoundPrinters); //passes dataset to mAdapter of PrinterAdapter.class
        }
    }

    public void foundPairedPrinter(PairedPrinter printer) {


        // Paired entries are checked with contains, which depends on PairedPrinter's equality
        // rather than on the address comparison used in foundPrinter.
        if(!mFoundPrinters.contains(printer))
            mFoundPrinters.add(printer); //add to adapter dataset

       // The adapter is refreshed on every call, even when nothing was added.
       mAdapter.setDataset(mFoundPrinters); //passes dataset to mAdapter of PrinterAdapter.class
    }

    @Override public void discoveryFinished() {
        mDiscoveryProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void discoveryError(String message) {
        Log.e(LOG_TAG, "Discovery error: " + message);

        mDiscoveryProgressBar.setVisibility(View.INVISIBLE);
    }

    private void startDiscovery() {
        if(!isBluetoothReady())
            return;

        // Shown from here until the SDK reports discoveryFinished or discoveryError.
        mDiscoveryProgressBar.setVisibility(View.VISIBLE);

        if(mBluetoothAdapter.isDiscovering()) {
            // A running scan is cancelled first. If cancelling fails, a toast is shown and the old
            // list is kept.
            if(!mBluetoothAdapter.cancelDiscovery()) {
                Log.e(LOG_TAG, "Canceling discovery failed");
                Toast.makeText(this, R.string.toast_discovery_failed, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Clearing and pushing the empty list drops stale rows before the new results come in.
        mFoundPrinters.clear();
        mAdapter.setDataset(mFoundPrinters);
        // Paired devices are added synchronously first, so they head the list; the non-paired
        // search then appends from its worker thread.
        discoverPairedDevices();
        discoverNonPairedDevices();

    }

    private void discoverNonPairedDevices() {
        new Thread(new Runnable() { public void run() {
            // Prepares a Looper on the worker thread before calling the SDK. The finally quits it
            // whether or not findPrinters throws.
            Looper.prepare();
            try {
                // The activity serves as both the context and the DiscoveryHandler, so
                // foundPrinter, discoveryFinished and discoveryError are called back here.
                BluetoothDiscoverer.findPrinters(PrinterDiscoveryActivity.this, PrinterDiscoveryActivity.this);
            } catch (ConnectionException e) {
                Log.e(LOG_TAG, e.toString());
            } finally {
                Looper.myLooper().quit();
            }
        }}).start();
    }

    private void discoverPairedDevices(){
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // An empty bonded set adds nothing and leaves the list empty for the non-paired search to
        // fill.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                // Wraps each bonded device so it fits the same list as discovered printers.
                PairedPrinter bt = new PairedPrinter(device.getAddress(), device.getName());
                foundPairedPrinter(bt);
            }
        }
    }

    //
    //  PRINTING
    //

    private void startPrinterActivityForResult(String label, String macAddress, String friendlyName) {
        Intent intent = new Intent(this, PrinterActivity.class);
        intent.putExtra("Extra_Label", label);
        intent.putExtra("Extra_MAC_Address", macAddress);
        intent.putExtra("Extra_Friendly_Name", friendlyName);

        // The outcome returns through onActivityResult under REQUEST_CODE_PRINTER.
        startActivityForResult(intent, REQUEST_CODE_PRINTER);
    }

    private boolean isBluetoothReady() {
        // Only a missing adapter fails this check; the toast tells the user there is no Bluetooth.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), R.string.toast_no_bluetooth, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private boolean isBondedDevice(String mac){

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        // Exact string match of the stored address against each bonded device's address.
        for (BluetoothDevice device : bondedDevices) {
            if(device.getAddress().equals(mac)){
                return true;
            }
        }

        return false;
    }

    private void initPrinting(String label) {
        if(!isBluetoothReady())
            return;

        SharedPreferences preferences =
                SharedPreferenceGetter.getUserPreferences(getApplicationContext());

        // Null when no printer has been chosen yet, which leads to discovery below.
        String macFromPreferences = preferences.getString(BT_ADDRESS_KEY, null);
        String btNameFromPreferences = preferences.getString(BT_NAME_KEY,null);


        // Start printer activity
        if(macFromPreferences != null && !macFromPreferences.isEmpty() && isBondedDevice(macFromPreferences))
        {
            // Reached only when the saved address is non-empty and still bonded. The saved name
            // may be null if only the address was stored.
            startPrinterActivityForResult(label, macFromPreferences, btNameFromPreferences);
            return;
        }

        // Start discovery mode
        startDiscovery();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Close activity on success, rescan on cancel
        if(requestCode == REQUEST_CODE_PRINTER) {
            // Any other result code leaves the screen as it is, and the returned Intent is not
            // read.
            if (resultCode == RESULT_OK) PrinterDiscoveryActivity.this.finish();
            else if (resultCode == RESULT_CANCELED) startDiscovery();
        }
    }



}

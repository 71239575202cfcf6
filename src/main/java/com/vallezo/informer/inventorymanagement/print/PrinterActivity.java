/*
 * Prints one label on a Zebra Bluetooth printer, using the label text and printer address passed
 * in the intent. The first onResume for each intent either prints straight away, if the
 * application's shared PrinterManager is already connected to the same MAC, or connects first.
 * Connecting cancels Bluetooth discovery and then connects on a background AsyncTask. Once
 * connected, printCopy sends the label on another AsyncTask. Each task shows a progress dialog
 * that cannot be cancelled. Success sets RESULT_OK, disconnects and finishes. Every failure path
 * goes to handleFailedConnection, whose OK button sets RESULT_CANCELED and finishes.
 */
package com.vallezo.informer.inventorymanagement.print;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinter;

/**
 * Connects to the selected printer device and sends the label data to it.
 * <p/>
 * Connecting and printing run on background tasks while progress dialogs are shown
 * on the UI thread. On success the result is set to OK and the activity finishes;
 * on failure an error dialog is shown and the result is set to canceled.
 */

public class PrinterActivity extends AppCompatActivity {

    // Intent extras
    public static final String EXTRA_LABEL = "Extra_Label";
    /**
     * Callers must send the printer's MAC address here. It is compared with the manager's current
     * MAC to decide whether the existing connection can be reused.
     */
    public static final String EXTRA_MAC_ADDRESS = "Extra_MAC_Address";
    public static final String EXTRA_FRIENDLY_NAME = "Extra_Friendly_Name";

    // Log tag
    private static final String LOG_TAG = "PrinterActivity";

    // Local data
    private PrinterManager mPrinterManager;
    /**
     * This holds whatever the manager reports as connected. It is refreshed before the reuse check
     * and again after a connect attempt, and printCopy sends to it.
     */
    private ZebraPrinter mPrinter;
    private String mMacAddress;
    private String mLabelContent;
    /**
     * This is cleared in onNewIntent so that the next onResume starts a job for the new intent.
     */
    private boolean mJobStarted;

    // Flags
    public static boolean isConnected;
    /**
     * These static flags are reset in onCreate and in handleFailedConnection. connect sets
     * isConnecting, and a successful connect sets isConnected.
     */
    public static boolean isConnecting;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_printer);

        // The printer manager belongs to the application, so a connection made here can outlast
        // this activity and be reused by a later one.
        mPrinterManager = ((IIMApplication) getApplication()).getPrinterManager();

        isConnected = false;
        isConnecting = false;

        initWidgets();
    }

    private void initWidgets() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one so that onResume reads the new label and address.
        setIntent(intent);
        mJobStarted = false;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This runs only when the activity is kept across the configuration change, so the layout
        // is set again and the toolbar bound again in place.
        setContentView(R.layout.activity_printer);
        initWidgets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume()");
        // A connect or print starts only once per intent; later resumes leave the running job alone.
        if (mJobStarted) {
            return;
        }
        mJobStarted = true;
        // Retrieve intent data
        Intent intent = getIntent();
        mLabelContent = intent.getStringExtra(PrinterActivity.EXTRA_LABEL);
        mMacAddress = intent.getStringExtra(EXTRA_MAC_ADDRESS);
        String printerFriendlyName = intent.getStringExtra(EXTRA_FRIENDLY_NAME);

        // Check data
        if (mLabelContent == null || mLabelContent.isEmpty() || mMacAddress == null ||
                printerFriendlyName == null) {
            // Bad extras are only logged; the flow carries on. An empty or null label later fails
            // inside printCopy and shows the error dialog.
            Log.e(LOG_TAG, "Intent error");
        }
        // Default title prefix
        String defaultTitle = getResources().getString(R.string.title_connected_to);

        // Set friendly name as title of activity, falling back to the MAC address
        if (printerFriendlyName == null || printerFriendlyName.isEmpty()) {
            // With no friendly name the title falls back to the MAC address, for example the
            // prefix followed by "00:11:22:33:44:55".
            setTitle(defaultTitle + mMacAddress);
        }
        else {
            setTitle(defaultTitle + printerFriendlyName);
        }

        mPrinter = mPrinterManager.getConnectedPrinter();

        // The connection is reused only when a printer exists, its connection is open and it was
        // connected to this same MAC. In every other case a new connection is made.
        if (mPrinter != null && mPrinter.getConnection().isConnected() && mPrinterManager.getPrinterMAC().equals(mMacAddress)) {
            printCopy();
        } else {
            connect();
        }
    }

    /**
     * Connects to the printer.
     */
    public void connect() {
        Log.d(LOG_TAG, "connect()");

        isConnecting = true;
        BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBTAdapter.isDiscovering()) {
            // Cancel discovery because it will slow down a connection
            boolean isCancelled = mBTAdapter.cancelDiscovery();

            // If discovery cannot be stopped, the connection is not attempted at all and the error
            // dialog is shown.
            if (!isCancelled) {
                Log.e(LOG_TAG, "Bluetooth discovery failed");
                handleFailedConnection();
                return;
            }
        }

        // If here, can connect
        connectTask();

    }

    /**
     * Connects to the printer using an asynchronous task.
     */
    private void connectTask() {
        Log.d(LOG_TAG, "connectTask()");
        
        // onPreExecute and onPostExecute run on the UI thread, so the dialogs are created and
        // dismissed there. Only the blocking connect runs in doInBackground.
        AsyncTask<Void, Void, Void> connectTaskAsyncTask = new AsyncTask<Void, Void, Void>() {

            ProgressDialog progressDialog;
            String status = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(PrinterActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.setTitle(R.string.title_connecting);
                progressDialog.setMessage(PrinterActivity.this.getApplicationContext().getString(R.string.message_connecting));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... arg0) {
                Log.d(LOG_TAG, "connectTask() - doInBackground");

                // The result of the connect is not returned from here. onPostExecute decides
                // success by asking the manager for a connected printer.
                mPrinterManager.connectToPrinter(mMacAddress);

                return null;
            }

            @Override
            protected void onPostExecute(Void arg) {

                mPrinter = mPrinterManager.getConnectedPrinter();

                // A null printer means the connect failed. The progress dialog is dismissed before
                // the error dialog appears.
                if (mPrinter == null) {
                    progressDialog.dismiss();
                    handleFailedConnection();
                } else {

                    isConnected = true;

                    progressDialog.dismiss();
                    printCopy();
                }

            }
        };

        connectTaskAsyncTask.execute();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows the failed connection dialog without a printer status.
     */
    private void handleFailedConnection() {
        handleFailedConnection(null);
    }

    /**
     * Builds an error dialog and finishes the activity with a canceled result on ok.
     *
     * @param printerStatus optional status appended to the error message
     */
    private void handleFailedConnection(String printerStatus) {

        // The dialog cannot be cancelled, so its OK button is the only way out, and it always
        // finishes with RESULT_CANCELED.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.title_failed_connection);
        // A non-empty status is added after the message prefix; null or empty input uses the plain
        // message instead.
        if (printerStatus != null && !printerStatus.equals("")) {
            builder.setMessage(getResources().getString(R.string.message_not_connect_printer_status) + printerStatus);
        }
        else {
            builder.setMessage(R.string.message_not_connect_printer);
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        // The flags are cleared as soon as the dialog is shown, not when the user presses OK.
        isConnected = false;
        isConnecting = false;
    }

    /**
     * Prints a copy of the label content.
     */
    private void printCopy() {


        AsyncTask<Void, Void, Boolean> printCopyAsyncTask = new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(PrinterActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.setTitle(R.string.title_printing);
                progressDialog.setMessage(PrinterActivity.this.getApplicationContext().getString(R.string.message_printing));
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... strings) {
                // An empty label returns false without touching the printer, so the user sees the
                // failure dialog.
                if (mLabelContent != null && !mLabelContent.equals("")) {
                    try {
                        mPrinter.sendCommand(mLabelContent);
                    } catch (ConnectionException e) {
                        Log.e(LOG_TAG, "sendCommand(): " + e.toString());
                        // The error dialog is shown on the UI thread in onPostExecute
                        return false;
                    }

                } else {
                    Log.e(LOG_TAG, "Cannot print, input is null");
                    return false;
                }
                return true;
            }

            @Override
            protected void onCancelled(Boolean aBoolean) {
                progressDialog.dismiss();
                handleFailedConnection();
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {

                progressDialog.dismiss();
                // Only a successful send disconnects the printer before finishing.
                if (isSuccess) {
                    setResult(RESULT_OK);
                    mPrinterManager.disconnectFromPrinter();
                    finish();
                } else {
                    handleFailedConnection();
                }

            }
        };

        printCopyAsyncTask.execute();
    }

}

/*
 * Application subclass that wires app-wide services together: it keeps a static instance,
 * registers the sign-in, main and settings screens with the base class, installs a Picasso
 * instance that logs load failures, and logs the user out when an activity resumes after the
 * configured idle time. Most of the class manages one Socket Mobile ScanAPI session shared by all
 * screens. Consumers call increaseViewCount and decreaseViewCount; the first opens ScanAPI under
 * an ownership claim and the last schedules a delayed close. ScanAPI callbacks are turned into
 * broadcast intents for the UI and forwarded to the static scanUtil. initScanner must have run
 * before any method that dereferences _scanApiHelper.
 */
package com.vallezo.informer.inventorymanagement;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.vallezo.informer.Constants;
import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.inventorymanagement.print.PrinterManager;
import com.vallezo.informer.inventorymanagement.scan.CommandContext;
import com.vallezo.informer.inventorymanagement.scan.Debug;
import com.vallezo.informer.inventorymanagement.scan.DeviceInfo;
import com.vallezo.informer.inventorymanagement.scan.ICommandContextCallback;
import com.vallezo.informer.inventorymanagement.scan.ScanApiHelper;
import com.vallezo.informer.inventorymanagement.scan.ScanUtil;
import com.vallezo.informer.inventorymanagement.ui.MainActivity;
import com.vallezo.informer.inventorymanagement.ui.SettingsActivity;
import com.vallezo.informer.inventorymanagement.ui.SignInActivity;
import com.vallezo.informer.inventorymanagement.utility.ApplicationConfiguration;
import com.vallezo.informer.inventorymanagement.utility.ImgMgr;
import com.vallezo.informer.inventorymanagement.utility.ZebraConfiguration;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.tools.prefs.InformerAdvancedSettingsActivity;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.task.TaskUtils;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.socketmobile.scanapi.ISktScanDecodedData;
import com.socketmobile.scanapi.ISktScanObject;
import com.socketmobile.scanapi.SktScanApiOwnership;
import com.socketmobile.scanapi.SktScanErrors;
import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class IIMApplication extends InformerApplication {

    /**
     * Preference key for the last-activity time in epoch milliseconds; written in onCreate and on
     * every activity pause, read on every activity resume.
     */
    private String KEY_LAST_USED = "LastUsedDateTime";

    /**
     * Assigned in onCreate, so getApplicationInstance returns null if called before the
     * application has been created.
     */
    private static IIMApplication _singleton;

    public static IIMApplication getApplicationInstance() {
        return _singleton;
    }

    public static IIMApplication from(final Context context) {
        // The cast throws ClassCastException if the application context is not an IIMApplication.
        return ((IIMApplication) context.getApplicationContext());
    }

    //************************** Scan API **********************/
    class Event {
        /**
         * Flag that one thread waits on and another raises: set() stores true and wakes one
         * waiter, reset() lowers it without waking anyone, and waitFor blocks until the flag is
         * raised or the time runs out.
         */
        private boolean _set;
        Event(boolean initiallySet) {
            _set = initiallySet;
        }
        public synchronized void set() {
            _set = true;
            // notify wakes only one thread blocked in waitFor; openScanApi is the only waiter
            // shown.
            notify();
        }
        synchronized void reset() {
            _set = false;
        }
        /**
         * Returns true at once if the flag is already set; otherwise waits about duration
         * milliseconds in total across wakeups and returns the flag's final value.
         */
        synchronized boolean waitFor(long duration) {
            while(!_set) {
                long start = System.currentTimeMillis();
                try {
                    // wait releases this monitor, which lets set() enter from another thread while
                    // this one is blocked.
                    wait(duration);
                } catch (InterruptedException ignored ) {
                    // An interrupt ends the wait early; the method then returns whatever the flag
                    // holds, normally false.
                    break;
                }
                long end = System.currentTimeMillis();

                if(_set) break;
                long endTime = start + duration;
                if(end >= endTime )
                    break;

                // A wakeup without the flag being set only waits for the remaining time. Example:
                // duration 3000 and a spurious wakeup after 1000 ms gives endTime = start + 3000,
                // and the next wait is 2000 ms.
                duration = endTime - end;
            }
            return _set;
        }
    }

    /**
     * Configuration written back in _onGetScanApiConfiguration when the current value does not
     * contain "server".
     */
    public static final String DEFAULT_SCANAPI_CONFIGURATION = "Server:ScanAPI-1";
    /**
     * Action and extra names are prefixed with the class name so they cannot collide with other
     * apps' broadcasts. The NOTIFY_* actions carry ScanAPI state to the UI, and the EXTRA_* keys
     * name their payloads.
     */
    public static final String SET_DATA_CONFIRMATION = IIMApplication.class.getName() + ".SetDataConfirmation";
    public static final String SET_TRIGGER_COMPLETE = IIMApplication.class.getName() + ".SetTriggerComplete";
    public static final String SET_OVERLAYVIEW_COMPLETE = IIMApplication.class.getName() + ".SetOverlayViewComplete";
    public static final String NOTIFY_SCANPI_INITIALIZED = IIMApplication.class.getName() + ".NotifyScanApiInitialized";
    public static final String NOTIFY_SCANNER_ARRIVAL = IIMApplication.class.getName() + ".NotifyScannerArrival";
    public static final String NOTIFY_SCANNER_REMOVAL = IIMApplication.class.getName() + ".NotifyScannerRemoval";
    public static final String NOTIFY_DECODED_DATA = IIMApplication.class.getName() + ".NotifyDecodedData";
    public static final String NOTIFY_ERROR_MESSAGE = IIMApplication.class.getName() + ".NotifyErrorMessage";
    public static final String NOTIFY_CLOSE_ACTIVITY = IIMApplication.class.getName() + ".NotifyCloseActivity";
    public static final String EXTRA_ERROR = IIMApplication.class.getName() + ".Error";
    public static final String EXTRA_ERROR_MESSAGE = IIMApplication.class.getName() + ".ErrorMessage";
    public static final String EXTRA_DEVICENAME = IIMApplication.class.getName() + ".DeviceName";
    public static final String EXTRA_SYMBOLOGY_NAME = IIMApplication.class.getName() + ".SymbologyName";
    public static final String EXTRA_DECODEDDATA = IIMApplication.class.getName() + ".DecodedData";
    /**
     * Static and shared by every caller; initialised in initScanner and given the same arrival,
     * removal and decoded-data events that are broadcast.
     */
    public static ScanUtil scanUtil = new ScanUtil();
    public PrinterManager getPrinterManager() {
        // Created lazily on first request; the check is not synchronized, so this getter relies on
        // being called from one thread.
        if (mPrinterManager == null) {
            mPrinterManager = new PrinterManager();
        }
        return mPrinterManager;
    }


    // Global variables to hold local application configuration values.
    private static ApplicationConfiguration _config = new ApplicationConfiguration();
    /**
     * Static, like _config, so a setter call replaces the value seen by every caller.
     */
    private static ZebraConfiguration _zconfig = new ZebraConfiguration();

    /**
     * Created in initScanner; its notification closes or reopens ScanAPI when ownership changes.
     */
    private SktScanApiOwnership _scanApiOwnership;
    /**
     * Null until initScanner runs. isSocketMobileDeviceConnected, setTraces, increaseViewCount and
     * the handler all dereference it.
     */
    private ScanApiHelper _scanApiHelper;
    /**
     * Set on a successful device arrival and cleared on removal; read by getConnectedDeviceName.
     */
    private DeviceInfo connectedDeviceInfo;
    /**
     * Number of current ScanAPI consumers. Going from 0 to 1 opens ScanAPI, and going from 1 to 0
     * posts a delayed close.
     */
    private int _viewCount;
    /**
     * When true, ScanAPI termination also broadcasts NOTIFY_CLOSE_ACTIVITY.
     */
    private boolean _forceCloseUI;
    /**
     * Last status broadcast (initialized, error, arrival or removal), re-sent to each consumer
     * that joins while ScanAPI is open so it learns the current state.
     */
    private Intent _lastBroadcastedState;
    /**
     * Raised when the previous ScanAPI session has ended or failed to start; openScanApi waits for
     * it before opening a new session.
     */
    private Event _consumerTerminatedEvent;
    private PrinterManager mPrinterManager;

    protected static final int defaultConnectedTimeout = 0;


    //*****************************************************************/
    //									Constructor
    //*****************************************************************/
    public IIMApplication(){
    }

    //*****************************************************************/
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Must run in attachBaseContext, before onCreate, so that classes in secondary dex files
        // can be loaded by anything that runs later.
        MultiDex.install(this);
    }

    //*****************************************************************/
    public void onCreate() {
        // The base class is initialised before the singleton and scanner state that follow.
        super.onCreate();

        addUncheckedActivity(SignInActivity.class);
        addUncheckedActivity(MainActivity.class);
        addUncheckedActivity(SettingsActivity.class);
        addUncheckedActivity(InformerAdvancedSettingsActivity.class);

        _singleton = this;
        _viewCount = 0;
        _forceCloseUI = false;
        _lastBroadcastedState = null;
        // Starts raised, so the first openScanApi does not wait for a previous session that never
        // existed.
        _consumerTerminatedEvent = new Event(true);
        Debug.MSG(1, "Application onCreate");

        // The scanner is set up only if storage permission is already granted. Otherwise
        // _scanApiHelper stays null until initScanner is called.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
            initScanner();

        // Configure Picasso options
        Picasso.setSingletonInstance(new Picasso.Builder(this)
                .addRequestHandler(ImgMgr.get().getPicassoRequestHandler(this))
                .listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                        // A failed image load is only logged with its URI; nothing is rethrown.
                        Constants.INFORMER_APP_LOGGER.warn("Picasso load failed for " + uri, e);
                    }
                }).loggingEnabled(true).build());

        // Stamps launch time, so the first resume after a cold start measures idle time from
        // launch rather than from an older stored value.
        final SharedPreferences.Editor editor = SharedPreferenceGetter.getUserPreferences(getBaseContext()).edit();
        editor.putLong(KEY_LAST_USED, System.currentTimeMillis());
        editor.apply();

        // Log out when an activity resumes after the configured idle timeout
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // If the key is missing, -1 makes the difference larger than any timeout, which
                // forces a logout whenever a timeout is configured.
                final long lastUsedTime = SharedPreferenceGetter
                        .getUserPreferences(getBaseContext())
                        .getLong(KEY_LAST_USED, -1);

                final long differenceMilli = System.currentTimeMillis() - lastUsedTime;
                // toMinutes truncates. With a 30-minute timeout, 30 min 59 s becomes 30, which is
                // not greater than 30, so there is no logout; 31 minutes triggers it.
                final long differenceMinutes = TimeUnit.MILLISECONDS.toMinutes(differenceMilli);
                final long timeoutMinutes = getApplicationConfig().getTimeoutMinutes();

                // A timeout of 0 disables the idle logout.
                if (timeoutMinutes != 0 && differenceMinutes > timeoutMinutes) {
                    new InformerAsyncTask<Void, Void, Void>(getBaseContext()) {
                        @Override
                        protected TaskResults<Void> doInBackground(InformerClient informerClient, Void... params) {
                            // An ISException from logout is turned into an unsuccessful
                            // TaskResults instead of propagating, so onPostClientExecute handles
                            // both outcomes.
                            try {
                                informerClient.logout();
                                return new TaskResultsBuilder<Void>().setSuccessful(true).build();
                            } catch (ISException e) {
                                return new TaskResultsBuilder<Void>().setSuccessful(false).setException(e).build();
                            }
                        }

                        @Override
                        protected void onPostClientExecute(TaskResults<Void> results) {
                            super.onPostClientExecute(results);
                            if (results.successful()) {
                                // Only a successful logout sends the user to the login screen.
                                launchLoginActivity();
                            } else {
                                TaskUtils.logError(results, Constants.INFORMER_APP_LOGGER);
                                // A failed logout leaves the user on the current screen and shows
                                // a toast.
                                Toast.makeText(getContext(), R.string.log_out_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                    }.execute();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Each pause refreshes the stamp. When moving between screens, the old activity
                // pauses just before the new one resumes, so only time spent outside the app
                // counts as idle.
                final SharedPreferences.Editor editor = SharedPreferenceGetter.getUserPreferences(getBaseContext()).edit();
                editor.putLong(KEY_LAST_USED, System.currentTimeMillis());
                editor.apply();
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    //************************** Scan API **********************/
    private final int CLOSE_SCAN_API = 1;

    /**
     * Runs only once, guarded by the null check. It creates the helper and ownership objects,
     * registers the receiver, initialises scanUtil and counts the application itself as a
     * consumer. With the count at 0, that increase opens ScanAPI, and onTerminate's decrease
     * balances it.
     */
    public void initScanner() {
        if(_scanApiHelper == null) {
            _scanApiHelper = new ScanApiHelper();
            _scanApiHelper.setNotification(_scanApiHelperNotification);
            _scanApiOwnership = new SktScanApiOwnership(_scanApiOwnershipNotification, getString(R.string.app_name));

            IntentFilter SetDataConfirmation_filter = new IntentFilter(SET_DATA_CONFIRMATION);
            // The same receiver is registered under two filters; onReceive tells them apart by the
            // intent action.
            registerReceiver(_broadcastReceiver, SetDataConfirmation_filter);
            IntentFilter btStateChange_filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(_broadcastReceiver, btStateChange_filter);
            scanUtil.init(this, getString(R.string.app_name));
            scanUtil.setContext(this);
            // This is the same object as this, because _singleton is assigned in onCreate before
            // initScanner is called there.
            IIMApplication app = IIMApplication.getApplicationInstance();
            app.increaseViewCount();
        }
    }

    public boolean isSocketMobileDeviceConnected(){
        // Throws NullPointerException if initScanner has not run.
        return _scanApiHelper.isDeviceConnected();
    }
    public String getConnectedDeviceName() {
        // Returns null both when no device is connected and when the connected device reports type
        // "Soft Scanner", so only hardware scanner names are returned.
        if (connectedDeviceInfo != null
                && !connectedDeviceInfo.getTypeString().equals("Soft Scanner")) {
            return connectedDeviceInfo.getName();
        }
        return null;
    }

    //************************** End Scan API **********************/
    private String _originalScanAPIConfiguration = DEFAULT_SCANAPI_CONFIGURATION;
    /**
     * Handles the configuration read posted after a successful initialisation. A value that lacks
     * "server", compared in lower case, is replaced by DEFAULT_SCANAPI_CONFIGURATION and written
     * back. A value such as "Server:ScanAPI-1" is kept. A failed read is broadcast as an error.
     */
    protected ICommandContextCallback _onGetScanApiConfiguration = new ICommandContextCallback(){
        public void run( ISktScanObject scanObject){
            long result = scanObject.getMessage().getResult();
            if(SktScanErrors.SKTSUCCESS(result)){
                _originalScanAPIConfiguration = scanObject.getProperty().getString().getValue();
                if(!_originalScanAPIConfiguration.toLowerCase(Locale.US).contains("server")){
                    _originalScanAPIConfiguration = DEFAULT_SCANAPI_CONFIGURATION;
                    _scanApiHelper.postSetScanAPIConfiguration("SerialPorts", _originalScanAPIConfiguration, _onSetScanApiConfiguration);
                }
            }
            else{
                String errorMessage = "Error " + result + " getting ScanAPI configuration";
                Intent error = new Intent(NOTIFY_ERROR_MESSAGE);
                error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                sendBroadcast(error);
            }
        }
    };
//*************************************************************************************************************
    protected ICommandContextCallback _onSetScanApiConfiguration = new ICommandContextCallback(){
        // Reports only failures of the configuration write, as NOTIFY_ERROR_MESSAGE with the raw
        // result code; success is silent.
        public void run( ISktScanObject scanObject){
            long result = scanObject.getMessage().getResult();
            if(!SktScanErrors.SKTSUCCESS(result)){
                String errorMessage = "Error " + result + " setting ScanAPI configuration";
                Intent error = new Intent(NOTIFY_ERROR_MESSAGE);
                error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                sendBroadcast(error);
            }
        }
    };
//*************************************************************************************************************
    protected ICommandContextCallback _onSetProfileConfigDevice = new ICommandContextCallback(){
        // Same failure-only pattern: on a non-success result it broadcasts an error message that
        // includes the code.
        public void run( ISktScanObject scanObject){
            long result = scanObject.getMessage().getResult();
            if(!SktScanErrors.SKTSUCCESS(result)){
                String errorMessage = "Error " + result + " setting Device profile Configuration";
                Intent error = new Intent(NOTIFY_ERROR_MESSAGE);
                error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                sendBroadcast(error);
            }
        }
    };
//*************************************************************************************************************
    protected ICommandContextCallback _onSetDisconnectDevice = new ICommandContextCallback(){
        // Same failure-only pattern for a disconnect request.
        public void run( ISktScanObject scanObject){
            long result = scanObject.getMessage().getResult();
            if(!SktScanErrors.SKTSUCCESS(result)){
                String errorMessage = "Error " + result + " disconnecting the device";
                Intent error = new Intent(NOTIFY_ERROR_MESSAGE);
                error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                sendBroadcast(error);
            }
        }
    };
//*************************************************************************************************************
    protected ICommandContextCallback _onSetTimersDevice = new ICommandContextCallback(){
        // Result callback for the timer write that _onGetTimersDevice posts; only failures are
        // broadcast.
        public void run( ISktScanObject scanObject){
            long result = scanObject.getMessage().getResult();
            if(!SktScanErrors.SKTSUCCESS(result)){
                String errorMessage = "Error " + result + " setting the device timers";
                Intent error = new Intent(NOTIFY_ERROR_MESSAGE);
                error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                sendBroadcast(error);
            }
        }
    };
//*************************************************************************************************************
    protected ICommandContextCallback _onGetTimersDevice = new ICommandContextCallback(){
        // Handles the timer query posted on each successful device arrival. If the reported
        // power-off value is non-zero, it writes the timers back; too short a reply or a failed
        // query is broadcast as an error.
        public void run( ISktScanObject scanObject){
            long result = scanObject.getMessage().getResult();
            if(!SktScanErrors.SKTSUCCESS(result)){
                String errorMessage = "Error " + result + " getting the device timers information";
                Intent error = new Intent(NOTIFY_ERROR_MESSAGE);
                error.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                sendBroadcast(error);
            }
            else{
                char[]array = scanObject.getProperty().getArray().getValue();

                // At least 8 entries are needed because entries 6 and 7 are read.
                if(scanObject.getProperty().getArray().getLength() >= 8){
                    // Combines two entries high byte first. Example: array[6]=1 and array[7]=44
                    // give 1*256+44 = 300.
                    int powerOff = (array[6]*0x100)+ array[7];
                    if(powerOff > 0){
                        // The command context attached to the reply identifies the device the
                        // query was made for, so the write goes to that same device.
                        CommandContext commandContext = (CommandContext)scanObject.getProperty().getContext();
                        DeviceInfo deviceInfo = commandContext.getDeviceInfo();

                        // set the power off timer to undefined
                        _scanApiHelper.postSetTimersDevice(deviceInfo, 4, 0, 0, 0, _onSetTimersDevice);
                    }
                }
                else{
                    Intent error = new Intent(NOTIFY_ERROR_MESSAGE);
                    error.putExtra(EXTRA_ERROR_MESSAGE, "the device timers information has an incorrect format");
                    sendBroadcast(error);
                }
            }
        }
    };
    //**********************************************************
    private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent){
            // Uses contains rather than equals. The confirmation is sent to the last device in the
            // helper's list; Vector.lastElement throws NoSuchElementException if that list is
            // empty.
            if(intent.getAction().contains(SET_DATA_CONFIRMATION)){
                Vector<DeviceInfo> devices = _scanApiHelper.getDevicesList();
                DeviceInfo deviceInfo = devices.lastElement();
                // A null callback means the result of this confirmation is not reported.
                _scanApiHelper.postSetDataConfirmation(deviceInfo, null);
            }
            else if(intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)){
                // A missing state extra defaults to STATE_OFF, which matches neither branch.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                if(state == BluetoothAdapter.STATE_TURNING_OFF)
                    Debug.MSG(1, "Receive Bluetooth ACTION_STATE_CHANGED with STATE_TURNING_OFF");
                else if(state == BluetoothAdapter.STATE_ON){
                    Debug.MSG(1, "Receive Bluetooth ACTION_STATE_CHANGED with STATE_TURNING_ON");
                    // The flag is set in onError when Bluetooth is found disabled. Clearing it
                    // after reopening means only one reopen happens per time Bluetooth is turned
                    // off.
                    if(_reopenScanApiWhenBluetoothIsOnAgain){
                        openScanApi();
                        _reopenScanApiWhenBluetoothIsOnAgain = false;
                    }
                }
            }
        }
    };
    //**********************************************************
    private boolean _reopenScanApiWhenBluetoothIsOnAgain = false;
    /**
     * The handler is built while the application is constructed, so it uses that thread's looper,
     * the main one, and the delayed close runs there.
     */
    private Handler _messageHandler = new Handler(new Handler.Callback(){
        public boolean handleMessage(Message msg){
            if(msg.what == CLOSE_SCAN_API){
                Debug.MSG(1,"Receive a CLOSE SCAN API Message and View Count="+_viewCount+"ScanAPI open:"+_scanApiHelper.isScanApiOpen());

                // check one more time that the view count is still 0 and ScanAPI is maybe open
                if(_viewCount == 0 && _scanApiHelper.isScanApiOpen()){
                    // Ownership registration is dropped before closing, undoing
                    // registerScanApiOwnership from increaseViewCount.
                    unregisterScanApiOwnership();
                    closeScanApi();
                }
            }
            // Returning false lets Handler fall through to its own handleMessage, which does
            // nothing here.
            return false;
        }
    });
    //**********************************************************
    private ICommandContextCallback _onSetTrigger = new ICommandContextCallback(){
        // Unlike the failure-only callbacks, this always broadcasts SET_TRIGGER_COMPLETE with the
        // raw result under EXTRA_ERROR, success included, so receivers must test the code.
        @Override
        public void run(ISktScanObject scanObject){
            Intent result = new Intent(SET_TRIGGER_COMPLETE);
            result.putExtra(EXTRA_ERROR, scanObject.getMessage().getResult());
            sendBroadcast(result);
        }
    };
    //**********************************************************
    private ICommandContextCallback _onSetOverlayView = new ICommandContextCallback(){
        // Always broadcasts SET_OVERLAYVIEW_COMPLETE with the raw result code, success included.
        @Override
        public void run(ISktScanObject scanObject){
            Intent result = new Intent(SET_OVERLAYVIEW_COMPLETE);
            result.putExtra(EXTRA_ERROR, scanObject.getMessage().getResult());
            sendBroadcast(result);
        }
    };
    //**********************************************************
    private SktScanApiOwnership.Notification _scanApiOwnershipNotification = new SktScanApiOwnership.Notification(){
        public void onScanApiOwnershipChange(Context context, boolean scanApiOwned){
            // A value of true closes this app's ScanAPI session and false reopens it; openScanApi
            // claims ownership again.
            if(scanApiOwned)
                closeScanApi();
            else
                openScanApi();
        }
        // An ownership failure is ignored.
        public void onScanApiOwnershipFailed(Context context, String applicationName){
        }
    };
    //**********************************************************
    private ScanApiHelper.ScanApiHelperNotification _scanApiHelperNotification =  new ScanApiHelper.ScanApiHelperNotification(){
        public void onScanApiTerminated() {
            // Raising the event lets a waiting or later openScanApi start a new session.
            _consumerTerminatedEvent.set();
            if(_forceCloseUI){
                Intent intent = new Intent(NOTIFY_CLOSE_ACTIVITY);
                sendBroadcast(intent);
            }
        }
        public void onScanApiInitializeComplete(long error){
            // On a failed initialisation the event is raised as well, so the next openScanApi does
            // not wait out its 3-second limit, and ownership is given up.
            if(!SktScanErrors.SKTSUCCESS(error)){
                // release Scan API ownership
                _consumerTerminatedEvent.set();
                _scanApiOwnership.releaseOwnership();

                // Let the UI know
                String errorMessage = "ScanAPI failed to initialize with error: " + error;
                Intent intent = new Intent(NOTIFY_ERROR_MESSAGE);
                intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                sendBroadcast(intent);
                // Stored so that consumers joining later get this error replayed by
                // increaseViewCount.
                _lastBroadcastedState = intent;
            }
            else{
                Intent intent = new Intent(NOTIFY_SCANPI_INITIALIZED);
                sendBroadcast(intent);
                _lastBroadcastedState = intent;

                // After a successful start, the configuration is read so that
                // _onGetScanApiConfiguration can enforce a value containing "server".
                _scanApiHelper.postGetScanAPIConfiguration("SerialPorts", _onGetScanApiConfiguration);
            }
        }
        public void onError(long error){
            Debug.MSG(3, "receive an error:" + error);

            String errorMessage = "ScanAPI is reporting an error: " + error;
            // Code -21 gets a fixed message; every other code is shown raw.
            if(error == -21){
                errorMessage = "Unable to initialize the scanner. Please power cycle the scanner.";
            }

            Intent intent = new Intent(NOTIFY_ERROR_MESSAGE);
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            sendBroadcast(intent);
            _lastBroadcastedState = intent;

            // For code -47, if a Bluetooth adapter exists but is disabled, ScanAPI is closed and
            // marked for reopening by the receiver when Bluetooth reports STATE_ON. On a device
            // with no adapter, nothing more happens.
            if(error == -47){
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if(btAdapter != null){
                    if(!btAdapter.isEnabled()){
                        closeScanApi();
                        _reopenScanApiWhenBluetoothIsOnAgain = true;
                    }
                }
            }
        }
        public void onDeviceRemoval(DeviceInfo deviceRemoved){
            Intent intent = new Intent(NOTIFY_SCANNER_REMOVAL);
            intent.putExtra(EXTRA_DEVICENAME, deviceRemoved.getName());
            // Cleared before broadcasting, so a receiver calling getConnectedDeviceName gets null.
            connectedDeviceInfo = null;
            sendBroadcast(intent);
            _lastBroadcastedState = intent;

            scanUtil.onDeviceRemoval(deviceRemoved);
        }
        public void onDeviceArrival(long result, DeviceInfo deviceReceived){
            Intent intent = null;
            if(SktScanErrors.SKTSUCCESS(result)){
                intent = new Intent(NOTIFY_SCANNER_ARRIVAL);
                intent.putExtra(EXTRA_DEVICENAME, deviceReceived.getName());
                connectedDeviceInfo = deviceReceived;
                // Each successfully arrived device gets a timer query, handled by
                // _onGetTimersDevice.
                _scanApiHelper.postGetTimersDevice(deviceReceived, _onGetTimersDevice);
            }
            else{
                String errorMessage = "Error " + result + " during device arrival notification";
                intent = new Intent(NOTIFY_ERROR_MESSAGE);
                intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            }

            // Either an arrival or an error intent is broadcast, and scanUtil gets the raw result
            // in both cases.
            sendBroadcast(intent);
            _lastBroadcastedState = intent;

            scanUtil.onDeviceArrival(result, deviceReceived);
        }
        public void onDecodedData(DeviceInfo device, ISktScanDecodedData decodedData){
            /* The Scan API is in a secondary worker thread.
            To display on the main UI, it is necessary to use a messaging object. */

            Intent intent = new Intent(NOTIFY_DECODED_DATA);
            intent.putExtra(EXTRA_SYMBOLOGY_NAME, decodedData.getSymbologyName());
            intent.putExtra(EXTRA_DECODEDDATA, decodedData.getData());
            // Decoded data is not stored in _lastBroadcastedState, so replays to new consumers
            // never repeat a scan.
            sendBroadcast(intent);

            scanUtil.onDecodedData(device, decodedData);
        }
        public void onErrorRetrievingScanObject(long result){
            // Reports a failure to retrieve a ScanAPI message, including the code, and keeps it
            // for replay to later consumers.
            Intent error = new Intent(NOTIFY_ERROR_MESSAGE);

            String message = "Error unable to retrieve ScanAPI message: (" + result + ")";
            message += "Please close this application and restart it";
            error.putExtra(EXTRA_ERROR_MESSAGE, message);
            sendBroadcast(error);
            _lastBroadcastedState = error;
        }
    };

    /**
     * If ScanAPI is closed and the count is 0, this registers ownership and opens ScanAPI. If it
     * is closed with consumers already counted, the call is only logged. If it is already open,
     * the last status is re-sent. The count rises in every case.
     */
    public void increaseViewCount(){
        if(!_scanApiHelper.isScanApiOpen()){
            if(_viewCount == 0){
                registerScanApiOwnership();
                openScanApi();
            }
            else
                Debug.MSG(2, "There is more View created without ScanAPI opened??");
        }
        else{
            if(_lastBroadcastedState != null)
                sendBroadcast(_lastBroadcastedState);
        }
        _viewCount++;

        Debug.MSG(1, "Increase View count, New view count: " + _viewCount);
    }
    public void decreaseViewCount(){
        // Only the last consumer leaving, with the count going from 1 to 0 while ScanAPI is open,
        // schedules a close.
        if(_viewCount == 1){
            if(_scanApiHelper.isScanApiOpen()){
                // send the close scan api message but with 500ms wait (this Timer
                // provide a way to differ the call to the unregister event and
                // the closing of the Scan API in case an quick rotation is happening
                Debug.MSG(1, "Post a differed request to close ScanAPI");
                // Example: on rotation the old screen drops the count to 0 and the new one raises
                // it back to 1 within 500 ms. The handler then sees 1 and skips the close, and the
                // new screen gets the replayed status.
                _messageHandler.sendEmptyMessageDelayed(CLOSE_SCAN_API, 500);
            }
        }

        _viewCount--;

        // ensure the count doesn't go below 0 which would occur
        // if the app is in the background when ScanAPI close
        if(_viewCount < 0){
            // Clamped at 0. For example, onTerminate without a prior initScanner leaves 0 - 1 =
            // -1, which is reset to 0 here.
            _viewCount =0;
            Debug.MSG(2, "try to decrease more view count that possible");
        }

        Debug.MSG(1, "Decrease View count, New view count: " + _viewCount);

    }
    public void setTraces(boolean activate){
        // Throws NullPointerException if initScanner has not run.
        _scanApiHelper.postSetScanAPITraces(activate);
    }
    private void registerScanApiOwnership(){
        _scanApiOwnership.register(this);
    }
    private void unregisterScanApiOwnership(){
        _scanApiOwnership.unregister();
    }
    private void openScanApi(){
        // Ownership is claimed before opening. The wait that follows can block the calling thread
        // for up to 3 seconds.
        _scanApiOwnership.claimOwnership();

        Debug.MSG(1, "Wait for the previous terminate event to be set");
        // Opens only once the previous session has signalled termination. The event is lowered
        // again, so the session being opened must raise it when it ends.
        if(_consumerTerminatedEvent.waitFor(3000)){
            Debug.MSG(1, "the previous terminate event has been set");
            _consumerTerminatedEvent.reset();
            _scanApiHelper.removeCommands(null);
            _scanApiHelper.open();
        }
        else{
            Debug.MSG(1, "the previous terminate event has NOT been set");
            // If the previous close does not finish within 3 seconds, ScanAPI is not opened and
            // the UI is told to restart.
            Intent intent = new Intent(NOTIFY_ERROR_MESSAGE);
            intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to start ScanAPI because the previous close hasn't been completed. Restart this application.");
            sendBroadcast(intent);
        }
    }
    private void closeScanApi(){
        // Ownership is released first. The helper's close later triggers onScanApiTerminated,
        // which raises the event for the next openScanApi.
        _scanApiOwnership.releaseOwnership();
        _scanApiHelper.close();
    }
    //***********************


    public ApplicationConfiguration getApplicationConfig() {
        // Returns the static configuration; onActivityResumed reads the idle timeout from it.
        return _config;
    }

    public void setApplicationConfig(ApplicationConfiguration config) {
        _config = config;
    }

    public ZebraConfiguration getZebraConfig() {
        return _zconfig;
    }

    public void setZebraConfig(ZebraConfiguration zconfig) {
        _zconfig = zconfig;
    }

    @Override
    protected Class<? extends Activity> getLoginActivityClass() {
        // Screen the base class uses when a login is required, and the target of
        // launchLoginActivity.
        return SignInActivity.class;
    }

    @Override
    public Class<? extends Activity> getFirstActivity() {
        return MainActivity.class;
    }

    @Override
    public Class<? extends InformerClientService> getServiceClass() {
        // Service class the base class uses for client requests.
        return IIMService.class;
    }

    @Override
    public Class<? extends Activity> getLaunchActivityClass(){ return MainActivity.class; }


    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes. Here it balances initScanner's
        // view count and unregisters the receiver.
        super.onTerminate();

        IIMApplication app = IIMApplication.getApplicationInstance();
        // If initScanner never ran, the count is 0, the helper is never touched, and the decrease
        // is clamped back to 0.
        app.decreaseViewCount();

        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // for example when initScanner did not run; that case is only logged.
        try { unregisterReceiver(_broadcastReceiver); } catch(IllegalArgumentException e) {
            Constants.INFORMER_APP_LOGGER.error(getString(R.string.could_not_find_receiver), e);
        }
    }
}

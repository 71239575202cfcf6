package com.vallezo.informer.inventorymanagement.scan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.socketmobile.scanapi.ISktScanDecodedData;
import com.socketmobile.scanapi.SktScanApiOwnership;

import org.greenrobot.eventbus.EventBus;

/**
 * Utility class to handle conditions around using the Socket Mobile Scan API.
 */

public class ScanUtil implements ScanApiHelper.ScanApiHelperNotification, Application.ActivityLifecycleCallbacks {

    /**
     * Static and shared by all ScanUtil instances; only init() sets it.
     */
    private static SktScanApiOwnership ownership;
    /**
     * Set by the arrival and removal callbacks; false until the first device arrives.
     */
    private static boolean connected;

    private ScanApiHelper helper;

    public ScanUtil() {
        helper = new ScanApiHelper();
    }

    public void setContext(Context context){

    }

    /**
     * Calling this again replaces the shared ownership and registers the lifecycle callbacks a
     * second time.
     */
    public void init(Application application, String developerKey) {
        helper.setNotification(this);
        // register for ownership notifications.  These notifications tell the app if it
        // loses or gains ownership of the Scan API.
        ownership = new SktScanApiOwnership(new SktScanApiOwnership.Notification()
        {
            @Override
            public void onScanApiOwnershipChange(Context context, boolean bHasLostOwnership)
            {
                if (bHasLostOwnership)
                {
                    // Another application has claimed ownership of the Scan API,
                    // so release ownership and close the Scan API.
                    //
                    //  Wait before releasing the scanner.
                    try {
                        // Blocks the notifying thread for five seconds; an interrupt ends the wait
                        // early and release still follows.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {}
                    ownership.releaseOwnership();
                    helper.close();
                }
                else
                {
                    // Ownership of the Scan API is available again:
                    // claim it and reopen the Scan API.
                    ownership.claimOwnership();
                    helper.open();
                }
            }

            @Override
            public void onScanApiOwnershipFailed(Context context, String reason)
            {
                // Ownership was not granted; pass the reason on to subscribers.
                EventBus.getDefault().post(new ScanApiOwnershipFailedEvent(reason));
            }
        }, developerKey);
        ownership.register(application);
        // Needed so onActivityResumed asks for ownership each time any activity resumes.
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Does nothing before init() or when ownership is not held; closes the helper before releasing
     * ownership.
     */
    public void closeAndReleaseOwnership() {
        if(ownership != null) {
            if(ownership.hasOwnership()) {
                helper.close();
                ownership.releaseOwnership();
            }
        }
    }

    public static boolean deviceConnected() {
        return connected;
    }

    /**
     * Throws NullPointerException if called before init() creates the ownership object.
     */
    public static boolean hasOwnership() { return ownership.hasOwnership(); }

    @Override
    public void onDeviceArrival(long result, DeviceInfo deviceInfo) {
        // Posted before connected is set, so a subscriber run during the post may still see false.
        EventBus.getDefault().post(new DeviceArrivedEvent(deviceInfo, result));
        connected = true;
    }

    @Override
    public void onDeviceRemoval(DeviceInfo deviceRemoved) {
        // Same order as arrival: such subscribers still see connected as true.
        EventBus.getDefault().post(new DeviceRemovedEvent(deviceRemoved));
        connected = false;
    }

    /**
     * Posts the error reported by the Scan API.
     * @param result error code
     */
    @Override
    public void onError(long result) {
        EventBus.getDefault().post(new DeviceErrorEvent(result));
    }

    /**
     * Posts the data decoded from a scanned barcode.
     * @param deviceInfo source device
     * @param decodedData decoded barcode data
     */
    @Override
    public void onDecodedData(DeviceInfo deviceInfo, ISktScanDecodedData decodedData) {
        // Decodes the scanned bytes with the platform default charset, which is UTF-8 on Android.
        EventBus.getDefault().post(new ScanEvent(new String(decodedData.getData())));
    }

    /**
     * When the Scan API initialization is complete
     * @param result initialization result
     */
    @Override
    public void onScanApiInitializeComplete(long result) {
        EventBus.getDefault().post(new ScanApiInitilizedEvent(result));
    }

    @Override
    public void onScanApiTerminated() {
        EventBus.getDefault().post(new ScanApiTerminatedEvent());
    }

    @Override
    public void onErrorRetrievingScanObject(long result) {
        EventBus.getDefault().post(new ErrorRetrievingScanObjectEvent(result));
    }

    /**
     * Requests ownership of the Scan API whenever an activity resumes.
     * @param activity resumed activity
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // Non-null here because init() creates ownership before it registers these callbacks.
        ownership.askForOwnership();
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }
    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }


    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

}

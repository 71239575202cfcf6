package com.vallezo.informer.inventorymanagement.scan;

import android.os.Handler;
import android.os.Looper;

import com.socketmobile.scanapi.ISktScanDecodedData;
import com.socketmobile.scanapi.ISktScanObject;
import com.socketmobile.scanapi.SktScanApi;
import com.socketmobile.scanapi.SktScanErrors;

import java.util.Vector;

/**
 * The app's side of the Socket Mobile ScanAPI: opens and closes it, sends property commands one at
 * a time, keeps the connected scanners and reports the ScanAPI's and the scanners' events to its
 * notification, all on the main thread.
 */
public class ScanApiHelper {

    public interface ScanApiHelperNotification {
        void onScanApiTerminated();

        void onScanApiInitializeComplete(long result);

        void onError(long result);

        void onDeviceRemoval(DeviceInfo deviceRemoved);

        void onDeviceArrival(long result, DeviceInfo deviceInfo);

        void onDecodedData(DeviceInfo deviceInfo, ISktScanDecodedData decodedData);

        void onErrorRetrievingScanObject(long result);
    }

    private static final String TIMERS = "Timers";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Vector<DeviceInfo> devices = new Vector<>();
    private final Vector<CommandContext> commands = new Vector<>();
    private ScanApiHelperNotification notification;
    /**
     * Null while the ScanAPI is closed.
     */
    private SktScanApi scanApi;

    private final SktScanApi.Listener listener = new SktScanApi.Listener() {
        @Override
        public void onDeviceArrival(final String name, final String type) {
            mainHandler.post(() -> {
                DeviceInfo device = new DeviceInfo(name, type);
                devices.add(device);
                notification.onDeviceArrival(0, device);
            });
        }

        @Override
        public void onDeviceRemoval(final String name) {
            mainHandler.post(() -> {
                DeviceInfo device = findDevice(name);
                if (device != null) {
                    devices.remove(device);
                    notification.onDeviceRemoval(device);
                }
            });
        }

        @Override
        public void onDecodedData(final String name, final ISktScanDecodedData data) {
            mainHandler.post(() -> notification.onDecodedData(findDevice(name), data));
        }
    };

    public void setNotification(ScanApiHelperNotification notification) {
        this.notification = notification;
    }

    public boolean isDeviceConnected() {
        return !devices.isEmpty();
    }

    public boolean isScanApiOpen() {
        return scanApi != null;
    }

    public Vector<DeviceInfo> getDevicesList() {
        return devices;
    }

    /**
     * Opens the ScanAPI off the main thread; the outcome reaches onScanApiInitializeComplete.
     */
    public void open() {
        final SktScanApi api = new SktScanApi(listener);
        scanApi = api;
        new ScanAPIInitialization(api, result -> mainHandler.post(() -> {
            if (!SktScanErrors.SKTSUCCESS(result) && scanApi == api) {
                scanApi = null;
            }
            notification.onScanApiInitializeComplete(result);
        })).start();
    }

    public void close() {
        if (scanApi != null) {
            scanApi.Close();
            scanApi = null;
        }
        devices.clear();
        mainHandler.post(() -> notification.onScanApiTerminated());
    }

    /**
     * Drops the waiting commands of the device, or all of them for null.
     */
    public void removeCommands(DeviceInfo device) {
        commands.removeIf(command -> device == null || command.device == device);
    }

    public void postGetScanAPIConfiguration(String name, ICommandContextCallback callback) {
        post(null, name, null, callback);
    }

    public void postSetScanAPIConfiguration(String name, String value, ICommandContextCallback callback) {
        post(null, name, value, callback);
    }

    public void postGetTimersDevice(DeviceInfo device, ICommandContextCallback callback) {
        post(device, TIMERS, null, callback);
    }

    /**
     * Sets the timers named by the mask; the value is the four timers as 16-bit big-endian pairs,
     * as the get returns them.
     */
    public void postSetTimersDevice(DeviceInfo device, int mask, int triggerLock, int disconnected, int connected, ICommandContextCallback callback) {
        int[] timers = {mask, triggerLock, disconnected, connected};
        char[] value = new char[8];
        for (int i = 0; i < timers.length; i++) {
            value[2 * i] = (char) ((timers[i] >> 8) & 0xFF);
            value[2 * i + 1] = (char) (timers[i] & 0xFF);
        }
        post(device, TIMERS, value, callback);
    }

    /**
     * Tells the scanner that its last decoded data was good (its good-read beep and light).
     */
    public void postSetDataConfirmation(DeviceInfo device, ICommandContextCallback callback) {
        post(device, "DataConfirmation", "good", callback);
    }

    public void postSetScanAPITraces(boolean activate) {
        post(null, "Traces", String.valueOf(activate), null);
    }

    private void post(DeviceInfo device, String property, Object value, ICommandContextCallback callback) {
        commands.add(new CommandContext(device, property, value, callback));
        mainHandler.post(this::sendNextCommand);
    }

    /**
     * Sends the oldest waiting command while the ScanAPI is open and hands the answer to its
     * callback.
     */
    private void sendNextCommand() {
        if (scanApi == null || commands.isEmpty()) {
            return;
        }
        CommandContext command = commands.remove(0);
        ISktScanObject answer = scanApi.property(command.device == null ? null : command.device.getName(),
                command.property, command.value, command);
        if (command.callback != null) {
            command.callback.run(answer);
        }
    }

    private DeviceInfo findDevice(String name) {
        for (DeviceInfo device : devices) {
            if (device.getName().equals(name)) {
                return device;
            }
        }
        return null;
    }
}

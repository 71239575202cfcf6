package com.vallezo.informer.inventorymanagement.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.socketmobile.scanapi.SktScanApi;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.tools.util.BarcodeScanActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static com.vallezo.informer.inventorymanagement.ui.JobScreens.idle;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.open;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.tapRow;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scanner setup with Bluetooth pairing and a hardware scan, and a camera scan, from the
 * start against the stand-in server; both scans land on the Issue screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannersTest extends StubServerScreens {

    @After
    public void resetScanners() {
        SktScanApi.reset();
    }

    @Test
    public void pairAndConnectTheScannerThenItsScanFillsTheWorkOrder() throws Exception {
        Activity dashboard = JobScreens.signIn(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice scanner = bluetooth.getRemoteDevice("00:06:66:12:34:56");
        shadowOf(scanner).setName("Socket S700");
        shadowOf(scanner).setCreatedBond(true);

        ((NavigationView) dashboard.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.nav_scanner, 0);
        Activity setup = Robolectric.buildActivity(SelectScannerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        tapRow(setup, R.id.scanner_recycler_view, setup.getString(R.string.socket_mobile_name));
        setup.findViewById(R.id.socket_mobile_pair_button).performClick();
        idle();
        setup.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scanner));
        setup.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        tapRow(setup, R.id.scanned_devices_list, "Socket S700");
        assertEquals(BluetoothDevice.BOND_BONDED, scanner.getBondState());
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(scanner));
        setup.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        tapRow(setup, R.id.paired_devices_list, "Socket S700");
        assertEquals(setup.getString(R.string.paired_successfully), ShadowToast.getTextOfLatestToast());

        shadowOf(setup).clickMenuItem(R.id.action_continue);
        idle();
        SktScanApi.arrive("Socket S700 [123456]", "CHS 7");
        TextView status = setup.findViewById(R.id.socket_mobile_connect_status);
        waitFor(() -> setup.getString(R.string.socket_mobile_connected, "Socket S700 [123456]").contentEquals(status.getText()));

        IssueActivity issue = open(dashboard, R.string.issue, IssueActivity.class);
        SktScanApi.decode("1001", "Code 128");
        waitFor(() -> ((TextView) issue.findViewById(R.id.wo_text)).getText().toString().contains("1001"));
    }

    @Test
    public void aCameraScanOfAPersonsIdFillsThePerson() throws Exception {
        Activity dashboard = JobScreens.signIn(server);
        ActivityController<IssueActivity> screen = Robolectric.buildActivity(IssueActivity.class,
                new Intent(dashboard, IssueActivity.class)).setup().visible();
        IssueActivity issue = screen.get();
        shadowOf(issue).clickMenuItem(R.id.camera_scan);
        screen.pause();
        Intent scan = startedForResult(issue, BarcodeScanActivity.class.getName());
        Activity scanActivity = Robolectric.buildActivity(BarcodeScanActivity.class, scan).setup().get();
        Intent capture = startedForResult(scanActivity, MediaStore.ACTION_IMAGE_CAPTURE);
        shadowOf(scanActivity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture("SMITH")));
        shadowOf(issue).receiveResult(scan, shadowOf(scanActivity).getResultCode(), shadowOf(scanActivity).getResultIntent());
        screen.resume();
        waitFor(() -> ((TextView) issue.findViewById(R.id.person_text)).getText().toString().contains("SMITH"));
    }

    /**
     * The next intent the activity started for a result whose class or action is the given name.
     */
    private static Intent startedForResult(Activity activity, String name) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (!name.equals(intent.getAction()) && !name.equals(intent.getComponent().getClassName()));
        return intent;
    }

    /**
     * A camera picture of a Code 128 barcode: black bars on white with a quiet zone.
     */
    private static Bitmap picture(String text) {
        BitMatrix bars = new Code128Writer().encode(text, BarcodeFormat.CODE_128, 400, 120);
        Bitmap bitmap = Bitmap.createBitmap(bars.getWidth(), bars.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < bars.getWidth(); x++) {
            for (int y = 0; y < bars.getHeight(); y++) {
                bitmap.setPixel(x, y, bars.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return bitmap;
    }
}

package com.vallezo.informer.inventorymanagement.scan;

import android.os.Looper;

import com.socketmobile.scanapi.SktScanApi;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScanApiHelperTest {

    private final List<String> scans = new ArrayList<>();

    @Subscribe
    public void onEvent(ScanEvent event) {
        scans.add(event.getValue());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        SktScanApi.reset();
    }

    @Test
    public void scannerDataReachesTheScreensAfterTheScannerArrives() throws Exception {
        EventBus.getDefault().register(this);
        ScanApiHelper helper = new ScanApiHelper();
        helper.setNotification(new ScanUtil());
        SktScanApi.arrive("Scanner 7Ci", "CHS 7Ci");
        helper.open();
        long deadline = System.currentTimeMillis() + 5000;
        while (!helper.isDeviceConnected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ScanUtil.deviceConnected());

        SktScanApi.decode("WO1001", "Code 128");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Scanner 7Ci", helper.getDevicesList().get(0).getName());
        assertEquals(List.of("WO1001"), scans);
    }
}

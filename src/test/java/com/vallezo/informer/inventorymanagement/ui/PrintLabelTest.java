package com.vallezo.informer.inventorymanagement.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.print.PrinterActivity;
import com.vallezo.informer.inventorymanagement.print.PrinterDiscoveryActivity;
import com.zebra.sdk.comm.BluetoothPrinters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.vallezo.informer.inventorymanagement.ui.JobScreens.signIn;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.tapRow;
import static com.vallezo.informer.inventorymanagement.ui.JobScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A bin's label printed on a Zebra printer found by discovery.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintLabelTest extends StubServerScreens {

    @After
    public void clearPrinters() {
        BluetoothPrinters.clear();
    }

    private Activity openBinDetailsFor(String bin) throws InterruptedException {
        Activity dashboard = signIn(server);
        ((NavigationView) dashboard.findViewById(R.id.nvView)).getMenu().performIdentifierAction(R.id.nav_bins, 0);
        Activity bins = Robolectric.buildActivity(SelectBinActivity.class, next()).setup().visible().get();
        tapRow(bins, R.id.bin_recycler_view, bin);
        Activity details = Robolectric.buildActivity(BinDetailsActivity.class, next()).setup().visible().get();
        shadowOf(details).clickMenuItem(R.id.action_print);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return Robolectric.buildActivity(PrinterDiscoveryActivity.class, next()).setup().visible().get();
    }

    private PrinterActivity pickPrinter(Activity discovery) throws InterruptedException {
        tapRow(discovery, R.id.recycler_view, "Zebra ZQ520");
        PrinterActivity printer = Robolectric.buildActivity(PrinterActivity.class, next()).setup().get();
        waitFor(() -> printer.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return printer;
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void binLabelIsPrintedWithTheBinNumber() throws Exception {
        BluetoothPrinters.Printer zebra = BluetoothPrinters.add("AC:3F:A4:00:00:01", "Zebra ZQ520", true);
        pickPrinter(openBinDetailsFor("C-01"));
        assertTrue(zebra.received(), zebra.received().contains("^FDC-01^FS"));
    }

    @Test
    public void printerThatIsNotReadyGetsNoLabel() throws Exception {
        BluetoothPrinters.Printer zebra = BluetoothPrinters.add("AC:3F:A4:00:00:01", "Zebra ZQ520", false);
        PrinterActivity printer = pickPrinter(openBinDetailsFor("C-01"));
        assertEquals(printer.getString(R.string.title_failed_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", zebra.received());
    }
}

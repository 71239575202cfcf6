package com.vallezo.informer.event;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MimeTypesTest {

    @Test
    public void catalogBroadcastReachesCatalogReceiverAsCatalogType() throws Exception {
        final List<String> primaries = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        EventUtils.registerListener(context, new BroadcastReceiver2() {
            @Override
            public IntentFilter getIntentFilter() throws IntentFilter.MalformedMimeTypeException {
                IntentFilter filter = new IntentFilter("vnd.com.vallezo.informer.UPDATED");
                filter.addDataType(MimeTypes.forAnyCatalogDir());
                filter.addDataType(MimeTypes.forAnyNotificationDir());
                return filter;
            }

            @Override
            public void onReceive(Context c, Intent intent) {
                primaries.add(MimeTypes.extractInfo(intent).primary);
            }
        });
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("vnd.com.vallezo.informer.UPDATED").setType(MimeTypes.forCatalogDir("IIMFRAMEWORK", "ITEM")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, primaries.size());
        assertEquals("vnd.com.vallezo.informer.catalog.dir", primaries.get(0));
    }
}

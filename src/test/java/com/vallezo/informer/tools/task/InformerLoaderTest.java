package com.vallezo.informer.tools.task;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.vallezo.informer.TestInformerApplication;
import com.vallezo.informer.event.MimeTypes;
import com.vallezo.informer.service.InformerClient;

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
@Config(application = TestInformerApplication.class)
public class InformerLoaderTest {

    private int loads;

    private final InformerLoader<Integer> loader = new InformerLoader<Integer>(RuntimeEnvironment.getApplication()) {
        @Override
        protected IntentFilter getReloadIntentFilter() throws IntentFilter.MalformedMimeTypeException {
            IntentFilter filter = new IntentFilter("vnd.com.vallezo.informer.UPDATED");
            filter.addDataType(MimeTypes.forAnyCatalogDir());
            return filter;
        }

        @Override
        protected TaskResults<Integer> loadInBackground(InformerClient client) {
            return new TaskResultsBuilder<Integer>().setOutput(++loads).build();
        }
    };

    private final List<Integer> delivered = new ArrayList<>();

    private void awaitDeliveries(int count) throws InterruptedException {
        for (int i = 0; i < 500 && delivered.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void reloadsWhenItsCatalogBroadcastArrives() throws Exception {
        loader.registerListener(0, (l, data) -> delivered.add(((TaskResults<Integer>) data).getOutput()));
        loader.startLoading();
        awaitDeliveries(1);

        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("vnd.com.vallezo.informer.UPDATED").setType(MimeTypes.forCatalogDir("IIMFRAMEWORK", "BALANCE")));
        awaitDeliveries(2);

        assertEquals(2, delivered.size());
        assertEquals(Integer.valueOf(2), delivered.get(1));
    }
}

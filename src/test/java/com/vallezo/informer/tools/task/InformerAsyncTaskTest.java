package com.vallezo.informer.tools.task;

import android.os.Looper;

import com.vallezo.informer.TestInformerApplication;
import com.vallezo.informer.service.InformerClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestInformerApplication.class)
public class InformerAsyncTaskTest {

    @Test
    public void backgroundFailureIsReportedOnTheMainThread() throws Exception {
        final IllegalStateException boom = new IllegalStateException("boom");
        final AtomicReference<Thread> worker = new AtomicReference<>();
        final AtomicReference<Thread> poster = new AtomicReference<>();
        final AtomicReference<TaskResults<Void>> got = new AtomicReference<>();
        new InformerAsyncTask<Void, Void, Void>(RuntimeEnvironment.getApplication()) {
            @Override
            protected TaskResults<Void> doInBackground(InformerClient client, Void... params) {
                worker.set(Thread.currentThread());
                throw boom;
            }

            @Override
            protected void onPostClientExecute(TaskResults<Void> results) {
                poster.set(Thread.currentThread());
                got.set(results);
            }
        }.execute();
        for (int i = 0; i < 500 && got.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(got.get().successful());
        assertSame(boom, got.get().getException());
        assertSame(Looper.getMainLooper().getThread(), poster.get());
        assertNotSame(poster.get(), worker.get());
    }
}

package com.vallezo.informer.service;

import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.inventorymanagement.commands.ImgLibFetchCommand;
import com.vallezo.informer.model.CatalogRefreshAction;
import com.vallezo.informer.model.CommandAction;
import com.vallezo.informer.model.QueuedJob;
import com.vallezo.informer.service.network.HttpClientTransport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActionQueueTest {

    /**
     * A fetch that has to wait for the given job.
     */
    public static class FetchAfter extends ImgLibFetchCommand {
        QueuedJob after;

        @Override
        public QueuedJob findDependency(QueueContext context) {
            return after;
        }
    }

    private final TestClient client = new TestClient(RuntimeEnvironment.getApplication());

    private QueuedJob queue(int priority, long imgLibId, QueuedJob after) throws Exception {
        FetchAfter command = new FetchAfter();
        command.imgLibId = imgLibId;
        command.after = after;
        CommandAction action = new CommandAction(command);
        action.setDeclaredPriority(priority);
        return client.queue.queueAction(action);
    }

    @Test
    public void runsJobsByPriorityAndAJobAfterItsDependency() throws Exception {
        QueuedJob first = queue(5, 1, null);
        queue(1, 2, first);
        queue(3, 3, null);

        client.queue.start();
        for (int i = 0; i < 500 && client.sent.size() < 3; i++) {
            Thread.sleep(20);
        }
        client.queue.stop();

        assertEquals(Arrays.asList(3, 1, 2), Arrays.asList(id(0), id(1), id(2)));
    }

    @Test
    public void aJobIsTriedAgainOnlyWhenTheServerWasNotReachedOrTheSessionEnded() throws Exception {
        CatalogRefreshAction action = new CatalogRefreshAction("IIMFRAMEWORK", "BALANCE", null);
        try {
            new HttpClientTransport("http://127.0.0.1:1/informer/soap").call("Ping", new SoapSerializationEnvelope(SoapEnvelope.VER11));
            fail();
        } catch (ISException unreachable) {
            assertTrue(action.shouldRequeueAfterError(client.context, unreachable));
        }
        assertTrue(action.shouldRequeueAfterError(client.context, new UnauthorizedException("Session expired", null)));
    }

    private int id(int call) {
        return Integer.parseInt(client.sent.get(call).replaceAll(".*<imglibid>(\\d+)</imglibid>.*", "$1"));
    }
}

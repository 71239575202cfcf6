package com.vallezo.informer.tools.util;

import com.vallezo.informer.service.InformerClient;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class LocalClientQueueTest {

    @Test
    public void waitingWorkRunsOnceWhenTheClientArrives() {
        InformerClient client = (InformerClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{InformerClient.class}, (p, m, a) -> null);
        List<String> ran = new ArrayList<>();
        LocalClientQueue queue = new LocalClientQueue();
        queue.runWhenReady(LocalClientQueue.Policy.QUEUE_ONE, "a", c -> ran.add("a1"));
        queue.runWhenReady(LocalClientQueue.Policy.QUEUE_ONE, "a", c -> ran.add("a2"));
        queue.runWhenReady(LocalClientQueue.Policy.QUEUE_ONE, "b", c -> ran.add("b"));
        queue.runWhenReady(LocalClientQueue.Policy.QUEUE_ONE, "c", c -> ran.add("c"));
        queue.cancelAll("c");

        queue.setClient(client);
        queue.setClient(client);
        queue.runWhenReady(LocalClientQueue.Policy.QUEUE_ONE, "d", c -> ran.add(c == client ? "d" : "?"));

        assertEquals(asList("a2", "b", "d"), ran);
    }
}

package com.vallezo.informer.event;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

public class EventUtilsTest {

    @Test
    public void firedEventReachesOnlyListenersOfItsType() {
        final List<Object> got = new ArrayList<>();
        InformerEventListener listener = new InformerEventListener() {
            @Override
            public boolean handlesEvent(int type) {
                return type == 35;
            }

            @Override
            public void handleEvent(InformerEvent e) {
                got.add(e.details);
            }
        };
        EventManager.getInstance().registerListener(listener);
        EventUtils.fireEvent(35, "rejected");
        EventUtils.fireEvent(36, "other");
        EventManager.getInstance().removeListener(listener);
        EventUtils.fireEvent(35, "after removal");

        assertEquals(singletonList("rejected"), got);
    }
}

package com.vallezo.informer.tools.task;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TaskResultsBuilderTest {

    @Test
    public void successFollowsTheExceptionUnlessSet() {
        assertTrue(new TaskResultsBuilder<String>().setOutput("x").build().successful());
        TaskResults<Void> failed = new TaskResultsBuilder<Void>().setException(new Exception("db down")).build();
        assertFalse(failed.successful());
        assertEquals("db down", failed.getMessage());
        assertEquals("no org", new TaskResultsBuilder<Void>().setSuccessful(false)
                .setMessage("ignored").setFailureMessage("no org").build().getMessage());
    }
}

package com.vallezo.informer.tools.task;

import org.slf4j.Logger;

/**
 * Helpers for {@link TaskResults}.
 */
public class TaskUtils {

    /**
     * Logs the results' message as an error, with their exception if any.
     */
    public static void logError(TaskResults<?> results, Logger logger) {
        logger.error("Task failed: " + results.getMessage(), results.getException());
    }
}

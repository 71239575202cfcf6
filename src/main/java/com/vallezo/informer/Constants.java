package com.vallezo.informer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Framework-wide constants: the loggers of each area and transfer sizes.
 */
public class Constants {

    public static Logger INFORMER_APP_LOGGER = LoggerFactory.getLogger("informer.app");
    public static Logger INFORMER_XML_LOGGER = LoggerFactory.getLogger("informer.xml");
    public static Logger INFORMER_GCM_LOGGER = LoggerFactory.getLogger("informer.gcm");
    public static Logger INFORMER_ACTION_LOGGER = LoggerFactory.getLogger("informer.action");
    public static Logger INFORMER_DATA_LOGGER = LoggerFactory.getLogger("informer.data");

    /**
     * Bytes of a file sent to the server in one fragment.
     */
    public static int FILE_FRAGMENT_SIZE = 64 * 1024;
}

package com.vallezo.informer.service;

import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.model.FileTransferInfo;

/**
 * The calls a queued action makes on the server.
 */
public interface MaximoClient {

    void executeCommand(String commandName, long notificationId, String profileName, String xml) throws ISException;

    /**
     * Sends one Base64 fragment of a file and returns the file id the server gave it.
     */
    String sendFileFragment(FileTransferInfo info, String fragment, boolean complete, boolean compressed)
            throws ISException;
}

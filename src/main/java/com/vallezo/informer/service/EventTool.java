package com.vallezo.informer.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vallezo.informer.model.FileTransferAction;

import java.io.File;

/**
 * Broadcasts the progress of a file upload for the file-transfer queued-action type: EXECUTING when
 * it starts, UPDATED with the bytes sent and the total, SUCCESS when it is done.
 */
public class EventTool {

    public void fireEventUploadStart(QueueContext context, String profileName, File file) {
        fire(context, "EXECUTING", profileName, file, 0, 0);
    }

    public void fireEventUploadProgress(QueueContext context, String profileName, File file, int sent, int remaining) {
        fire(context, "UPDATED", profileName, file, sent, sent + remaining);
    }

    public void fireEventUploadFinish(QueueContext context, String profileName, File file) {
        fire(context, "SUCCESS", profileName, file, file.length(), file.length());
    }

    private void fire(QueueContext context, String event, String profileName, File file, long count, long target) {
        Intent intent = new Intent("vnd.com.vallezo.informer." + event)
                .setType("vnd.com.vallezo.informer.queuedaction.item/" + FileTransferAction.NAME)
                .putExtra("isinf_mxname", profileName)
                .putExtra("isinf_progress_count", count)
                .putExtra("isinf_progress_target", target);
        LocalBroadcastManager.getInstance(context.getContext()).sendBroadcast(intent);
    }
}

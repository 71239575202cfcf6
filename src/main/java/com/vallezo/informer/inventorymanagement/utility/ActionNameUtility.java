/*
 * Maps an action's fully qualified class name to the string resource used as its display name. The
 * comparison ignores case, the checks run in a fixed order and the first match wins. Names that
 * match no known action class give -1.
 */
package com.vallezo.informer.inventorymanagement.utility;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.model.AttachedDocumentDownloadAction;
import com.vallezo.informer.model.CatalogRefreshAction;
import com.vallezo.informer.model.FileDownloadAction;
import com.vallezo.informer.model.FileTransferAction;
import com.vallezo.informer.model.GCMPulseCheck;
import com.vallezo.informer.model.InstrumentationResponseAction;
import com.vallezo.informer.model.LogLevelResponseAction;
import com.vallezo.informer.model.LogRequestResponseAction;
import com.vallezo.informer.model.NotificationMetaDataAction;
import com.vallezo.informer.model.NotificationRefreshAction;
import com.vallezo.informer.model.PollAction;
import com.vallezo.informer.model.PushResponseAction;
import com.vallezo.informer.model.RegisterForPushAction;
import com.vallezo.informer.model.ScreenshotRequestResponseAction;
import com.vallezo.informer.model.SyncNotificationsAction;
import com.vallezo.informer.model.UnregisterForPushAction;
import com.vallezo.informer.model.WorkflowCommandAction;

public final class ActionNameUtility {

    private ActionNameUtility() {
    }

    /**
     * A null or unknown actionType matches nothing, since equalsIgnoreCase returns false for null,
     * and ends at -1. Example: "com.vallezo.informer.model.POLLACTION" still matches PollAction
     * because case is ignored.
     */
    public static final int getActionNameId(final String actionType) {
        if (PollAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.poll_action;
        if (NotificationMetaDataAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.meta_data_action;
        if (NotificationRefreshAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.refresh_notification_action;
        if (FileTransferAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.file_transfer;
        // AttachedDocumentDownloadAction and FileDownloadAction share the same file_download
        // label.
        if (AttachedDocumentDownloadAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.file_download;
        if (CatalogRefreshAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.catalog_refresh_action;
        if (FileDownloadAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.file_download;
        if (InstrumentationResponseAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.instrumentation_response_action;
        if (LogLevelResponseAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.log_level_request_action;
        if (LogRequestResponseAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.log_request_response;
        if (ScreenshotRequestResponseAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.send_screenshot_action;
        if (PushResponseAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.push_response_action;
        if (RegisterForPushAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.register_for_push_action;
        if (UnregisterForPushAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.unregister_for_push_action;
        if (WorkflowCommandAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.workflow_command_action;
        if (PollAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.poll_action;
        if (GCMPulseCheck.class.getName().equalsIgnoreCase(actionType))
            return R.string.gcm_pulsecheck_action;
        if (SyncNotificationsAction.class.getName().equalsIgnoreCase(actionType))
            return R.string.notification_sync_action;
        // -1 is not a resource id, so callers must check for it before passing the result to a
        // resource lookup.
        return -1;
    }
}

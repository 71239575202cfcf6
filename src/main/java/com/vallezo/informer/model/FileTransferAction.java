package com.vallezo.informer.model;

import com.vallezo.informer.Constants;
import com.vallezo.informer.Util;
import com.vallezo.informer.exc.ISContentException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.SourceException;
import com.vallezo.informer.exc.persist.FilePersistenceException;
import com.vallezo.informer.exc.persist.SqlPersistenceException;
import com.vallezo.informer.service.EventTool;
import com.vallezo.informer.service.QueueContext;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kobjects.base64.Base64;
import org.slf4j.Logger;

/**
 * Uploads a file one chunk per execution. The byte offset and completion flag are stored so the
 * transfer can resume after requeueing.
 */
@DatabaseTable(tableName = "filetransfer")
public class FileTransferAction extends BaseQueueableAction {
    public static final String NAME = "FILE_TRANSFER_ACTION";
    
    /**
     * Used with matches(), so the whole error message must fit this pattern.
     */
    private static final Pattern PATTERN_FILEID_INVALID = Pattern.compile("The file Id .* was not found");
    
    private static Logger actionLogger = Constants.INFORMER_ACTION_LOGGER;

    @DatabaseField(columnName = "fileid")
    private String fileId = null;
    
    @DatabaseField(columnName = "notificationid")
    private long notificationId = -1;
    
    @DatabaseField(columnName = "fragment")
    private int fragment = 0;
    
    @DatabaseField(columnName = "filename")
    private String fileName = null;
    
    @DatabaseField(columnName = "doctype")
    private String docType = "FILE";

    @DatabaseField(columnName = "description")
    private String description = null;
    
    @DatabaseField(columnName = "active")
    private boolean active = false;
    
    @DatabaseField(columnName = "complete")
    private boolean complete = false;

    @DatabaseField(columnName = "filepath")
    private String filePath = null;

    @DatabaseField(columnName = "attachobject")
    private String attachObject = null;

    @DatabaseField(columnName = "attachrecordid")
    private long attachRecordId = -1;

    @DatabaseField(columnName = "addfoldertotype")
    private boolean addFolderToType = true;

    @DatabaseField(columnName = "attachdoctype")
    private String attachDocType = null;

    @DatabaseField(columnName = "attachapp")
    private String attachApp = null;
    
    @DatabaseField(columnName = "profilename")
    private String profileName = null;

    @DatabaseField(columnName = "clientid")
    private String clientId = null;
    
    /**
     * Stored with the row so a resumed transfer reads the same chunk size.
     */
    @DatabaseField(columnName = "chunksize")
    private int chunkSize = Constants.FILE_FRAGMENT_SIZE;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public FileTransferAction() {
    }

    /**
     * Attach settings and chunkSize are not copied here; chunkSize keeps the default and attach
     * settings come from attachAfterTransfer().
     */
    public FileTransferAction(FileTransferInfo fileTransferInfo) {
        fileId = fileTransferInfo.getFileId();
        notificationId = fileTransferInfo.getNotificationId();
        fragment = fileTransferInfo.getFragment();
        fileName = fileTransferInfo.getFileName();
        docType = fileTransferInfo.getDocType();
        description = fileTransferInfo.getDescription();
        active = fileTransferInfo.isActive();
        filePath = fileTransferInfo.getFilePath();
        profileName = fileTransferInfo.getProfileName();
        clientId = fileTransferInfo.getClientId();
    }

    public String getFileId() {
        return fileId;
    }

    @Override
    public void onPreExecute(QueueContext context)
            throws ISException {
        super.onPreExecute(context);
        // The active flag is written to the database before execution starts.
        active = true;
        try {
            context.getInformerClient().getNotificationDao(getClass()).update(this);
        } catch (SQLException se) {
            throw new SqlPersistenceException("Failed to update 'active' status", se);
        }
    }

    @Override
    public boolean execute(QueueContext context)
            throws ISException {
        if (complete) {
            //There's literally nothing to do here. Complete the execution method's service.
            return true;
        }

        EventTool eventTool = new EventTool();
        FileTransferInfo fileTransferInfo = assembleFileTransferInfo();
        try {
            File transferFile = getFile();

            // The start event fires only at offset 0, including after shouldRequeueAfterError()
            // resets the offset.
            if (fragment == 0) {
                eventTool.fireEventUploadStart(context, profileName, transferFile);
            }

            if (!transferFile.exists()) {
                actionLogger.debug("The file {} at {} cannot be found, skipping file transfer.",
                        fileTransferInfo.getFileName(), filePath);
                throw new ISContentException("The file " + filePath + " cannot be found");
            }

            FileInputStream in = new FileInputStream(transferFile);
            try {
                // fragment is a byte offset, not a chunk index. Example: chunkSize 1000 and a
                // 2500-byte file give offsets 0, 1000, 2000; the last read returns 500 bytes and
                // marks the transfer complete at 2500. A 2000-byte file ends with an empty
                // fragment at offset 2000.
                long skipOut = in.skip(fragment);
                if (skipOut != fragment) {
                    throw new FilePersistenceException(String.format(Locale.US,
                            "Unable to seek %s to index %d to resume upload.", fileName, fragment));
                }
                byte[] transferBytes = new byte[chunkSize];
                int bytesRead = in.read(transferBytes);
                if (bytesRead < 0) {
                    //End of file already reached; send an empty final fragment.
                    bytesRead = 0;
                }

                byte[] fragmentBytes;
                boolean lastFragment = false;
                // Any short read marks the transfer complete.
                if (bytesRead < chunkSize) {
                    //Fewer bytes than a full chunk were read, so this is the last fragment.
                    //Flag is done, proceed with sending partially filled buffer.
                    lastFragment = true;
                    fragmentBytes = new byte[bytesRead];
                    System.arraycopy(transferBytes, 0, fragmentBytes, 0, bytesRead);
                } else {
                    fragmentBytes = transferBytes;
                }

                //Try to compress the chunk and send it off to maximo; the offset advances once it is sent.
                boolean compression = true;
                String fileOut;
                try {
                    // If compression fails, the chunk is sent as plain Base64 and the compression
                    // flag tells the server which form it received.
                    fileOut = Util.compressMessage(fragmentBytes);
                } catch (IOException ioe) {
                    fileOut = Base64.encode(fragmentBytes);
                    compression = false;
                }
                // The returned id is kept for later fragments and is parsed as the document id
                // after completion.
                fileId = context.getMaximoClientOrThrow().sendFileFragment(fileTransferInfo, fileOut, lastFragment, compression);
                fragment += bytesRead;
                complete = lastFragment;

                // available() stands in for the number of bytes left after this chunk.
                eventTool.fireEventUploadProgress(context, profileName, transferFile, fragment, in.available());
            } finally {
                //Close the stream gracefully.
                in.close();
            }
        } catch (IOException ioe) {
            //Was unable to buffer up file contents!
            throw new ISContentException(ioe);
        }
        return true;
    }

    @Override
    public boolean shouldRequeueAfterError(QueueContext context, Throwable error)
            throws ISException {
        // The superclass decision is overridden when the file id is rejected. Clearing the id and
        // offset restarts the upload from byte 0 under a new id.
        boolean shouldRequeue = super.shouldRequeueAfterError(context, error);
        if (error instanceof SourceException) {
            //Check for a bad file ID. If we see one, re-set our "file id" string.
            Matcher idInvalidMatcher = PATTERN_FILEID_INVALID.matcher(error.getMessage());
            if (idInvalidMatcher.matches()) {
                //Reset our file id handle.
                fileId = null;
                //Reset the fragment counter.
                fragment = 0;
                //File transfer will need to be requeued to set a new file info.
                shouldRequeue = true;
            }
        }
        return shouldRequeue;
    }

    @Override
    public void onPostExecute(QueueContext context)
            throws ISException {
        super.onPostExecute(context);
        this.active = false;
        //Only do the next several steps if the file transfer was completed.
        if (this.complete) {
            EventTool eventTool = new EventTool();
            //Inform the listeners that the file upload has completed.
            eventTool.fireEventUploadFinish(context, profileName, getFile());
            //We were complete, so check for any "attach" set values.
            if (this.attachObject != null) {
                final long parsedId;
                try {
                    // The id returned by the server must be numeric. A null id also fails here
                    // with NumberFormatException.
                    parsedId = Long.parseLong(this.fileId);
                } catch (NumberFormatException nfe) {
                    //Failed parse, throw exception.
                    throw new ISContentException("Could not parse document id " + this.fileId + " to a number");
                }

                if (actionLogger.isDebugEnabled()) {
                    actionLogger.debug("An object name has been specified, attempting to attach after transfer.");
                }

                // Attaching needs a positive record id and a profile. Otherwise success is only
                // logged.
                if ((this.attachRecordId > 0)&&(profileName!=null)) {
                    //We have a record and a profile. Attach the file.
                    AttachDocumentCommand attachCommand=new AttachDocumentCommand();
                    attachCommand.setProfileName(this.profileName);
                    attachCommand.setAddFolderToType(this.addFolderToType);
                    attachCommand.setApp(this.attachApp);
                    attachCommand.setDoctype(this.attachDocType);
                    attachCommand.setDocumentId(parsedId);
                    attachCommand.setRecordId(this.attachRecordId);
                    attachCommand.setObjectName(this.attachObject);
                    attachCommand.setClientid(clientId);
                    // The attach command is executed directly rather than queued.
                    context.getMaximoClientOrThrow().executeCommand(attachCommand.getName(), attachCommand.getNotificationId(), attachCommand.getProfileName(), attachCommand.getExecutionXml(context));
                }else{
                    // no record id or profile specified, nothing to attach
                    actionLogger.debug("Document upload of {} was successful." 
                            + " No doclink info specified for creation; Considering file upload complete.", fileName);
                }
            }
            actionLogger.debug("The file transfer of {} completed.", filePath);
        }
    }

    @Override
    public boolean shouldRequeueAfterExecution(QueueContext context)
            throws ISException {
        // The action is requeued until the last fragment is sent, so each execution uploads one
        // chunk.
        return super.shouldRequeueAfterExecution(context) || !complete;
    }

    private FileTransferInfo assembleFileTransferInfo() {
        FileTransferInfo fileTransferInfo = new FileTransferInfo();
        fileTransferInfo.setActive(active);
        fileTransferInfo.setDescription(description);
        fileTransferInfo.setDocType(docType);
        fileTransferInfo.setFileId(fileId);
        fileTransferInfo.setFileName(fileName);
        fileTransferInfo.setFilePath(filePath);
        fileTransferInfo.setFragment(fragment);
        fileTransferInfo.setNotificationId(notificationId);
        fileTransferInfo.setProfileName(this.profileName);
        fileTransferInfo.setClientId(this.clientId);

        return fileTransferInfo;
    }

    /**
     * @return A new file that represents the target file for this transfer.
     */
    private File getFile() {
        return new File(filePath);
    }

    /**
     * Allow a file transfer to attach the file it uploads to a given table in the underlying Maximo database.
     *
     * @param tableName    The table name to attach the target file to.
     * @param recordId     The id of the table record to attach the file to.
     * @param addFolder    Whether or not a folder with the same name as the {@code tableName} should be created in the
     *                     Maximo document filesystem.
     * @param documentType The "doctype" to specify for the document.
     * @param application  The application to attach the document through.
     */
    public void attachAfterTransfer(String tableName, long recordId, boolean addFolder, String documentType, String application) {
        // These values are only read in onPostExecute() once the transfer is complete and
        // attachObject is set.
        attachApp = application;
        attachDocType = documentType;
        attachObject = tableName;
        attachRecordId = recordId;
        addFolderToType = addFolder;
    }

    @Override
    public String getName() {
        return NAME;
    }
}

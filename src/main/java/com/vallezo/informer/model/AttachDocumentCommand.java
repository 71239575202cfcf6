package com.vallezo.informer.model;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerCommand;

/**
 * Links a file uploaded to the server to a record of the given object, as a document of the
 * given type.
 */
@InformerCommand(name = AttachDocumentCommand.COMMAND)
public class AttachDocumentCommand extends AbstractNotificationCommand {

    public static final String COMMAND = "ATTACHDOCUMENT";

    @InformerAttribute(name = "objectname")
    private String objectName;

    @InformerAttribute(name = "recordid")
    private Long recordId;

    @InformerAttribute(name = "documentid")
    private Long documentId;

    @InformerAttribute(name = "doctype")
    private String doctype;

    @InformerAttribute(name = "app")
    private String app;

    @InformerAttribute(name = "addfoldertotype")
    private Boolean addFolderToType;

    @InformerAttribute(name = "clientid")
    private String clientid;

    @Override
    public String getName() {
        return COMMAND;
    }

    public void setAddFolderToType(boolean addFolderToType) {
        this.addFolderToType = addFolderToType;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setDoctype(String doctype) {
        this.doctype = doctype;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }
}

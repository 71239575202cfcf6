/*
 * Holds one clientid/recordid pair from a receipt response; the client id is given directly or
 * parsed from its string form, and the record id stays null until set.
 */
package com.vallezo.informer.inventorymanagement.commands.handler;

import com.vallezo.informer.inventorymanagement.utility.CommandClientId;

/**
 * Response holds one clientid / recordid pair returned from a receipt command.
 */
public class Response {
    private CommandClientId clientid;
    private Long recordid;

    public CommandClientId getClientid() {
        return clientid;
    }

    public void setClientId(CommandClientId clientid) {
        this.clientid = clientid;
    }

    public void setClientId(String clientid) {
        this.clientid = new CommandClientId(clientid);
    }

    public Long getRecordid() {
        return recordid;
    }

    public void setRecordid(Long recordid) {
        this.recordid = recordid;
    }
}

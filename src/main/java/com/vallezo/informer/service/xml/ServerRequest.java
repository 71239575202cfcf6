package com.vallezo.informer.service.xml;

import java.util.Date;

/**
 * A request the server left for this device, such as sending its log.
 */
public class ServerRequest {
    private String type;
    private Date requestDate;


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public Date getRequestDate() {
        return requestDate;
    }


    public void setRequestDate(Date date) {
        this.requestDate = date;
    }
}

package com.vallezo.informer.model;

import java.util.Date;

/**
 * A resource (a configuration file and the like) the server keeps for a profile.
 */
public class ProfileResource {

    public long resourceId;
    public Date createDate;
    public String description;
    public String name;
    public String type;
    public int version;
    public String langcode;
}

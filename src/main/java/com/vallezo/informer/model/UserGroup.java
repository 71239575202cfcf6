package com.vallezo.informer.model;

/**
 * A security group the user belongs to.
 */
public class UserGroup {

    private final String groupname;

    public UserGroup(String groupname) {
        this.groupname = groupname;
    }

    public String getGroupname() {
        return groupname;
    }
}

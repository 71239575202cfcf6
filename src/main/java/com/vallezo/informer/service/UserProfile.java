package com.vallezo.informer.service;

import com.vallezo.informer.model.UserGroup;
import com.vallezo.informer.model.UserOption;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The signed-in user as the server describes them.
 */
public class UserProfile {

    public String displayName;

    private final Collection<UserOption> userOptions = new ArrayList<>();
    private final Collection<UserGroup> userGroups = new ArrayList<>();

    public Collection<UserOption> getUserOptions() {
        return userOptions;
    }

    public Collection<UserGroup> getUserGroups() {
        return userGroups;
    }
}

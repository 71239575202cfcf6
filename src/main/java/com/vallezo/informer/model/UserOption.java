package com.vallezo.informer.model;

/**
 * An option the user is granted within a profile.
 */
public class UserOption {

    private final String profilename;
    private final String optionname;

    public UserOption(String profilename, String optionname) {
        this.profilename = profilename;
        this.optionname = optionname;
    }

    public String getProfilename() {
        return profilename;
    }

    public String getOptionname() {
        return optionname;
    }
}

package com.vallezo.informer.model;

/**
 * A catalog registered with the client: its name and the profile it belongs to.
 */
public class Catalog {

    private final String profileName;
    private final String name;

    public Catalog(String profileName, String name) {
        this.profileName = profileName;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getProfileName() {
        return profileName;
    }
}

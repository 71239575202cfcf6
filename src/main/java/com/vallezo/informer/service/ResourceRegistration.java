package com.vallezo.informer.service;

/**
 * A profile resource the client downloads at sign-in, e.g. the APP_CONFIG of a profile. A
 * registered resource the server does not have is skipped; its local path is then null.
 */
public class ResourceRegistration {

    private final String profile;
    private final String resourceName;

    public ResourceRegistration(String profile, String resourceName) {
        this.profile = profile;
        this.resourceName = resourceName;
    }

    public String getProfile() {
        return profile;
    }

    public String getResourceName() {
        return resourceName;
    }
}

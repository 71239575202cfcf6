package com.vallezo.informer.service;

/**
 * The profile resources downloaded from the server, kept as local files.
 */
public interface ProfileResourceLibrary {

    /**
     * Returns the local file path of a downloaded resource, or null when it was not downloaded.
     */
    String getLocalPathForResource(String resourceName, String profileName);
}

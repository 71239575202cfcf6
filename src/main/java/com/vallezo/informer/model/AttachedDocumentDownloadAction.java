package com.vallezo.informer.model;

/**
 * A kind of framework job known here only by its class name, which the queue screen turns into a
 * label (ActionNameUtility).
 */
public class AttachedDocumentDownloadAction {
}

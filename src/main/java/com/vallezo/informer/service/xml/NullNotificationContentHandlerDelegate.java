package com.vallezo.informer.service.xml;

/**
 * A delegate for relationships nobody wants: it builds no objects.
 */
public class NullNotificationContentHandlerDelegate extends NotificationContentHandlerDelegate {

    @Override
    public void createNewObject(String objectType, long recordId) {
    }


    @Override
    public NotificationContentHandlerDelegate getDelegateForRelationship(String relationshipName) {
        return this;
    }


    @Override
    public void setAttribute(String attributeName) {
    }
}

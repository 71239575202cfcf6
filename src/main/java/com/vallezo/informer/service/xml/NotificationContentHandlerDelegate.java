package com.vallezo.informer.service.xml;

import com.vallezo.informer.model.NotificationContent;
import com.vallezo.informer.service.InformerClient;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the objects of one level of a notification for {@link DelegatingNotificationContentHandler}:
 * each object with its attributes, and, through a delegate of its own for each relationship, the
 * objects the relationship holds.
 */
public class NotificationContentHandlerDelegate extends DefaultHandler {
    /** The client the content is for */
    public InformerClient client;

    /** The object whose relationship this delegate's objects belong to, if any */
    protected NotificationContent parentObject;

    private NotificationContent currentObject;
    private final StringBuilder currentText = new StringBuilder();


    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        currentText.setLength(0);
    }


    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        currentText.append(ch, start, length);
    }


    public void createNewObject(String objectType, long recordId) {
        currentObject = new NotificationContent(objectType, recordId);
    }


    /**
     * @return The delegate that builds the objects of the relationship, or null to skip them
     */
    public NotificationContentHandlerDelegate getDelegateForRelationship(String relationshipName) {
        return new NotificationContentHandlerDelegate();
    }


    public NotificationContent getParentObjectForRelationship(String relationshipName) {
        return currentObject;
    }


    public void setParentObject(NotificationContent parent) {
        this.parentObject = parent;
    }


    public NotificationContent getCurrentObject() {
        return currentObject;
    }


    public void setCurrentObject(NotificationContent object) {
        this.currentObject = object;
    }


    public void addObjectToRelationship(NotificationContent object, String relationshipName) {
        currentObject.addToRelationship(relationshipName, object);
    }


    /**
     * Called when the current object's element ends.
     */
    public void completeObject() {
    }


    /**
     * Sets the text of the attribute element that just ended on the current object.
     */
    public void setAttribute(String attributeName) {
        currentObject.attributes.put(attributeName, currentText.toString().trim());
    }


    /**
     * Called when the relationship element this delegate serves ends.
     */
    public void relationshipComplete(String relationshipName) {
    }
}

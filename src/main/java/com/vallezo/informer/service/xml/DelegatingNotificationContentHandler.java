package com.vallezo.informer.service.xml;

import com.vallezo.informer.Constants;
import com.vallezo.informer.model.NotificationContent;

import java.util.Stack;

import org.slf4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The <code>NotificationContentHandler</code> subclass that delegates to
 * a {@link NotificationContentHandlerDelegate} implementation.
 */
public class DelegatingNotificationContentHandler extends NotificationContentHandler {
    /** An instance of the logger to use for logging from this class */
    public static final Logger LOGGER = Constants.INFORMER_XML_LOGGER;

    /** The current attribute name */
    private String currentAttributeName;

    /** The current 1:many relationship object name being processed */
    private String currentRelationshipName;

    /** The empty/null delegate */
    private static NullNotificationContentHandlerDelegate nullDelegate = new NullNotificationContentHandlerDelegate();

    /** The stack of delegates */
    private Stack<NotificationContentHandlerDelegate> delegateStack = new Stack<>();

    /** The stack of relationship names */
    private Stack<String> relationshipNameStack = new Stack<>();

    /** The default/current delegate */
    private NotificationContentHandlerDelegate currentDelegate;


    /**
     * Constructor
     * @param currentDelegate    The initial delegate to use
     */
    public DelegatingNotificationContentHandler(NotificationContentHandlerDelegate currentDelegate) {
        // The client is not available here; it is copied onto each delegate the first time that
        // delegate sees an element.
        this.currentDelegate = currentDelegate;
    }


    /** {@inheritDoc} */
    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
        super.startElement(uri, name, qName, atts);
        // For a relationship element this call reaches the outer delegate, and the new inner
        // delegate gets the same element again after the swap below.
        currentDelegate.startElement(uri, name, qName, atts);

        // Set the client for the current delegate, if not done already...
        if (currentDelegate.client == null) {
            currentDelegate.client = this.client;
        }

        if ("object".equals(name)) {
            // Starting an object...figure out what it is and how to process it
            String objType = atts.getValue("name");
            // A missing or non-numeric recordid throws NumberFormatException, which is not a
            // SAXException.
            long objId = Long.parseLong(atts.getValue("recordid"));
            currentDelegate.createNewObject(objType, objId);
        }
        else if ("attribute".equals(name)) {
            currentAttributeName = atts.getValue("name");
        }
        else if ("relationship".equals(name)) {
            // Put the current delegate on the stack and get a new delegate.  As we get to the end of an
            // <object> element, add the object to the appropriate delegate
            if (currentRelationshipName != null) {
                // Only nested names are pushed, so with relationship depth n there are n delegates
                // stacked and n-1 names stacked, and currentRelationshipName holds the innermost
                // name.
                relationshipNameStack.push(currentRelationshipName);
            }
            currentRelationshipName = atts.getValue("name");

            // Get a new delegate for the new relationship/object
            NotificationContentHandlerDelegate newDelegate = currentDelegate.getDelegateForRelationship(currentRelationshipName);
            if (newDelegate == null) {
                // The null delegate is static, so every handler instance shares it, including the
                // parent object set on it below.
                newDelegate = nullDelegate;
            }

            // The parent object must come from the outer delegate before it is replaced.
            newDelegate.setParentObject(currentDelegate.getParentObjectForRelationship(currentRelationshipName));
            delegateStack.push(currentDelegate);
            currentDelegate = newDelegate;

            // Now that we are set up with a new delegate, we can send the startElement to the delegate
            currentDelegate.startElement(uri, name, qName, atts);
        }
    }


    /** {@inheritDoc} */
    @Override
    public void endElement(String uri, String name, String qName) throws SAXException {
        super.endElement(uri, name, qName);

        if ("object".equals(name)) {
            if (currentDelegate != null) {
                // An empty stack means the object is outside any relationship; if there are
                // several top-level objects, the last one wins.
                if (delegateStack.size() == 0) {
                    // There was no relationship -- the content is for a top-level object.  Return it.
                    notificationContent = currentDelegate.getCurrentObject();
                }
                else {
                    // Add this object as a child of the parent object in the parent delegate
                    NotificationContentHandlerDelegate parentDelegate = delegateStack.peek();
                    NotificationContent nc = currentDelegate.getCurrentObject();
                    if (nc != null) {
                        // The child goes to the enclosing delegate under the innermost
                        // relationship name, which is still current here.
                        parentDelegate.addObjectToRelationship(nc, currentRelationshipName);
                    }
                    else {
                        LOGGER.error(String.format("The element corresponding to relationship '%1$s' is ending, but the corresponding delegate has not created an object. Please re-evaluate your configuration for relationship '%1$s'.", currentRelationshipName));
                    }
                }

                // Tell the current delegate that the object is complete
                currentDelegate.completeObject();

                // The object is complete -- clear it
                currentDelegate.setCurrentObject(null);
            }
        }
        else if ("attribute".equals(name)) {
            // This runs at the end tag, so all character data for the attribute has already
            // reached the delegate.
            currentDelegate.setAttribute(currentAttributeName);
            currentAttributeName = null;
        }
        else if ("relationship".equals(name)) {
            // Tell the current delegate the relationship is complete
            currentDelegate.relationshipComplete(currentRelationshipName);

            // Tell the current delegate the element is now done
            currentDelegate.endElement(uri, name, qName);

            // Retrieve the delegate from the stack
            currentDelegate = delegateStack.pop();

            // Get the next relationship name from the stack, if there is one
            // There will be one if nested relationships
            if (!relationshipNameStack.isEmpty()) {
                // This restores the enclosing relationship name, so later objects attach to the
                // right relationship.
                currentRelationshipName = relationshipNameStack.pop();
            }
            else {
                currentRelationshipName = null;
            }
        }

        // Tell the current delegate the element is now done
        currentDelegate.endElement(uri, name, qName);
    }


    /** {@inheritDoc} */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        currentDelegate.characters(ch, start, length);
    }
}

/*
 * Parses an image-fetch command response with SAX, keeping the image library id, MIME type, blob
 * text and referenced object type, then stores the image and announces it with local broadcasts.
 * endElement must have seen every element before processResponse runs, since processResponse reads
 * the fields it filled. The object returned by getClient is cast to an Android Context for storage
 * and broadcasting.
 */
package com.vallezo.informer.inventorymanagement.commands.handler;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vallezo.informer.event.MimeTypes;
import com.vallezo.informer.inventorymanagement.utility.ImgMgr;
import com.vallezo.informer.service.xml.NotificationCommandResponseHandler;

import java.io.IOException;

import org.xml.sax.SAXException;

public class ImageFetchHandler extends NotificationCommandResponseHandler {

    /**
     * Set by endElement as each matching element closes; if an element repeats, the later value
     * overwrites the earlier one.
     */
    Long imgLibId;
    String blob;
    String mimeType;
    String refObject;
    Long refObjectId;

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Matching uses the local name, so a namespace prefix in qName does not change which field
        // is set; any other element is passed to the parent handler.
        switch(localName) {
            case "imglibid":
                imgLibId = getCurrentLong();
                break;
            case "refobject":
                refObject = getCurrentText();
                break;
            case "mimetype":
                mimeType = getCurrentText();
                break;
            case "blob":
                blob = getCurrentText();
                break;
            case "refobjectid":
                refObjectId = getCurrentLong();
                break;
            default:
                super.endElement(namespaceURI, localName, qName);
        }
    }

    @Override
    public void processResponse() {

        // With no image content there is nothing to save, so no broadcast of either kind is sent.
        if(null == blob)
            return;

        @SuppressWarnings("unchecked")
        Context c = (Context)getClient();

        try {

            // save the image to the local library for use later
            ImgMgr.get().saveToLocalImgLib(c, imgLibId, mimeType, blob);

            // Putting the constant first keeps a missing refobject element (null) from throwing;
            // such images get only the success broadcast.
            if ("ITEM".equals(refObject)) {

                // for item images broadcast the update
                Intent in = new Intent("vnd.com.vallezo.informer.UPDATED");
                in.setType(MimeTypes.forCatalogDir("IIMFRAMEWORK", "ITEM"));
                LocalBroadcastManager.getInstance(c).sendBroadcast(in);
            }

            // in any case send a success
            Intent inSuccess = new Intent("vnd.com.vallezo.informer.SUCCESS");
            inSuccess.setType(MimeTypes.forAnyNotificationDir());
            LocalBroadcastManager.getInstance(c).sendBroadcast(inSuccess);

        } catch(IOException iox) {
            // processResponse declares no checked exceptions, so the IOException is wrapped;
            // neither broadcast is sent when the save fails.
            throw new RuntimeException("could not update image", iox);
        }
    }
}

/*
 * Collects profile resources from a SAX stream: a "resources" start tag begins a fresh list, each
 * "resource" start tag opens a ProfileResource keyed by its resourceid, child end tags fill its
 * fields from their text, and the closing "resource" tag appends it.
 */
package com.vallezo.informer.service.xml;

import com.vallezo.informer.model.ProfileResource;

import java.util.ArrayList;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ProfileResourceListHandler extends BodyHandler {
    public ArrayList<ProfileResource> profileResources = null;
    /**
     * Filled as each resource starts and not cleared with a new list; as a set, a repeated id is
     * kept once.
     */
    public HashSet<Long> resourceIds = new HashSet<>();

    private ProfileResource currentResource = null;


    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        super.startElement(uri, localName, qName, attrs);

        // Start tags match case-sensitively, unlike the case-insensitive end-tag checks below.
        if (localName.equals("resources")) {
            profileResources = new ArrayList<>();
        }
        else if (localName.equals("resource")) {
            currentResource = new ProfileResource();
            // Long.parseLong throws NumberFormatException when resourceid is absent or not
            // numeric.
            currentResource.resourceId = Long.parseLong(attrs.getValue("resourceid"));

            this.resourceIds.add(currentResource.resourceId);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Fields are set only while a resource is open, so same-named elements elsewhere are
        // ignored.
        if (currentResource != null) {
            if (localName.equalsIgnoreCase("createdate")) {
                currentResource.createDate = getCurrentDate();
            }
            else if (localName.equalsIgnoreCase("description")) {
                currentResource.description = getCurrentText();
            }
            else if (localName.equalsIgnoreCase("name")) {
                currentResource.name = getCurrentText();
            }
            else if (localName.equalsIgnoreCase("type")) {
                currentResource.type = getCurrentText();
            }
            else if (localName.equalsIgnoreCase("version")) {
                currentResource.version = getCurrentInteger();
            }
            else if (localName.equalsIgnoreCase("langcode")) {
                currentResource.langcode = getCurrentText();
            }
            else if (localName.equalsIgnoreCase("resource")) {
                // Needs an earlier "resources" start tag to have created the list.
                profileResources.add(currentResource);
                currentResource = null;
            }
        }
    }

}

package com.vallezo.informer.service.xml;

import com.vallezo.informer.Util;

import java.util.Date;

/**
 * An XML attribute of a parsed element, with its value read as the type wanted.
 */
public class AttrValue {
    private final String attrName;
    private final String value;


    public AttrValue(String attrName, String value) {
        this.attrName = attrName;
        this.value = value;
    }


    public String getAttrName() {
        return attrName;
    }


    public String asString() {
        return value;
    }


    /**
     * @return true for "true", "1" or "Y", false for "false", "0" or "N" (any case), else the
     *         default value
     */
    public boolean asBooleanPrimitive(boolean defaultValue) {
        switch (value == null ? "" : value.toLowerCase()) {
            case "true":
            case "1":
            case "y":
                return true;
            case "false":
            case "0":
            case "n":
                return false;
            default:
                return defaultValue;
        }
    }


    /**
     * @return The value as an ISO-8601 date, or null if it is none
     */
    public Date asDate() {
        return Util.parseISO8601DateString(value);
    }
}

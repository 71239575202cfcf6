/*
 * Turns a login response into a LoginResult: the constructors hand the element name "session" to
 * GeneralParser, instantiateTargetObject supplies the empty result, and handleAttribute fills its
 * fields from each attribute by name.
 */
package com.vallezo.informer.service.xml;

import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.model.LoginResult;

import java.util.Date;

/**
 * Class that handles a login response.
 */
public class LoginHandler extends GeneralParser<LoginResult> {
    private static final String SESSION = "session";
    private Date serverTime = null;


    public LoginHandler() throws ISException {
        super(SESSION);
    }


    public LoginHandler(ObjectParser.ParseCallbacks<LoginResult> callbacks) throws ISException {
        super(SESSION, callbacks);
    }


    @Override
    public LoginResult instantiateTargetObject() {
        return new LoginResult();
    }


    @Override
    protected void handleAttribute(LoginResult result, AttrValue attr) {
        // Names are lowercased before matching, so "ServerTime" and "servertime" reach the same
        // case; names with no case are ignored.
        switch (attr.getAttrName().toLowerCase()) {
            case "sessionid":
                result.sessionId = attr.asString();
                break;
            case "authenticated":
                result.authenticated = attr.asBooleanPrimitive(false);
                break;
            case "expires":
                result.expires = attr.asDate();
                break;
            case "errorcode":
                result.errorCode = attr.asString();
                break;
            case "servererrormessage":
                result.errorMessage = attr.asString();
                break;
            case "initialdevicelogin":
                result.initialdevicelogin = attr.asBooleanPrimitive(false);
                break;
            case "servertime":
                this.serverTime = attr.asDate();

                // Set the difference between servertime and system time
                if (this.serverTime != null) {
                    // Milliseconds of local clock minus server clock: a device reading 10:00:05
                    // when the server sent 10:00:00 gives 5000, positive when the device runs
                    // ahead.
                    result.serverTimeOffset = new Date().getTime() - this.serverTime.getTime();
                }
                break;
        }
    }
}

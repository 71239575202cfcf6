package com.vallezo.informer.model;

import java.util.Date;

/**
 * The server's answer to a login: the session, or why there is none.
 */
public class LoginResult {

    public String sessionId;
    public boolean authenticated;
    public Date expires;
    public String errorCode;
    public String errorMessage;
    public boolean initialdevicelogin;

    /**
     * Device time minus server time, in milliseconds.
     */
    public long serverTimeOffset;
}

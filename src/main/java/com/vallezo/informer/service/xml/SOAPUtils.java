package com.vallezo.informer.service.xml;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vallezo.informer.event.EventUtils;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISSoapResponseException;
import com.vallezo.informer.service.UnauthorizedException;
import com.vallezo.informer.service.network.HttpClientTransport;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility class used to perform some common SOAP functions
 */
public class SOAPUtils {

    public static void parse(String responseBody, ContentHandler handler) throws ISException {
        XmlUtils.parse(responseBody, handler);
    }


    /**
     * Executes a SOAP request.
     *
     * @param context            The android application contexts
     * @param httpClient         The http client object
     * @param soapAction         The soap action to execute
     * @param request            The soap object to send as the request
     *
     * @throws ISException
     */
    public static void call(Context context, HttpClientTransport httpClient,
                            String soapAction,
                            SoapSerializationEnvelope request)
            throws ISException
    {
        // The response is discarded; faults and authorization failures still propagate.
        callForResponse(context, httpClient, soapAction, request);
    }


    /**
     * Executes a SOAP request.
     *
     * @param context            The android application contexts
     * @param httpClient         The http client object
     * @param soapAction         The soap action to execute
     * @param request            The soap object to send as the request
     *
     * @return  The SOAP response object
     *
     * @throws ISException
     */
    public static Object callForResponse(Context context, HttpClientTransport httpClient,
                                         String soapAction,
                                         SoapSerializationEnvelope request)
            throws ISException
    {
        try {
            httpClient.call(soapAction, request);
            // The response is read from the envelope that was just sent, because the call fills it
            // in place.
            return request.getResponse();
        }
        catch (SoapFault ex) {
            throw new ISSoapResponseException(ex);
        }
        catch (UnauthorizedException unex) {
            // Broadcast an unauthorized exception to the application.
            EventUtils.fireEvent(35, unex.getErrorDetails());

            // Both broadcasts use LocalBroadcastManager, so they stay inside this app's process.
            // The first announces the rejection; the second carries the exception to receivers of
            // the session FAIL action.
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(
                            new Intent("vnd.com.vallezo.informer.AUTH_REJECTED").setType("vnd.com.vallezo.informer.session/*")
                    );

            // Broadcast failure intent to kill things off
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(
                            new Intent()
                                    .setType("vnd.com.vallezo.informer.session/remote")
                                    .setAction("vnd.com.vallezo.informer.FAIL")
                                    .putExtra("isinf_error", unex)
                    );

            // The exception is rethrown after notifying, so the caller's flow still aborts.
            throw unex;
        }
    }


    /**
     * Executes a SOAP request and parses the SOAP response into the handler object.
     *
     * @param context            The android application context
     * @param httpClient         The http client object
     * @param soapAction         The soap action to execute
     * @param request            The soap object to send as the request
     * @param handler            The SAX handler to parse the response into
     *
     * @return  True if a response was received and parsed, false otherwise
     *
     * @throws ISException
     */
    public static boolean callAndParse(Context context, HttpClientTransport httpClient,
                                       String soapAction,
                                       SoapSerializationEnvelope request,
                                       DefaultHandler handler)
            throws ISException
    {
        Object response = callForResponse(context, httpClient, soapAction, request);
        if (response != null) {
            // The response's string form is parsed as the XML document.
            String resp = response.toString();
            parse(resp, handler);

            return true;
        }

        // A null response is reported as false, without parsing anything.
        return false;
    }


    public static <T> T callAndParseIntoModel(Context context, HttpClientTransport httpClient,
                                              String soapAction,
                                              SoapSerializationEnvelope request,
                                              DataAcccumulatingHandler<T> handler)
            throws ISException
    {
        Object response = callForResponse(context, httpClient, soapAction, request);
        if (response != null) {
            String resp = response.toString();
            parse(resp, handler);

            // A null result can come from the handler itself even though a response arrived.
            return handler.getResult();
        }
        else {
            // Unlike the Optional variant, a missing response is treated as an error here.
            throw new ISSoapResponseException(soapAction, "No SOAP response");
        }
    }


    public static <T> T callAndParseIntoModelOptional(Context context, HttpClientTransport httpClient,
                                                      String soapAction,
                                                      SoapSerializationEnvelope request,
                                                      DataAcccumulatingHandler<T> handler)
            throws ISException
    {
        Object response = callForResponse(context, httpClient, soapAction, request);
        if (response != null) {
            String resp = response.toString();
            parse(resp, handler);

            return handler.getResult();
        }

        // null here cannot be told apart from a handler that produced a null result.
        return null;
    }

}

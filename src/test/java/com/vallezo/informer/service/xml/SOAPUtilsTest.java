package com.vallezo.informer.service.xml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.vallezo.informer.exc.ISSoapResponseException;
import com.vallezo.informer.service.UnauthorizedException;
import com.vallezo.informer.service.network.HttpClientTransport;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * SOAP calls through the HTTP transport against a server answer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SOAPUtilsTest {
    private static final String ENV_START = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>";
    private static final String ENV_END = "</soapenv:Body></soapenv:Envelope>";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private HttpClientTransport transport;
    private int status;
    private String answer;
    private String soapAction;
    private String request;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/informer/soap", exchange -> {
            soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            request = body.toString(UTF_8);
            byte[] out = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        transport = new HttpClientTransport("http://127.0.0.1:" + server.getAddress().getPort() + "/informer/soap");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static SoapSerializationEnvelope envelope(String operation, String sessionId) {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(new SoapObject("urn:vallezo:informer", operation)
                .addProperty("sessionid", sessionId).addProperty("deviceid", null));
        return envelope;
    }

    private void answer(int status, String body) {
        this.status = status;
        this.answer = ENV_START + body + ENV_END;
    }

    @Test
    public void resultIsParsedAndAVoidAnswerIsNone() throws Exception {
        answer(200, "<inf:LoginResponse xmlns:inf=\"urn:vallezo:informer\"><return>"
                + "&lt;session sessionid=\"s1\" authenticated=\"true\"/&gt;</return></inf:LoginResponse>");
        SoapSerializationEnvelope login = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        login.setOutputSoapObject(new SoapObject("urn:vallezo:informer", "Login")
                .addProperty("username", "WILSON").addProperty("password", "a<b"));
        assertEquals("s1", SOAPUtils.callAndParseIntoModel(context, transport,
                "urn:vallezo:informer/Login", login, new LoginHandler()).sessionId);
        assertEquals("\"urn:vallezo:informer/Login\"", soapAction);
        assertTrue(request, request.contains("<v:Body><n0:Login xmlns:n0=\"urn:vallezo:informer\">"
                + "<username>WILSON</username><password>a&lt;b</password></n0:Login></v:Body>"));

        answer(200, "<inf:LogoutResponse xmlns:inf=\"urn:vallezo:informer\"/>");
        assertFalse(SOAPUtils.callAndParse(context, transport, "urn:vallezo:informer/Logout",
                envelope("Logout", "s1"), new FaultHandler()));
        assertTrue(request, request.contains("<n0:Logout xmlns:n0=\"urn:vallezo:informer\"><sessionid>s1</sessionid></n0:Logout>"));
    }

    @Test
    public void faultBecomesSoapResponseException() throws Exception {
        answer(500, "<soapenv:Fault><faultcode>soapenv:Server</faultcode>"
                + "<faultstring>Balance not found</faultstring>"
                + "<detail><Exception>BALANCE_NOT_FOUND</Exception></detail></soapenv:Fault>");
        try {
            SOAPUtils.call(context, transport, "urn:vallezo:informer/ExecuteCommand", envelope("ExecuteCommand", "s1"));
            fail();
        }
        catch (ISSoapResponseException e) {
            assertEquals("Balance not found", e.getMessage());
            assertEquals("BALANCE_NOT_FOUND", ((SoapFault) e.getCause()).detail);
        }
    }

    @Test
    public void rejectedSessionRaisesAuthRejected() throws Exception {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter("vnd.com.vallezo.informer.AUTH_REJECTED");
        filter.addDataType("vnd.com.vallezo.informer.session/*");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        answer(401, "<soapenv:Fault><faultcode>soapenv:Client</faultcode>"
                + "<faultstring>Session is not valid or has expired</faultstring>"
                + "<detail><Exception>UNAUTHORIZED</Exception></detail></soapenv:Fault>");
        try {
            SOAPUtils.call(context, transport, "urn:vallezo:informer/GetUserProfile", envelope("GetUserProfile", "old"));
            fail();
        }
        catch (UnauthorizedException e) {
            assertEquals("UNAUTHORIZED", e.getErrorDetails());
        }
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
    }
}

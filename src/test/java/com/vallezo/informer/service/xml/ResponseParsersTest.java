package com.vallezo.informer.service.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallezo.informer.model.LoginResult;
import com.vallezo.informer.model.NotificationContent;
import com.vallezo.informer.model.ProfileResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The server's documents as the first-commit parsers read them.
 */
public class ResponseParsersTest {

    @Test
    public void loginReadsTheSessionAndAFailure() throws Exception {
        List<LoginResult> parsed = new ArrayList<>();
        LoginHandler handler = new LoginHandler(parsed::add);
        XmlUtils.parse("<session sessionid=\"6f1c\" authenticated=\"true\" initialdevicelogin=\"true\""
                + " expires=\"2024-05-01T17:00:00.000Z\" servertime=\"2024-05-01T09:00:00.000Z\"/>", handler);
        LoginResult session = handler.getResult();
        assertEquals(1, parsed.size());
        assertEquals("6f1c", session.sessionId);
        assertTrue(session.authenticated && session.initialdevicelogin);
        assertEquals(1714582800000L, session.expires.getTime());
        assertEquals(new Date().getTime() - 1714554000000L, session.serverTimeOffset, 60000);

        LoginHandler failed = new LoginHandler();
        XmlUtils.parse("<session authenticated=\"false\" errorcode=\"INVALID_CREDENTIALS\""
                + " servererrormessage=\"Invalid user name or password\"/>", failed);
        assertFalse(failed.getResult().authenticated);
        assertEquals("INVALID_CREDENTIALS", failed.getResult().errorCode);
        assertEquals("Invalid user name or password", failed.getResult().errorMessage);
    }

    @Test
    public void faultKeepsTheNestedExceptionText() throws Exception {
        FaultHandler handler = new FaultHandler();
        XmlUtils.parse("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<soapenv:Fault><faultcode>soapenv:Server</faultcode>"
                + "<faultstring>psdi.Foo; nested exception is: Balance not found</faultstring>"
                + "<detail><Exception>BALANCE_NOT_FOUND</Exception></detail>"
                + "</soapenv:Fault></soapenv:Body></soapenv:Envelope>", handler);
        assertTrue(handler.isSoapFault());
        assertEquals("Balance not found", handler.getFaultString());
        assertEquals("BALANCE_NOT_FOUND", handler.getException());
    }

    @Test
    public void resourceListReadsEachResource() throws Exception {
        ProfileResourceListHandler handler = new ProfileResourceListHandler();
        XmlUtils.parse("<resources><resource resourceid=\"1\"><name>APP_CONFIG</name><type>JSON</type>"
                + "<version>3</version><createdate>2024-05-01T00:00:00.000Z</createdate>"
                + "<description>IIM application configuration</description><langcode>EN</langcode></resource>"
                + "<resource resourceid=\"2\"><name>ZPL_CONFIG</name><version>1</version></resource></resources>", handler);
        assertEquals(2, handler.profileResources.size());
        ProfileResource app = handler.profileResources.get(0);
        assertEquals(1, app.resourceId);
        assertEquals("APP_CONFIG", app.name);
        assertEquals("JSON", app.type);
        assertEquals(3, app.version);
        assertEquals(1714521600000L, app.createDate.getTime());
        assertEquals("IIM application configuration", app.description);
        assertEquals("EN", app.langcode);
        assertEquals("ZPL_CONFIG", handler.profileResources.get(1).name);
    }

    @Test
    public void serverRequestsCarryTypeAndDate() throws Exception {
        ServerRequestHandler handler = new ServerRequestHandler();
        XmlUtils.parse("<serverrequests><serverrequest type=\"LOG\"><requestdate>2024-05-01T09:00:00.000Z</requestdate>"
                + "</serverrequest><serverrequest type=\"LOGLEVEL\"/></serverrequests>", handler);
        List<ServerRequest> requests = new ArrayList<>(handler.getRequests());
        assertEquals(2, requests.size());
        assertEquals("LOG", requests.get(0).getType());
        assertEquals(1714554000000L, requests.get(0).getRequestDate().getTime());
        assertEquals("LOGLEVEL", requests.get(1).getType());
        assertNull(requests.get(1).getRequestDate());
    }

    @Test
    public void notificationBuildsObjectsOfARelationship() throws Exception {
        DelegatingNotificationContentHandler handler =
                new DelegatingNotificationContentHandler(new NotificationContentHandlerDelegate());
        XmlUtils.parse("<object name=\"IIMFRAMEWORK\" recordid=\"123\"><attribute name=\"DESCRIPTION\">Pump</attribute>"
                + "<relationship name=\"LINES\"><object name=\"LINE\" recordid=\"124\"><attribute name=\"QTY\">1.0</attribute></object>"
                + "<object name=\"LINE\" recordid=\"125\"/></relationship>"
                + "<attribute name=\"STATUS\">OPEN</attribute></object>", handler);
        NotificationContent top = handler.getResult();
        assertEquals("IIMFRAMEWORK", top.name);
        assertEquals(123, top.recordId);
        assertEquals("Pump", top.attributes.get("DESCRIPTION"));
        assertEquals("OPEN", top.attributes.get("STATUS"));
        List<NotificationContent> lines = top.relationships.get("LINES");
        assertEquals(2, lines.size());
        assertEquals(124, lines.get(0).recordId);
        assertEquals("1.0", lines.get(0).attributes.get("QTY"));
        assertEquals(125, lines.get(1).recordId);
    }
}

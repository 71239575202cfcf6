package com.vallezo.informer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.dao.Dao;
import com.vallezo.informer.Constants;
import com.vallezo.informer.Util;
import com.vallezo.informer.data.CatalogHelper;
import com.vallezo.informer.data.NotificationHelper;
import com.vallezo.informer.data.ObjectMapper;
import com.vallezo.informer.event.MimeTypes;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISPersistenceException;
import com.vallezo.informer.exc.ISReadyStateException;
import com.vallezo.informer.exc.ISSoapResponseException;
import com.vallezo.informer.exc.SourceException;
import com.vallezo.informer.model.CatalogRefreshAction;
import com.vallezo.informer.model.CommandAction;
import com.vallezo.informer.model.FileTransferInfo;
import com.vallezo.informer.model.LoginResult;
import com.vallezo.informer.model.NotificationCommand;
import com.vallezo.informer.model.ProfileResource;
import com.vallezo.informer.model.PushResponseAction;
import com.vallezo.informer.model.QueueableAction;
import com.vallezo.informer.model.SyncNotificationsAction;
import com.vallezo.informer.model.UserGroup;
import com.vallezo.informer.model.UserOption;
import com.vallezo.informer.service.network.HttpClientTransport;
import com.vallezo.informer.service.xml.DelegatingNotificationContentHandler;
import com.vallezo.informer.service.xml.HandlerFactory;
import com.vallezo.informer.service.xml.LoginHandler;
import com.vallezo.informer.service.xml.NotificationCommandResponseHandler;
import com.vallezo.informer.service.xml.NotificationContentHandlerDelegate;
import com.vallezo.informer.service.xml.ProfileResourceListHandler;
import com.vallezo.informer.service.xml.SOAPUtils;
import com.vallezo.informer.service.xml.ServerRequest;
import com.vallezo.informer.service.xml.ServerRequestHandler;
import com.vallezo.informer.service.xml.catalog.CatalogDataHandler;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.slf4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Android service that is the app's {@link InformerClient}: the session with the Informer
 * server (SOAP 1.1 on the URL of the Informer preference {@value #PREF_SERVER_URL}), the catalog
 * and notification databases, the catalogs a subclass registers and their paged download, the
 * profile resources, and the queue of actions, to which it is also the {@link MaximoClient}.
 * <p>
 * Subclasses declare their profile through the hooks: {@link #registerCatalogs()},
 * {@link #registerNotificationsToMonitor()}, {@link #registerManagedResources()}, the helpers and
 * the handler factory.
 */
public abstract class InformerClientService extends Service implements InformerClient, MaximoClient {

    /**
     * Key of the server's SOAP endpoint URL in the Informer preferences
     * ({@link SharedPreferenceGetter#getInformerPreferences}), e.g. {@code http://127.0.0.1:8080/informer/soap}.
     */
    public static final String PREF_SERVER_URL = "server_url";
    /**
     * Start command that registers the device's push token with the server (extras gcm_appname,
     * gcm_deviceid, by default this device's serial number, gcm_token).
     */
    public static final String ACTION_REGISTER_PUSH = "Register_GCM_Token";

    private static final Logger LOGGER = Constants.INFORMER_APP_LOGGER;
    private static final String NS = "urn:vallezo:informer";
    private static final String BROADCAST = "vnd.com.vallezo.informer.";

    private final IBinder binder = new LocalBinder();
    /**
     * Page size of each registered catalog, keyed profile/catalog, in the order of registration.
     */
    private final Map<String, Integer> catalogs = new LinkedHashMap<>();
    private final Map<String, ObjectMapper> notificationMappers = new LinkedHashMap<>();
    private final List<ResourceRegistration> resources = new ArrayList<>();
    private volatile Map<String, String> properties = new LinkedHashMap<>();
    private CatalogHelper catalogHelper;
    private NotificationHelper notificationHelper;
    private HandlerFactory handlerFactory;
    private ActionQueue queue;
    private volatile String sessionId;
    private volatile Date sessionExpires;
    private volatile UserProfile userProfile;

    private final ClientConfiguration configuration = new ClientConfiguration() {
        @Override
        public String getSerialNumber() {
            SharedPreferences prefs = informerPreferences();
            if (!prefs.contains("device_serial")) {
                prefs.edit().putString("device_serial", UUID.randomUUID().toString()).apply();
            }
            return prefs.getString("device_serial", null);
        }

        @Override
        public void setInitialCatalogLoadComplete(boolean complete) {
            informerPreferences().edit().putBoolean("initial_catalog_load_complete", complete).apply();
        }

        @Override
        public boolean isInitialCatalogLoadComplete() {
            return informerPreferences().getBoolean("initial_catalog_load_complete", false);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        catalogHelper = createCatalogHelper();
        notificationHelper = createNotificationHelper(this, getApplicationName() + "_notifications.db", null, 1, 1, null);
        notificationHelper.registerManagedClass(CatalogRefreshAction.class);
        notificationHelper.registerManagedClass(PushResponseAction.class);
        notificationHelper.registerManagedClass(SyncNotificationsAction.class);
        handlerFactory = createHandlerFactory();
        handlerFactory.setCatalogHelper(catalogHelper);
        registerCatalogs();
        registerNotificationsToMonitor();
        registerManagedResources();
        queue = new ActionQueue(new QueueContext(this, this, this));
    }

    @Override
    public void onDestroy() {
        queue.stop();
        catalogHelper.close();
        notificationHelper.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Handles the {@value #ACTION_REGISTER_PUSH} start command in the background: the token is sent
     * to the server when a session is open.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_REGISTER_PUSH.equals(intent.getAction()) && isLoggedIn()) {
            String app = intent.getStringExtra("gcm_appname");
            String device = intent.hasExtra("gcm_deviceid") ? intent.getStringExtra("gcm_deviceid") : configuration.getSerialNumber();
            String token = intent.getStringExtra("gcm_token");
            new Thread(() -> {
                try {
                    call("RegisterForPush", null, "appname", app, "deviceid", device, "token", token);
                } catch (ISException e) {
                    Constants.INFORMER_GCM_LOGGER.error("Failed to register the push token", e);
                }
            }).start();
        }
        return START_NOT_STICKY;
    }

    // ---- the subclass's declarations ----

    public abstract int getDBVersion();

    public abstract void registerManagedResources();

    public abstract void registerCatalogs();

    public abstract void registerNotificationsToMonitor();

    protected abstract NotificationHelper createNotificationHelper(Context context, String databaseName, String databasePath,
            int databaseVersion, int pendingActionVersion, InputStream pendingActionsDatabaseUpgradeScriptStream);

    public abstract CatalogHelper createCatalogHelper();

    protected abstract HandlerFactory createHandlerFactory();

    /**
     * Registers a catalog to download, in this order, pageSize rows a page.
     */
    public void addCatalogRegistration(String profile, String catalog, int pageSize) {
        catalogs.put(profile + "/" + catalog, pageSize);
    }

    public void registerNotificationToMonitor(String profile, ObjectMapper mapper) {
        notificationMappers.put(profile, mapper);
    }

    @Override
    public void addResourceRegistration(ResourceRegistration registration) {
        resources.add(registration);
    }

    // ---- session ----

    @Override
    public ConnectionConfig login(String user, String password) throws ISException {
        LoginHandler handler = new LoginHandler();
        call("Login", handler, "username", user, "password", password,
                "deviceid", configuration.getSerialNumber(), "application", getApplicationName());
        LoginResult result = handler.getResult();
        if (!result.authenticated) {
            throw new ISException(result.errorMessage);
        }
        sessionId = result.sessionId;
        sessionExpires = result.expires;
        userProfile = null;
        getCurrentUserProfileOrDie();
        downloadResources();
        queue.start();
        if (configuration.isInitialCatalogLoadComplete()) {
            queueAction(new SyncNotificationsAction());
        }
        return new ConnectionConfig(serverUrl(), user);
    }

    @Override
    public void logout() throws ISException {
        try {
            call("Logout", null);
        } finally {
            endSession();
        }
    }

    @Override
    public boolean isLoggedIn() {
        return sessionId != null && (sessionExpires == null || sessionExpires.after(new Date()));
    }

    /**
     * The queue runs from login until the session ends.
     */
    @Override
    public boolean isStarted() {
        return sessionId != null;
    }

    @Override
    public boolean isInformerReachable() {
        try {
            call("Ping", null);
            return true;
        } catch (ISException e) {
            return false;
        }
    }

    @Override
    public UserProfile getCurrentUserProfileOrDie() throws ISException {
        if (userProfile == null) {
            UserProfile profile = new UserProfile();
            call("GetUserProfile", new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    switch (localName) {
                        case "userprofile":
                            profile.displayName = atts.getValue("displayname");
                            break;
                        case "group":
                            profile.getUserGroups().add(new UserGroup(atts.getValue("groupname")));
                            break;
                        case "option":
                            profile.getUserOptions().add(new UserOption(atts.getValue("profilename"), atts.getValue("optionname")));
                            break;
                    }
                }
            });
            userProfile = profile;
        }
        return userProfile;
    }

    @Override
    public ClientConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Server requests waiting for this device, asked for by a push.
     */
    public Collection<ServerRequest> pollServerRequests() throws ISException {
        ServerRequestHandler handler = new ServerRequestHandler();
        call("Poll", handler, "deviceid", configuration.getSerialNumber());
        return handler.getRequests();
    }

    @Override
    public void queuePushTracking(long trackingId, long time) throws ISException {
        call("PushTracking", null, "trackingid", trackingId, "arrivaltime", Util.getDateAsISO8601String(new Date(time)));
    }

    @Override
    public void queueProfileMetaData(String applicationName) throws ISException {
        call("GetProfileMetaData", null, "profile", applicationName);
    }

    // ---- catalogs and notifications ----

    /**
     * Downloads every registered catalog (only what changed since its last complete download),
     * marks the initial catalog load complete, then syncs the monitored notifications, whose
     * SUCCESS broadcast ends the initial-load screen. Catalog progress goes out as START, UPDATED
     * per page, then SUCCESS or FAIL broadcasts.
     */
    @Override
    public void loadCatalogs() throws ISException {
        for (String key : catalogs.keySet()) {
            refreshCatalog(key.split("/")[0], key.split("/")[1], null);
        }
        loadProperties();
        configuration.setInitialCatalogLoadComplete(true);
        for (Map.Entry<String, ObjectMapper> entry : notificationMappers.entrySet()) {
            syncNotifications(entry.getKey(), entry.getValue());
        }
        informerPreferences().edit().putString("ISINF_LAST_NOTIFY_SYNC", Util.getDateAsISO8601String(new Date())).apply();
    }

    /**
     * Downloads one catalog page by page into the catalog database through the handler factory's
     * handler, from sinceVersion on, or when null, from the version its last complete download
     * stored (0 = all rows).
     */
    public void refreshCatalog(String profile, String catalog, Long sinceVersion) throws ISException {
        String type = MimeTypes.forCatalogDir(profile, catalog);
        String versionKey = "catalog_version." + profile + "." + catalog;
        long since = sinceVersion != null ? sinceVersion : informerPreferences().getLong(versionKey, 0);
        Integer pageSize = catalogs.get(profile + "/" + catalog);
        broadcast("START", type, catalog, null);
        try {
            CatalogDataHandler handler = handlerFactory.getCatalogDataHandler(profile, catalog);
            CatalogSyncContext ctx = new CatalogSyncContext(this, this);
            long version = 0;
            do {
                handler.processPage(ctx, call("GetCatalogPage", null, "profile", profile, "catalog", catalog,
                        "pagesize", pageSize == null ? 250 : pageSize, "afterrecordid", ctx.lastRecordId, "sinceversion", since));
                version = version == 0 ? ctx.version : version;
                broadcast("UPDATED", type, catalog, new long[] {ctx.offset + ctx.count, ctx.total});
            } while (ctx.more);
            if (ctx.full) {
                handler.deleteUndelivered(ctx);
            }
            informerPreferences().edit().putLong(versionKey, version).apply();
            broadcast("SUCCESS", type, catalog, null);
        } catch (ISException | RuntimeException e) {
            broadcast("FAIL", type, catalog, e);
            throw e;
        }
    }

    /**
     * Fetches the profile's notifications one by one into its mapper, with START, CREATED per
     * notification, and SUCCESS broadcasts.
     */
    private void syncNotifications(String profile, ObjectMapper mapper) throws ISException {
        List<String> ids = new ArrayList<>();
        call("GetNotificationList", new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                if ("notification".equals(localName)) {
                    ids.add(atts.getValue("recordid"));
                }
            }
        }, "profile", profile);
        String type = BROADCAST + "notification.dir/" + profile;
        broadcast("START", type, profile, new long[] {0, ids.size()});
        for (String id : ids) {
            DelegatingNotificationContentHandler handler = new DelegatingNotificationContentHandler(new NotificationContentHandlerDelegate());
            handler.setClient(this);
            call("GetNotification", handler, "profile", profile, "recordid", id);
            mapper.save(handler.getResult());
            broadcast("CREATED", BROADCAST + "notification.item/" + profile, profile, null);
        }
        broadcast("SUCCESS", type, profile, null);
    }

    /**
     * Reads the framework catalog ISPROPERTIES (PROPNAME, PROPVALUE) of the app's profile into the
     * properties {@link #getProperty} answers from; a server without it leaves them empty.
     */
    private void loadProperties() {
        Map<String, String> read = new LinkedHashMap<>();
        try {
            call("GetCatalogPage", new DefaultHandler() {
                private String attribute;
                private String name;
                private final StringBuilder text = new StringBuilder();

                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) {
                    attribute = "attribute".equals(localName) ? atts.getValue("name") : null;
                    text.setLength(0);
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if ("PROPNAME".equals(attribute)) {
                        name = text.toString();
                    } else if ("PROPVALUE".equals(attribute)) {
                        read.put(name, text.toString());
                    }
                    attribute = null;
                }
            }, "profile", getApplicationName(), "catalog", "ISPROPERTIES", "pagesize", 1000, "afterrecordid", 0, "sinceversion", 0);
        } catch (ISException e) {
            LOGGER.info("The server has no ISPROPERTIES catalog: {}", e.getMessage());
        }
        properties = read;
    }

    @Override
    public String getProperty(String name, String defaultValue) {
        String value = properties.get(name);
        return value == null ? defaultValue : value;
    }

    @Override
    public <T, ID> Dao<T, ID> getCatalogDao(Class<T> clazz) throws SQLException {
        return catalogHelper.getDao(clazz);
    }

    @Override
    public Dao getNotificationDao(Class<?> clazz) throws ISException, SQLException {
        return notificationHelper.getDao(clazz);
    }

    // ---- queue and commands ----

    @Override
    public ActionQueue getActionQueue() {
        return queue;
    }

    @Override
    public void queueAction(QueueableAction action) throws ISException {
        queue.queueAction(action);
    }

    /**
     * Queues the command: it is executed locally at once and sent to the server by the queue.
     */
    @Override
    public void executeCommand(NotificationCommand command) throws ISException {
        queueAction(new CommandAction(command));
    }

    @Override
    public void executeCommand(String commandName, long notificationId, String profileName, String xml) throws ISException {
        NotificationCommandResponseHandler handler = handlerFactory.getCommandResponseHandler(commandName);
        handler.setClient(this);
        if (call("ExecuteCommand", handler, "command", commandName, "notificationid", notificationId,
                "profile", profileName, "xml", xml) != null) {
            handler.processResponse();
        }
    }

    @Override
    public String sendFileFragment(FileTransferInfo info, String fragment, boolean complete, boolean compressed)
            throws ISException {
        try {
            return call("SendFileFragment", null, "fileid", info.getFileId(), "fragment", info.getFragment(),
                    "filename", info.getFileName(), "doctype", info.getDocType(), "description", info.getDescription(),
                    "profile", info.getProfileName(), "notificationid", info.getNotificationId(),
                    "clientid", info.getClientId(), "complete", complete, "compressed", compressed, "data", fragment);
        } catch (ISSoapResponseException e) {
            // The server's reason, e.g. "The file Id ... was not found", which restarts the upload
            throw new SourceException(e.getCause().getMessage());
        }
    }

    // ---- profile resources ----

    @Override
    public ProfileResourceLibrary getProfileResourceLibrary() {
        return (resourceName, profileName) -> {
            File file = resourceFile(profileName, resourceName);
            return file.exists() ? file.getPath() : null;
        };
    }

    /**
     * Downloads the registered resources the server lists for their profiles into files.
     */
    private void downloadResources() throws ISException {
        for (ResourceRegistration registration : resources) {
            ProfileResourceListHandler list = new ProfileResourceListHandler();
            call("GetProfileResources", list, "profile", registration.getProfile());
            for (ProfileResource resource : list.profileResources) {
                if (resource.name.equals(registration.getResourceName())) {
                    StringBuilder content = new StringBuilder();
                    call("GetProfileResource", new DefaultHandler() {
                        @Override
                        public void characters(char[] ch, int start, int length) {
                            content.append(ch, start, length);
                        }
                    }, "resourceid", resource.resourceId);
                    File file = resourceFile(registration.getProfile(), resource.name);
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(Base64.getMimeDecoder().decode(content.toString().trim()));
                    } catch (IOException e) {
                        throw new ISPersistenceException("Failed to store the resource " + resource.name, e);
                    }
                }
            }
        }
    }

    private File resourceFile(String profile, String name) {
        return new File(getFilesDir(), "resources/" + profile + "/" + name);
    }

    // ---- SOAP ----

    private SharedPreferences informerPreferences() {
        return SharedPreferenceGetter.getInformerPreferences(this);
    }

    private String serverUrl() throws ISReadyStateException {
        String url = informerPreferences().getString(PREF_SERVER_URL, null);
        if (url == null || url.isEmpty()) {
            throw new ISReadyStateException("No Informer server URL is set");
        }
        return url;
    }

    private HttpClientTransport transport() throws ISReadyStateException {
        return new HttpClientTransport(serverUrl());
    }

    /**
     * The request of an operation: the session id (but for Login and Ping) and the given
     * name/value pairs, null values left out.
     */
    private SoapSerializationEnvelope envelope(String operation, Object... params) {
        SoapObject request = new SoapObject(NS, operation);
        if (!"Login".equals(operation) && !"Ping".equals(operation)) {
            request.addProperty("sessionid", sessionId);
        }
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                request.addProperty((String) params[i], params[i + 1]);
            }
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        return envelope;
    }

    /**
     * Calls an operation and parses its answer into the handler, if one is given. A rejected
     * session ends the local one too.
     *
     * @return the answer's document, or null when the operation answers with none
     */
    private String call(String operation, DefaultHandler handler, Object... params) throws ISException {
        try {
            Object response = SOAPUtils.callForResponse(this, transport(), NS + "/" + operation, envelope(operation, params));
            if (response != null && handler != null) {
                SOAPUtils.parse(response.toString(), handler);
            }
            return response == null ? null : response.toString();
        } catch (UnauthorizedException e) {
            endSession();
            throw e;
        }
    }

    private void endSession() {
        sessionId = null;
        userProfile = null;
        queue.stop();
    }

    /**
     * Sends a sync broadcast: action START, UPDATED, SUCCESS or FAIL of the given type, naming
     * the catalog, with progress {count, target} or the error.
     */
    private void broadcast(String action, String type, String name, Object extra) {
        Intent intent = new Intent(BROADCAST + action).setType(type).putExtra("isinf_mxname", name);
        if (extra instanceof long[]) {
            intent.putExtra("isinf_progress_count", ((long[]) extra)[0]).putExtra("isinf_progress_target", ((long[]) extra)[1]);
        } else if (extra != null) {
            intent.putExtra("isinf_error", (Exception) extra);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Binder handed to those who bind the service locally.
     */
    public class LocalBinder extends Binder {

        public InformerClient getService() {
            return InformerClientService.this;
        }
    }
}

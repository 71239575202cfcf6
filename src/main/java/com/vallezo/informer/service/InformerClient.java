package com.vallezo.informer.service;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.model.NotificationCommand;
import com.vallezo.informer.model.QueueableAction;

import java.sql.SQLException;

/**
 * What the app talks to: the session with the Informer server, the local catalog and notification
 * databases, and the queue of actions. Implemented by {@link InformerClientService}.
 */
public interface InformerClient {

    /**
     * Returns the client of the running application, or throws when it is not bound yet.
     */
    static InformerClient getInstanceOrThrow(Context context) throws ISException {
        InformerClient client = ((InformerApplication) context.getApplicationContext()).getClient();
        if (client == null) {
            throw new ISException("The Informer client is not bound yet");
        }
        return client;
    }

    <T, ID> Dao<T, ID> getCatalogDao(Class<T> clazz) throws SQLException;

    Dao getNotificationDao(Class<?> clazz) throws ISException, SQLException;

    String getApplicationName();

    String getProperty(String name, String defaultValue);

    void executeCommand(NotificationCommand command) throws ISException;

    void queueAction(QueueableAction action) throws ISException;

    void queuePushTracking(long trackingId, long time) throws ISException;

    boolean isLoggedIn();

    boolean isStarted();

    boolean isInformerReachable();

    void logout() throws ISException;

    UserProfile getCurrentUserProfileOrDie() throws ISException;

    void queueProfileMetaData(String applicationName) throws ISException;

    ProfileResourceLibrary getProfileResourceLibrary();

    ClientConfiguration getConfiguration();

    /**
     * The queue that runs this client's actions; the queue screen retries and cancels its jobs.
     */
    ActionQueue getActionQueue();

    /**
     * Opens a session on the server of the Informer preference "server_url", then loads the
     * user's profile and downloads the registered resources.
     *
     * @throws ISException with the server's message when the user or password is wrong
     */
    ConnectionConfig login(String user, String password) throws ISException;

    /**
     * Registers a profile resource for the next {@link #login} to download.
     */
    void addResourceRegistration(ResourceRegistration registration);

    /**
     * Downloads what changed in every registered catalog and the monitored notifications, with
     * progress broadcasts, then marks the initial catalog load complete.
     */
    void loadCatalogs() throws ISException;
}

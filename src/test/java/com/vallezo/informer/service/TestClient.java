package com.vallezo.informer.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.model.CommandAction;
import com.vallezo.informer.model.FileTransferInfo;
import com.vallezo.informer.model.NotificationCommand;
import com.vallezo.informer.model.QueueableAction;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test-only client: catalog and notification DAOs over one in-memory database, an action queue,
 * and a server that records the commands sent to it.
 */
public class TestClient implements InformerClient, MaximoClient {

    public final ConnectionSource source = new AndroidConnectionSource(SQLiteDatabase.create(null));
    public final QueueContext context;
    public final ActionQueue queue;
    public final List<String> sent = new CopyOnWriteArrayList<>();

    public TestClient(Context context) {
        this.context = new QueueContext(context, this, this);
        queue = new ActionQueue(this.context);
    }

    @Override
    public <T, ID> Dao<T, ID> getCatalogDao(Class<T> clazz) throws SQLException {
        TableUtils.createTableIfNotExists(source, clazz);
        return DaoManager.createDao(source, clazz);
    }

    @Override
    public Dao getNotificationDao(Class<?> clazz) throws SQLException {
        return getCatalogDao(clazz);
    }

    @Override
    public void executeCommand(NotificationCommand command) throws ISException {
        queue.queueAction(new CommandAction(command));
    }

    @Override
    public ActionQueue getActionQueue() {
        return queue;
    }

    @Override
    public void queueAction(QueueableAction action) throws ISException {
        queue.queueAction(action);
    }

    @Override
    public void executeCommand(String commandName, long notificationId, String profileName, String xml) {
        sent.add(xml);
    }

    @Override
    public String sendFileFragment(FileTransferInfo info, String fragment, boolean complete, boolean compressed) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getApplicationName() {
        return "IIMFRAMEWORK";
    }

    @Override
    public String getProperty(String name, String defaultValue) {
        return defaultValue;
    }

    @Override
    public void queuePushTracking(long trackingId, long time) {
    }

    @Override
    public boolean isLoggedIn() {
        return true;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public boolean isInformerReachable() {
        return true;
    }

    @Override
    public void logout() {
    }

    @Override
    public UserProfile getCurrentUserProfileOrDie() {
        return null;
    }

    @Override
    public void queueProfileMetaData(String applicationName) {
    }

    @Override
    public ProfileResourceLibrary getProfileResourceLibrary() {
        return null;
    }

    @Override
    public ConnectionConfig login(String user, String password) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addResourceRegistration(ResourceRegistration registration) {
    }

    @Override
    public void loadCatalogs() {
    }

    @Override
    public ClientConfiguration getConfiguration() {
        return null;
    }
}

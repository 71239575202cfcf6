package com.vallezo.informer.data;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.vallezo.informer.model.CommandAction;
import com.vallezo.informer.model.FileTransferAction;
import com.vallezo.informer.model.QueuedJob;
import com.vallezo.informer.service.InformerClientService;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Scanner;

/**
 * The SQLite database of the client's queue ({@link QueuedJob}), its pending actions (commands
 * and file transfers among them) and the
 * notifications the app keeps. Subclasses name their classes in registerNotifications and
 * registerManagedClasses, which run when the helper is made.
 */
public abstract class NotificationHelper extends OrmLiteSqliteOpenHelper {

    private final Collection<Class<?>> managedClasses = new LinkedHashSet<>();
    private final int pendingActionVersion;
    private final InputStream pendingActionsDatabaseUpgradeScriptStream;

    /**
     * @param databasePath directory of the database, or null for the app's database directory
     * @param pendingActionVersion the database version from which the stored pending actions have
     *                             their current form; older databases run the upgrade script
     * @param pendingActionsDatabaseUpgradeScriptStream SQL statements, separated by ';', that bring
     *                                                  older pending actions to that form, or null
     */
    public NotificationHelper(InformerClientService service, String databaseName, String databasePath, int databaseVersion, int pendingActionVersion, InputStream pendingActionsDatabaseUpgradeScriptStream) {
        super(service, databasePath == null ? databaseName : new File(databasePath, databaseName).getPath(), null, databaseVersion);
        this.pendingActionVersion = pendingActionVersion;
        this.pendingActionsDatabaseUpgradeScriptStream = pendingActionsDatabaseUpgradeScriptStream;
        registerManagedClass(QueuedJob.class);
        registerManagedClass(CommandAction.class);
        registerManagedClass(FileTransferAction.class);
        registerNotifications();
        registerManagedClasses();
    }

    public abstract void registerNotifications();

    public abstract void registerManagedClasses();

    /**
     * Adds a class whose table this database holds.
     */
    public void registerManagedClass(Class<?> clazz) {
        managedClasses.add(clazz);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        createTables(connectionSource);
    }

    /**
     * Keeps the queued actions: runs the upgrade script on databases older than the pending
     * action version, then adds the tables of newly managed classes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        if (oldVersion < pendingActionVersion && pendingActionsDatabaseUpgradeScriptStream != null) {
            Scanner statements = new Scanner(pendingActionsDatabaseUpgradeScriptStream, "UTF-8").useDelimiter(";");
            while (statements.hasNext()) {
                String statement = statements.next().trim();
                if (!statement.isEmpty()) {
                    db.execSQL(statement);
                }
            }
        }
        createTables(connectionSource);
    }

    private void createTables(ConnectionSource connectionSource) {
        try {
            for (Class<?> clazz : managedClasses) {
                TableUtils.createTableIfNotExists(connectionSource, clazz);
            }
        } catch (SQLException e) {
            throw new android.database.SQLException("Failed to create tables", e);
        }
    }
}

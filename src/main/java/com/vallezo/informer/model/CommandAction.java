package com.vallezo.informer.model;

import android.content.Context;

import com.vallezo.informer.exc.ISContentException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISReadyStateException;
import com.vallezo.informer.exc.persist.SqlPersistenceException;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.QueueContext;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Enables queue-based Command execution.
 *
 */
@DatabaseTable(tableName = "command")
public class CommandAction
        extends BaseQueueableAction {

    /**
     * Columns persisted so the Command can be rebuilt from the stored row after the in-memory
     * instance is gone.
     */
    @DatabaseField(columnName = "guid")
    private String guid;
    
    @DatabaseField(columnName = "localid")
    private long localid;
    
    @DatabaseField(columnName = "name")
    private String name;
    
    @DatabaseField(columnName = "commandclass")
    private String commandClass;
    
    @DatabaseField(columnName = "notificationid")
    private long notificationId;

    /**
     * The Maximo profile name to use during execution.
     */
    @DatabaseField(columnName = "profilename")
    private String profileName;

    @DatabaseField(columnName = "xml")
    private String xml;

    /**
     * The Command instance that was originally created for the to-be-queued Command.
     * <p>
     * It is set during instance creation when the Command to be queued is known about during creation.
     * When set, it is returned directly instead of recreating a Command instance from the stored XML.
     */
    private final NotificationCommand mOriginatingCommand;

    /**
     * The mutable, cacheable instance of a notification Command that can be used throughout the lifetime of this class
     * instance.
     */
    private NotificationCommand mCachedCommandInstance;

    /**
     * The class of reference for this instance when instantiating a Command instance through deserialization.
     */
    private Class<?> mCommandClass;

    /**
     * No-argument constructor for rows loaded from the table. With no originating command,
     * reconstituteCommand() must rebuild one from the stored class name and XML.
     */
    public CommandAction() {
        setDeclaredPriority(3);
        mOriginatingCommand = null;
    }

    /**
     * Instantiate a CommandAction originating from a notification Command.
     *
     * @param command The Command which should serve as the origin for the created CommandAction.
     * @throws ISReadyStateException if the {@code command} does not specify an Informer Profile name to use for
     *                               execution.
     */
    public CommandAction(NotificationCommand command)
            throws ISReadyStateException {
        setDeclaredPriority(3);
        mOriginatingCommand = command;

        notificationId = command.getNotificationId();
        name = command.getName();
        profileName = command.getProfileName();

        // Name, notification id and profile are already assigned when this throws, but guid, class
        // and local id are not.
        if ((profileName == null) || profileName.isEmpty()) {
            // Command does not have a profile.
            throw new ISReadyStateException(String.format("An Informer Profile has not been specified for this %s", command.getClass()));
        }

        guid = command.getGUID();
        commandClass = command.getClass().getName();
        localid=command.getLocalId();
        setDescription(command.getDescription());
    }

    /**
     * context and dm are not used; this only delegates.
     */
    public CommandAction(Context context, InformerClient dm, NotificationCommand command)
            throws ISReadyStateException {
        this(command);
    }

    @Override
    public boolean execute(QueueContext context)
            throws ISException {
        NotificationCommand command = reconstituteCommand(context);
        // The command's own name is sent, not this action's stored name.
        context.getMaximoClientOrThrow().executeCommand(command.getName(), notificationId, profileName, command.getExecutionXml(context));
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public QueuedJob findDependency(QueueContext context)
            throws ISException {
        // A dependency reported by the Command takes precedence over the one from the base queue
        // logic.
        QueuedJob dependency = reconstituteCommand(context).findDependency(context);
        if (dependency != null) {
            return dependency;
        }
        return super.findDependency(context);
    }

    @Override
    public boolean onPreQueue(QueueContext context, QueuedJob root)
            throws ISException {
        NotificationCommand command = reconstituteCommand(context);

        try {
            // Local execution runs once. Clearing the flag before serializing keeps a later
            // rebuild from the XML from executing again.
            if (command.requiresLocalExecution()) {
                command.executeLocally(context);
                //Reset the flag now that command execution has completed.
                command.setRequiresExecution(false);
            }
            //Re-acquire the command's serialized state to save.
            setXml(command.getPersistenceXml(context));
        } catch (Throwable t) {
            // On any failure the local work is rolled back and the flag restored, then the
            // original throwable is rethrown. A rollback failure is only logged, and
            // super.onPreQueue() is not reached.
            actionLogger.error("Caught an exception while executing locally. Attempting to roll back any changes");
            try {
                command.rollback(context);
                command.setRequiresExecution(true);
            } catch (Throwable t2) {
                actionLogger.error("Caught an exception while trying to roll back a local " + command.getName() + " command execution,"
                        + " due to another exception thrown during local execution in the command hierarchy.", t2);
            }
            //Rethrow the exception.
            throw t;
        }
        super.onPreQueue(context, root);
        return true;
    }

    @Override
    public void onCancel(QueueContext context)
            throws ISException {
        // The base cancel handling runs before the Command's rollback.
        super.onCancel(context);
        reconstituteCommand(context).rollback(context);
    }

    @Override
    public boolean shouldRequeueAfterError(QueueContext context, Throwable error)
            throws ISException {
        try {
            // Only Exceptions are passed to the Command's error callback. Failures in that
            // callback are logged, and the requeue decision always comes from the superclass.
            if (error instanceof Exception) {
                reconstituteCommand(context).onError((Exception) error, context);
            }
        } catch (Throwable t) {
            actionLogger.error("Error occurred during Command error callback. This will not interrupt handling and normal queue behavior.", t);
        }

        return super.shouldRequeueAfterError(context, error);
    }

    /**
     * @return The GUID value set for the notification that generated this CommandAction.
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Returns a {@link NotificationCommand} instance to allow for execution of the underlying Command.
     *
     * @param context The QueueContext which makes the QueuedJob lifecycle operation.
     * @return A NotificationCommand instance to allow for execution of the underlying Command.
     * @throws ISException if any error occurred when attempting to reconstitute the Command.
     */
    public NotificationCommand getCommand(QueueContext context)
            throws ISException {
        // Requires stored XML even when an originating Command is held in memory.
        if (xml == null) {
            throw new ISContentException("No XML stored for this " + commandClass + ". Aborting deserialization.");
        }

        NotificationCommand command = reconstituteCommand(context);
        // Sets the queue id on the shared instance, so every later reconstituteCommand() call sees
        // it.
        command.setQueueId(getId());

        return command;
    }

    /**
     * @see NotificationCommand#setLocalId
     */
    public long getLocalId() {
        return localid;
    }

    /**
     * @see NotificationCommand#setLocalId
     */
    public void setLocalId(long id) {
        this.localid = id;
    }
    
    /**
     * @return The serialized Command stored for this instance.
     */
    public String getXml() {
        return xml;
    }

    /**
     * Set the serialized Command for this action.
     *
     * @param xml The serialized Command stored for this instance.
     * @throws IllegalArgumentException if {@code xml} is null or empty.
     */
    public void setXml(String xml) {
        // An empty serialization is rejected. In onPreQueue() this throw lands in the catch block,
        // which rolls the local execution back.
        if ((xml == null) || xml.isEmpty()) {
            throw new IllegalArgumentException("Invalid XML: " + xml);
        }
        this.xml = xml;
    }

    /**
     * Retrieves a {@link NotificationCommand} that can be used to execute this CommandAction's underlying Command.
     * <p>
     * This method calls the {@link NotificationCommand#setPersistenceXml(QueueContext, String)}
     * method to restore the Command state represented by this action, if the instance has to be created from the
     * stored XML.
     * </p>
     *
     * @param context The QueueContext which makes the QueuedJob lifecycle operation.
     * @return A NotificationCommand to use to execute this instance's underlying Command.
     */
    protected NotificationCommand reconstituteCommand(QueueContext context)
            throws ISException {
        // Returns the originating Command, then the cached one, before touching the XML. Once an
        // instance exists, later changes to xml are not reapplied to it.
        if (mOriginatingCommand != null) {
            return mOriginatingCommand;
        } else if (mCachedCommandInstance != null) {
            return mCachedCommandInstance;
        }

        // The class is resolved once per instance and reused on later calls.
        if (mCommandClass == null) {
            try {
                mCommandClass = Class.forName(commandClass);
            } catch (ClassNotFoundException cnfe) {
                throw new ISContentException("Failure instantiating Command of specified class name \"" + commandClass + "\"", cnfe);
            }
        }

        NotificationCommand command;

        try {
            // Requires a no-argument constructor accessible to this class.
            command = (NotificationCommand) mCommandClass.newInstance();
        } catch (InstantiationException e) {
            throw new ISContentException("Failure instantiating Command of specified class name \"" + commandClass + "\"", e);
        } catch (IllegalAccessException e) {
            throw new ISContentException("Failure instantiating Command of specified class name \"" + commandClass + "\"", e);
        }

        command.setGUID(guid);
        command.setPersistenceXml(context, xml);
        command.setLocalId(localid);

        // Caching makes every later lifecycle callback act on the same Command instance.
        mCachedCommandInstance = command;
        return mCachedCommandInstance;
    }

    @Override
    public boolean onDependencyStateChange(QueueContext context, QueuedJob dependency, QueuedJob dependent)
            throws ISException {
        super.onDependencyStateChange(context, dependency, dependent);

        // Only a dependency in status 6 is passed to the Command. Other statuses always return
        // false.
        if (dependency.getStatus() == 6) {
            //Allow the Command to be notified of changes in state.
            NotificationCommand command = reconstituteCommand(context);
            if (command.onDependencyCompleted(context, dependency, dependent)) {
                //Reset this instance's XML content so that a Command instance created from this action will have properties
                //set that it was instructed to change by the hierarchy.
                //Re-acquire the command's serialized state to save.
                setXml(command.getPersistenceXml(context));
                try {
                    //Save the changed state to the DB.
                    context.getInformerClient().getNotificationDao(getClass()).update(this);
                } catch (SQLException se) {
                    throw new SqlPersistenceException(se);
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void onPreExecute(QueueContext context)
            throws ISException {
        // The base pre-execute handling runs before the Command prepares.
        super.onPreExecute(context);
        //Allow the Command to prepare.
        reconstituteCommand(context).onPreServerExecution(context);
    }

    @Override
    public void onPostExecute(QueueContext context)
            throws ISException {
        // The base post-execute handling runs before the Command reacts.
        super.onPostExecute(context);
        //Allow the Command to react to a successful execution.
        reconstituteCommand(context).onPostServerExecution(context);
    }
}

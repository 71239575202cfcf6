/*
 * Stores a queued action that fetches one image-library entry, in table imagelibfetch, and merges
 * repeat fetches of the same image before they are queued. The constructor wraps an
 * ImgLibFetchCommand for the id and keeps the id in column imglibid. onPreQueue looks for a queued
 * job of this class whose stored action has the same imglibid. If it finds one, it updates that
 * job, marks the incoming job with status 8 and returns true. Otherwise it defers to the parent's
 * onPreQueue.
 */
package com.vallezo.informer.inventorymanagement.action;

import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISReadyStateException;
import com.vallezo.informer.exc.persist.SqlPersistenceException;
import com.vallezo.informer.inventorymanagement.commands.ImgLibFetchCommand;
import com.vallezo.informer.model.CommandAction;
import com.vallezo.informer.model.QueuedJob;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.QueueContext;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "imagelibfetch")
public class FetchImageAction extends CommandAction {

    @DatabaseField(columnName = "imglibid")
    private long imgLibId;

    /**
     * Gives ORMLite a no-argument constructor, which it uses to build instances when reading rows
     * of this table.
     */
    private FetchImageAction() {
    }

    public FetchImageAction(long imgLibId) throws ISReadyStateException {
        super(new ImgLibFetchCommand(imgLibId));
        this.imgLibId = imgLibId;
    }

    @Override
    public boolean onPreQueue(QueueContext context, QueuedJob job) throws ISException {
        try {
            InformerClient infClient = context.getInformerClient();

            Dao<QueuedJob, ?> queueDao = infClient.getNotificationDao(QueuedJob.class);
            QueryBuilder<FetchImageAction, ?> actionIdQb =
                    infClient.getNotificationDao(FetchImageAction.class).queryBuilder();
            // Subquery giving the ids of every stored fetch action for this image id; it is not
            // run alone but embedded by the in() clause below.
            actionIdQb.selectColumns("id").where().eq("imglibid", imgLibId);

            QueuedJob otherQuJob = queueDao.queryBuilder()
                    .where().eq("type", FetchImageAction.class.getName())
                    .in("actionid", actionIdQb)
                    .and(2)
                    .queryForFirst();


            long newPriority = job.getPriority();
            // a fetch for the same image is already queued: update that job instead of queuing this one
            if (otherQuJob != null) {
                boolean changed = false;
                // Keeps the smaller priority: an existing job at 5 meeting a new one at 3 drops to
                // 3, while a new 7 leaves it at 5.
                if (otherQuJob.getPriority() > newPriority) {
                    otherQuJob.setPriority(newPriority);
                    changed = true;
                }
                if (otherQuJob.getStatus() == 7) {
                    otherQuJob.setStatus(4);
                    changed = true;
                }
                // Writes the existing job back only when a field actually changed.
                if (changed) {
                    queueDao.update(otherQuJob);
                }
                job.setStatus(8);
                return true;
            }

            return super.onPreQueue(context, job);

        } catch (SQLException e) {
            throw new SqlPersistenceException(e);
        }
    }

    @Override
    public String getName() {
        return "ITEMIMAGEFETCH";
    }
}

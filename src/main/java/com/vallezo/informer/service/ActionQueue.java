package com.vallezo.informer.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.dao.Dao;
import com.vallezo.informer.Constants;
import com.vallezo.informer.exc.ISContentException;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.ISReadyStateException;
import com.vallezo.informer.exc.persist.SqlPersistenceException;
import com.vallezo.informer.model.QueueableAction;
import com.vallezo.informer.model.QueuedJob;

import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * The client's persistent action queue. Each queued action is stored in its own table of the
 * notification database and listed as a {@link QueuedJob}; a background thread runs the jobs one at
 * a time, by ascending priority and then in the order they were queued. A job whose dependency is
 * still in the queue waits. A job that fails is requeued when its action says so, else it stays in
 * the error state until {@link #retry(long)} or {@link #cancel(long)}. Every change of a job is
 * broadcast for the queued-action type: CREATED, EXECUTING, SUCCESS, FAIL, UPDATED, REMOVED.
 */
public class ActionQueue implements Runnable {

    private static final Logger LOGGER = Constants.INFORMER_ACTION_LOGGER;

    /**
     * How long the thread waits before it looks at the queue again after a failure, or when idle.
     */
    private static final long RETRY_DELAY = 30000;

    private final QueueContext context;
    private volatile Thread worker;
    private boolean woken;

    public ActionQueue(QueueContext context) {
        this.context = context;
    }

    /**
     * Starts the background thread, or wakes it when it is running (e.g. after a sign-in). Jobs
     * left executing when the thread last stopped are queued again.
     */
    public synchronized void start() throws ISException {
        if (worker != null) {
            wake();
            return;
        }
        try {
            for (QueuedJob job : jobs().queryForEq("status", QueuedJob.EXECUTING)) {
                job.setStatus(QueuedJob.QUEUED);
                jobs().update(job);
            }
        } catch (SQLException e) {
            throw new SqlPersistenceException(e);
        }
        worker = new Thread(this, "informer-action-queue");
        worker.start();
    }

    public synchronized void stop() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    /**
     * Stores the action and its job, after the action's onPreQueue (a command executes locally
     * there). When that throws, nothing is queued.
     *
     * @return The stored job, or null when the action was not queued.
     */
    public synchronized QueuedJob queueAction(QueueableAction action) throws ISException {
        QueuedJob job = new QueuedJob(action);
        if (!action.onPreQueue(context, job) || job.getStatus() == QueuedJob.DISCARDED) {
            return null;
        }
        QueuedJob dependency = action.findDependency(context);
        if (dependency != null) {
            job.setDependency(dependency.getId());
        }
        try {
            actions(action.getClass()).create(action);
            job.setActionId(action.getId());
            jobs().create(job);
        } catch (SQLException e) {
            action.onCancel(context);
            throw new SqlPersistenceException(e);
        }
        broadcast("CREATED", action, null);
        wake();
        return job;
    }

    /**
     * Cancels a job that isn't running: its action undoes its work, then both leave the queue.
     */
    public synchronized void cancel(long jobId) throws ISException {
        try {
            QueuedJob job = jobs().queryForId(jobId);
            if (job == null) {
                return;
            }
            if (job.getStatus() == QueuedJob.EXECUTING) {
                throw new ISReadyStateException("A running job can't be cancelled");
            }
            QueueableAction action = action(job);
            action.onCancel(context);
            remove(job);
            broadcast("REMOVED", action, null);
        } catch (SQLException e) {
            throw new SqlPersistenceException(e);
        }
    }

    /**
     * Puts a job in the error state back in the queue.
     */
    public synchronized void retry(long jobId) throws ISException {
        try {
            QueuedJob job = jobs().queryForId(jobId);
            if (job != null && job.getStatus() == QueuedJob.ERROR) {
                setStatus(job, action(job), QueuedJob.QUEUED, "UPDATED", null);
                wake();
            }
        } catch (SQLException e) {
            throw new SqlPersistenceException(e);
        }
    }

    @Override
    public void run() {
        while (worker == Thread.currentThread()) {
            boolean ran = false;
            try {
                ran = runNext();
            } catch (ISException | SQLException e) {
                LOGGER.error("The action queue failed to run a job", e);
            }
            synchronized (this) {
                try {
                    if (!ran && !woken) {
                        wait(RETRY_DELAY);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                woken = false;
            }
        }
    }

    /**
     * Runs the next job that is free to run.
     *
     * @return true when a job ran without failing; false when there was none or it failed.
     */
    private boolean runNext() throws ISException, SQLException {
        QueuedJob job;
        QueueableAction action;
        synchronized (this) {
            job = nextJob();
            if (job == null) {
                return false;
            }
            action = action(job);
            setStatus(job, action, QueuedJob.EXECUTING, "EXECUTING", null);
        }
        int status;
        Throwable error = null;
        try {
            action.onPreExecute(context);
            boolean done = action.execute(context);
            action.onPostExecute(context);
            status = !done || action.shouldRequeueAfterExecution(context) ? QueuedJob.QUEUED : QueuedJob.COMPLETE;
        } catch (Throwable t) {
            error = t;
            status = action.shouldRequeueAfterError(context, t) ? QueuedJob.QUEUED : QueuedJob.ERROR;
        }
        synchronized (this) {
            if (status == QueuedJob.COMPLETE) {
                setStatus(job, action, status, "SUCCESS", null);
                remove(job);
            } else {
                actions(action.getClass()).update(action);
                setStatus(job, action, status, error == null ? "UPDATED" : "FAIL", error);
            }
        }
        return error == null;
    }

    private synchronized void wake() {
        woken = true;
        notifyAll();
    }

    private QueuedJob nextJob() throws ISException, SQLException {
        for (QueuedJob job : jobs().queryBuilder().orderBy("priority", true).orderBy("id", true)
                .where().eq("status", QueuedJob.QUEUED).query()) {
            if (job.getDependency() == 0 || !jobs().idExists(job.getDependency())) {
                return job;
            }
        }
        return null;
    }

    /**
     * Stores the job's new status, broadcasts it and tells the jobs that depend on it.
     */
    private void setStatus(QueuedJob job, QueueableAction action, int status, String event, Throwable error)
            throws ISException, SQLException {
        job.setStatus(status);
        jobs().update(job);
        broadcast(event, action, error);
        for (QueuedJob dependent : jobs().queryForEq("dependency", job.getId())) {
            try {
                action(dependent).onDependencyStateChange(context, job, dependent);
            } catch (ISException e) {
                LOGGER.error("Job {} failed to take the new state of job {}", dependent.getId(), job.getId(), e);
            }
        }
    }

    private void remove(QueuedJob job) throws SQLException, ISException {
        actions(type(job)).deleteById(job.getActionId());
        jobs().delete(job);
    }

    private QueueableAction action(QueuedJob job) throws SQLException, ISException {
        QueueableAction action = (QueueableAction) actions(type(job)).queryForId(job.getActionId());
        if (action == null) {
            throw new ISContentException("The action of job " + job.getId() + " is missing");
        }
        return action;
    }

    private static Class<?> type(QueuedJob job) throws ISContentException {
        try {
            return Class.forName(job.getType());
        } catch (ClassNotFoundException e) {
            throw new ISContentException("Unknown action type " + job.getType(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private Dao<QueuedJob, Long> jobs() throws ISException, SQLException {
        return context.getInformerClient().getNotificationDao(QueuedJob.class);
    }

    @SuppressWarnings("unchecked")
    private Dao<Object, Long> actions(Class<?> type) throws ISException, SQLException {
        return context.getInformerClient().getNotificationDao(type);
    }

    /**
     * Sends the event on the action's queued-action type, as {@link com.vallezo.informer.event.EventUtils} describes.
     */
    private void broadcast(String event, QueueableAction action, Throwable error) {
        Intent intent = new Intent("vnd.com.vallezo.informer." + event)
                .setType("vnd.com.vallezo.informer.queuedaction.item/" + action.getName());
        if (error != null) {
            intent.putExtra("isinf_error", error);
        }
        LocalBroadcastManager.getInstance(context.getContext()).sendBroadcast(intent);
    }
}

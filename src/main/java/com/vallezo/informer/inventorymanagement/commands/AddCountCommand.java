/*
 * Records a physical cycle count on a stored Balance row and can undo it. executeLocally loads the
 * Balance whose id is clientid and keeps its old count and count date in prevCnt and prevCntDate.
 * It then writes physcnt and physcntdate, stamps the local count time, saves the row and
 * broadcasts a BALANCE catalog update. rollback reloads the same row and writes the kept values
 * back, so it needs executeLocally to have filled them first. commandDescription is flagged
 * exclude and only feeds getDescription.
 */
package com.vallezo.informer.inventorymanagement.commands;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerCommand;
import com.vallezo.informer.event.MimeTypes;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.persist.SqlPersistenceException;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.model.AbstractNotificationCommand;
import com.vallezo.informer.service.QueueContext;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@InformerCommand(name = "IIMFRAMEWORK-CYCLECOUNT")
public class AddCountCommand extends AbstractNotificationCommand {

    @InformerAttribute(name = "clientid")
    public Long clientid;

    @InformerAttribute(name = "prevcnt")
    public Double prevCnt;

    @InformerAttribute(name = "invbalancesid")
    public Long invbalancesid;

    @InformerAttribute(name = "physcnt")
    public Double physcnt;

    @InformerAttribute(name = "physcntdate")
    public Date physcntdate;

    @InformerAttribute(name = "prevcntDate")
    public Date prevCntDate;

    @InformerAttribute(name = "commanddescription", exclude = true)
    public String commandDescription;


    public AddCountCommand() {
        setProfileName("IIMFRAMEWORK");
    }

    @Override
    public String getDescription() {
        return commandDescription;
    }

    @Override
    public void executeLocally(QueueContext context) throws ISException {
        super.executeLocally(context);

        try {
            Dao balanceDao = context.getInformerClient().getCatalogDao(Balance.class);

            Balance balance = (Balance) balanceDao.queryForId(clientid);
            // Captured before the row is overwritten below, because rollback restores the row from
            // these two fields.
            prevCnt = balance.count;
            prevCntDate = balance.countDate;

            String autoRec = context.getInformerClient().getProperty("isbincount.autoreconcile", null);
            // Auto reconcile is on only for the property value "1" or "true" in any letter case;
            // an absent property or any other value, such as "yes", leaves it off.
            boolean doAutoReconcile = autoRec != null && ("1".equals(autoRec) || "true".equalsIgnoreCase(autoRec));

            Calendar countDate = Calendar.getInstance(Locale.getDefault());

            balance.count = physcnt;
            balance.countDate = physcntdate;
            // Marked reconciled only when the counted quantity equals the current balance and auto
            // reconcile is on: physcnt 12.0 against curBal 12.0 gives true, while 11.0 gives
            // false. Double.equals compares exact values, so there is no tolerance.
            balance.reconciled = physcnt.equals(balance.curBal) && doAutoReconcile;
            // localCountDate records the device clock in epoch milliseconds at execution, kept
            // apart from the reported physcntdate.
            balance.localCountDate = countDate.getTimeInMillis();

            balanceDao.update(balance);

            // Local broadcast so in-app listeners of the BALANCE catalog can refresh after the
            // write.
            Intent intent = new Intent("vnd.com.vallezo.informer.UPDATED");
            intent.setType(MimeTypes.forCatalogDir("IIMFRAMEWORK","BALANCE"));
            LocalBroadcastManager.getInstance(context.getContext()).sendBroadcast(intent);
        } catch (SQLException e) {
            throw new SqlPersistenceException(e);
        }

    }

    @Override
    public void rollback(QueueContext context) throws ISException {
        super.rollback(context);

        try {
            Dao balanceDao = context.getInformerClient().getCatalogDao(Balance.class);

            Balance balance = (Balance) balanceDao.queryForId(clientid);
            // Only count and countDate are restored; reconciled and localCountDate keep the values
            // executeLocally wrote.
            balance.count = prevCnt;
            balance.countDate = prevCntDate;

            balanceDao.update(balance);

            Intent intent = new Intent("vnd.com.vallezo.informer.UPDATED");
            intent.setType(MimeTypes.forCatalogDir("IIMFRAMEWORK","BALANCE"));
            LocalBroadcastManager.getInstance(context.getContext()).sendBroadcast(intent);

        } catch (SQLException e) {
            throw new SqlPersistenceException(e);
        }
    }

    @Override
    public String getName() {
        return "IIMFRAMEWORK-CYCLECOUNT";
    }
}

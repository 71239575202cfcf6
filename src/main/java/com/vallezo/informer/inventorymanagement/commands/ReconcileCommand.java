/*
 * Reconciles stock balances by setting each listed balance's current balance to its counted
 * quantity, and undoes that on rollback. executeLocally loads the Balance rows whose recordid is
 * in inventoryBalanceIds. For each one it records the prior curBal in reconcilebalances, shifts
 * available inventory by the difference, then stores the counted value and marks the row
 * reconciled. rollback reads only reconcilebalances, so it depends on the entries executeLocally
 * added.
 */
package com.vallezo.informer.inventorymanagement.commands;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerCommand;
import com.vallezo.informer.annotation.InformerCommandCollectionAttribute;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.exc.persist.SqlPersistenceException;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.model.AbstractNotificationCommand;
import com.vallezo.informer.service.QueueContext;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@InformerCommand(name=ReconcileCommand.COMMAND_NAME)
public class ReconcileCommand extends AbstractNotificationCommand {
	public static final String COMMAND_NAME = "IIMFRAMEWORK-MASSRECONCILE";

	@InformerCommandCollectionAttribute(name="invbalanceid", wrapper="invbalanceids")
	public Collection<Long> inventoryBalanceIds = new ArrayList<>();

	@InformerAttribute(name="commanddescription", exclude=true)
	public String commandDescription;

	/**
	 * Each entry pairs a balance's local id with the curBal it had before reconciliation; rollback
	 * looks balances up again by that id.
	 */
	public Collection<ReconcileBalance> reconcilebalances = new ArrayList<>();

	public ReconcileCommand() {
		super();
		setProfileName("IIMFRAMEWORK");
	}

	public void addInventoryBalanceId(Long id) {
		inventoryBalanceIds.add(id);
	}

	public void addReconcileBalance(ReconcileBalance b) {
		reconcilebalances.add(b);
	}

	@Override
	public void executeLocally(QueueContext context) throws ISException {
		super.executeLocally(context);

		try {
			final Dao<Balance, Long> dao = context.getInformerClient().getCatalogDao(Balance.class);
			final QueryBuilder<Balance, Long> qb = dao.queryBuilder();
			final List<Balance> balances = dao.query(qb.where().in("recordid", inventoryBalanceIds).prepare());

			for(Balance balance: balances) {
				if(balance != null) {
					// Captured before curBal is overwritten below, because rollback needs the old
					// value to restore it.
					reconcilebalances.add(new ReconcileBalance(balance.getId(), balance.curBal));

					// Must run before curBal is set to count, or the difference would be zero. For
					// example, count 12 and curBal 9 raise available inventory by 3, while count 5
					// and curBal 9 lower it by 4.
					Inventory.adjustAvailableInventory(context.getInformerClient().getCatalogDao(Inventory.class), balance.inventory.getId(), balance.count-balance.curBal);

					balance.curBal = balance.count;
					balance.reconciled = true;
					dao.update(balance);
				}
			}
		} catch (SQLException e) {
			throw new SqlPersistenceException(e);
		}
	}

	@Override
	public void onPreServerExecution(QueueContext context) throws ISException { super.onPreServerExecution(context); }

	@Override
	public void rollback(QueueContext context) throws ISException {
		super.rollback(context);

		try {
			final Dao<Balance, Long> dao = context.getInformerClient().getCatalogDao(Balance.class);

			for(ReconcileBalance rb: reconcilebalances) {
				Balance balance = dao.queryForId(rb.id);

				if(balance != null) {
					// Reverses the execution shift. For example, a prevBalance of 9 against a
					// curBal of 12 gives -3, undoing the earlier +3.
					Inventory.adjustAvailableInventory(context.getInformerClient().getCatalogDao(Inventory.class), balance.inventory.getId(), rb.prevBalance-balance.curBal);
					balance.curBal = rb.prevBalance;
					balance.reconciled = false;
					dao.update(balance);
				}
			}
		} catch (SQLException e) {
			throw new SqlPersistenceException(e);
		}
	}

	@Override
	public String getDescription() {
		return commandDescription;
	}

	@Override
	public String getName() {
		return COMMAND_NAME;
	}
}

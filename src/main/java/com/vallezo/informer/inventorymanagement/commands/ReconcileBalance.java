package com.vallezo.informer.inventorymanagement.commands;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerCommand;

/**
 * One "reconcilebalance" entry, sent inside a "reconcilebalances" wrapper.
 */
@InformerCommand(name = "reconcilebalance", wrapper = "reconcilebalances")
public class ReconcileBalance {

    /**
     * Id of the balance.
     */
    @InformerAttribute(name = "id")
    public Long id;

    /**
     * The balance value as it was before reconciling.
     */
    @InformerAttribute(name = "prevbalance")
    public Double prevBalance;

    /**
     * Constructor which sets all values
     *
     * @param id          the id of the balance
     * @param prevBalance a <code>Double</code> specifying
     *                    the previous balance
     */
    ReconcileBalance(long id, Double prevBalance) {
        this.prevBalance = prevBalance;
        this.id = id;
    }

    // No-arg constructor
    public ReconcileBalance() {}
}

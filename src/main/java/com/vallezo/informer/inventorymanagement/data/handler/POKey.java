/*
 * Read-only holder of a PO number, PO line number and site id, naming one PO line for pending
 * quantity recalculation.
 */
package com.vallezo.informer.inventorymanagement.data.handler;

public class POKey
{
    private String poNum;
    private String poLineNum;
    private String siteId;

    public POKey(String poNum, String poLineNum, String siteId)
    {
        this.poNum = poNum;
        this.poLineNum = poLineNum;
        this.siteId = siteId;
    }

    public String getPoNum()
    {
        return poNum;
    }

    public String getPoLineNum()
    {
        return poLineNum;
    }

    public String getSiteId()
    {
        return siteId;
    }
}

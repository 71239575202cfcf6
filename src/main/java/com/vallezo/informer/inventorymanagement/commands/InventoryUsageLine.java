/*
 * Data holder for one line of an inventory usage command. Each public field maps to a named
 * attribute, and lines are grouped under a lines wrapper. The class has no behaviour of its own.
 */
package com.vallezo.informer.inventorymanagement.commands;

import com.vallezo.informer.annotation.InformerAttribute;
import com.vallezo.informer.annotation.InformerCommand;

@InformerCommand(name = "line", wrapper = "lines")
public class InventoryUsageLine {

    @InformerAttribute(name = "inventoryid")
    public Long inventoryId;

    @InformerAttribute(name = "inventoryid_local")
    public Long inventoryIdLocal;

    @InformerAttribute(name = "linenum")
    public String linenum;

    @InformerAttribute(name = "clientid")
    public String clientid;

    @InformerAttribute(name = "itemnum")
    public String itemnum;

    @InformerAttribute(name = "tositeid")
    public String toSiteid;

    @InformerAttribute(name = "tostoreroom")
    public String toStoreroom;

    @InformerAttribute(name = "tobinnum")
    public String toBinNum;

    @InformerAttribute(name = "tolotnum")
    public String toLotNum;

    @InformerAttribute(name = "fromstoreroom")
    public String fromStoreroom;

    @InformerAttribute(name = "frombinnum")
    public String fromBinNum;

    @InformerAttribute(name = "matusetransid")
    public Long matUseTransId;

    /**
     * Starts at -1 rather than null, and carries the exclude flag that the command classes use on
     * commanddescription.
     */
    @InformerAttribute(name = "mateusetransid_local", exclude = true)
    public Long matUseTransIdLocal = -1L;

    @InformerAttribute(name = "invreserveid")
    public Long invReserveId;

    @InformerAttribute(name = "lotnum")
    public String lotNum;

    @InformerAttribute(name = "binnum")
    public String binnum;

    @InformerAttribute(name = "rotatingassetnum")
    public String rotatingassetnum;

    @InformerAttribute(name = "qty")
    public Double qty;

    /**
     * The field is named conditioncode but maps to attribute fromconditioncode, so searches by one
     * name will not find the other.
     */
    @InformerAttribute(name = "fromconditioncode")
    public String conditioncode;

    @InformerAttribute(name = "requestnum")
    public String requestnum;

    @InformerAttribute(name = "matrectransclientid")
    public String matRecTransClientId;
}

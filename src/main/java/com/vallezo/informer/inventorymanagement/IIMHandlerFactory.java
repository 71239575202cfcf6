package com.vallezo.informer.inventorymanagement;

import com.vallezo.informer.exc.ConfigurationException;
import com.vallezo.informer.inventorymanagement.commands.handler.ImageFetchHandler;
import com.vallezo.informer.inventorymanagement.commands.handler.ReceiptHandler;
import com.vallezo.informer.inventorymanagement.data.handler.ActualMaterialHandler;
import com.vallezo.informer.inventorymanagement.data.handler.BalanceHandler;
import com.vallezo.informer.inventorymanagement.data.handler.InventoryHandler;
import com.vallezo.informer.inventorymanagement.data.handler.ItemHandler;
import com.vallezo.informer.inventorymanagement.data.handler.POLineHandler;
import com.vallezo.informer.inventorymanagement.data.handler.POTransHandler;
import com.vallezo.informer.inventorymanagement.data.handler.PlannedMaterialHandler;
import com.vallezo.informer.inventorymanagement.data.handler.PurchaseOrderHandler;
import com.vallezo.informer.inventorymanagement.data.handler.ShipTransHandler;
import com.vallezo.informer.inventorymanagement.data.handler.ShipmentHandler;
import com.vallezo.informer.inventorymanagement.data.handler.ShipmentLineHandler;
import com.vallezo.informer.inventorymanagement.data.handler.WorkOrderHandler;
import com.vallezo.informer.service.xml.DefaultHandlerFactory;
import com.vallezo.informer.service.xml.NotificationCommandResponseHandler;
import com.vallezo.informer.service.xml.catalog.CatalogDataHandler;

/**
 * Routes IIMFRAMEWORK commands and catalogs to their own handlers; any name not listed falls
 * through to DefaultHandlerFactory.
 */
class IIMHandlerFactory extends DefaultHandlerFactory {
    @Override
    public NotificationCommandResponseHandler getCommandResponseHandler(String command) throws ConfigurationException {
        // A String switch throws NullPointerException on a null command, and cases match only the
        // exact, case-sensitive names.
        switch (command) {
            // Transfer, receive, shipment receive and issue all get a new ReceiptHandler; every
            // call builds a fresh handler.
            case "IIMFRAMEWORK-TRANSFER":
            case "IIMFRAMEWORK-RECEIVE":
            case "IIMFRAMEWORK-SHIPMENTRECEIVE":
            case "IIMFRAMEWORK-ISSUE":
                return new ReceiptHandler();
            case "IIMFRAMEWORK-IMGLIBFETCH":
                return new ImageFetchHandler();
        }

        return super.getCommandResponseHandler(command);
    }

    /**
     * Only the catalog name decides here; profile is passed unchanged to the superclass for
     * unlisted catalogs.
     */
    @Override
    public CatalogDataHandler getCatalogDataHandler(String profile, String catalog) throws ConfigurationException {
        // Catalogs registered in IIMService but missing here, such as SYNONYMDOMAIN, ASSET, PERSON
        // or STOREROOM, use the superclass handler.
        switch (catalog) {
            case "ITEM":
                return new ItemHandler();
            case "BALANCE":
                return new BalanceHandler();
            case "INVENTORY":
                return new InventoryHandler();
            case "WORKORDER":
                return new WorkOrderHandler();
            case "INVRESERVE":
                return new PlannedMaterialHandler();
            case "ACTUALMATERIAL":
                return new ActualMaterialHandler();
            case "PO":
                return new PurchaseOrderHandler();
            case "POTRANS":
                return new POTransHandler();
            case "POLINE":
                return new POLineHandler();
            case "SHIPMENT":
                return new ShipmentHandler();
            case "SHIPMENTLINE":
                return new ShipmentLineHandler();
            case "SHIPTRANS":
                return new ShipTransHandler();
        }

        return super.getCatalogDataHandler(profile, catalog);
    }
}

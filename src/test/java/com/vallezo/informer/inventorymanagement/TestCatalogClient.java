package com.vallezo.informer.inventorymanagement;

import android.content.Context;

import com.vallezo.informer.data.CatalogHelper;
import com.vallezo.informer.data.NotificationHelper;
import com.vallezo.informer.inventorymanagement.model.ActualMaterial;
import com.vallezo.informer.inventorymanagement.model.AllLocAuthGroups;
import com.vallezo.informer.inventorymanagement.model.AllSiteAuthGroups;
import com.vallezo.informer.inventorymanagement.model.Asset;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.model.Inventory;
import com.vallezo.informer.inventorymanagement.model.Item;
import com.vallezo.informer.inventorymanagement.model.ItemCondition;
import com.vallezo.informer.inventorymanagement.model.LocAuth;
import com.vallezo.informer.inventorymanagement.model.MaxVars;
import com.vallezo.informer.inventorymanagement.model.POLine;
import com.vallezo.informer.inventorymanagement.model.POTrans;
import com.vallezo.informer.inventorymanagement.model.Person;
import com.vallezo.informer.inventorymanagement.model.PlannedMaterial;
import com.vallezo.informer.inventorymanagement.model.PurchaseOrder;
import com.vallezo.informer.inventorymanagement.model.ShipTrans;
import com.vallezo.informer.inventorymanagement.model.Shipment;
import com.vallezo.informer.inventorymanagement.model.ShipmentLine;
import com.vallezo.informer.inventorymanagement.model.SiteAuth;
import com.vallezo.informer.inventorymanagement.model.Storeroom;
import com.vallezo.informer.inventorymanagement.model.SynonymDomain;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.service.xml.DefaultHandlerFactory;
import com.vallezo.informer.service.xml.HandlerFactory;

import java.io.InputStream;

/**
 * Test-only client service with IIMService's catalog classes and no catalog, notification or
 * resource registrations (IIMService itself waits for IIMApplication to join the build).
 */
public class TestCatalogClient extends InformerClientService {

    @Override
    public CatalogHelper createCatalogHelper() {
        CatalogHelper helper = new CatalogHelper(this) {
        };
        for (Class<?> clazz : new Class<?>[] {SynonymDomain.class, ActualMaterial.class, Asset.class, Balance.class,
                Inventory.class, Item.class, Person.class, PlannedMaterial.class, PurchaseOrder.class, POLine.class,
                Storeroom.class, WorkOrder.class, AllLocAuthGroups.class, LocAuth.class, SiteAuth.class,
                AllSiteAuthGroups.class, Shipment.class, ShipmentLine.class, ShipTrans.class, ItemCondition.class,
                MaxVars.class, POTrans.class}) {
            helper.registerManagedClass(clazz);
        }
        return helper;
    }

    @Override
    protected NotificationHelper createNotificationHelper(Context context, String databaseName, String databasePath,
            int databaseVersion, int pendingActionVersion, InputStream pendingActionsDatabaseUpgradeScriptStream) {
        return new NotificationHelper(this, databaseName, databasePath, databaseVersion, pendingActionVersion,
                pendingActionsDatabaseUpgradeScriptStream) {
            @Override
            public void registerNotifications() {
            }

            @Override
            public void registerManagedClasses() {
            }
        };
    }

    @Override
    protected HandlerFactory createHandlerFactory() {
        return new DefaultHandlerFactory();
    }

    @Override
    public int getDBVersion() {
        return 1;
    }

    @Override
    public String getApplicationName() {
        return "IIMFRAMEWORK";
    }

    @Override
    public void registerManagedResources() {
    }

    @Override
    public void registerCatalogs() {
    }

    @Override
    public void registerNotificationsToMonitor() {
    }
}

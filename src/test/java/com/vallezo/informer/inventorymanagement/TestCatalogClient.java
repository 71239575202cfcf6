package com.vallezo.informer.inventorymanagement;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.vallezo.informer.data.CatalogHelper;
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
import com.vallezo.informer.model.NotificationCommand;
import com.vallezo.informer.model.QueueableAction;
import com.vallezo.informer.service.ActionQueue;
import com.vallezo.informer.service.ClientConfiguration;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.service.ProfileResourceLibrary;
import com.vallezo.informer.service.UserProfile;

import java.sql.SQLException;

/**
 * Test-only stand-in for the client service (InformerClientService's implementation): its catalog
 * DAOs come from a CatalogHelper of IIMService's catalog classes; nothing else is served.
 */
public class TestCatalogClient extends InformerClientService {

    private CatalogHelper helper;

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new CatalogHelper(this) {
        };
        for (Class<?> clazz : new Class<?>[] {SynonymDomain.class, ActualMaterial.class, Asset.class, Balance.class,
                Inventory.class, Item.class, Person.class, PlannedMaterial.class, PurchaseOrder.class, POLine.class,
                Storeroom.class, WorkOrder.class, AllLocAuthGroups.class, LocAuth.class, SiteAuth.class,
                AllSiteAuthGroups.class, Shipment.class, ShipmentLine.class, ShipTrans.class, ItemCondition.class,
                MaxVars.class, POTrans.class}) {
            helper.registerManagedClass(clazz);
        }
    }

    @Override
    public <T, ID> Dao<T, ID> getCatalogDao(Class<T> clazz) throws SQLException {
        return DaoManager.createDao(helper.getConnectionSource(), clazz);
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
    public Dao getNotificationDao(Class<?> clazz) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getProperty(String name, String defaultValue) {
        return defaultValue;
    }

    @Override
    public void executeCommand(NotificationCommand command) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queueAction(QueueableAction action) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ActionQueue getActionQueue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queuePushTracking(long trackingId, long time) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public boolean isInformerReachable() {
        return false;
    }

    @Override
    public void logout() {
    }

    @Override
    public UserProfile getCurrentUserProfileOrDie() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queueProfileMetaData(String applicationName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProfileResourceLibrary getProfileResourceLibrary() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientConfiguration getConfiguration() {
        throw new UnsupportedOperationException();
    }
}

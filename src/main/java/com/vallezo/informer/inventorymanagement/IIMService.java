package com.vallezo.informer.inventorymanagement;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vallezo.informer.data.CatalogHelper;
import com.vallezo.informer.data.NotificationHelper;
import com.vallezo.informer.data.ObjectMapper;
import com.vallezo.informer.exc.SourceException;
import com.vallezo.informer.inventorymanagement.action.FetchImageAction;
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
import com.vallezo.informer.inventorymanagement.model.StoreroomBinInfo;
import com.vallezo.informer.inventorymanagement.model.SynonymDomain;
import com.vallezo.informer.inventorymanagement.model.WorkOrder;
import com.vallezo.informer.inventorymanagement.utility.db.DatabaseView;
import com.vallezo.informer.model.CatalogEntry;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.service.xml.HandlerFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Client service for the IIMFRAMEWORK profile: declares its catalogs, managed classes, handlers
 * and schema version.
 */
public class IIMService extends InformerClientService {

    public static final String PROFILE = "IIMFRAMEWORK";
    /**
     * Every catalog is registered with this same page size of 250.
     */
    private static final int PAGE_SIZE = 250;


    @Override
    public String getApplicationName() {
        return "IIMFRAMEWORK";
    }

    @Override
    public int getDBVersion() {
        // Raising this number makes onAppCatalogUpgrade drop and rebuild every catalog table and
        // clear the initial-load-complete flag.
        return 14;
    }

    @Override
    public void registerManagedResources()
    {

    }

    @Override
    public void registerCatalogs() {
        // Names must match those in IIMHandlerFactory to get a dedicated handler; the others get
        // the default one.
        addCatalogRegistration(PROFILE, "SYNONYMDOMAIN", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "POTRANS", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "ACTUALMATERIAL", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "ASSET", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "BALANCE", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "INVENTORY", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "ITEM", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "PERSON", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "INVRESERVE", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "PO", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "POLINE", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "STOREROOM", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "WORKORDER", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "ALLAUTH", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "LOCAUTH", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "ALLSITES", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "AUTHSITE", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "SHIPMENT", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "SHIPMENTLINE", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "SHIPTRANS", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "ITEMCONDITION", PAGE_SIZE);
        addCatalogRegistration(PROFILE, "MAXVARS", PAGE_SIZE);
    }

    /**
     * The mapper stores nothing: save returns null and deleteAll, delete and update all return
     * false.
     */
    @Override
    public void registerNotificationsToMonitor() {
        /*
            monitors the application's notifications; this mapper does no per object processing
         */
        registerNotificationToMonitor(getApplicationName(), new ObjectMapper(this) {
            @Override
            public Dao.CreateOrUpdateStatus save(Object data) throws SourceException {
                return null;
            }

            @Override
            public boolean deleteAll(Object data) throws SourceException {
                return false;
            }

            @Override
            public boolean delete(Object data) throws SourceException {
                return false;
            }

            @Override
            public boolean update(Object data) throws SourceException {
                return false;
            }
        });
    }

    @Override
    protected NotificationHelper createNotificationHelper(Context context, String databaseName, String databasePath, int databaseVersion, int pendingActionVersion, InputStream pendingActionsDatabaseUpgradeScriptStream) {

        NotificationHelper helper = new NotificationHelper(this, databaseName, databasePath, databaseVersion, pendingActionVersion, pendingActionsDatabaseUpgradeScriptStream) {
            @Override
            public void registerNotifications() {

            }

            @Override
            public void registerManagedClasses() {
                // FetchImageAction is the only class this notification helper manages.
                registerManagedClass(FetchImageAction.class);
            }
        };

        return helper;
    }

    @Override
    public CatalogHelper createCatalogHelper() {

        // Every class listed here gets a table in createTables unless it carries @DatabaseView.
        CatalogHelper catalogHelper = new InternalCatalogHelper(this);
        catalogHelper.registerManagedClass(SynonymDomain.class);
        catalogHelper.registerManagedClass(ActualMaterial.class);
        catalogHelper.registerManagedClass(Asset.class);
        catalogHelper.registerManagedClass(Balance.class);
        catalogHelper.registerManagedClass(Inventory.class);
        catalogHelper.registerManagedClass(Item.class);
        catalogHelper.registerManagedClass(Person.class);
        catalogHelper.registerManagedClass(PlannedMaterial.class);
        catalogHelper.registerManagedClass(PurchaseOrder.class);
        catalogHelper.registerManagedClass(POLine.class);
        catalogHelper.registerManagedClass(Storeroom.class);
        catalogHelper.registerManagedClass(StoreroomBinInfo.class);
        catalogHelper.registerManagedClass(WorkOrder.class);
        catalogHelper.registerManagedClass(AllLocAuthGroups.class);
        catalogHelper.registerManagedClass(LocAuth.class);
        catalogHelper.registerManagedClass(SiteAuth.class);
        catalogHelper.registerManagedClass(AllSiteAuthGroups.class);
        catalogHelper.registerManagedClass(Shipment.class);
        catalogHelper.registerManagedClass(ShipmentLine.class);
        catalogHelper.registerManagedClass(ShipTrans.class);
        catalogHelper.registerManagedClass(ItemCondition.class);
        catalogHelper.registerManagedClass(MaxVars.class);
        catalogHelper.registerManagedClass(POTrans.class);

        return catalogHelper;
    }

    @Override
    protected HandlerFactory createHandlerFactory() {
        return new IIMHandlerFactory();
    }

    class InternalCatalogHelper extends CatalogHelper {

        public InternalCatalogHelper(InformerClientService service) {
            super(service);
        }

        @Override
        public void createTables() throws SQLException {
            //copy of the list
            //classes annotated as database views get no table
            List<Class<? extends CatalogEntry>> managedClasses = new ArrayList<>(this.managedClasses);

            // Works on the snapshot copied just above instead of the live managedClasses list.
            for(Class<? extends CatalogEntry> catalogEntry : managedClasses) {
                DatabaseView view = catalogEntry.getAnnotation(DatabaseView.class);
                // No table is created for view classes; the only view made in this class is
                // storeroombininfoview.
                if(view != null) {
                    continue;
                }

                // IfNotExists lets this run again on a database that already has some tables
                // without failing.
                TableUtils.createTableIfNotExists(getConnectionSource(), catalogEntry);
            }
        }

        @Override
        protected void onAppCatalogCreate(SQLiteDatabase db) {
            super.onAppCatalogCreate(db);
            // Index and view come after the base tables, because both read the balance table.
            createVirtualTables(db);
        }

        /**
         * Both statements use IF NOT EXISTS, so repeated calls do no harm. Three balance rows in
         * one site, location and bin give balancesinbin = 3.
         */
        public void createVirtualTables(SQLiteDatabase db) {
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_storeroombinlookup ON balance (siteid, location, binnum)");
            db.execSQL("CREATE VIEW IF NOT EXISTS storeroombininfoview AS SELECT siteid, location, binnum, COUNT(*) balancesinbin FROM balance GROUP BY siteid, location, binnum");

        }

        @Override
        protected void onAppCatalogUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            // Any version increase wipes all local catalog data and rebuilds it; equal versions
            // skip this, and a downgrade does too.
            if(oldVersion < newVersion) {
                dropTables();
                try {
                    createTables();
                } catch (SQLException e) {
                    // The checked ORMLite exception is rethrown as Android's unchecked
                    // SQLException, since this override cannot throw checked ones.
                    throw new android.database.SQLException("Failed to recreate tables", e);
                }
                IIMService.this.getConfiguration().setInitialCatalogLoadComplete(false);
            }

            super.onAppCatalogUpgrade(db, connectionSource, oldVersion, newVersion);
            // Dropping balance in SQLite also drops its index, so the index and view are created
            // again after the tables are rebuilt.
            createVirtualTables(db);
        }
    }
}

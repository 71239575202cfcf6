/*
 * Gives the about screen a catalog configuration that maps known catalog names to titles from the
 * app's string resources. The base about activity gets that configuration through
 * getCatalogConfig. The inner class's getCatalogDisplayname switches on the catalog name and hands
 * any name it does not list to the base configuration.
 */
package com.vallezo.informer.inventorymanagement.ui;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.tools.ui.about.CatalogConfig;
import com.vallezo.informer.tools.ui.about.CatalogConfigBase;

public class AboutActivity extends com.vallezo.informer.tools.ui.about.AboutActivity {
    /**
     * One instance is made per activity and returned on every getCatalogConfig call, so the base
     * activity always sees the same configuration object.
     */
    private final IIMCatalogConfig mCatalogConfig = new IIMCatalogConfig();

    @Override
    protected CatalogConfig getCatalogConfig() {
        return mCatalogConfig;
    }

    /**
     * A non-static inner class, so it can call getString on the enclosing activity and resolve
     * titles with that activity's resources and current locale.
     */
    private class IIMCatalogConfig extends CatalogConfigBase {
        @Override
        public String getCatalogDisplayname(String language, String catalogName, String overrideName) {
            // Matching is exact and case-sensitive, so "po" falls through to the default branch
            // while "PO" maps to the purchase order title. A null catalogName makes the String
            // switch throw NullPointerException. For the listed names, language and overrideName
            // are ignored.
            switch(catalogName){
                case "ACTUALMATERIAL":
                    return AboutActivity.this.getString(R.string.actual_material_transactions_title);
                case "ALLAUTH":
                    return AboutActivity.this.getString(R.string.all_storeroom_authorized_group_title);
                case "ALLSITES":
                    return AboutActivity.this.getString(R.string.all_site_authorized_groups_title);
                case "ASSET":
                    return AboutActivity.this.getString(R.string.assets_title);
                case "BALANCE":
                    return AboutActivity.this.getString(R.string.inventory_balances_title);
                case "INVENTORY":
                    return AboutActivity.this.getString(R.string.inventory_items_title);
                case "ITEM":
                    return AboutActivity.this.getString(R.string.item_master_records_title);
                case "LOCAUTH":
                    return AboutActivity.this.getString(R.string.location_authorization_title);
                case "PERSON":
                    return AboutActivity.this.getString(R.string.people_title);
                case "INVRESERVE":
                    return AboutActivity.this.getString(R.string.planned_material_title);
                case "POLINE":
                    return AboutActivity.this.getString(R.string.purchase_order_lines_title);
                case "PO":
                    return AboutActivity.this.getString(R.string.purchase_order_title);
                case "SHIPMENT":
                    return AboutActivity.this.getString(R.string.shipments_title);
                case "SHIPMENTLINE":
                    return AboutActivity.this.getString(R.string.shipment_lines_title);
                case "SHIPTRANS":
                    return AboutActivity.this.getString(R.string.shipment_transactions_title);
                case "AUTHSITE":
                    return AboutActivity.this.getString(R.string.site_authorizations_title);
                case "STOREROOM":
                    return AboutActivity.this.getString(R.string.storerooms_title);
                case "WORKORDER":
                    return AboutActivity.this.getString(R.string.work_orders_title);
                // Only unlisted catalog names reach the base implementation, and only there are
                // language and overrideName passed on.
                default:
                    return super.getCatalogDisplayname(language, catalogName, overrideName);
            }
        }
    }
}

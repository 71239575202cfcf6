/*
 * Runs start-up by opening the initial load screen for a result from onResume and, when that
 * screen reports success, opening the dashboard. A successful load also starts a background task.
 * That task reads the organisation's negative balance settings from the catalog into the
 * application config and queues profile metadata. If a messaging token is available, IIMService is
 * asked to register it with the package name and the device serial number. The dashboardStarted
 * flag links onActivityResult to the next onResume, so the load screen is not reopened straight
 * away. On destroy, the application is notified if it was marked for shutdown.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.vallezo.informer.Constants;
import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.IIMService;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.MaxVars;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.ui.InitialLoadActivity;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;
import com.vallezo.informer.tools.util.ThreadUtils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * The main point of entry for the application.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with the initial load intent. onActivityResult only acts on a result that
     * carries both this code and RESULT_OK.
     */
    public static final int REQUEST_INITIAL_LOAD = 1;

    public static final Logger LOGGER = Constants.INFORMER_APP_LOGGER;

    /**
     * Set when a successful initial load has just opened the dashboard, so the resume that follows
     * the result does not start the initial load again.
     */
    private boolean dashboardStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or other result only reaches super. dashboardStarted then stays false, so
        // the next onResume starts the initial load again.
        if (resultCode == RESULT_OK && requestCode == REQUEST_INITIAL_LOAD) {
                    // The policy task runs asynchronously. The dashboard below can therefore start
                    // before the negative balance flags are written to the application config.
                    new GetNegativeBalancePolicy(this)
                    .execute();

            Intent goToDashboard = new Intent(this, DashboardActivity.class);

            startActivity(goToDashboard);
            // Set after startActivity, so that the onResume following this result returns early
            // instead of starting another load.
            dashboardStarted = true;

            // Register for GCM
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();

            // A null token skips registration for this load; the dashboard is still started.
            if (refreshedToken != null) {
                // Any Throwable raised while building the intent or starting the service is caught
                // and printed. Registration problems therefore never undo the dashboard launch
                // above.
                try {
                    startService(

                            new Intent()
                                    .setAction("Register_GCM_Token")
                                    .setClass(this, IIMService.class)
                                    .putExtra("gcm_appname", this.getPackageName())
                                    .putExtra("gcm_deviceid", InformerClient.getInstanceOrThrow(this).getConfiguration().getSerialNumber())
                                    .putExtra("gcm_token", refreshedToken));
                }
                catch( Throwable t )
                {
                    t.printStackTrace();
                }
            }
        }
        // Reached for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared as it is read, so exactly one resume is skipped per successful load.
        if (dashboardStarted) {
            dashboardStarted = false;
            return;
        }

        // Maps catalog names to their localized display titles. The bundle is handed to
        // InitialLoadActivity under the "CatalogTitlesBundle" extra.
        Bundle titlesBundle = new Bundle();
        titlesBundle.putString("ACTUALMATERIAL", getString(R.string.actual_material_transactions_title));
        titlesBundle.putString("ALLAUTH", getString(R.string.all_storeroom_authorized_group_title));
        titlesBundle.putString("ALLSITES", getString(R.string.all_site_authorized_groups_title));
        titlesBundle.putString("ASSET", getString(R.string.assets_title));
        titlesBundle.putString("BALANCE", getString(R.string.inventory_balances_title));
        titlesBundle.putString("INVENTORY", getString(R.string.inventory_items_title));
        titlesBundle.putString("ITEM", getString(R.string.item_master_records_title));
        titlesBundle.putString("ITEMCONDITION", getString(R.string.item_conditions_title));
        titlesBundle.putString("LOCAUTH", getString(R.string.location_authorization_title));
        titlesBundle.putString("PERSON", getString(R.string.people_title));
        titlesBundle.putString("INVRESERVE", getString(R.string.planned_material_title));
        titlesBundle.putString("POLINE", getString(R.string.purchase_order_lines_title));
        titlesBundle.putString("PO", getString(R.string.purchase_order_title));
        titlesBundle.putString("SHIPMENT", getString(R.string.shipments_title));
        titlesBundle.putString("SHIPMENTLINE", getString(R.string.shipment_lines_title));
        titlesBundle.putString("SHIPTRANS", getString(R.string.shipment_transactions_title));
        titlesBundle.putString("AUTHSITE", getString(R.string.site_authorizations_title));
        titlesBundle.putString("STOREROOM", getString(R.string.storerooms_title));
        titlesBundle.putString("WORKORDER", getString(R.string.work_orders_title));
        titlesBundle.putString("POTRANS", getString(R.string.potrans_title));
        titlesBundle.putString("ISPROPERTIES", getString(R.string.properties_title));

        // Execute the initial load
        Intent doInitialLoad = new Intent(this, InitialLoadActivity.class);
        doInitialLoad.putExtra("CatalogTitlesBundle", titlesBundle);
        // Runs on each resume but the one right after the load's result, so the initial load
        // screen is started each time this activity comes back to the foreground.
        startActivityForResult(doInitialLoad, REQUEST_INITIAL_LOAD);
    }

    /**
     * If the application was marked for shutdown,
     * notify the application when this activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        IIMApplication application = ((IIMApplication) getApplication());

        // The shutdown mark is a static flag on InformerApplication, checked after super.onDestroy
        // has run.
        if (InformerApplication.isMarkedForShutdown()) {
            application.notifyShutdown();
        }
    }

    /**
     * Static nested class, so it keeps no reference to the activity itself; it only uses the
     * context given to its constructor.
     */
    private static class GetNegativeBalancePolicy extends InformerAsyncTask<Void, Void, Void> {

        public GetNegativeBalancePolicy(Context context) {
            super(context);
        }

        @Override
        protected TaskResults<Void> doInBackground(InformerClient client, Void... params) {
            // Get the policy associated with the organisation.
            SharedPreferences userPrefs = SharedPreferenceGetter.getUserPreferences(getContext());

            // A missing or empty default_org skips the policy lookup entirely but still reaches
            // queueProfileMetaData below.
            String orgId = userPrefs.getString("default_org", null);

            if (orgId != null && !orgId.isEmpty()) {
                // We have an organization, so we can do this.
                try {
                    // Two separate queries are built on the same DAO. Each takes the first row
                    // matching both orgid and varname.
                    Dao<MaxVars, ?> maxvarsDao = client.getCatalogDao(MaxVars.class);
                    MaxVars negativeCurBalVar = maxvarsDao.queryBuilder()
                            .where()
                            .eq("orgid", orgId)
                            .and()
                            .eq("varname", "NEGATIVECURBAL")
                            .queryForFirst();

                    MaxVars negativeAvailVar = maxvarsDao.queryBuilder()
                            .where()
                            .eq("orgid", orgId)
                            .and()
                            .eq("varname", "NEGATIVEAVAIL")
                            .queryForFirst();

                    // Only a varValue of exactly "ALLOW" sets the flag true; any other value,
                    // including null or "allow", sets it false. A missing row leaves the existing
                    // config value untouched and is only logged.
                    if (negativeCurBalVar != null) {
                        ((IIMApplication) getApplicationContext()).getApplicationConfig()
                                .setAllowNegativeBalance("ALLOW".equals(negativeCurBalVar.varValue));
                    } else {
                        LOGGER.error("Could not find the negative current balance policy for the " + orgId);
                    }

                    // Same rule as the current balance setting, applied to the available balance
                    // flag.
                    if (negativeAvailVar != null) {
                        ((IIMApplication) getApplicationContext()).getApplicationConfig()
                                .setAllowNegativeAvailable("ALLOW".equals(negativeAvailVar.varValue));
                    } else {
                        Constants.INFORMER_APP_LOGGER.error("Could not find the negative available balance policy for the " + orgId);
                    }
                } catch (SQLException e) {
                    // Toasts the error with the org id appended, on the main thread. The failed
                    // result returned below is also shown by onPostClientExecute.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(),
                                    getContext().getString(R.string.neg_curbal_policy_error) + orgId,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                    // The message mentions only the current balance policy, although either of the
                    // two queries can raise this exception.
                    LOGGER.error("Unable to determine the negative current balance policy from maximo: " + e.getMessage(), e);

                    // Returning here skips queueProfileMetaData. The user sees this message in a
                    // second toast from onPostClientExecute, after the one posted above.
                    return new TaskResultsBuilder<Void>()
                            .setSuccessful(false)
                            .setException(e)
                            .setMessage("Unable to determine the negative current balance policy from Maximo for " + orgId)
                            .build();
                }
            }

            try {
                // Reached after a successful lookup or when no org is set.
                client.queueProfileMetaData(client.getApplicationName());
            }
            catch(ISException ise)
            {
                // The exception's own message becomes the text shown to the user on failure.
                return new TaskResultsBuilder<Void>()
                        .setSuccessful(false)
                        .setException(ise)
                        .setMessage(ise.getMessage())
                        .build();

            }

            return new TaskResultsBuilder<Void>().setSuccessful(true).build();
        }

        @Override
        protected void onPostClientExecute(TaskResults<Void> results) {
            // Only failures are shown; a successful run gives no feedback.
            if (!results.successful()) {
                Toast.makeText(getContext(),
                        results.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}

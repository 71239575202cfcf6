/*
 * Hosts the storeroom-picking fragment and acts on the storeroom the fragment reports through the
 * receiver callback. The launching intent's action picks the mode. In pick mode it shows the Up
 * button and returns the choice to the caller. Otherwise it saves the choice as the user's
 * defaults and opens the dashboard.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.utility.InformerAppCompatActivity;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

/**
 * Activity which selects a Storeroom via
 * {@link com.vallezo.informer.inventorymanagement.ui.SelectStoreroomFragment}
 */
public class SelectStoreroomActivity extends InformerAppCompatActivity
        implements SelectStoreroomFragment.StoreroomReceiver {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storeroomselect);
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(
                getIntent().getAction().equals(Intent.ACTION_PICK));
        //Only add the fragment if it isn't already attached under its tag
        if (getSupportFragmentManager().findFragmentByTag(SelectStoreroomFragment.class.toString())
                == null) {
            // The tag is the class's toString() value, used both for the lookup above and for this
            // add, so a recreated activity finds the retained fragment and does not add a second
            // one.
            SelectStoreroomFragment selectFragment = new SelectStoreroomFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.selectstoreroom_content_container, selectFragment,
                            SelectStoreroomFragment.class.toString())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        //Overriding our onBackPressed with explicit results.
        super.onBackPressed();
        // Back, and Up through the fragment's home menu handling, both end here, so the caller
        // gets RESULT_CANCELED with no extras.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void receiveStoreroom(String siteId,String orgId, String storeroom) {
        // Pick mode hands back storeroom, site and org under the extras "Storeroom", "Site" and
        // "OrgId". Default mode stores them as the user's defaults.
        if(getIntent().getAction().equals(Intent.ACTION_PICK)) {
            Intent result = new Intent();
            result.putExtra("Storeroom", storeroom);
            result.putExtra("Site", siteId);
            result.putExtra("OrgId", orgId);
            setResult(RESULT_OK, result);
            finish();
        }
        else {
            SharedPreferences.Editor prefs = SharedPreferenceGetter
                    .getUserPreferences(this).edit();
            prefs.putString("default_site", siteId);
            prefs.putString("default_storeroom", storeroom);
            prefs.putString("default_org", orgId);
            // apply() writes the preferences asynchronously, so the dashboard started next is not
            // held up by the disk write.
            prefs.apply();
            startActivity(new Intent(this, DashboardActivity.class));
            // Finishing here means Back from the dashboard does not return to this selection
            // screen.
            finish();
        }
    }
}

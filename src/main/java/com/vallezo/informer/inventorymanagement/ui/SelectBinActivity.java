package com.vallezo.informer.inventorymanagement.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.StoreroomBinInfo;
import com.vallezo.informer.inventorymanagement.utility.InformerAppCompatActivity;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

/**
 * Responsible only for responding to callback of SelectBinFragment and
 * passing bins as extras
 *
 *
 * @see SelectBinFragment.BinReceiver
 */
public class SelectBinActivity extends InformerAppCompatActivity
        implements SelectBinFragment.BinReceiver {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binselect);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle b = new Bundle();
        // Only pre-populate site and storeroom if calling app already has them.
        // We will then pass the bin back to the calling app.
        if (getIntent().hasExtra("Site")
                && getIntent().hasExtra("Storeroom")) {
            b.putString("Site", getIntent().getStringExtra("Site"));
            b.putString("Storeroom", getIntent().getStringExtra("Storeroom"));
        } else {
            // Defaults to app default site and storeroom if we aren't given the info
            // We will then view the selected bin rather than return to the calling app.
            SharedPreferences appPrefs = SharedPreferenceGetter.getUserPreferences(this);
            String defaultSite = appPrefs.getString("default_site", "");
            String defaultStoreroom = appPrefs.getString("default_storeroom", "");

            b.putString("Site", defaultSite);
            b.putString("Storeroom", defaultStoreroom);
        }
        SelectBinFragment fragment = new SelectBinFragment();
        fragment.setArguments(b);

        // After recreation the existing tagged fragment is kept, and the one built above is
        // discarded, so no second copy is added.
        if (getSupportFragmentManager().findFragmentByTag(SelectBinFragment.class.toString()) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.selectbin_content_container, fragment, SelectBinFragment.class.toString()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void receiveBin(StoreroomBinInfo info) {
        // ACTION_PICK returns the bin to the caller and finishes. Any other action opens bin
        // details using the intent's site and storeroom when it supplied them, else the preference
        // ones, and this activity stays open.
        if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
            Intent i = new Intent();
            // Main purpose here is to return what was selected to calling app
            i.putExtra("Bin", info.binNum);
            setResult(RESULT_OK, i);
            finish();
        }
        else {
            // Otherwise view the bin contents when clicked
            SharedPreferences appPrefs = SharedPreferenceGetter.getUserPreferences(this);
            boolean given = getIntent().hasExtra("Site") && getIntent().hasExtra("Storeroom");
            String defaultSite = given ? getIntent().getStringExtra("Site") : appPrefs.getString("default_site", "");
            String defaultStoreroom = given ? getIntent().getStringExtra("Storeroom") : appPrefs.getString("default_storeroom", "");

            Intent showBinDetails = new Intent(SelectBinActivity.this, BinDetailsActivity.class);
            showBinDetails.setAction(Intent.ACTION_VIEW);
            showBinDetails.putExtra("Site", defaultSite);
            showBinDetails.putExtra("Storeroom", defaultStoreroom);
            showBinDetails.putExtra("Bin", info.binNum);
            startActivity(showBinDetails);
        }
    }
}

/*
 * Hosts SelectScannerFragment under a toolbar with up navigation, adding it only when no fragment
 * with its tag exists; up pops the back stack or finishes.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.vallezo.informer.inventorymanagement.R;

public class SelectScannerActivity extends AppCompatActivity {

    public static final String TAG_SELECT_SCANNER_FRAGMENT = "SelectScannerFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_select);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After the activity is recreated the fragment manager restores the existing fragment, so
        // this check keeps a second copy from being added.
        if (getFragmentManager().findFragmentByTag(TAG_SELECT_SCANNER_FRAGMENT) == null) {
            getFragmentManager()
                .beginTransaction()
                .add(R.id.scanner_content_container, new SelectScannerFragment(),
                        TAG_SELECT_SCANNER_FRAGMENT)
                .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The back stack is read from the same fragment manager that holds the scanner fragment;
        // the activity closes only when that stack is empty.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            finish();
        }
        return true;
    }
}

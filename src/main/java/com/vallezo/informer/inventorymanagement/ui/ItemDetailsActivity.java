package com.vallezo.informer.inventorymanagement.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.utility.InformerAppCompatActivity;

/**
 * Hosts ItemDetailsBalancesFragment and passes it the "ItemId" extra under the same key. Without
 * that extra the fragment gets no arguments.
 */
public class ItemDetailsActivity extends InformerAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemdetails);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ItemDetailsBalancesFragment fragment = new ItemDetailsBalancesFragment();
        if (getIntent().hasExtra("ItemId")) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("ItemId", getIntent().getParcelableExtra("ItemId"));
            fragment.setArguments(bundle);
        }
        getSupportFragmentManager().beginTransaction()
                .add(R.id.itemdetails_content_container, fragment, ItemDetailsBalancesFragment.class.toString())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The toolbar up arrow acts exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

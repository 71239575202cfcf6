package com.vallezo.informer.inventorymanagement.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.model.Balance;
import com.vallezo.informer.inventorymanagement.utility.InformerAppCompatActivity;

/**
 * The drawer's item search: hosts SelectBalanceFragment over the default storeroom and opens the
 * details of the item picked.
 */
public class SelectBalanceActivity extends InformerAppCompatActivity
        implements SelectBalanceFragment.BalanceReceiver {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balanceselect);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getSupportFragmentManager().findFragmentByTag(SelectBalanceFragment.class.toString()) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.selectbalance_content_container, new SelectBalanceFragment(), SelectBalanceFragment.class.toString())
                    .commit();
        }
    }

    @Override
    public void onBalanceSelected(Balance balance) {
        Intent intent = new Intent(this, ItemDetailsActivity.class);
        intent.putExtra("ItemId", balance.getId());
        startActivity(intent);
    }

    @Override
    public void onBalanceSelected(Balance item, ImageView thumbnail, TextView itemNumTextView, int position) {
        onBalanceSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

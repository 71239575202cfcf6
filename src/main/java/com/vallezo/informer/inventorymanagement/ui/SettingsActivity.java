package com.vallezo.informer.inventorymanagement.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.tools.prefs.InformerAdvancedSettingsActivity;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

/**
 * The app's settings: the address of the Informer server, kept in the Informer preferences where
 * the client reads it. The menu opens the framework's advanced settings.
 */
public class SettingsActivity extends AppCompatActivity {

    private EditText serverUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        serverUrl = findViewById(R.id.settings_server_url);
        serverUrl.setText(SharedPreferenceGetter.getInformerPreferences(this)
                .getString(InformerClientService.PREF_SERVER_URL, ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            SharedPreferenceGetter.getInformerPreferences(this).edit()
                    .putString(InformerClientService.PREF_SERVER_URL, serverUrl.getText().toString().trim())
                    .apply();
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_advanced_settings) {
            startActivity(new Intent(this, InformerAdvancedSettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

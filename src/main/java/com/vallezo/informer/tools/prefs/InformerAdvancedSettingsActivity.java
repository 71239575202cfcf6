package com.vallezo.informer.tools.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.vallezo.informer.tools.R;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

/**
 * The framework's advanced settings: the device id the client gives the server ("device_serial" of
 * the Informer preferences). Left empty, the client makes up a new one.
 */
public class InformerAdvancedSettingsActivity extends AppCompatActivity {

    private static final String DEVICE_SERIAL = "device_serial";

    private EditText deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        deviceId = findViewById(R.id.advanced_settings_device_id);
        deviceId.setText(SharedPreferenceGetter.getInformerPreferences(this).getString(DEVICE_SERIAL, ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_checkmark, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_confirm) {
            String id = deviceId.getText().toString().trim();
            SharedPreferences.Editor editor = SharedPreferenceGetter.getInformerPreferences(this).edit();
            (id.isEmpty() ? editor.remove(DEVICE_SERIAL) : editor.putString(DEVICE_SERIAL, id)).apply();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

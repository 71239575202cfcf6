package com.vallezo.informer.tools.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vallezo.informer.InformerApplication;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.service.ConnectionConfig;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.InformerClientService;
import com.vallezo.informer.service.ResourceRegistration;
import com.vallezo.informer.tools.R;
import com.vallezo.informer.tools.prefs.InformerAdvancedSettingsActivity;
import com.vallezo.informer.tools.task.InformerAsyncTask;
import com.vallezo.informer.tools.task.TaskResults;
import com.vallezo.informer.tools.task.TaskResultsBuilder;
import com.vallezo.informer.tools.util.PermissionActions;
import com.vallezo.informer.tools.util.PermissionGetter;
import com.vallezo.informer.tools.util.SharedPreferenceGetter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Signs the user in to the Informer server of the settings. Once the required permissions are
 * granted, the client logs in off the main thread and downloads the optional resources; on success
 * the screen goes back to the app's first activity, on failure it shows the server's message.
 * Apps override the hooks to add permissions and resources and to read them after sign-in.
 */
public class SignInActivity extends AppCompatActivity implements PermissionActions {

    private static InformerClient registeredClient;

    private TextView server;
    private EditText user;
    private EditText password;
    private TextView message;
    private View button;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        server = findViewById(R.id.signin_server);
        user = findViewById(R.id.signin_user);
        password = findViewById(R.id.signin_password);
        message = findViewById(R.id.signin_message);
        button = findViewById(R.id.signin_button);
        progress = findViewById(R.id.signin_progress);
        button.setOnClickListener(v -> {
            List<String> permissions = new ArrayList<>();
            addRequiredPermissions(permissions);
            new PermissionGetter(this, permissions, this).tryPermissionAction();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String url = SharedPreferenceGetter.getInformerPreferences(this)
                .getString(InformerClientService.PREF_SERVER_URL, "");
        server.setText(url.isEmpty() ? getString(R.string.signin_no_server) : getString(R.string.signin_server, url));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_signin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            launchSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving the sign-in screen leaves the app.
     */
    @Override
    public void onBackPressed() {
        InformerApplication.markForShutdown();
        finishAffinity();
    }

    public void launchSettings() {
        startActivity(new Intent(this, InformerAdvancedSettingsActivity.class));
    }

    /**
     * Adds the permissions sign-in needs granted.
     */
    public void addRequiredPermissions(List<String> permissions) {
    }

    /**
     * Adds the profile resources the client downloads at sign-in, if the server has them.
     */
    public void addOptionalResources(Collection<ResourceRegistration> resources) {
    }

    /**
     * Runs in the background after the login; returns whether sign-in succeeded.
     */
    protected boolean onPostSignIn(InformerClient informerClient, ConnectionConfig connectionConfig) throws ISException {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int result : grantResults) {
            if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                rejectedAction();
                return;
            }
        }
        desiredAction();
    }

    /**
     * Signs in with the typed user and password.
     */
    @Override
    public void desiredAction() {
        final String userName = user.getText().toString().trim();
        final String pass = password.getText().toString();
        message.setVisibility(View.GONE);
        button.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        new InformerAsyncTask<Void, Void, Void>(this) {
            @Override
            protected TaskResults<Void> doInBackground(InformerClient client, Void... params) {
                try {
                    // The client keeps the registrations for every later login.
                    if (registeredClient != client) {
                        Collection<ResourceRegistration> resources = new ArrayList<>();
                        addOptionalResources(resources);
                        for (ResourceRegistration resource : resources) {
                            client.addResourceRegistration(resource);
                        }
                        registeredClient = client;
                    }
                    return new TaskResultsBuilder<Void>()
                            .setSuccessful(onPostSignIn(client, client.login(userName, pass))).build();
                } catch (ISException e) {
                    return new TaskResultsBuilder<Void>().setException(e).build();
                }
            }

            @Override
            protected void onPostClientExecute(TaskResults<Void> results) {
                button.setEnabled(true);
                progress.setVisibility(View.GONE);
                if (results.successful()) {
                    startActivity(new Intent(SignInActivity.this, ((InformerApplication) getApplication()).getFirstActivity())
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                } else {
                    showMessage(results.getMessage() != null ? results.getMessage() : getString(R.string.signin_failed));
                }
            }
        }.execute();
    }

    @Override
    public void rejectedAction() {
        showMessage(getString(R.string.signin_permissions_required));
    }

    private void showMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }
}

/*
 * Extends the shared sign-in screen for this app. It registers two extra optional resources and
 * the storage and camera permissions, and after a successful sign-in loads both configurations
 * into IIMApplication. Each configuration is parsed as JSON with Gson from the locally stored
 * resource when it exists and parses, otherwise from a bundled asset. Any failure in either load
 * throws a RuntimeException before either configuration is stored.
 */
package com.vallezo.informer.inventorymanagement.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.vallezo.informer.Constants;
import com.vallezo.informer.exc.ISException;
import com.vallezo.informer.inventorymanagement.IIMApplication;
import com.vallezo.informer.inventorymanagement.R;
import com.vallezo.informer.inventorymanagement.utility.ApplicationConfiguration;
import com.vallezo.informer.inventorymanagement.utility.ZebraConfiguration;
import com.vallezo.informer.service.ConnectionConfig;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.service.ResourceRegistration;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;

public class SignInActivity extends com.vallezo.informer.tools.ui.SignInActivity {
    /**
     * Resource names registered in addOptionalResources and looked up again in onPostSignIn, both
     * under the IIMFRAMEWORK group.
     */
    private final String CONFIG = "APP_CONFIG";
    private final String ZPL_CONFIG = "ZPL_CONFIG";

    public void launchSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void addOptionalResources(Collection<ResourceRegistration> resources) {
        // Added to the optional list passed on to the base class; when a file is absent locally,
        // onPostSignIn falls back to a bundled asset.
        resources.add(new ResourceRegistration("IIMFRAMEWORK", CONFIG));
        resources.add(new ResourceRegistration("IIMFRAMEWORK", ZPL_CONFIG));
        super.addOptionalResources(resources);
    }

    /**
     * The two storage permissions and CAMERA are appended before the base class adds its own.
     */
    public void addRequiredPermissions(List<String> permissions) {
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.CAMERA);
        super.addRequiredPermissions(permissions);
    }

    /**
     * The message is shown only on API 23 and later; on older versions nothing happens.
     */
    public void rejectedAction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(R.string.sigin_permissions_error);
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    protected boolean onPostSignIn(InformerClient informerClient, ConnectionConfig connectionConfig) throws ISException {
        // Configuration loading runs only when the base sign-in succeeds, and the base result is
        // returned unchanged.
        boolean result = super.onPostSignIn(informerClient, connectionConfig);
        if(result) {
            ApplicationConfiguration appConfig = null;
            try {
                String configPath = informerClient.getProfileResourceLibrary().getLocalPathForResource(CONFIG, "IIMFRAMEWORK");
                if (configPath != null) {
                    File f = new File(configPath);
                    if (f.exists()) {
                        FileReader reader = new FileReader(f);
                        Gson gson = new Gson();
                        try {
                            appConfig = gson.fromJson(reader, ApplicationConfiguration.class);
                        } catch (JsonSyntaxException e) {
                            Constants.INFORMER_APP_LOGGER.warn("The application configuration from the server contains invalid syntax, the default will be used.", e);
                            appConfig = null;
                        } finally {
                            reader.close();
                        }
                    }
                }
                // Also reached when the path is null, the file is missing, or Gson returns null,
                // as it does for an empty file.
                if(appConfig == null) {
                    InputStream defaultConfigStream = getResources().getAssets().open("default_config.json");
                    if (defaultConfigStream != null) {
                        InputStreamReader reader = new InputStreamReader(defaultConfigStream);
                        Gson gson = new Gson();
                        try {
                            appConfig = gson.fromJson(reader, ApplicationConfiguration.class);
                        } finally {
                            reader.close();
                        }
                    } else {
                        throw new RuntimeException("The default application configuration was unable to be loaded from the applications assets.");
                    }
                }
                // Covers the case where the bundled asset itself parses to null.
                if(appConfig == null) {
                    throw new RuntimeException("The application configuration was not loaded from either Maximo or the default configuration.");
                }
            } catch(Throwable e) {
                throw new RuntimeException("The application configuration was not loaded from either Maximo or the default configuration.", e);
            }

            // Same order as above for ZPL_CONFIG: local file, then default_zpl_config.json, with
            // any failure wrapped.
            ZebraConfiguration zebraConfig = null;
            try {
                String configPath = informerClient.getProfileResourceLibrary().getLocalPathForResource(ZPL_CONFIG, "IIMFRAMEWORK");
                if (configPath != null) {
                    File f = new File(configPath);
                    if (f.exists()) {
                        FileReader reader = new FileReader(f);
                        Gson gson = new Gson();
                        try {
                            zebraConfig = gson.fromJson(reader, ZebraConfiguration.class);
                        } catch (JsonSyntaxException e) {
                            Constants.INFORMER_APP_LOGGER.warn("The application configuration from the server contains invalid syntax, the default will be used.", e);
                            zebraConfig = null;
                        } finally {
                            reader.close();
                        }
                    }
                }
                if(zebraConfig == null) {
                    InputStream defaultConfigStream = getResources().getAssets().open("default_zpl_config.json");
                    if (defaultConfigStream != null) {
                        InputStreamReader reader = new InputStreamReader(defaultConfigStream);
                        Gson gson = new Gson();
                        try {
                            zebraConfig = gson.fromJson(reader, ZebraConfiguration.class);
                        } finally {
                            reader.close();
                        }
                    } else {
                        throw new RuntimeException("The default zebra printer configuration was unable to be loaded from the applications assets.");
                    }
                }
                if(zebraConfig == null) {
                    throw new RuntimeException("The zebra printer configuration was not loaded from either Maximo or the default configuration.");
                }
            } catch(Throwable e) {
                throw new RuntimeException("The zebra printer configuration was not loaded from either Maximo or the default configuration.", e);
            }

            ((IIMApplication) getApplicationContext()).setZebraConfig(zebraConfig);
            ((IIMApplication) getApplicationContext()).setApplicationConfig(appConfig);
        }

        // When the base sign-in fails, neither configuration is loaded or stored.
        return result;
    }

}

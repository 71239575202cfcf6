package com.vallezo.informer.inventorymanagement;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/*
* Android InstanceId Service.
* This service listens for tokens.  This is called when InstanceId creates a token.
*   The registration details are pushed to the Informer service.
*/

@SuppressWarnings({"unused"})
public class IIMInstanceIdService extends FirebaseInstanceIdService {

    // Runs whenever a token is created or refreshed, and passes it with the package name to
    // IIMService under the "Register_GCM_Token" action.
    @Override
    public void onTokenRefresh() {

        String token = FirebaseInstanceId.getInstance().getToken();
        //Push token to the Informer Service
        startService(
            new Intent()
                .setAction("Register_GCM_Token")
                    .setClass(this, IIMService.class)
                    .putExtra("gcm_appname", this.getPackageName())
                    .putExtra("gcm_token", token)
        );
    }
}

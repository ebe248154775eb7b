/*
 * Asks InstanceID for a token on the IntentService worker thread, one queued intent at a time, and
 * passes it straight to the native onGCMTokenReceived. When the request fails, the core is told
 * nothing.
 */
package com.belsavex.ichoice.diary;

import android.app.IntentService;
import android.content.Intent;

import com.dalnozo.logger.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Registers the app with GCM: gets the token for the app's sender id (R.string.gcm_sender_id) and
 * hands it to the native core. Started by HealthActivity and on every token refresh.
 */
public class GcmRegistrationIntentService extends IntentService {

    public GcmRegistrationIntentService() {
        super("GcmRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            Logger.str("GcmRegistrationIntentService: token received");
            onGCMTokenReceived(token);
        } catch (Exception e) {
            // Any exception from getToken or from the native call ends up here and is only logged,
            // so nothing retries within this intent.
            Logger.str("GcmRegistrationIntentService: registration failed: " + e.getMessage());
        }
    }

    private static native void onGCMTokenReceived(String token);
}

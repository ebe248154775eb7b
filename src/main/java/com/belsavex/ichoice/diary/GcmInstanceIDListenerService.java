/*
 * Reacts to an instance ID token refresh by starting GcmRegistrationIntentService from this
 * service's context, and does nothing else.
 */
package com.belsavex.ichoice.diary;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIDListenerService extends InstanceIDListenerService {
    private static final String TAG = "GcmInstanceIDLS";

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        startService(intent);
    }
}

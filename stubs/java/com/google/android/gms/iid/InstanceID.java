/*
 * Works offline and never throws; the real getToken blocks on the server and can throw
 * IOException.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google's InstanceID, which no registry serves, and for the GCM server behind it: a
 * token for a sender and scope is made once, kept in the app's preferences, and given again after.
 */
public class InstanceID {
    private final SharedPreferences m_prefs;

    private InstanceID(Context context) {
        m_prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public synchronized String getToken(String authorizedEntity, String scope) {
        String key = authorizedEntity + "|" + scope;
        String token = m_prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            m_prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}

/*
 * Holds only the scope constant, none of the real class's messaging calls.
 */
package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging's GoogleCloudMessaging, which no registry serves: only the
 * scope the app asks its token for.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}

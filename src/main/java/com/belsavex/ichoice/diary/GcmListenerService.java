/*
 * Handles incoming push messages. It builds a server URL from the bundle's protocol, host and
 * optional port and passes it, with the tag and observer, to native code; a notification appears
 * only if native code returns true. Each shown message is added to the shared pending list in
 * HealthApp. With more than one message pending, the notification becomes an inbox listing every
 * pending message under a count title; otherwise it is a big-text view of the single message.
 * Every notification uses the same ID, so each new one replaces the one before it.
 */
package com.belsavex.ichoice.diary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dalnozo.logger.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    public static final int NOTIFICATION_ID = 2;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Logger.str("Received push message: " + message + " From: " + from);
        Logger.str("Bundle: " + data);
        String serverURL = null;
        if ((data.getString("protocol") != null) && (data.getString("host") != null)) {
            serverURL = data.getString("protocol") + data.getString("host");
            if (data.getString("port") != null) {
                serverURL += ":" + data.getString("port");
            }
        }

        String tag = data.getString("tag");
        if (onGCMMessageReceived(tag, serverURL, data.getString("observer"))) {
            showNotification(message);
        }
    }

    private static native boolean onGCMMessageReceived(String tag, String serverURL, String observer);

    private void showNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
                
        Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent resultIntent = new Intent(this, HealthActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        String saAppName = this.getResources().getString(R.string.app_name);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle("New notification")
                        .setContentText(msg)
                        .setSound(notificationUri)
                        .setContentIntent(resultPendingIntent);

        // The message is added before the list is read, so the size check below counts it. In the
        // shown code the list is cleared only by HealthActivity, on create and on resume.
        HealthApp.addPendingGCMNotification(msg);

        ArrayList<String> pendingGCMNotifications = HealthApp.getPendingGCMNotifications();
        if (pendingGCMNotifications.size() > 1) {
            NotificationCompat.InboxStyle st = new NotificationCompat.InboxStyle();
            Iterator<String> itr = pendingGCMNotifications.iterator();
            while (itr.hasNext()) {
                st.addLine(itr.next());
            }

            mBuilder.setNumber(pendingGCMNotifications.size()).setStyle(st.setBigContentTitle(pendingGCMNotifications.size() + " new notifications")
                    .setSummaryText(msg)).setGroupSummary(true);
        } else {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        }

        Notification myNotification = mBuilder.build();
        // Auto-cancel removes the notification once it is tapped, which opens HealthActivity
        // through the pending intent.
        myNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(NOTIFICATION_ID, myNotification);
    }
}

/*
 * Checks Network.OpenURL in both of its modes, and that getMAC returns the MAC from the Wi-Fi
 * connection info. An external open starts a view intent from the given context. An in-app open
 * needs an Activity, because it shows a dialog whose WebView is then found by searching the
 * dialog's views.
 */
package com.dalnozo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Depth-first search that returns the first WebView in the tree, or null; it descends only
     * into ViewGroups.
     */
    private static WebView find(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void urlsOpenInTheBrowserOrAFullScreenWebViewAndTheMacComesFromWifi() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty URL is refused with false.
        assertFalse(Network.OpenURL(app, "", true));
        assertTrue(Network.OpenURL(app, "https://example.org/help", true));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/help", view.getAction() + " " + view.getDataString());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With false, the page loads in a WebView inside a dialog instead of another app.
        Network.OpenURL(activity, "https://example.org/terms", false);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("https://example.org/terms", shadowOf(web).getLastLoadedUrl());
        // The WebView's layout width equals the display width, so it fills the screen across.
        assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), web.getLayoutParams().width);

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(wifi.getConnectionInfo().getMacAddress(), Network.getMAC(app));
    }
}

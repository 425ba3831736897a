package com.telsanor.apps.android.bfshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BFShopActivitySpaceTest {
    private static final String START = "http://shop.example/index.html?from=bfshop_androiddev&rd=";

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;

    /** Starts the activity that the manifest's launcher intent resolves to, as the launcher does. */
    @SuppressWarnings("unchecked")
    @Before public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telsanor.apps.android.bfshop");
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(cls, intent).setup();
        activity = controller.get();
        webView = (WebView) ((LinearLayout) activity.findViewById(R.id.webview_container)).getChildAt(0);
    }

    private static void assertStartUrl(String url) {
        assertTrue(url, url.startsWith(START));
        double rd = Double.parseDouble(url.substring(START.length()));
        assertTrue(url, rd >= 1 && rd < 2.5);
    }

    @Test public void launchShowsSplashAndLoadsStartUrl() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hello).getVisibility());
        assertStartUrl(shadowOf(webView).getLastLoadedUrl());
    }
}

/*
 * Robolectric tests for the shop app's launcher activity, which wraps a WebView with a splash
 * view, a loading overlay and offline alerts. Each test starts from the activity that launch()
 * builds and keeps in shared fields, then drives the captured WebViewClient, WebChromeClient,
 * views and keys directly instead of loading real pages. Results are read back from view
 * visibility, the latest toast, the WebView shadow's last loaded address and history flags, and
 * the next started intent.
 */
package com.telsanor.apps.android.bfshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BFShopActivitySpaceTest {
    /**
     * Prefix of the start address; assertStartUrl expects the text after it to parse as a number
     * from 1 up to but not including 2.5.
     */
    private static final String START = "http://shop.example/index.html?from=bfshop_androiddev&rd=";

    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private WebView webView;
    private WebViewClient client;

    /** Starts the activity that the manifest's launcher intent resolves to, as the launcher does. */
    @SuppressWarnings("unchecked")
    @Before public void launch() throws Exception {
        // The activity class is resolved from the manifest's launcher intent rather than named
        // here, so the manifest must declare one; with none, intent is null and setup fails.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telsanor.apps.android.bfshop");
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through creation to a resumed, visible state, so the start
        // address is already loaded when each test runs.
        controller = Robolectric.buildActivity(cls, intent).setup();
        activity = controller.get();
        // The test reads the WebView as the first child of webview_container.
        webView = (WebView) ((LinearLayout) activity.findViewById(R.id.webview_container)).getChildAt(0);
        // Tests call this client's callbacks themselves to simulate page starts, errors and link
        // taps.
        client = shadowOf(webView).getWebViewClient();
    }

    /** Makes the active network the given one; null means none. */
    private void network(NetworkInfo info) {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** A network of the given type name that is there but unavailable. */
    private static NetworkInfo unavailable(int type, String typeName) {
        // Arguments are state, type, subtype 0, not available and not connected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, false);
        // newInstance leaves the type name unset; the tests pass "WIFI" and "mobile" and expect a
        // different alert for each.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void assertAlert(int drawable, String toast) {
        ImageButton alert = (ImageButton) activity.findViewById(R.id.close_alert);
        // Compares the resource id the alert's drawable was created from, not its pixels.
        assertEquals(drawable, shadowOf(alert.getDrawable()).getCreatedFromResId());
        // The toast text is expected to be the emoticon prefix, two spaces, then the cause.
        assertEquals("╮(╯3╰)╭  " + toast, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.reload_view));
        assertEquals(View.VISIBLE, visibility(R.id.close_alert_view));
    }

    /** Taps close_alert and returns the action of the activity that it started, or null. */
    private String tapAlert() {
        activity.findViewById(R.id.close_alert).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so a null means the
        // tap started nothing since the last check.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getAction();
    }

    private static void assertStartUrl(String url) {
        assertTrue(url, url.startsWith(START));
        // A suffix that is not a number throws NumberFormatException, which also fails the test;
        // for example "rd=1.7" passes and "rd=2.5" does not.
        double rd = Double.parseDouble(url.substring(START.length()));
        assertTrue(url, rd >= 1 && rd < 2.5);
    }

    @Test public void launchShowsSplashAndLoadsStartUrl() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hello).getVisibility());
        assertStartUrl(shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The four-argument onReceivedError is deprecated.
     */
    @SuppressWarnings("deprecation")
    @Test public void loadFailureOfflineShowsErrorUntilTheNextNetworkCheck() {
        network(null);
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "down", START);
        assertAlert(R.drawable.error_alert, "加载失败");
        // With no network at all, the error alert opens no settings screen.
        assertNull(tapAlert());

        // The next page start checks the network again, so the alert switches from the error one
        // to the Wi-Fi one.
        network(unavailable(ConnectivityManager.TYPE_WIFI, "WIFI"));
        client.onPageStarted(webView, START, null);
        assertAlert(R.drawable.wifi_alert, "无法使用WIFI网络");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, tapAlert());
    }

    @SuppressWarnings("deprecation")
    @Test public void loadFailureOnlineOnlyFadesTheSplash() {
        // No network() call is made, so Robolectric's default connected network stays active and
        // only the splash fade is expected.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "down", START);
        assertTrue(activity.findViewById(R.id.hello).getAnimation() != null);
        assertEquals(View.GONE, visibility(R.id.reload_view));
        assertEquals(View.GONE, visibility(R.id.close_alert_view));
    }

    @Test public void progressShowsTheOverlayThenFadesTheSplashOnce() {
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 42);
        assertEquals(View.VISIBLE, visibility(R.id.loading_status_view));
        assertEquals("加载中...42%", ((TextView) activity.findViewById(R.id.loading_text)).getText().toString());

        // At 100 the overlay hides and the splash fade starts.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, visibility(R.id.loading_status_view));
        // Advancing the main looper one second lets the fade finish and the splash become GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, visibility(R.id.hello));
        // A second 100 must not start another animation on the splash.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertNull(activity.findViewById(R.id.hello).getAnimation());
    }

    @Test public void onlineLinkTapsLoadTheRewrittenAddress() {
        for (String home : new String[] {"HTTP://Shop.Example/Index.Html", "http://shop.example/INDEX.PHP",
                "http://WWW.shop.example/index.html", "http://www.shop.example/index.php"}) {
            // Forced visible so the assertion below can show that a home link hides it.
            activity.findViewById(R.id.reload_view).setVisibility(View.VISIBLE);
            assertTrue(client.shouldOverrideUrlLoading(webView, home));
            assertStartUrl(shadowOf(webView).getLastLoadedUrl());
            assertEquals(View.GONE, visibility(R.id.reload_view));
        }
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://shop.example/Item/ToString/NotifyAll/42"));
        // Case is kept but the ToString and NotifyAll segments are removed, leaving empty
        // segments: "/Item/ToString/NotifyAll/42" becomes "/Item///42".
        assertEquals("http://shop.example/Item///42", shadowOf(webView).getLastLoadedUrl());
        // Unlike the reload button, a link tap keeps the back history.
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test public void offlineAlertsNameTheCauseAndOpenTheirSettings() {
        // With airplane mode on, that cause takes priority in the alert and the toast.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        network(null);
        client.onPageStarted(webView, START, null);
        // The offline check leaves an empty address as the last one loaded.
        assertEquals("", shadowOf(webView).getLastLoadedUrl());
        assertAlert(R.drawable.air_mode_alert, "无法连接网络");
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, tapAlert());

        Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        network(unavailable(ConnectivityManager.TYPE_MOBILE, "mobile"));
        client.onPageStarted(webView, START, null);
        assertAlert(R.drawable.net_alert, "无法使用移动网络");
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, tapAlert());

        network(null);
        // Offline, the tap is not handled by the client (false) and the alert names no network at
        // all.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://shop.example/item/1"));
        assertAlert(R.drawable.net_alert, "没有可用网络");
    }

    @Test public void reloadHidesTheErrorViewsAndLoadsTheStartAddress() {
        network(null);
        client.onPageStarted(webView, START, null);
        activity.findViewById(R.id.reload).performClick();
        assertEquals(View.GONE, visibility(R.id.reload_view));
        assertEquals(View.GONE, visibility(R.id.close_alert_view));
        // Reload loads the start address without the rd parameter and clears the history.
        assertEquals("http://shop.example/index.html?from=bfshop_androiddev", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test public void backGoesThroughHistoryThenWarnsBeforeExit() {
        // Keys other than back are not consumed and show no toast.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertNull(ShadowToast.getLatestToast());

        shadowOf(webView).setCanGoBack(true);
        // While the WebView can go back, back steps through its history instead of exiting.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // A second press within two seconds calls System.exit, so it is not made here.
        shadowOf(webView).setCanGoBack(false);
        // Back is still consumed at the start of history, but only shows the exit hint.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(activity.getString(R.string.exit_tips_text), ShadowToast.getTextOfLatestToast());
    }

    @Test public void rotationRestoresThePagesInsteadOfTheStartUrl() {
        shadowOf(webView).pushEntryToHistory("http://shop.example/item/1"); // Robolectric's loadUrl keeps none
        // recreate() saves and restores instance state, so the new WebView should show the saved
        // page rather than the start address.
        controller.recreate();
        WebView restored = (WebView) ((LinearLayout) controller.get().findViewById(R.id.webview_container)).getChildAt(0);
        assertEquals("http://shop.example/item/1", restored.getUrl());
    }

    @Test public void destroyRemovesAndDestroysTheWebView() {
        // Kept before destroy, because the activity's views are not looked up afterwards.
        LinearLayout container = (LinearLayout) activity.findViewById(R.id.webview_container);
        controller.destroy();
        // The WebView is expected to be detached from its container and destroyed.
        assertEquals(0, container.getChildCount());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}

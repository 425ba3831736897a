/*
 * Hosts a WebView, created in code and placed in a container, that loads a fixed start URL with a
 * random rd query value, over a loading bar, a fading greeting view and an error panel with reload
 * and alert buttons. Each page start, link tap and load error calls _isNetworkConnected, which
 * sets the alert icon, a message and the airplane, Wi-Fi and error flags. _viewError then shows
 * the panel, and the alert button's handler reads those flags to choose a settings screen. Link
 * taps go through _hiddeError and _getNewUrl, so home page addresses become the start URL. WebView
 * state is saved for recreation and the WebView is destroyed in onDestroy.
 */
package com.telsanor.apps.android.bfshop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class BFShopActivitySpace extends AppCompatActivity {

    /**
     * Stays true until the first _alphaAnimation call, so the greeting fade runs at most once for
     * each activity instance.
     */
    private boolean _b_is_first = true;
    private boolean _b_back = false;
    /**
     * These three flags are written by _isNetworkConnected and onReceivedError and read only by
     * the close-alert click handler.
     */
    private boolean _b_is_airmode = false;
    private boolean _b_is_wifi = false;
    private boolean _b_is_error = false;

    private WebView _webView = null;
    private TextView _tx_loading_text = null;
    private LinearLayout _ll_loading_status_view = null, _ll_reload_view = null, _ll_close_alert_view = null, _ll_webview_container = null, _ll_hello = null;
    private ImageButton _ib_reload = null, _ib_close_alert = null;
    /**
     * The message field is the text that _viewError shows in its toast. The start URL already has
     * a query string, so the code appends suffixes with "&" and not "?".
     */
    private String _str_net_work_use_name = "", _str_loading_url = "http://shop.example/index.html?from=bfshop_androiddev";

    /**
     * Time of the last back press that showed the exit tip. It starts at 0, so the first back
     * press always shows the tip, because the current time minus 0 is far above 2000.
     */
    private long _l_exitTime;

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"}) @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bfshop_activity_space);

        // The bundle is passed on so that a recreated activity restores the saved WebView state
        // instead of loading the start URL again.
        initWebView(savedInstanceState);
    }

    @Override protected void onDestroy() {
        // The WebView is detached from its container before it is stopped and destroyed. Both
        // fields are then null, so nothing that uses them may run after this.
        _ll_webview_container.removeAllViews();
        _webView.stopLoading();
        _webView.removeAllViews();
        _webView.destroy();
        _webView = null;_ll_webview_container = null;
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back and forward list into the bundle that onCreate later hands to
        // initWebView for restoreState.
        _webView.saveState(outState);
    }

    /**
     * For a home page match the result is the start URL plus "&rd=" and nextDouble()*1.5+1, which
     * lies in [1.0, 2.5); for example 0.4 gives 1.6. The stripping order matters: "notifyall" goes
     * before "notify", because removing "notify" first would turn "notifyall" into "all".
     */
    private String _getNewUrl(String str_url) {
        String s = str_url.toLowerCase();
        String result;
        // Only the shop home page, in these four forms, is swapped for the start URL. The match
        // ignores case because the input is lowercased first. Every other URL keeps its case.
        if (s.equals("http://shop.example/index.html") || s.equals("http://shop.example/index.php") ||
                s.equals("http://www.shop.example/index.html") || s.equals("http://www.shop.example/index.php"))
            result = (_str_loading_url+"&rd="+(new Random().nextDouble()*1.5+1));
        else
            result = str_url;
        // strip Object method names from the url, in any case
        return result
                .replaceAll("(?i)getclass", "").replaceAll("(?i)hashcode", "").replaceAll("(?i)notifyall", "").replaceAll("(?i)notify", "")
                .replaceAll("(?i)equals", "").replaceAll("(?i)tostring", "").replaceAll("(?i)wait", "");
    }

    /**
     * Stops the current load, loads an empty URL to blank the page, toasts the current message and
     * shows both error panels. Each caller runs _isNetworkConnected first, so the message and icon
     * match the latest check.
     */
    private void _viewError(WebView view) {
        view.stopLoading();
        view.loadUrl("");
        view.removeAllViews();
        Toast.makeText(view.getContext(), "╮(╯3╰)╭  " + _str_net_work_use_name, Toast.LENGTH_SHORT).show();
        _ll_reload_view.setVisibility(View.VISIBLE);
        _ll_close_alert_view.setVisibility(View.VISIBLE);
    }

    /**
     * The reload button calls this with the start URL, and shouldOverrideUrlLoading calls it with
     * each tapped URL while online.
     */
    private void _hiddeError(WebView view, String url) {
        _ll_reload_view.setVisibility(View.GONE);
        _ll_close_alert_view.setVisibility(View.GONE);
        // An empty URL only hides the error views. Any other URL clears cache and view, then loads
        // the rewritten address. Only the start URL, which the reload button passes, also clears
        // history, so link taps keep it for the back key.
        if (!url.equals("")) {
            if (url.equals(_str_loading_url))
                view.clearHistory();
            // The true argument also clears the disk cache, so the next load fetches from the
            // network.
            view.clearCache(true);
            view.clearView();
            // The start URL itself matches none of the four home page forms, so reload loads it
            // with its existing rd value and only the name stripping applies.
            view.loadUrl(_getNewUrl(url));
        }
    }

    private boolean _isAirModeOn(Context context) {
        // Reads the system airplane-mode setting and falls back to 0 when it is absent, so only a
        // stored 1 counts as on.
        return (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1);
    }

    /**
     * This returns true only when an active network exists and is available. Every other path sets
     * the alert icon, the message shown by _viewError, and the flags read by the close_alert
     * handler. Every path clears _b_is_error, which the load-failure path sets after this call.
     */
    private boolean _isNetworkConnected(Context context) {
        boolean _b_is_had_net_work = false;
        _b_is_error = false;
        if (context != null) {
            // The service comes from the activity itself; the context argument is only checked for
            // null here and passed on to _isAirModeOn.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                if (_isAirModeOn(context)) {
                    _ib_close_alert.setImageDrawable(getResources().getDrawable(R.drawable.air_mode_alert));
                    _b_is_airmode = true;
                    _str_net_work_use_name = "无法连接网络";
                } else {
                    _b_is_airmode = false;
                    _ib_close_alert.setImageDrawable(getResources().getDrawable(R.drawable.net_alert));
                    _str_net_work_use_name = "网络连接出错";
                    _b_is_wifi = false;
                }
            } else {
                NetworkInfo nwif = cm.getActiveNetworkInfo();
                if (nwif != null) {
                    if (nwif.isAvailable())
                        _b_is_had_net_work = true;
                    else {
                        if (_isAirModeOn(context)) {
                            _ib_close_alert.setImageDrawable(getResources().getDrawable(R.drawable.air_mode_alert));
                            _b_is_airmode = true;
                            _str_net_work_use_name = "无法连接网络";
                        } else {
                            _b_is_airmode = false;
                            // The active network's type name picks the message and icon. "mobile",
                            // in any case, counts as mobile data and every other type as Wi-Fi,
                            // which sets _b_is_wifi so the alert button opens Wi-Fi settings.
                            _str_net_work_use_name = nwif.getTypeName();
                            if (_str_net_work_use_name.equalsIgnoreCase("mobile")) {
                                _ib_close_alert.setImageDrawable(getResources().getDrawable(R.drawable.net_alert));
                                _b_is_wifi = false;
                                _str_net_work_use_name = "无法使用移动网络";
                            } else {
                                _ib_close_alert.setImageDrawable(getResources().getDrawable(R.drawable.wifi_alert));
                                _b_is_wifi = true;
                                _str_net_work_use_name = "无法使用WIFI网络";
                            }
                        }
                    }
                } else {
                    if (_isAirModeOn(context)) {
                        _ib_close_alert.setImageDrawable(getResources().getDrawable(R.drawable.air_mode_alert));
                        _b_is_airmode = true;
                        _str_net_work_use_name = "无法连接网络";
                    } else {
                        _b_is_airmode = false;
                        _ib_close_alert.setImageDrawable(getResources().getDrawable(R.drawable.net_alert));
                        _str_net_work_use_name = "没有可用网络";
                        _b_is_wifi = false;
                    }
                }
            }
        } else {
            // With no context, the alert panel is hidden and the icon is left unchanged.
            _ll_close_alert_view.setVisibility(View.GONE);
            _b_is_airmode = false;
            _str_net_work_use_name = "掉进了未知的异次元 @_@";
            _b_is_wifi = false;
        }
        return _b_is_had_net_work;
    }

    /**
     * Two back presses within 2000 ms exit. A press at time 10000 shows the tip and stores 10000;
     * a press at 11500 differs by 1500 and exits; a press at 12500 instead differs by 2500 and
     * shows the tip again.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key event.
        boolean _b_handled = true;
        // Back steps through page history only while the WebView is visible and has history.
        // Otherwise it falls through to the double-press exit. Other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (_webView.canGoBack()) && (_webView.getVisibility() != View.GONE)) {
            _webView.stopLoading();
            _webView.goBack();
        } else if (keyCode != KeyEvent.KEYCODE_BACK) {
            _b_handled = super.onKeyDown(keyCode, event);
        } else if ((System.currentTimeMillis() - _l_exitTime) > 2000) {
            Toast.makeText(BFShopActivitySpace.this, R.string.exit_tips_text, Toast.LENGTH_SHORT).show();
            _l_exitTime = System.currentTimeMillis();
        } else {
            _webView.stopLoading();
            System.exit(0);
            _b_handled = super.onKeyDown(keyCode, event);
        }
        return _b_handled;
    }

    /**
     * Fades the greeting view from opaque to transparent over 500 ms and then sets it to GONE, so
     * it stops covering the page. Load completion, load errors and link taps all call this, and
     * _b_is_first limits it to one run.
     */
    private void _alphaAnimation() {
        if (_b_is_first) {
            _b_is_first = false;
            AnimationSet as = new AnimationSet(true);
            AlphaAnimation ap = new AlphaAnimation(1,0);
            ap.setDuration(500);
            as.addAnimation(ap);
            _ll_hello.startAnimation(as);
            // The listener is set right after startAnimation on the same thread, before any frame
            // is drawn, so onAnimationEnd still fires.
            as.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {_ll_hello.setVisibility(View.GONE);}
                @Override public void onAnimationRepeat(Animation animation) {}
            } );
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"}) private void initWebView(Bundle savedInstanceState) {
        _ll_hello = (LinearLayout) findViewById(R.id.hello);
        _ll_webview_container = (LinearLayout) findViewById(R.id.webview_container);
        _ll_loading_status_view = (LinearLayout) findViewById(R.id.loading_status_view);
        _ll_reload_view = (LinearLayout) findViewById(R.id.reload_view);
        _ll_close_alert_view = (LinearLayout) findViewById(R.id.close_alert_view);
        // The WebView is built with the application context, so view.getContext() in the callbacks
        // below returns that context, which is what they pass to _isNetworkConnected and Toast.
        _webView = new WebView(getApplicationContext());
        _webView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        _ll_webview_container.addView(_webView);
        _tx_loading_text = (TextView) findViewById(R.id.loading_text);

        _ib_reload = (ImageButton) findViewById(R.id.reload);
        _ib_reload.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Passing the start URL makes _hiddeError also clear history, so back cannot
                // return to pages from before the reload.
                _hiddeError(_webView, _str_loading_url);
            }
        });

        _ib_close_alert = (ImageButton) findViewById(R.id.close_alert);
        _ib_close_alert.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // While the load-failure icon is shown, taps open no settings screen. The next
                // _isNetworkConnected call clears _b_is_error.
                if (!_b_is_error) {
                    // Airplane mode takes priority, then Wi-Fi, and every other case opens the
                    // general wireless settings.
                    if (_b_is_airmode)
                        startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                    else if (_b_is_wifi)
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    else
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            }
        });

        _webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        _webView.setHorizontalScrollBarEnabled(false);
        WebSettings webSetting = _webView.getSettings();
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setDomStorageEnabled(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setUseWideViewPort(false);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setSupportZoom(false);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowFileAccess(false);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setDefaultTextEncodingName("UTF-8");
        _webView.requestFocus();
        // These settings and interface removals run only on versions below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSetting.setAllowFileAccessFromFileURLs(false);
            webSetting.setAllowUniversalAccessFromFileURLs(false);
            _webView.removeJavascriptInterface("searchBoxJavaBridge_");
            _webView.removeJavascriptInterface("accessibility");
            _webView.removeJavascriptInterface("accessibilityTraversal");
        }

        _webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                // Progress below 100 shows the status bar with the percentage, so 42 shows the
                // loading text followed by "42%". Reaching 100 hides the bar and starts the
                // greeting fade.
                if (newProgress < 100) {
                    _b_back = true;
                    _ll_loading_status_view.setVisibility(View.VISIBLE);
                    _tx_loading_text.setText("加载中..." + newProgress + "%");
                } else {
                    _b_back = false;
                    _ll_loading_status_view.setVisibility(View.GONE);
                    _alphaAnimation();
                }
            }
        });

        _webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The network is checked at every page start. Offline, the error view replaces the
                // page; online, the parent is called with the rewritten URL.
                if (!_isNetworkConnected(view.getContext()))
                    _viewError(view);
                else
                    super.onPageStarted(view, _getNewUrl(url), favicon);
            }
            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                _alphaAnimation();
                // Only offline errors change the view. The icon and message are then replaced with
                // the load-failure ones, and _b_is_error is set so taps on the alert button do
                // nothing. Errors while online leave the page as it is.
                if (!_isNetworkConnected(view.getContext())) {
                    _ib_close_alert.setImageDrawable(getResources().getDrawable(R.drawable.error_alert));
                    _str_net_work_use_name = "加载失败";
                    _b_is_airmode = false;
                    _b_is_wifi = false;
                    _b_is_error = true;
                    _viewError(view);
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Offline, the error view is shown and false is returned. Online, _hiddeError loads
                // the rewritten URL itself, and true stops the WebView loading the original.
                boolean _b_handled = true;
                _alphaAnimation();
                if (!_isNetworkConnected(view.getContext())) {
                    _viewError(view);
                    _b_handled = false;
                } else
                    _hiddeError(view, url);
                return _b_handled;
            }
        });

        // A fresh start loads the start URL with an rd value in [1.0, 2.5). Recreation with a
        // saved bundle restores the earlier pages instead.
        if (null == savedInstanceState)
            _webView.loadUrl(_str_loading_url+"&rd="+(new Random().nextDouble()*1.5+1));
        else
            _webView.restoreState(savedInstanceState);
    }
}

/*
 * Shows the game's dungeon map web page in a WebView inside a dialog fragment and links that page
 * to the server. The page calls back through the Snav bridge. ready() sets mapReady and pushes the
 * current mapData into the page's dm function. cmd() starts a background server request, and a
 * successful JSON reply replaces mapData and is pushed again. The first mapData comes from the
 * "response" argument parsed in onCreate. onCreateDialog builds the WebView and registers a local
 * "wb_rld" receiver that requests the map again with no command.
 */
package ru.dalvalio.android4.base.dialogs;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.friends.App;
import app.friends.AppConfig;
import app.friends.LayoutIds;
import app.friends.ServerApi;
import app.friends.StringIds;
import app.friends.ViewIdTable;
import util.HttpClient;
import util.JsonUtils;
import util.Logger;
import util.RedirectTask;
import util.ToastUtils;
import widget.GvWebView;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.themes.ThemeManager;

public class DungeonMapDialog extends androidx.appcompat.app.AppCompatDialogFragment {

    /**
     * Created by setupWebView. While it is null, pushMapData sends nothing.
     */
    private GvWebView webView = null;
    /**
     * Set once in setupWebView and handed to the WebView. Only main-frame errors from it change
     * mapReady.
     */
    private WebViewClient webViewClient;
    /**
     * Set only when the page calls ready() or when a load error of the page occurs. While it is
     * false, pushMapData sends nothing.
     */
    private boolean mapReady = false;
    /**
     * Parsed from the "response" string in onCreate and replaced after each successful command.
     * Stays null if that string does not parse.
     */
    private JSONObject mapData = null;
    /**
     * Set by the Close button so that its cleanup runs once. It is read and written through
     * isSubmitted and setSubmitted.
     */
    private Boolean submitted = false;
    /**
     * Created and registered in onCreateDialog. The Close button or onDestroy unregisters it, and
     * Close also clears it to null.
     */
    private BroadcastReceiver reloadReceiver;

    /**
     * Bound to the looper of the thread that constructs the fragment. msg, cmd and evaluateJs post
     * to it with zero delay, so their work runs there and not on the thread that called the
     * bridge.
     */
    Handler handler = new Handler();
    View contentView;
    /**
     * Made once from AppConfig.scheme, "://", the host and the path /hero/dungeon_map.
     * onPageFinished compares finished URLs with it, and setupWebView loads it.
     */
    final String mapUrl;

    public DungeonMapDialog() {
        super();
        String gHost = AppConfig.getHost();
        mapUrl = String.format("%s://%s/hero/dungeon_map", AppConfig.scheme, gHost);
    }


    // Exposed to the map page as the "Snav" JavaScript object.
    public class JsBridge {
        Context context;
        /**
         * The last location map the page sent through loc, converted by JsonUtils.toMap. It is
         * null until the first loc call and is passed along with every cmd.
         */
        private HashMap locations = null;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void msg(final String msg) {
            // The page's text is shown as a short toast through the handler, because bridge
            // methods are not called on the UI thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.make(context, msg, ToastUtils.Duration.Short).show();
                }
            }, 0);
        }

        @JavascriptInterface
        public void ready(final String sReady) {
            // Only the exact string "true" counts as ready. Any other value clears mapReady
            // through applyReady.
            final boolean ready = sReady.equals("true");
            // Posted to the main looper, so mapReady is written on the thread where setupWebView
            // and pushMapData read it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleReady(DungeonMapDialog.this, ready);
                }
            });
        }

        @JavascriptInterface
        public void cmd(final String cmd) {
            final DungeonMapDialog self = DungeonMapDialog.this;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // locations is read when the runnable runs, not when cmd is called. A loc call
                    // that lands before then is therefore included.
                    self.loadCommand(cmd, locations);
                }
            }, 0);
        }

        @JavascriptInterface
        public void loc(final String hashmap) {
            try {
                // The stored map is replaced only when the string parses as a JSON object. On a
                // parse error the previous locations stay.
                locations = JsonUtils.toMap(new JSONObject(hashmap));
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Sends console output to Logger with its source and line, and turns the page's alert and
     * confirm into native dialogs. These dialogs use requireActivity, so the fragment must still
     * be attached when the page raises them.
     */
    private WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Logger.log("GV WebView console", message + " -- From line " +
                        lineNumber + " of " + sourceID);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true tells the WebView the alert is handled, and the page waits until
                // OK confirms the JsResult. setCancelable(false) leaves OK as the only way out.
                new AlertDialog.Builder(DungeonMapDialog.this.requireActivity())
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .create()
                        .show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Works like the alert, but OK confirms and Cancel cancels. Because the dialog
                // can't be dismissed otherwise, one of the two buttons always resolves the
                // JsResult.
                new AlertDialog.Builder(DungeonMapDialog.this.requireActivity())
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();

                return true;

            }

        };
    }

    private void setupWebView(ViewGroup root) {
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) requireActivity();
        webView = new GvWebView(activity);
        mapReady = false;
        String user_agent_addition = "";
        // In night theme the user agent built below ends with " (TH:DARK)".
        if (ThemeManager.is_night_theme()) {
            user_agent_addition = " (TH:DARK)";
        }
        // Remote WebView debugging is turned on only when the app is debuggable and
        // AppConfig.debug is also set.
        if (activity != null && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            if (AppConfig.debug) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = HttpClient.getCookies();
        String gHost = AppConfig.getHost();
        // The HttpClient cookies are copied into the WebView cookie store for the host before the
        // page is loaded, so the map request carries them. When there are no cookies, nothing is
        // set.
        if (cookies != null) {

            cookieManager.setCookie(String.format("http://%s/", gHost), cookies);
            cookieManager.setAcceptCookie(true);
            CookieSyncManager.getInstance().sync();
        }

        WebSettings webSettings = webView.getSettings();
        // The user agent becomes the WebView default, then " AGVP ", the app's version name and
        // the theme suffix, if any.
        String userAgentString = webSettings.getUserAgentString() + " AGVP " + App.versionInfo.getVersionName() + user_agent_addition;
        webSettings.setUserAgentString(userAgentString);
        // The bridge is added before loadUrl at the end of this method, so Snav exists when the
        // page's scripts run.
        webView.addJavascriptInterface(new JsBridge(activity), "Snav");

        webViewClient = new WebViewClient() {
            // A reported failure of the map page itself (not of an image or other subresource)
            // clears mapReady. Pushes then stop until the page calls ready again.
            private void reportError(WebView view, int errorCode, String description, Uri failingUri) {
                String failingUrlHost = failingUri.getHost();
                String scheme = failingUri.getScheme();
                setMapReady(DungeonMapDialog.this, false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // When a finished page is not the map itself but its URL contains "redirect_url",
                // a RedirectTask starts with an empty argument.
                if (!url.equals(mapUrl) && url.contains("redirect_url")) {
                    new RedirectTask().execute("");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Uri failingUri = request.getUrl();
                if (request.isForMainFrame()) reportError(view, error.getErrorCode(), error.getDescription().toString(), failingUri);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Uri failingUri = request.getUrl();
                if (request.isForMainFrame()) reportError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase().toString(), failingUri);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default implementation cancels the load when an SSL error occurs.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                Uri failingUri = Uri.parse(failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Links outside the map open in the in-app browser
                if (url.indexOf("dungeon_map") == -1) {
                    GVBrowser.openUrl(requireActivity(), url);
                    return true;
                }
                return false;
            }
        };
        webView.setWebViewClient(webViewClient);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);

        settings.setBuiltInZoomControls(true);

        // setDisplayZoomControls exists from API 11. On those devices pinch zoom stays on while
        // the on-screen zoom buttons are hidden.
        if (App.sdkVersion.intValue() >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }

        // A scale of 0 leaves the starting zoom to the WebView. With overview mode and a wide
        // viewport, this fits the page's width to the view.
        webView.setInitialScale(0);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        webView.setWebChromeClient(createChromeClient());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        // The WebView goes in at index 0 of the container and fills it with weight 1.
        root.addView(webView, 0, lp);

        // mapReady was cleared at the start of this method and nothing here sets it, so the map
        // URL is loaded on each call.
        if (webView != null) {
            if (!mapReady) {
                webView.loadUrl(mapUrl);
            }
        }
    }

    // Builds a guarded call of a page function and runs it through the handler.
    private void evaluateJs(WebView webView, String funcName, Object... params) {

        // The script is sent as a javascript: URL string, and errors are caught inside the page
        // and written to its console, where onConsoleMessage logs them.
        StringBuilder script = new StringBuilder();
        script.append("javascript:");
        script.append("try{");
        script.append(funcName);
        script.append("(");

        String delimiter = "";
        // A String parameter is written between single quotes exactly as it is. Any other value
        // goes in through its toString, so a JSONObject becomes an object literal and null becomes
        // null. For example, dm with 50 and "x" gives
        // javascript:try{dm(50,'x')}catch(error){console.error(error.message);}.
        for (Object param : params) {

            script.append(delimiter);
            boolean isString = param instanceof String;
            if (isString)
                script.append("'");
            script.append(param);
            if (isString)
                script.append("'");
            // The delimiter is set only after the first parameter, so no comma comes before it.
            delimiter = ",";
        }

        script.append(")");
        script.append("}catch(error){console.error(error.message);}");
        final String totalJS = script.toString();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The null callback means the script's return value is discarded.
                webView.evaluateJavascript(totalJS, null);
            }
        }, 0);
    }

    /**
     * These static accessors let the inner task, listeners and bridge read and write the
     * fragment's private state.
     */
    static void setSubmitted(DungeonMapDialog d, Boolean value) {
        d.submitted = value;
    }

    static Boolean isSubmitted(DungeonMapDialog d) {return d.submitted; }
    static void setReloadReceiver(DungeonMapDialog d, BroadcastReceiver r) {d.reloadReceiver = r;}
    static BroadcastReceiver getReloadReceiver(DungeonMapDialog d) {return d.reloadReceiver;}
    static void setMapData(DungeonMapDialog d, JSONObject value) {d.mapData = value;}
    static void setMapReady(DungeonMapDialog d, boolean value) {d.mapReady = value;}
    static void handleReady(DungeonMapDialog d, boolean value) {d.applyReady(value);}
    static void refreshMap(DungeonMapDialog d, boolean value) {d.pushMapData(value);}



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must hold a "response" string with the first map's JSON. If it does not parse,
        // mapData stays null and status stays "fail".
        String mapObject = this.getArguments().getString("response");
        try {
            mapData = new JSONObject(mapObject);
        } catch (JSONException e) {
        }
        String status = "fail";
        if (mapData != null) {
            status = mapData.optString("status");
        }
        if (status.equals("success")) {}
    }


    /**
     * Called by the bridge's cmd and, with two nulls, by the "wb_rld" receiver. A command of null
     * or the string "undefined" (the page's undefined) leaves "cmd" out of the bundle, so the
     * server call gets a null command. Locations go in as a Serializable only when present.
     */
    public void loadCommand(String command, HashMap locations) {
        Bundle bundle = new Bundle();
        if (command != null && !command.equals("undefined"))
            bundle.putString("cmd", command);

        if (locations != null) bundle.putSerializable("all_loc", locations);
        new LoadCommandTask().execute(bundle);

    }

    /**
     * Calls ServerApi.setDmapLocation off the main thread. It returns the command and the JSON
     * reply in a HashMap, under "cmd" and "response".
     */
    private class LoadCommandTask extends AsyncTask<Bundle, Void, HashMap> {
        @Override
        protected HashMap doInBackground(Bundle... args) {

            HashMap result = new HashMap();
            HashMap locations;

            Bundle bData = args[0];
            String cmd = bData.getString("cmd");
            result.put("cmd", cmd);
            locations = (HashMap) bData.getSerializable("all_loc");

            JSONObject jsobj = ServerApi.setDmapLocation(cmd, locations);
            result.put("response", jsobj);
            return result;
        }

        @Override
        protected void onPostExecute(HashMap result) {

            // A null reply is treated as a failed request and gives the connection_error text.
            // Only status "success" replaces mapData and pushes it to the page. Non-empty err_desc
            // and desc are passed to ToastUtils.make whatever the status.
            JSONObject jsobj = (JSONObject) result.get("response");

            String status = "fail";
            if (jsobj != null) {

                String cmd = (String) result.get("cmd");
                status = jsobj.optString("status");
                if (status.equals("success")) {
                    setMapData(DungeonMapDialog.this, jsobj);
                    refreshMap(DungeonMapDialog.this, true);
                }
                String err_desc = jsobj.optString("err_desc");
                if (err_desc != null && err_desc.length() > 0) {
                    ToastUtils.make(App.getAppContext(), err_desc, ToastUtils.Duration.Long);
                }
                String desc = jsobj.optString("desc");
                if (desc != null && desc.length() > 0) {
                    ToastUtils.make(App.getAppContext(), desc, ToastUtils.Duration.Long);
                }
            } else {
                String msg = App.getAppContext().getString(StringIds.connection_error);
                ToastUtils.make(App.getAppContext(), msg, ToastUtils.Duration.Long);
            }
        }
    }

    /**
     * Stores the page's readiness. On true it pushes mapData at once, so the page gets the data
     * parsed in onCreate even before any command has run.
     */
    private void applyReady(boolean ready) {

        this.mapReady = ready;
        if (ready) {
            pushMapData(true);
        }
    }

    /**
     * Calls the page's dm with App.playerState.getMapParam(50) and mapData. Nothing is sent until
     * the WebView exists and the page has reported ready, so data that arrives earlier is only
     * stored and goes out with the next ready.
     */
    private void pushMapData(boolean refresh) {
        if (this.webView != null && mapReady) {
            evaluateJs(this.webView, "dm", App.playerState.getMapParam(50), this.mapData);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window is sized to 360 by 600 density-independent pixels, capped at the screen size.
        // With density 2.0 on a 1080x1920 screen this gives 720x1200. With density 3.5 the width
        // of 1260 is capped to 1080.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);

        Dialog dialog = this.getDialog();
        Window window = dialog.getWindow();
        // Without a window the dialog keeps its default size.
        if (window == null) return;

        WindowManager.LayoutParams lp = window.getAttributes();

        int dlgWidth = (int) (360 * displayMetrics.density);
        int dlgHeight = (int) (600 * displayMetrics.density);

        DisplayMetrics dm = requireActivity().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;


        if (dlgWidth > screenWidth) dlgWidth = screenWidth;
        if (dlgHeight > screenHeight) dlgHeight = screenHeight;

        lp.width = dlgWidth;
        lp.height = dlgHeight;

        window.setAttributes(lp);
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setupWebView runs before builder.create(), so the map page starts loading while the
        // dialog is still being built.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(LayoutIds.dialog_dungeon_map, null);

        builder.setTitle(StringIds.dungeon_map);
        builder.setView(view);
        contentView = view;
        ViewGroup root = (ViewGroup) view.findViewById(ViewIdTable.web_container);
        final DungeonMapDialog self = DungeonMapDialog.this;

        builder.setPositiveButton(StringIds.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The submitted flag stops a second tap from calling dismissAllowingStateLoss
                // again or passing an already cleared receiver to unregisterReceiver.
                if (!isSubmitted(self)) {
                    setSubmitted(self, true);
                    self.dismissAllowingStateLoss();
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(getReloadReceiver(self));
                    setReloadReceiver(self, null);
                }

            }
        });
        setupWebView(root);

        AlertDialog d = builder.create();

        // Each "wb_rld" local broadcast asks the server for the map again with no command and no
        // locations. A successful reply then replaces mapData and is pushed to the page.
        this.reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("wb_rld")) {
                    self.loadCommand(null, null);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wb_rld");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(self.reloadReceiver, intentFilter);

        return d;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // However the dialog was closed, its "wb_rld" receiver goes with it.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reloadReceiver);
    }
}

/*
 * Shows the host's upgrades page in a WebView inside an alert dialog and exchanges data with it
 * through a JavaScript bridge named Snav. onCreate parses the "response" argument, and
 * onCreateDialog builds the WebView, loads upgradesUrl and registers a local receiver for
 * "wb_rld". The page sends commands by calling t() and then cmd(). sendCommand runs
 * LoadUpgradesTask against ServerApi.upgradeData, and a successful answer replaces response and is
 * passed to the page's dm() function. That push waits until the page calls ready("true"). The
 * receiver is unregistered either by the close button or in onDestroy.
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

import androidx.fragment.app.DialogFragment;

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
import util.Logger;
import util.RefreshTask;
import util.ToastUtils;
import widget.GvWebView;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.themes.ThemeManager;

public class UpgradesWebDialog extends DialogFragment {

    private WebViewClient webViewClient;
    /**
     * Null until buildWebView runs, and pushState checks for that.
     */
    private GvWebView webView = null;
    /**
     * Set only through setJsReady, from the page's ready() call. Reset whenever a WebView is built
     * or a load error of the page is reported. pushState does nothing while this is false.
     */
    private boolean jsReady = false;
    /**
     * Latest server data, passed as the second argument of dm(). It starts from the fragment
     * arguments and is replaced by each successful task result.
     */
    private JSONObject response = null;
    View dialogView;
    /**
     * Also compared against each finished URL in onPageFinished.
     */
    final String upgradesUrl;
    private BroadcastReceiver receiver;
    /**
     * Set by the close button so that its dismissal and unregistration happen only once.
     */
    private Boolean handled = false;

    public UpgradesWebDialog() {
        String domain = AppConfig.getHost();
        upgradesUrl = String.format("%s://%s/hero/upgrades", AppConfig.scheme, domain);
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. runJs and the bridge use it
     * to move work onto that thread.
     */
    Handler handler = new Handler();

    /**
     * Builds "javascript:try{fn(a,b)}catch(error){console.error(error.message);}". String
     * arguments are wrapped in single quotes, and any other argument is appended through its
     * toString, so a JSONObject becomes a JSON literal and null becomes null. The leading
     * "javascript:" is parsed by evaluateJavascript as a statement label, so the try block still
     * runs. Evaluation is posted rather than done inline.
     */
    private void runJs(WebView view, String fn_name, Object... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:try{");
        sb.append(fn_name).append("(");
        String delimiter = "";
        for (Object arg : args) {
            sb.append(delimiter);
            boolean isString = arg instanceof String;
            if (isString)
                sb.append("'");
            sb.append(arg);
            if (isString)
                sb.append("'");
            delimiter = ",";
        }
        String script = sb.append(")}catch(error){console.error(error.message);}").toString();
        handler.postDelayed(new Runnable() {
            public void run() {
                view.evaluateJavascript(script, null);
            }
        }, 0);
    }

    private void setJsReady(boolean value) {
        // When the page reports ready, the data already held is pushed at once. This covers data
        // that arrived before the page could accept it.
        jsReady = value;
        if (jsReady)
            pushState(true);
    }

    /*
     * Вызывается :
     * a) по окончании загрузки должных данных
     * b) по окончании загрузки страницы.
     * */
    private void pushState(boolean first) {
        // Without a WebView or before the page is ready this does nothing. Data that arrives
        // earlier stays in response and is pushed later by setJsReady.
        if (webView != null && jsReady) {
            runJs(webView, "dm", App.gameState.serialize(50), response);
        }
    }

    /**
     * Methods the page calls as Snav.*. The WebView runs them off the main thread, so each one
     * hands its work to a handler.
     */
    public class JsBridge {

        Context context;
        private String text = null;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void cmd(String cmd) {
            // The text set by the last t() is taken and cleared, so it applies to the next cmd
            // only. A cmd that follows no t() sends null text.
            final String cmdText = text;
            text = null;
            handler.postDelayed(new Runnable() {
                public void run() {
                    UpgradesWebDialog.this.sendCommand(cmd, cmdText);
                }
            }, 0);
        }

        @JavascriptInterface
        public void t(String text) {
            this.text = text;
        }

        @JavascriptInterface
        public void msg(final String text) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    ToastUtils.makeText(context, text, ToastUtils.Duration.Short).show();
                }
            }, 0);
        }

        @JavascriptInterface
        public void ready(String value) {
            // Only the exact string "true" marks the page ready, and any other value resets it to
            // not ready.
            final boolean ready = value.equals("true");
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setJsReady(ready);
                }
            });
        }
    }

    /**
     * Builds a fresh WebView each time and resets jsReady. It then copies cookies, sets the user
     * agent, bridge, client and settings, attaches the view at index 0 of container, and loads
     * upgradesUrl.
     */
    private void buildWebView(final ViewGroup container) {
        final Context activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        webView = new GvWebView(activity);
        // The new page must call ready again before pushState does anything.
        jsReady = false;

        String theme = ThemeManager.is_night_theme() ? " (TH:DARK)" : "";

        // Remote debugging is turned on only in a debuggable build with AppConfig.webDebug set.
        if ((getActivity() != null) && (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            if (AppConfig.webDebug)
                WebView.setWebContentsDebuggingEnabled(true);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = HttpClient.getCookies();

        if (cookie != null) {
            String url = String.format("http://%s/", AppConfig.getHost());
            cookieManager.setCookie(url, cookie);
            cookieManager.setAcceptCookie(true);
            CookieSyncManager.getInstance().sync();
        }

        // The agent is the default one followed by " AGVP ", the app version name and, in night
        // theme, " (TH:DARK)".
        String userAgent = String.format("%s AGVP %s%s",
                webView.getSettings().getUserAgentString(),
                App.version.getName(),
                theme
        );
        webView.getSettings().setUserAgentString(userAgent);

        // "Snav" is the global name through which page scripts reach JsBridge.
        webView.addJavascriptInterface(new JsBridge(activity), "Snav");
        webViewClient = new WebViewClient() {

            private void reportError(final WebView view,
                                     int errcode,
                                     final String desc,
                                     Uri uri
            ) {
                String host = uri.getHost();
                String scheme = uri.getScheme();

                // After a load error of the page itself the page is treated as not ready until it
                // calls Snav.ready again.
                jsReady = false;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // When a finished URL other than upgradesUrl contains "redirect_url", a
                // RefreshTask is run with an empty string argument.
                if (!url.equals(upgradesUrl)) {
                    if (url.contains("redirect_url")) {
                        new RefreshTask().execute("");
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                super.onReceivedError(view, req, error);

                Uri uri = req.getUrl();
                if (req.isForMainFrame()) reportError(view, error.getErrorCode(), error.getDescription().toString(), uri);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, req, errorResponse);

                Uri uri = req.getUrl();
                if (req.isForMainFrame()) reportError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase().toString(), uri);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs containing "dungeon_map" load inside this WebView, and every other link is
                // handed to GVBrowser.openUrl and suppressed here. The initial loadUrl does not
                // pass through this method.
                if (url.indexOf("dungeon_map") != -1)
                    return false;

                GVBrowser.openUrl(getActivity(), url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errCode, String desc, String url) {
                // On this older callback nothing else happens, so jsReady is reset only by the two
                // M-level callbacks.
                Uri.parse(url);
            }
        };
        webView.setWebViewClient(webViewClient);

        WebSettings settings = webView.getSettings();
        // JavaScript is required both for the bridge and for runJs.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        if (App.sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
            settings.setDisplayZoomControls(false);
        // A scale of 0 leaves the initial zoom to the WebView's default. Together with overview
        // mode and wide viewport, the page is fitted to the view width.
        webView.setInitialScale(0);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        webView.setWebChromeClient(createChromeClient());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // Index 0 places the WebView before any other children of the container.
        container.addView(webView, 0, lp);

        // jsReady was just reset on this thread, so the page load always starts here.
        if (webView != null && !jsReady) {
            webView.loadUrl(upgradesUrl);
        }
    }

    /**
     * Page console output goes to Logger. alert and confirm are shown as native dialogs on
     * App.getCurrentActivity. They cannot be cancelled, so a button always settles the JsResult,
     * and returning true tells the WebView the app handles the dialog.
     */
    private WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceId) {
                Logger.log("GV WebView console", message + " -- From line " +
                        lineNumber + " of " + sourceId);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(App.getCurrentActivity())
                        .setMessage(message).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .create();
                dlg.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                androidx.appcompat.app.AlertDialog dlg = new androidx.appcompat.app.AlertDialog.Builder(App.getCurrentActivity())
                        .setMessage(message).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .create();
                dlg.show();
                return true;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getArguments();
        // Requires the fragment arguments to be set. JSON that fails to parse leaves response
        // null, and nothing is pushed until a task succeeds.
        String responseString = extras.getString("response");
        try {
            response = new JSONObject(responseString);
        } catch (JSONException e) {}
        if (response != null) {
            String status = response.optString("status");
            boolean success = status.equals("success");
        }
    }

    /**
     * cmd is omitted when it is null or the literal "undefined", which is what a missing
     * JavaScript argument arrives as. With both values null, the request asks for data without any
     * command.
     */
    public void sendCommand(String cmd, String text) {
        Bundle bundle = new Bundle();
        if (cmd != null && !cmd.equals("undefined")) bundle.putString("cmd", cmd);
        if (text != null) bundle.putSerializable("t", text);
        new LoadUpgradesTask().execute(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // These metrics supply only the density used below.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Window w = getDialog().getWindow();
        if (w == null) return;

        WindowManager.LayoutParams params = w.getAttributes();

        // 360 by 600 dp is converted to pixels and clamped to the screen. At density 2.0 that
        // gives 720 by 1200; on a 1080 by 1000 screen the height becomes 1000.
        int dialogWidth = (int) (360 * metrics.density);
        int dialogHeight = (int) (600 * metrics.density);


        int screenWidth = this.getActivity().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.getActivity().getResources().getDisplayMetrics().heightPixels;

        if (dialogHeight > screenHeight) dialogHeight = screenHeight;
        if (dialogWidth > screenWidth) dialogWidth = screenWidth;

        params.width = dialogWidth;
        params.height = dialogHeight;

        w.setAttributes(params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final UpgradesWebDialog fragment = this;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final View view = inflater.inflate(LayoutIds.web_dialog, null);

        builder.setTitle(StringIds.upgrades);
        builder.setView(view);

        dialogView = view;
        // The WebView is placed into the web_container view of the inflated layout.
        ViewGroup placeholder = (ViewGroup) view.findViewById(ViewIdTable.web_container);

        builder.setPositiveButton(StringIds.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if (!handled) {
                    handled = true;
                    fragment.dismissAllowingStateLoss();
                    // After unregistering, receiver is cleared, which is the value onDestroy later
                    // passes on.
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
                    receiver = null;
                }
            }
        });

        // The WebView is built and starts loading before the dialog is created.
        buildWebView(placeholder);

        Dialog res = builder.create();
        res.show();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A "wb_rld" broadcast requests fresh data with no command. A successful answer is
                // then pushed to the page.
                if (intent.getAction().equals("wb_rld")) {
                    sendCommand(null, null);
                }
            }
        };
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(receiver, new IntentFilter("wb_rld"));

        return res;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // However the dialog was closed, its "wb_rld" receiver goes with it.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    /**
     * doInBackground calls ServerApi.upgradeData with the cmd and text from the Bundle, either of
     * which may be absent. onPostExecute handles the result on the main thread.
     */
    private class LoadUpgradesTask extends AsyncTask<Bundle, Void, HashMap> {

        @Override
        protected HashMap doInBackground(Bundle... bundle_array) {
            HashMap result = new HashMap();
            Bundle bundle = bundle_array[0];
            final String cmd = bundle.getString("cmd");
            result.put("cmd", cmd);
            JSONObject response = ServerApi.upgradeData(cmd, (String) bundle.getSerializable("t"));
            result.put("response", response);
            return result;
        }

        @Override
        protected void onPostExecute(HashMap result) {
            JSONObject response = (JSONObject) result.get("response");

            if (response != null) {
                String cmd = (String) result.get("cmd");
                String status = response.optString("status");
                if (status.equals("success")) {

                    // If the page is not ready yet, the data is kept and setJsReady pushes it
                    // later.
                    UpgradesWebDialog.this.response = response;
                    pushState(true);

                } else if (status.equals("retry")) {
                    // On "retry" a new task runs after 1000 ms with an empty Bundle, so it carries
                    // neither the earlier command nor its text. This repeats for as long as the
                    // server answers "retry".
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new LoadUpgradesTask().execute(new Bundle());
                        }
                    }, 1000);

                }
                // err_desc and desc are shown for any status, and both appear when both are
                // present.
                String err_desc = response.optString("err_desc");
                if (err_desc != null && err_desc.length() > 0) {
                    ToastUtils.makeText(App.getContext(), err_desc, ToastUtils.Duration.Long);
                }
                String desc = response.optString("desc");
                if (desc != null && desc.length() > 0) {
                    ToastUtils.makeText(App.getContext(), desc, ToastUtils.Duration.Long);
                }
            } else {
                // A null response, from the server call or an exception, only shows the connection
                // error toast, and the page keeps its current data.
                ToastUtils.makeText(App.getContext(), App.getContext().getString(StringIds.connection_error), ToastUtils.Duration.Long);
            }
        }
    }
}

/*
 * Builds the hero's main feed as a list of cell maps (a location or distance cell, the monster or
 * progress cells, then the diary section) and shows a travel-map web page in a popover anchored to
 * the tapped cell. The map WebView, its readiness, the popover flag and the last load time are
 * static, so every instance shares one map that is built once and moved between popovers. Local
 * broadcasts drive the fragment: they rebuild cells, push distance changes into the page through
 * runJs, and open or close friend-request and diary dialogs via BridgeHandler. Server work goes
 * through startCommand, which leads to executeCommand, and then to onCommandResult. The page calls
 * back through the "Snav" JavaScript interface; its ready call sets mapReady, which allows the
 * move_hero and toggle_night scripts to run.
 */
package ru.dalvalio.android4.base.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.friends.App;
import app.friends.AppConfig;
import app.friends.CellAdapter;
import app.friends.HeroState;
import app.friends.ServerApi;
import app.friends.StringIds;
import app.friends.ViewIdTable;

import app.time.SecondsSpan;
import app.time.TimePoint;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.views.GvWebView;
import app.utils.Logger;
import app.utils.PauseHandler;
import app.utils.PopoverController;
import app.utils.SessionStore;
import app.utils.TimeUtils;
import app.utils.ToastUtils;
import app.utils.TokenRefreshTask;
import app.utils.Units;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.dialogs.FriendRequestDialog;
import ru.dalvalio.android4.base.dialogs.VoiceMessageDialog;
import ru.dalvalio.android4.base.dialogs.DiaryDialog;
import ru.dalvalio.android4.base.themes.ThemeManager;

/**
 * Uses the inherited cells, adapter, receiver, menuCell and paused fields, the cmd* constants and
 * the startCommand, executeCommand and onCommandResult cycle, none of which are declared here.
 */
public class TravelMapFragment extends CellListFragment {

    /**
     * Shared by all instances and it outlives any one fragment. setupTravelMap creates it only
     * when it is null and otherwise detaches it from its current parent for reuse.
     */
    public static GvWebView webView;
    protected String tabName = "diary";

    /**
     * Set to false whenever a new WebView is created, and then set by the page's ready call. While
     * true, setupTravelMap skips reloading, and runJs calls are allowed only while it is true.
     */
    private static boolean mapReady;
    /**
     * Starts at -1, so the first updateTravelMapDistance call sends move_hero for any distance
     * other than -1.
     */
    private int lastDistance = -1;
    private String lastDirection = "";
    /**
     * Time of the last travel-map loadUrl. Null forces the next load. Load errors and finished
     * pages other than the map URL set it back to null.
     */
    private static TimePoint lastTravelRefresh;
    /**
     * Set only by the popover delegate and reset in onDestroy. toggleNightMode and
     * updateTravelMapDistance do nothing while it is false, and showTravelMapPopover treats true
     * as a request to close.
     */
    private static boolean popoverOpen;

    /**
     * Format string read in onCreate; the receiver fills it with the requesting name to build the
     * friend-request dialog text.
     */
    private String chfFormat;
    /**
     * Becomes true in sendFriendResponse and false again when executeCommand starts that command.
     * While it is true, incoming chf_pending names do not open a dialog.
     */
    private static boolean friendResponsePending;

    /**
     * Points at the most recently created fragment, assigned in onCreate. isFragmentActive looks at this
     * one, not at the caller.
     */
    private static WeakReference<TravelMapFragment> instance;

    /**
     * Has the form "<scheme>://<host>/hero/travel_map". onPageFinished compares finished URLs
     * against it by exact string equality, so any extra query or fragment counts as a different
     * page.
     */
    final String travelMapUrl;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * JavaScript evaluation and the page's ready callback are posted through it.
     */
    Handler handler;
    /**
     * Exists from onCreate until onDestroy. showThirdEye and the receiver send through it.
     */
    BridgeHandler bridgeHandler;

    public TravelMapFragment(){
        super();
        String domain = AppConfig.host();
        travelMapUrl = String.format("%s://%s/hero/travel_map", AppConfig.scheme, domain);
        handler = new Handler();
        bridgeHandler = null;
    }

    public class JsBridge {
        Context context;
        JsBridge(Context c) {
            context = c;
        }

        /**
         * Shows whatever text the page passes as a short toast.
         */
        @JavascriptInterface
        public void msg(String msg) {
            ToastUtils.makeText(context, msg, ToastUtils.Duration.Short).show();
        }

        /**
         * A null result from parsePlayerInfo shows nothing. Otherwise hero, god, hp, max hp and
         * clan fill the format in that order, so the format's placeholders must match that order
         * and those types.
         */
        @JavascriptInterface
        public void pinfo(String json_s) {
            HashMap params = App.PlayerState.parsePlayerInfo(json_s);
            if (params != null) {
                String p_hero = (String)params.get("hero");
                String p_god = (String)params.get("god");
                Integer p_hp = (Integer) params.get("hp");
                Integer p_max_hp = (Integer) params.get("hpm");
                String p_clan = (String) params.get("c");
                String info = String.format(context.getString(StringIds.playerInfoFormat), p_hero, p_god, p_hp, p_max_hp, p_clan);
                ToastUtils.makeText(context, info, ToastUtils.Duration.Short).show();
            }
        }

        @JavascriptInterface
        public void ready(String ready_s) {
            // Only the exact string "true" marks the map ready; any other value, including "TRUE",
            // marks it not ready.
            final boolean ready = ready_s.equals("true");
            // Posting with zero delay moves setMapReady and its move_hero call off the JavaScript
            // bridge thread onto the handler's looper.
            handler.postDelayed(new Runnable(){
                public void run(){
                    setMapReady(ready);
                }
            }, 0);
        }
    }

    /**
     * Holds its fragment only weakly, so a queued message does not keep a destroyed fragment
     * alive. storeMessage returns false for every message; what PauseHandler does with that while
     * paused is decided there.
     */
    static class BridgeHandler extends PauseHandler
    {
        WeakReference<TravelMapFragment> owner;
        protected Activity activity;

        BridgeHandler(TravelMapFragment n_owner)
        {
            owner = new WeakReference<>(n_owner);
        }

        final void setActivity(Activity a)
        {
            activity = a;
        }

        /**
         * The dialog cannot be cancelled, so it leaves only through its own buttons or through the
         * chf_response branch, which finds it by the tag "chf_dialog".
         */
        private void showChfDialog(FragmentManager fm, String message, String from) {
            FriendRequestDialog fragment = new FriendRequestDialog();
            fragment.setCancelable(false);
            Bundle args = new Bundle();
            args.putString("confirm_text", message);
            args.putString("chf_from", from);
            fragment.setArguments(args);
            fragment.show(fm, "chf_dialog");
        }

        @Override
        public void processMessage(Message msg)
        {
            // activity stays null until onStart hands it over. Messages processed before that are
            // dropped.
            if (activity != null) {
                TravelMapFragment frag = owner.get();
                Bundle extras = msg.getData();
                String cmd = extras.getString("cmd");
                if (frag != null && cmd != null) {
                    // The third-eye dialog opens only when the fragment is not paused. The
                    // friend-request command does not check paused here, because the receiver
                    // already checks paused before sending it.
                    if (cmd.equals("show_third_eye")) {
                        if (!frag.paused) {
                            FragmentManager fm = frag.getParentFragmentManager();
                            DiaryDialog df = new DiaryDialog();
                            df.show(fm, "third_eye_dialog");
                        }
                    } else if(cmd.equals("show_chf_dialog_cmd")) {
                        showChfDialog(frag.getParentFragmentManager(), extras.getString("message"), extras.getString("chf_from"));
                    }
                }
            }

        }

        @Override
        protected boolean storeMessage(Message msg)
        {
            return false;
        }

    }

    /**
     * The parent argument is not read here. The popover adds the WebView later. After build or
     * reuse, the page loads only if it has not reported ready and the last load is missing or at
     * least 60 seconds old.
     */
    private void setupTravelMap(ViewGroup parent) {
        if (webView == null) {
            Context c = getActivity();
            webView = new GvWebView(c);
            mapReady = false;
            String nm = "";
            // The suffix ends up in the user agent, so the page can tell that the dark theme is
            // on.
            if (ThemeManager.is_night_theme()) {
                nm = " (TH:DARK)";
            }
            // Remote WebView debugging turns on only when the app is built debuggable and
            // AppConfig.webDebug is also set.
            boolean devel = (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (devel && AppConfig.webDebug) {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            // When a session cookie exists, it is stored for the host before the first load, so
            // the map request carries the session. With no cookie, the cookie manager is left as
            // it is.
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = SessionStore.cookie();
            if (cookie != null) {
                String all_domain = String.format("http://%s/", AppConfig.host());
                cookieManager.setCookie(all_domain, cookie);
                cookieManager.setAcceptCookie(true);
                CookieSyncManager.getInstance().sync();
            }
            WebViewClient cl = new WebViewClient() {

                // Returning false lets the WebView load any URL that contains "travel_map"
                // anywhere. Every other URL opens through GVBrowser, and true stops the WebView
                // from navigating to it.
                private boolean handleUrl(WebView view, String url) {
                    boolean res = true;
                    int tm = url.indexOf("travel_map");
                    if (tm != -1) {
                        res = false;
                    } else {
                        GVBrowser.openUrl(requireActivity(), url);
                    }
                    return res;
                }

                // Only clears the last refresh time, so the next setupTravelMap or
                // async_token_updated broadcast loads the map again. The error code and
                // description are not acted on.
                private void handleLoadError(WebView view, int errorCode, String desc, Uri url) {
                    String host = url.getHost();
                    String scheme = url.getScheme();
                    setLastTravelRefresh(null);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Any finished page other than the exact map URL clears the refresh time. A
                    // URL containing "redirect_url" also starts a token refresh. The receiver's
                    // async_token_updated branch reloads the map only while that time is null.
                    if (!url.equals(travelMapUrl)) {
                        setLastTravelRefresh(null);
                        if (url.contains("redirect_url")) {
                            new TokenRefreshTask().execute("");
                        }
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favico) {
                    super.onPageStarted(view, url, favico);
                }

                // This overload and the HTTP-error one pass the request URL to handleLoadError.
                // The legacy overload below parses the failing URL string instead.
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    handleLoadError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl());
                }

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                    super.onReceivedHttpError(view, request, error);
                    handleLoadError(view, error.getStatusCode(), error.getReasonPhrase().toString(), request.getUrl());
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    handleLoadError(view, errorCode, description, Uri.parse(failingUrl));
                }

                // Defers to the default WebViewClient behaviour, which cancels a load that has an
                // SSL error.
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }

                // This overload and the String one both route to handleUrl, so both API levels
                // follow the same decision.
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return handleUrl(view, request.getUrl().toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleUrl(view, url);
                }
            };
            // The result is the default agent, then " AGVP ", then the app version name, then the
            // theme suffix when the night theme is active.
            String useragent = String.format("%s AGVP %s%s", webView.getSettings().getUserAgentString(), App.buildInfo.versionName(), nm);
            webView.getSettings().setUserAgentString(useragent);

            // The page must call the bridge under the name "Snav" for msg, pinfo and ready to
            // reach this code.
            webView.addJavascriptInterface(new JsBridge(c), "Snav");
            webView.setWebViewClient(cl);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            webView.setVerticalScrollBarEnabled(true);
            webView.setVerticalScrollBarEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            // setDisplayZoomControls exists only from API 11. Below that, pinch zoom comes with
            // the on-screen zoom buttons.
            if (App.sdkVersion.intValue() >= 11) {
                webSettings.setDisplayZoomControls(false);
            }
            // An initial scale of 0 keeps the WebView's default scaling. Together with overview
            // mode and the wide viewport, the page is fitted to the popover width.
            webView.setInitialScale(0);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webView.setWebChromeClient(createChromeClient());

        } else {
            // An Android view can have only one parent, and adding one that already has a parent
            // throws. The reused WebView is therefore removed from any previous container first.
            if (webView != null) {
                ViewGroup parentViewGroup = (ViewGroup) webView.getParent();
                if (null != parentViewGroup) {
                    parentViewGroup.removeView(webView);
                }
            }
            Logger.log("Gvd", String.format("re-use travel map"));
        }

        // For example, a load 45 seconds ago gives refresh false and nothing reloads, while a load
        // 75 seconds ago or a null time gives true.
        boolean refresh = (lastTravelRefresh == null) || SecondsSpan.between(lastTravelRefresh, new TimePoint()).seconds() >= 60;
        // When the page has already reported ready, the timer is ignored and no reload happens.
        if (!mapReady && refresh) { //or refresh timer is expired
            webView.loadUrl(travelMapUrl);
            lastTravelRefresh = new TimePoint();
        }
    }

    /**
     * Builds "javascript:try{name(a,b)}catch(error){console.error(error.message);}". String
     * arguments are quoted and escaped with JSONObject.quote. Other arguments are appended in
     * their string form, so they must already be valid JavaScript literals.
     */
    private void runJs(WebView wv, String name, Object... args)
    {
        StringBuilder js = new StringBuilder("javascript:try{");
        js.append(name).append("(");
        String sep = "";
        for (Object obj : args) {
            js.append(sep);
            sep = ",";
            boolean isString = obj instanceof String;
            if (isString) {
                // For example, runJs(wv, "toggle_night", true) yields
                // "javascript:try{toggle_night(true)}catch(error){console.error(error.message);}",
                // and a string such as a"b becomes "a\"b".
                js.append(JSONObject.quote((String) obj));
            } else {
                js.append(obj);
            }
        }
        js.append(")}catch(error){console.error(error.message);}");
        final String script = js.toString();
        // Evaluation is posted to the handler rather than run inline. The script runs on the
        // static webView field.
        handler.postDelayed(new Runnable() {
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        }, 0);
    }

    /**
     * Reads the "new" flag and clears it before reloadCells, so the rebuilt diary header gets
     * eye_new false. Only a flag that was set causes the travel timestamp request.
     */
    private void showThirdEye() {
        boolean is_new = App.prefs.getBoolean("diary_i_is_new", false);
        App.prefs.putBoolean("diary_i_is_new", false);
        this.reloadCells();
        if (adapter != null) adapter.setCells(cells);
        if (is_new) {
            requestTravelTime();
        }

        // The dialog itself is opened by BridgeHandler, which drops the message until onStart has
        // given it an activity.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putString("cmd", "show_third_eye");
        msg.setData(data);
        bridgeHandler.sendMessage(msg);
    }

    private void openIdeaBox() {
        String domain = AppConfig.host();
        // Opens "/ideabox/cards" on the main host through GVBrowser.
        GVBrowser.openPage(requireActivity(), domain, String.format("/ideabox/cards"));
    }

    private void setMapReady(boolean ready) {
        mapReady = ready;
        // A ready page gets the current distance at once. The call still does nothing unless the
        // popover is open.
        if (ready) updateTravelMapDistance();
    }

    private void requestTravelTime()
    {
        // Needs at least one third-eye entry, because get(0) on an empty list throws. The first
        // entry's "time" string is the one reported.
        Map entry = App.PlayerState.thirdEyeEntries.get(0);
        String time_t = (String) entry.get("time");
        // The parsed time becomes epoch milliseconds, and integer division turns it into whole
        // seconds. For example, 1,700,000,000,999 ms becomes 1,700,000,000 s.
        long timestamp = TimeUtils.parse(time_t).toCalendar(Locale.getDefault()).getTime().getTime()/1000;
        HeroState hero = App.PlayerState;
        sendTravelTimestamp(timestamp, hero.hasPending(hero.thirdEyeEntries));
    }

    private WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                // Page console output goes to the app log together with its source line and script
                // name.
                String msg = message + " -- From line "
                        + lineNumber + " of "
                        + sourceID;
                Logger.log("GV WebView console", msg);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The dialog cannot be cancelled, so it only closes through OK or Cancel, and each
                // of these settles the JsResult. Returning true tells the WebView that this code
                // supplies the answer.
                new AlertDialog.Builder(App.currentContext())
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.cancel();
                                    }
                                }).create().show();
                return true;
            }
        };
    }

    @Override
    protected void registerReceivers() {

        // Any earlier receiver is unregistered before a new one is created, so repeated calls do
        // not leave duplicate registrations.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver);
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("hero_update")) {
                    // A value of -1 means the extra is absent. Any one of diary, stats or news
                    // being present rebuilds the cells and hands them to the adapter.
                    int diary = intent.getIntExtra("diary",-1);
                    int stats = intent.getIntExtra("stats",-1);
                    int news = intent.getIntExtra("news", -1);
                    if (diary != -1 || stats != -1 || news != -1) {
                        reloadCells();
                        if (adapter != null) adapter.setCells(cells);
                    }
                    // Only the presence of the distance extra matters; updateTravelMapDistance
                    // reads the current value from PlayerState.
                    int distance = intent.getIntExtra("distance", -1);
                    if (distance != -1) {
                        updateTravelMapDistance();
                    }
                    String chf_pending = intent.getStringExtra("chf_pending");
                    // A dialog is considered only for a non-empty name that differs from the
                    // stored pendingFriend, and only when no friend response is in flight.
                    if (chf_pending != null && chf_pending.length() > 0 && !App.PlayerState.pendingFriend.equals(chf_pending) && !isFriendResponsePending()) {
                        // pendingFriend is stored before the paused check, so a request that
                        // arrives while paused is not offered again later under the same name.
                        App.PlayerState.pendingFriend = chf_pending;
                        String confirm_text = String.format(getChfFormat(TravelMapFragment.this), chf_pending);
                        if (!paused && isFragmentActive()) {
                            Message msg = new Message();
                            Bundle data = new Bundle();
                            data.putString("message", confirm_text);
                            data.putString("chf_from", chf_pending);
                            data.putString("cmd", "show_chf_dialog_cmd");
                            msg.setData(data);
                            bridgeHandler.sendMessage(msg);
                        }
                    }
                } else if (action.equals("show_third_eye")) {
                    if (isFragmentActive()) {
                        showThirdEye();
                    }
                } else if (action.equals("show_vote_page")) {
                    if (isFragmentActive()) openIdeaBox();
                } else if (action.equals("chf_response")) {
                    // An absent "response" extra counts as a refusal. The answer is sent and the
                    // stored request cleared before any dialog is removed.
                    Boolean response = intent.getBooleanExtra("response", false);
                    String chf_pending = intent.getStringExtra("chf_pending");
                    String src = intent.getStringExtra("chf_src");
                    sendFriendResponse(chf_pending, response, src);
                    App.PlayerState.clearFriendRequest(chf_pending);
                    if (!paused && isFragmentActive()) {
                        Fragment f = getParentFragmentManager().findFragmentByTag("chf_dialog");
                        // executePendingTransactions runs the removal at once, so the dialog is
                        // gone before the receiver returns.
                        if (f != null) getParentFragmentManager().beginTransaction().remove(f).commit();
                        getParentFragmentManager().executePendingTransactions();
                    }
                } else if (action.equals("tab_selected")) {
                    // sb_ref is registered again only when the broadcast carries a tab index. An
                    // open popover is dismissed and cleared either way.
                    int tab_index = intent.getIntExtra("tab_idx", -1);
                    if (tab_index != -1) {
                        ViewGroup parent = (ViewGroup) getActivity().findViewById(ViewIdTable.sbRef);
                        App.registerRef("sb_ref", parent);
                    }
                    PopoverController p = App.popover;
                    if (p != null) {
                        p.dismiss(false);
                        App.popover = null;
                    }
                } else if (action.equals("async_token_updated")) {
                    // The map reloads only if the refresh time was cleared by an error or an
                    // off-map page, and only if the WebView exists. The time is set first, so a
                    // repeat broadcast does not load the page twice.
                    if (getLastTravelRefresh() == null && webView != null) {
                        setLastTravelRefresh(new TimePoint());
                        webView.loadUrl(travelMapUrl);
                    }
                } else if (action.equals("send_sign")) {
                    String sign_id_s = intent.getStringExtra("sign_id");
                    // The sign_id extra must be a decimal integer string; anything else makes
                    // Integer.parseInt throw NumberFormatException.
                    Integer sign_id = Integer.parseInt(sign_id_s);
                    sendSign(sign_id);
                }
            }
        };

        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("hero_update"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("show_third_eye"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("show_vote_page"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("chf_response"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("tab_selected"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("async_token_updated"));
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(receiver, new IntentFilter("send_sign"));

    }

    @Override
    void onCommandResult(HashMap tag) {
        super.onCommandResult(tag);
        Integer cmd = (Integer) tag.get("cmd_type");
        JSONObject result = (JSONObject) tag.get("response");
        if (result != null) {
            if (cmd == cmdFriendResponse) {
                String msg = result.optString("msg");
                if (msg != null && msg.length() > 0) {
                    ToastUtils.makeText(requireActivity(), msg, ToastUtils.Duration.Long);
                }
                String status = result.optString("status");
                if (status != null && status.equals("success")) {
                    String friend = (String) tag.get("friend_name");
                }
            } else if(cmd == cmdVote) {
                ToastUtils.makeText(requireActivity(), App.resources().getString(StringIds.voteSent), ToastUtils.Duration.Long);
                String vote_id = (String) tag.get("vote_id");
                App.PlayerState.markVoted(vote_id);
                reloadCells();
                if (adapter != null) adapter.setCells(cells);

            } else if (cmd == cmdTravelTime) {

            } else if (cmd == cmdSign) {
                String msg = result.optString("display_string");
                if (msg != null && msg.length() > 0) {
                    ToastUtils.makeText(requireActivity(), msg, ToastUtils.Duration.Long);
                }
            }
        } else {
            ToastUtils.makeText(requireActivity(), getString(StringIds.requestFailed), ToastUtils.Duration.Long);
        }
    }

    @Override
    void executeCommand(HashMap tag, Bundle data) {
        super.executeCommand(tag, data);
        Integer cmd = data.getInt("cmd_type");
        tag.put("cmd_type", cmd);
        JSONObject result = null;
        if(cmd == cmdFriendResponse) {
            // The pending flag clears as soon as the command starts, before the server answers.
            friendResponsePending = false;
            String chf_pending = data.getString("friend_name");
            String src = data.getString("src");
            Boolean accept = data.getBoolean("accepted");
            result = ServerApi.answerFriendRequest(chf_pending, accept, src);
            tag.put("friend_name", chf_pending);
        } else if(cmd == cmdVote) {
            String vote_id = data.getString("vote_id");
            String vote = data.getString("vote");
            tag.put("vote_id", vote_id);
            result = ServerApi.vote(vote_id, vote);
        } else if (cmd == cmdTravelTime) {
            long timestamp = data.getLong("timestamp");
            boolean pd = data.getBoolean("pd");
            result = ServerApi.travelTime(timestamp, pd);
        } else if (cmd == cmdSign) {
            Integer sign_id = data.getInt("sign_id");
            final HashMap params = new HashMap();
            params.put("value", sign_id);
            // A sign is sent as the "sign" action with the id under "value".
            result = ServerApi.sendAction("sign", params);
        }
        // A null result is not stored. onCommandResult then takes its failure path.
        if (result != null) tag.put("response", result);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 1 is handled here, which is the group createContextMenu uses for every item.
        // Without a remembered cell, the superclass decides.
        if (item.getGroupId() != 1) return false;
        if (menuCell == null) return super.onContextItemSelected(item);

        boolean handled = true;
        Map obj = null;

        String cell_type = (String)menuCell.get("cell");

        // Only diary cells supply an entry map. For other cell types obj stays null, and the
        // guarded cases below then do nothing.
        if (cell_type.equals("diary_cell")) {
            obj = (Map) menuCell.get("object");
        }

        switch(item.getItemId()){
            // Opens the profile of the entry's voice_a author.
            case 4:
                if (obj != null) {
                    String u_name = (String)obj.get("voice_a");
                    if (u_name != null) {
                        GVBrowser.openProfile(requireActivity(), u_name);
                    }
                }
                break;
            case 5:
                {
                    // The entry's m_wiki wins. Otherwise the monster name is used after the
                    // pattern strips matching leading characters and "WANTED" prefixes. The page
                    // path is "/" plus that name on the wiki host.
                    String w_wiki = null;
                    if (obj != null ) w_wiki = (String)obj.get("m_wiki");
                    if (w_wiki == null) {
                        w_wiki = App.PlayerState.getStr("monster_name");
                        if (w_wiki != null) w_wiki = w_wiki.replaceAll("^([☠\uD83E\uDDB4\\s]|(WANTED))+", "");
                    }
                    if (w_wiki != null) {
                        String domain = AppConfig.wikiHost();
                        GVBrowser.openPage(requireActivity(), domain, String.format("/%s", w_wiki));
                    }
                }
                break;
            case 36:
                onInviteSelected();
                // falls through to the friend profile
            case 14:
                if (obj != null) {
                    String f_name = (String)obj.get("friend_name");
                    if (f_name != null) {
                        GVBrowser.openProfile(requireActivity(), f_name);
                    }
                }
                break;
            // Cases 3, 22, 23 and 37 read obj without a null check. createContextMenu adds these
            // ids only when the cell carries an object with voice_id or sgn.
            case 3:
                Bundle args = new Bundle();
                args.putString("voice_id", (String)obj.get("voice_id"));
                args.putString("voice_a", (String)obj.get("voice_a"));
                args.putString("msg", (String)obj.get("msg"));
                FragmentManager fm = getParentFragmentManager();
                VoiceMessageDialog rd = new VoiceMessageDialog();
                rd.setArguments(args);
                rd.show(fm, "report_voice_dialog");
                break;
            case 20:
                if (obj != null) {
                    String u_name = (String)obj.get("uph_author");
                    if (u_name != null) GVBrowser.openProfile(requireActivity(), u_name);
                }
                break;
            // Opens "/duels/log/<f_id>" on the main host.
            case 27:
                if (obj != null) {
                    String f_id = (String)obj.get("f_id");
                    String domain = AppConfig.host();
                    GVBrowser.openPage(getActivity(), domain, String.format("/duels/log/%s", f_id));
                }
                break;
            // Votes send the strings "true" and "false", not booleans.
            case 22:
                sendVote((String) obj.get("voice_id"), "true");
                break;
            case 23:
                sendVote((String) obj.get("voice_id"), "false");
                break;
            case 37:
                // The sgn map's "id" must be an Integer. confirmSign then asks before sending.
                Map sgn = (Map) obj.get("sgn");
                confirmSign((Integer) sgn.get("id"));
                break;
            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The handler is created before super.onCreate runs, so it already exists during the
        // superclass's creation.
        bridgeHandler = new BridgeHandler(this);

        super.onCreate(savedInstanceState);

        // Each new fragment replaces the static reference, so isFragmentActive always reports on
        // the newest instance.
        instance = new WeakReference<>(this);
        chfFormat = getString(StringIds.friendRequestFormat);
    }

    public void confirmSign(final Integer sign_id) {
        // The same price fills the confirmation text and is checked against the hero's gold when
        // the user confirms. Cancel sends nothing.
        final Integer sign_price = 25;
        String msg = String.format(getString(StringIds.signConfirmFormat), sign_price);
        new AlertDialog.Builder(getActivity()).setMessage(msg)
                .setPositiveButton(StringIds.confirmButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        boolean enough = App.PlayerState.hasGold(sign_price);
                        // With too little gold only a toast appears and no request is started.
                        if (!enough) {
                            ToastUtils.makeTextFromRes(requireActivity(), StringIds.notEnoughGold, ToastUtils.Duration.Long);
                        } else {
                            sendSign(sign_id);
                        }
                    }
                })
                .setNegativeButton(StringIds.cancelButton, null).show();
    }

    void sendSign(final Integer sign_id) {
        Bundle data = new Bundle();
        // executeCommand reads the type from this bundle, so cmd_type must match the value passed
        // to startCommand.
        data.putInt("cmd_type", cmdSign);
        data.putInt("sign_id", sign_id);
        startCommand(cmdSign, data, this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        bridgeHandler = null;
        // Clearing the static flag stops distance and night-mode scripts even though the static
        // WebView outlives this fragment.
        popoverOpen = false;
    }

    /**
     * Requires onCreate to have run at least once; before that, instance is null.
     */
    public Boolean isFragmentActive() {
        // True only when the newest fragment is still attached to an activity that is not
        // finishing.
        if (instance.get() != null && instance.get().getActivity() != null &&
                !instance.get().getActivity().isFinishing()
        ) {
            return true;
        }
        return false;
    }

    public void sendFriendResponse(String friend_name, Boolean response, String src)
    {
        Bundle data = new Bundle();
        data.putInt("cmd_type", cmdFriendResponse);
        data.putString("friend_name", friend_name);
        data.putString("src", src);
        data.putBoolean("accepted", response);
        // The flag is set before the command starts. Until executeCommand picks it up, new friend
        // requests from broadcasts open no dialog.
        friendResponsePending = true;
        startCommand(cmdFriendResponse, data, this);
    }

    void sendVote(String vote_id, String vote)
    {
        Bundle data = new Bundle();
        data.putInt("cmd_type", cmdVote);
        data.putString("vote_id", vote_id);
        data.putString("vote", vote);
        // The vote id is also put into the tag by executeCommand, so onCommandResult can mark it
        // voted.
        startCommand(cmdVote, data, this);
    }

    public void showTravelMapPopover(View v) {
        // Tapping while the popover is open closes it instead of opening a second one.
        if (popoverOpen) {
            PopoverController p = App.popover;
            if (p != null) {
                p.dismiss(true);
                App.popover = null;
            }
            return;
        }
        ViewGroup parent = (ViewGroup) getActivity().findViewById(ViewIdTable.popoverRoot);
        // Builds or reuses the WebView, and may start a page load, before the popover takes it as
        // content.
        setupTravelMap(parent);

        // The colours are static on PopoverController and are set before construction, so each new
        // popover uses the current theme.
        PopoverController.backgroundColor = ThemeManager.color_by_name("popover_bg");
        PopoverController.leftColor = ThemeManager.color_by_name("popover_left");
        PopoverController.rightColor = ThemeManager.color_by_name("popover_right");
        PopoverController.upColor = ThemeManager.color_by_name("popover_up");
        PopoverController.downColor = ThemeManager.color_by_name("popover_down");
        App.popover = new PopoverController(getActivity(), webView);
        PopoverController.Delegate popoverControllerDelegate = new PopoverController.Delegate() {
            @Override
            public void didPresent(PopoverController popoverController) {
                // The flag must be set first, because updateTravelMapDistance and toggleNightMode
                // both return early while popoverOpen is false.
                setPopoverOpen(true);
                updateTravelMapDistance();
                toggleNightMode(ThemeManager.is_night_theme());
            }

            @Override
            public void willDismiss(PopoverController popoverController) {

            }

            @Override
            public void didDismiss(PopoverController popoverController) {
                setPopoverOpen(false);
                // Detaching the WebView on dismiss frees it for the next popover, since it can
                // belong to only one parent.
                ViewGroup parentViewGroup = (ViewGroup) webView.getParent();
                if (null != parentViewGroup) {
                    parentViewGroup.removeView(webView);
                    parentViewGroup = null;
                }
                App.popover = null;
            }

            @Override
            public void willPresent(PopoverController popoverController) {

            }
        };
        App.popover.setDelegate(popoverControllerDelegate);
        Resources res = TravelMapFragment.this.getResources();
        // Converts 330 by 345 dp to pixels and truncates. For example, a density of 2.0 gives 660
        // by 690 pixels.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                330, res.getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                345, res.getDisplayMetrics());
        App.popover.setContentSizeForViewInPopover(new Point(width, height));
        App.popover.present(parent, PopoverController.frameForView(v), 1, true);

    }

    public void sendTravelTimestamp(long travelTime, boolean pending)
    {
        Bundle data = new Bundle();
        data.putInt("cmd_type", cmdTravelTime);
        data.putLong("timestamp", travelTime);
        // "pd" carries whether any third-eye entry is still pending, and executeCommand forwards
        // it to ServerApi.travelTime.
        data.putBoolean("pd", pending);
        startCommand(cmdTravelTime, data, this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The sb_ref view is registered again on every resume, so App holds the view of the
        // current activity.
        ViewGroup parent = (ViewGroup) getActivity().findViewById(ViewIdTable.sbRef);
        App.registerRef("sb_ref", parent);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Activity a = getActivity();
        // BridgeHandler drops messages until it has an activity, so messages sent before the first
        // onStart are lost. Resume and pause follow onStart and onStop.
        bridgeHandler.setActivity(a);
        bridgeHandler.resume();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        bridgeHandler.pause();
    }

    @Override
    protected void reloadCells(){

        // Does nothing while detached. Otherwise it replaces cells with a new list, and callers
        // must pass that list to the adapter to show it.
        if (getActivity() == null) return;
        cells = new ArrayList<>();

        final View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                showTravelMapPopover(v);
            }
        };

        // The first cell is always news_nearby_cell. Its text is news_h when that is non-empty,
        // otherwise the town line, otherwise the distance line.
        String town_name = App.PlayerState.getStr("town_name");
        String lnews_part_1 = "";
        String lnews_part_2 = "";
        String dir = App.PlayerState.getStr("dir");
        String news_h = App.PlayerState.getStr("news_h");
        if (news_h != null && news_h.length() > 0) {
            lnews_part_1 = news_h;
            final String text = lnews_part_1;
            final String ddir = dir;
            final Boolean snow_nearby = true;
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("cell", "news_nearby_cell");
                    put("type", "string");
                    put("value", text);
                    put("c_type", CellAdapter.TYPE_NEARBY);
                    put("snow_nearby", snow_nearby);
                    put("dir", ddir);
                    put("listener", listener);
                }}));
        } else if (town_name != null && !town_name.equals("") && !town_name.equals("null")) {
            lnews_part_2 = getContext().getString(StringIds.inTownFormat);
            lnews_part_1 = String.format(lnews_part_2, town_name);
            final String text = lnews_part_1;
            final String ddir = "tt";
            final Boolean snow_nearby = true;
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("cell", "news_nearby_cell");
                    put("type", "string");
                    put("value", text);
                    put("c_type", CellAdapter.TYPE_NEARBY);
                    put("snow_nearby", snow_nearby);
                    put("dir", ddir);
                    put("listener", listener);
                }}));
        } else {
            final Boolean snow_nearby = true;
            Integer distance = App.PlayerState.getInt("distance");
            // For example, with no news and no town, a distance of 1500 goes through
            // Units.formatDistance into the distance format. A null or zero distance shows the
            // no-distance text instead.
            if (distance != null && distance > 0) {
                String h_distance = Units.formatDistance(distance);
                lnews_part_2 = getContext().getString(StringIds.distanceFormat);
                lnews_part_1 = String.format(lnews_part_2, h_distance);
            } else {
                lnews_part_1 = getContext().getString(StringIds.noDistance);
            }
            final String text = lnews_part_1;
            final String ddir = dir;
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("cell", "news_nearby_cell");
                    put("type", "string");
                    put("value", text);
                    put("c_type", CellAdapter.TYPE_NEARBY);
                    put("snow_nearby", snow_nearby);
                    put("dir", ddir);
                    put("listener", listener);
                }}));

        }
        String monster_name = App.PlayerState.getStr("monster_name");
        // With a monster, two cells follow, monster_name and news_cell. Without one, a single
        // progress cell carries PlayerState.progress.
        if (monster_name != null && !monster_name.equals("") && !monster_name.equals("null")) {
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("cell", "monster_name");
                    put("type", "string");
                    put("c_type", CellAdapter.TYPE_MONSTER);
                }}));
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("cell", "news_cell");
                    put("type", "string");
                    put("c_type", CellAdapter.TYPE_NEWS);
                }}));
        } else {
            final String progress = App.PlayerState.progress;
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("cell", "news_progress");
                    put("type", "integer");
                    put("value", progress);
                    put("c_type", CellAdapter.TYPE_PROGRESS);
                }}));
        }
        // The diary section appears only when entries exist. It has a header, one cell per entry,
        // then a footer; for example, three entries give five cells.
        int d_cnt = App.PlayerState.diaryEntries.size();
        if (d_cnt > 0) {
            String d_header = getContext().getString(StringIds.diaryHeader);
            final Boolean can_vote = App.PlayerState.getBool("vote_av");
            // With third-eye entries, the header becomes header_diary, carrying the stored "new"
            // flag and vote availability. onCellClick opens the third eye from it.
            if (App.PlayerState.thirdEyeEntries.size() > 0) {
                boolean eye_new = App.prefs.getBoolean("diary_i_is_new", false);
                if (eye_new)
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                        {
                            put("cell", "header_diary");
                            put("type", "string");
                            put("value", d_header);
                            put("c_type", CellAdapter.TYPE_DIARY_HEADER);
                            put("eye_new", true);
                            put("can_vote", can_vote);
                        }}));
                else
                    cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                        {
                            put("cell", "header_diary");
                            put("type", "string");
                            put("value", d_header);
                            put("c_type", CellAdapter.TYPE_DIARY_HEADER);
                            put("eye_new", false);
                            put("can_vote", can_vote);
                        }}));
            } else {
                HashMap cl = new HashMap<String, Object>() {
                    {
                        put("cell", "header");
                        put("type", "string");
                        put("value", d_header);
                        put("c_type", CellAdapter.TYPE_HEADER);
                    }};
                // The t_ref values "dc_ref" and "d0_ref" tag the plain header and the first entry
                // cell for lookup elsewhere.
                cl.put("t_ref", "dc_ref");
                cells.add(Collections.unmodifiableMap(cl));
            }

            for (Integer i = 0; i < d_cnt; ++i) {
                final Map obj = App.PlayerState.diaryEntries.get(i);
                final Integer idx = i;
                HashMap cl = new HashMap<String, Object>() {
                    {
                        put("cell", "diary_cell");
                        put("type", "string");
                        put("object", obj);
                        // gr_idx keeps the entry's position in PlayerState.diaryEntries.
                        put("gr_idx", idx);
                        put("c_type", CellAdapter.TYPE_DIARY);
                    }};
                if (i == 0) cl.put("t_ref", "d0_ref");
                cells.add(Collections.unmodifiableMap(cl));
            }

            final String footer = getString(StringIds.diaryFooter);
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("cell", "footer");
                    put("type", "string");
                    put("value", footer);
                    put("c_type", CellAdapter.TYPE_FOOTER);
                }}));
        }
    }

    void toggleNightMode(boolean is_night) {
        // Sends nothing unless the WebView exists, the page has reported ready and the popover is
        // open.
        if (webView != null && mapReady && popoverOpen) {
            runJs(webView, "toggle_night", is_night);
        }

    }

    void updateTravelMapDistance() {
        if (webView != null && mapReady && TravelMapFragment.popoverOpen) {
            Integer distance = App.PlayerState.getInt("distance");
            String dir = App.PlayerState.getStr("dir");
            // move_hero is sent only when the distance differs from the last sent value or dir
            // differs from lastDirection. For example, a distance of 12 after 12 with the same dir
            // sends nothing.
            boolean need_update = lastDistance != distance ||
                    (dir != null && !dir.equals(lastDirection));
            if (need_update) {
                lastDistance = distance;
                String town_name = App.PlayerState.getStr("town_name");
                String p_town = App.PlayerState.getStr("p_town");
                boolean am_i = town_name != null && !town_name.equals("") &&
                        !town_name.equals("null");
                boolean t_t = dir != null && dir.equals("tt");
                // The arguments are, in order: the distance, whether dir is "tt", whether a real
                // town name is set, the map state in its string form, and p_town as a quoted
                // string.
                runJs(webView, "move_hero", distance, t_t, am_i, App.PlayerState.mapState, p_town);
            }
        }
    }

    /**
     * Remembers the cell for onContextItemSelected. Item ids must match the cases there; ids 0, 1, 6, 7, 8, 12 and 21
     * fall through to the superclass.
     */
    @Override
    public void createContextMenu(ContextMenu menu, int position) {
        // Header and button cells get no menu and leave menuCell unchanged.
        Map m = cells.get(position);
        String element_type = (String) m.get("cell");
        if (element_type.equals("header_diary") || element_type.equals("header") ||
                element_type.equals("button")) {
            return;
        }
        if (position >= cells.size()) return;
        menuCell = m;
        Map obj = null;
        Integer my_level = App.PlayerState.getInt("level");
        obj = (Map) m.get("object");
        // A cell with an object may get a sign item. A voice author with a voice id gets profile,
        // vote, report and the optional level items, then returns before the common items.
        if (obj != null) {
            if (obj.containsKey("sgn")) {
                menu.add(1, 37, 0, getText(StringIds.signMenuTitle));
            }
            String u_name = (String) obj.get("voice_a");
            String vl_id = (String) obj.get("voice_id");
            if (u_name != null && !u_name.equals("null") && vl_id != null) {
                String title = getString(StringIds.voiceTitleFormat);
                title = String.format(title, u_name);
                String title2 = getString(StringIds.profileMenuFormat);
                title2 = String.format(title2, u_name);
                menu.add(1, 4, 0, title2);
                menu.add(1, 22, 0, getText(StringIds.voteUpTitle));
                menu.add(1, 23, 0, getText(StringIds.voteDownTitle));
                menu.add(1, 3, 0, getText(StringIds.reportVoiceTitle));
                // Level items need both AppConfig.levelItemsEnabled and a hero level of at least
                // 10; a null level disables them.
                if (AppConfig.levelItemsEnabled && (my_level != null && my_level >= 10)) {
                    menu.add(1, 12, 0, getText(StringIds.levelMenuTitle));
                }
                return;
            } else if (u_name != null) {
                String title2 = getString(StringIds.profileMenuFormat);
                title2 = String.format(title2, u_name);
                menu.add(1, 4, 0, title2);
            }
            u_name = (String) obj.get("uph_author");
            if (u_name != null && !u_name.equals("null")) {
                String title2 = getString(StringIds.authorMenuFormat);
                title2 = String.format(title2, u_name);
                menu.add(1, 20, 0, title2);
            }
        }
        // Every cell that gets this far receives these three items. After them come the cell-type
        // items.
        menu.add(1, 0, 0, getText(StringIds.menuItem0Title));
        menu.add(1, 21, 0, getText(StringIds.menuItem21Title));
        menu.add(1, 1, 0, getText(StringIds.menuItem1Title));
        if (element_type.equals("diary_cell") && App.PlayerState.hasData("diary")) {
            if (AppConfig.levelItemsEnabled && (my_level != null && my_level >= 10)) {
                menu.add(1, 12, 0, getText(StringIds.levelMenuTitle));
            }
            menu.add(1, 6, 0, getText(StringIds.diaryMenuTitle));
        } else if ((element_type.equals("news_cell") || element_type.equals("news_progress")) &&
                App.PlayerState.hasData("news_fields")) {
            if (AppConfig.levelItemsEnabled && (my_level != null && my_level >= 10)) {
                menu.add(1, 12, 0, getText(StringIds.levelMenuTitle));
            }
            menu.add(1, 7, 0, getText(StringIds.newsMenuTitle));
        } else if (element_type.equals("monster_name") && App.PlayerState.hasData("monster")) {
            String inv_m = App.PlayerState.getStr("inv_m");
            Integer invites_left = App.PlayerState.getInt("invites_left");
            // The invite item appears only when inv_m is empty or missing and invites_left is
            // positive.
            if ((inv_m == null || inv_m.length() == 0) && (invites_left != null && invites_left > 0)) {
                menu.add(1, 36, 0, getText(StringIds.inviteMenuTitle));
            }
            menu.add(1, 8, 0, getText(StringIds.monsterMenuTitle));
            String ms = App.PlayerState.getStr("monster_s");
            // The wiki item for the monster requires monster_s to equal "1".
            if (ms != null && ms.equals("1")) {
                menu.add(1, 5, 0, getText(StringIds.wikiMenuTitle));
            }
        }
        Map obj2 = (Map) m.get("object");
        // Friend, wiki and duel-log items depend only on keys in the cell's object map, whatever
        // the cell type.
        if (obj2 != null ) {
            String fr_link = (String)obj2.get("friend_link");
            if (fr_link != null) {
                String friend_title = getString(StringIds.friendMenuFormat);
                String f_n = (String)obj2.get("friend_name");
                friend_title = String.format(friend_title, f_n);
                menu.add(1, 14, 0, friend_title);
            }

            String w_wiki = (String)obj2.get("m_wiki");
            if (w_wiki != null) {
                menu.add(1, 5, 0, getText(StringIds.wikiMenuTitle));
            }

            String f_id = (String)obj2.get("f_id");
            if (f_id != null) {
                menu.add(1, 27, 0, getText(StringIds.duelLogMenuTitle));
            }
        }
    }

    /**
     * These static helpers either forward to the given instance or read and write the class-wide
     * flags, so every instance sees the same popover, refresh and pending state.
     */
    static void notifyMapReady(TravelMapFragment worker, boolean val) {
        worker.setMapReady(val);
    }
    static boolean isFriendResponsePending() {
        return friendResponsePending;
    }
    static String getChfFormat(TravelMapFragment worker) {
        return worker.chfFormat;
    }
    static void triggerThirdEye(TravelMapFragment worker) {
        worker.showThirdEye();
    }
    static void showVotePage(TravelMapFragment worker) {
        worker.openIdeaBox();
    }

    static void setPopoverOpen(boolean val) {
        popoverOpen = val;
    }
    static TimePoint getLastTravelRefresh() {
        return lastTravelRefresh;
    }
    static void setLastTravelRefresh(TimePoint val) {
        lastTravelRefresh = val;
    }

    @Override
    public Boolean hasContextMenu() {return true;}

    @Override
    public void onCellClick(View v, int pos, Map object)
    {
        // cell_type is checked first, then type. header_diary does nothing when no third-eye
        // entries exist.
        String cell_type =  (String) object.get("cell");
        String type = (String) object.get("type");
        if (cell_type.equals("header_diary")) {
            if (App.PlayerState.thirdEyeEntries.size() > 0) {
                showThirdEye();
            }
        } else if (type.equals("fight_notify")) {
            openFightNotify();
        } else if (cell_type.equals("header_town")) {
            String town_name = (String) object.get("town_name");
            String domain = AppConfig.wikiHost();
            GVBrowser.openPage(getActivity(), domain, String.format("/%s", town_name));
        } else if (cell_type.equals("news_nearby_cell")) {
            showTravelMapPopover(v);
        } else if (cell_type.equals("diary_cell")) {
            Map obj = (Map) object.get("object");
            // A tap on a diary entry that carries sgn asks to confirm the sign, with the Integer
            // id read from that map.
            if (obj.containsKey("sgn")) {
                confirmSign((Integer)((HashMap)obj.get("sgn")).get("id"));
            }
        }
    }
}

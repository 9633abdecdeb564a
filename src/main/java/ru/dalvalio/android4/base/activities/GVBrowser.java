package ru.dalvalio.android4.base.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.friends.AppConfig;
import ru.dalvalio.android4.base.BaseActivity;

/**
 * The in-app browser: a WebView showing the page in the "url" extra. The static open... helpers
 * start it with the address they build.
 */
public class GVBrowser extends BaseActivity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        setupActionBar();
        String url = getIntent().getStringExtra("url");
        if (url != null) webView.loadUrl(url);
    }

    /** Opens the address. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(context, GVBrowser.class);
        intent.putExtra("url", url);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void open(Context context, String url) {
        openUrl(context, url);
    }

    /**
     * Opens path on host: host is a base address ("http://host:port") or a bare host name, which
     * gets the scheme of the server's address.
     */
    public static void openUrl(Context context, String host, String path) {
        String base = host;
        if (!host.contains("://")) base = Uri.parse(AppConfig.getBaseUrl()).getScheme() + "://" + host;
        openUrl(context, base + path);
    }

    public static void openPage(Context context, String host, String path) {
        openUrl(context, host, path);
    }

    public static void openPath(Context context, String host, String path) {
        openUrl(context, host, path);
    }

    /** Opens the page of the god with this name. */
    public static void openGodPage(Context context, String godName) {
        openUrl(context, AppConfig.getBaseUrl(), "/gods/" + Uri.encode(godName));
    }

    public static void openProfile(Context context, String godName) {
        openGodPage(context, godName);
    }

    public static void openHero(Context context, String godName) {
        openGodPage(context, godName);
    }
}

/*
 * Builds and shows an About dialog. buildItems collects rows as maps holding a title, a value, a
 * type key and an optional click_disabled flag, filled from app, server, WebView, hero, turbo and
 * push state. onCreateDialog shows those rows in a RecyclerView through ItemAdapter inside an
 * AlertDialog. A tap is dispatched on the row's type key, and because the adapter and the click
 * handler share one items list, a tapped position indexes straight back into the map drawn there.
 * Tapping the turbo test row stamps App.turboTestTime and runs StatusTask in the background to
 * request a test push, then reports the result with a toast.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import app.friends.App;
import app.friends.AppConfig;
import app.friends.LayoutIds;
import app.friends.ServerApi;
import app.friends.StringIds;
import app.friends.ViewIdTable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import store.StoreFlags;
import util.FriendActions;
import util.ToastUtils;
import ru.dalvalio.android4.base.activities.GVBrowser;
import ru.dalvalio.android4.base.themes.ThemeManager;

public class AboutDialog extends DialogFragment {
    /**
     * Returns the rows in display order. The order matters because onItemClick looks a row up by
     * its adapter position in this same list. A row with a click_disabled entry is drawn disabled,
     * and a row whose type matches no branch in onItemClick does nothing when tapped.
     */
    private ArrayList<Map> buildItems() {

        final ArrayList<Map> items = new ArrayList<>();

        // The version row's title is the about_version_title format filled with
        // App.build.versionName(); tapping it opens the version history page.
        final String version_title = String.format(getString(StringIds.about_version_title), App.build.versionName());

        items.add(
            Collections.unmodifiableMap(new HashMap<String, Object>() {
            {
                put("title", version_title);
                put("value", getString(StringIds.about_version_value));
                put("type", "version");
            }
        }));

        items.add(
            Collections.unmodifiableMap(new HashMap<String, Object>() {
            {
                put("title", getString(StringIds.about_tos_title));
                put("value", getString(StringIds.about_tos_value));
                put("type", "tos");
            }
        }));

        items.add(
            Collections.unmodifiableMap(new HashMap<String, Object>() {
            {
                put("title", getString(StringIds.about_rules_title));
                put("value", getString(StringIds.about_rules_value));
                put("type", "rules");
            }
        }));

        // The rate row is added only when App.storeInfo is set or App.ruStore is true. Otherwise
        // it is absent and every later row moves up one position.
        if (App.storeInfo != null || App.ruStore) {
            items.add(
                Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("title", getString(StringIds.about_rate_title));
                    put("value", getString(StringIds.about_rate_value));
                    put("type", "rate");
                }
            }));
        }

        // Exactly one social row is added: vk_link when AppConfig.language is "ru", twitter for
        // any other language. Both rows share the same value string.
        if (AppConfig.language.equals("ru")) {
            items.add(
                Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("title", getString(StringIds.about_vk_title));
                    put("value", getString(StringIds.about_social_value));
                    put("type", "vk_link");
                }
            }));
        } else {
            items.add(
                Collections.unmodifiableMap(new HashMap<String, Object>() {
                {
                    put("title", getString(StringIds.about_twitter_title));
                    put("value", getString(StringIds.about_social_value));
                    put("type", "twitter");
                }
            }));
        }

        String value = getString(StringIds.about_server_value);

        // Any serverMode above zero swaps in the alternate server description; zero or below keeps
        // the default.
        if (AppConfig.serverMode > 0) {
            value = getString(StringIds.about_server_value_alt);
        }

        final String title = String.format(getString(StringIds.about_server_title), AppConfig.baseUrl());
        final String value1 = value;
        items.add(
            Collections.unmodifiableMap(new HashMap<String, Object>() {
            {
                put("title", title);
                put("value", value1);
                put("type", "");
                // onBindViewHolder only checks that this key is present, so any non-null Integer
                // disables the row. The value 1 itself is never read.
                put("click_disabled", 1);
            }
        }));

        String webview_version = "";
        String webview_package = "";
        PackageInfo webview_info = null;
        // From API 26 the public WebView.getCurrentWebViewPackage() is used. That call can still
        // return null, which the check below handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webview_info = WebView.getCurrentWebViewPackage();
        } else {
            // Before API 26, the static getLoadedPackageInfo is reached by reflection and invoked
            // with a null target. Any failure is printed and leaves webview_info null.
            try {
                Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
                Method method = webViewFactoryClass.getMethod("getLoadedPackageInfo");
                webview_info = (PackageInfo) method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When no package info was found, both strings stay empty, so the row's value is a single
        // space.
        if (webview_info != null) {
            webview_version = webview_info.versionName;
            webview_package = String.format("WebView: %s", webview_info.packageName);
        }

        String hero_date = "";
        // With no hero date, the title is formatted with an empty string in place of the date.
        if (App.hero.date != null) {
            hero_date = App.hero.date.format(getText(StringIds.date_format).toString(), Locale.getDefault());
        }

        final String date_title = String.format(getString(StringIds.about_date_title), hero_date);

        final String webview = (webview_package + " " + webview_version);
        items.add(
            Collections.unmodifiableMap(new HashMap<String, Object>() {
            {
                put("title", date_title);
                put("value", webview);
                put("type", "");
                put("click_disabled", 1);
            }
        }));

        String turbo_status_title = getString(StringIds.turbo_state_on);
        String turbo_status_info_msg = getString(StringIds.turbo_info_on);

        // There are three turbo states. Disabled wins over testMode, so testMode only counts while
        // turbo is enabled; enabled without testMode keeps the "on" strings set above.
        if (!App.turbo.enabled) {
            turbo_status_title = getString(StringIds.turbo_state_off);
            turbo_status_info_msg = getString(StringIds.turbo_info_off);
        } else if (App.turbo.testMode) {
            turbo_status_title = getString(StringIds.turbo_state_test);
            turbo_status_info_msg = getString(StringIds.turbo_info_test);
        }

        final String turbo_status_title_1 = String.format(getString(StringIds.turbo_title), turbo_status_title);
        final String turbo_status_info_msg_1 = turbo_status_info_msg;
        // Only the test state gives this row a type that onItemClick handles. In the on and off
        // states the row is clickable but does nothing, since it has no click_disabled flag and an
        // empty type.
        final String turbo_test = (App.turbo.enabled && App.turbo.testMode) ? "turbo_test" : "";
        items.add(
            Collections.unmodifiableMap(new HashMap<String, Object>() {
            {
                put("title", turbo_status_title_1);
                put("value", turbo_status_info_msg_1);
                put("type", turbo_test);
            }
        }));

        String push_info = getString(StringIds.push_state_none);

        // Precedence when registered: the alternate push flag first, then StoreFlags.pushKit, then
        // StoreFlags.ruStorePush, else the default label. When not registered, disabled settings
        // outrank a pending registration, and neither case leaves the "none" label.
        if (App.push.isRegistered()) {
            push_info = App.useAltPush ? getString(StringIds.push_state_alt) :
                    (StoreFlags.pushKit ? "PushKit" :
                    (StoreFlags.ruStorePush ? "RuStore" : getString(StringIds.push_state_default)));
        } else if (!App.settings.pushEnabled()) {
            push_info = getString(StringIds.push_state_disabled);
        } else if (App.push.isPending()){
            push_info = getString(StringIds.push_state_pending);
        }

        final String push_info_1 = String.format(getString(StringIds.push_title), push_info);
        items.add(
        Collections.unmodifiableMap(new HashMap<String, Object>() {
        {
            put("title", push_info_1);
            put("value", "");
            put("type", "");
            put("click_disabled", 1);
        }
        }));

        return items;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The same items list is captured by the click listener and passed to the adapter, which
        // keeps positions in both views aligned.
        final ArrayList<Map> items = buildItems();

        ItemAdapter adapter = new ItemAdapter(getActivity(), items, new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // getAdapterPosition() returns -1 (RecyclerView.NO_POSITION) while a holder is
                // detached. That value, and any position past the list, is ignored here.
                if (position < 0 || position >= items.size()) {
                    return;
                }

                String key = (String)items.get(position).get("type");

                if ("version".equals(key)) {
                    GVBrowser.openPage(getActivity(), AppConfig.baseUrl(), "/announcements/android_history");
                } else if ("tos".equals(key)) {
                    GVBrowser.openPage(getActivity(), AppConfig.baseUrl(), "/login/tos");
                } else if ("rules".equals(key)) {
                    GVBrowser.openPage(getActivity(), AppConfig.baseUrl(), "/login/rules");
                } else if ("rate".equals(key)) {
                    if (FriendActions.isAmazon()) {
                        String amazon_url = "http://www.amazon.com/gp/mas/dl/android?p=%s";
                        String url = String.format(amazon_url, App.build.packageName);
                        GVBrowser.openUrl(getActivity(), url);
                    } else if (App.ruStore) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("rustore://apps.rustore.ru/app/" + getActivity().getPackageName()));
                            startActivity(intent);
                        } catch (Exception e) {}
                    } else {
                        String android_url = "market://details?id=%s";
                        String url = String.format(android_url, App.build.packageName);
                        GVBrowser.openUrl(getActivity(), url);
                    }
                    // Runs after whichever branch was taken, even when the RuStore launch threw
                    // and was swallowed.
                    App.rateTracker.onRated();
                } else if ("vk_link".equals(key)) {
                    String vk_url = "https://vk.com/ogodville";
                    GVBrowser.openUrl(getActivity(), vk_url);
                } else if ("tg_link".equals(key)) {
                    String tg_url = "https://t.me/s/dalvalio_news";
                    GVBrowser.openUrl(getActivity(), tg_url);
                } else if ("twitter".equals(key)) {
                    String tw_url = String.format("https://twitter.com/%s", getString(StringIds.twitter_account));
                    GVBrowser.openUrl(getActivity(), tw_url);
                } else if ("lux_debug".equals(key)) {
                    // Flips the global App.luxDebug flag and sends a local "lux_debug" broadcast
                    // so registered receivers can react, then closes the dialog.
                    ToastUtils.show(App.getContext(), "Toggled!", ToastUtils.Duration.Short);
                    App.luxDebug = !App.luxDebug;
                    Intent intent = new Intent("lux_debug");
                    LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                    dismiss();
                } else if ("turbo_test".equals(key)) {
                    // Example: a wall clock of 1,700,000,000,999 ms becomes 1,700,000,000 s,
                    // because integer division drops the milliseconds.
                    long now = new Date().getTime();
                    App.turboTestTime = now; // save local time (ms)
                    startStatusRequest(now / 1000); // the server expects seconds
                    // The dialog is dismissed right after the task starts. StatusTask shows its
                    // toasts through the application context, not this fragment, so the result
                    // still appears after the dialog is gone.
                    dismiss();
                }
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null root because the view is handed to the AlertDialog, which attaches
        // it itself.
        View inner_view = inflater.inflate(LayoutIds.about_dialog, null);

        RecyclerView recyclerView = (RecyclerView)inner_view.findViewById(ViewIdTable.list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // The row count does not change after creation, so fixed size holds. Nested scrolling is
        // turned off so the list scrolls on its own inside the dialog.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(StringIds.about_title)
            .setView(inner_view)
            .setNegativeButton(StringIds.close, new DialogInterface.OnClickListener() {
            // The listener is empty because AlertDialog dismisses itself on any button press.
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        Dialog d = builder.create();
        // A touch outside the dialog closes it as well.
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    /**
     * Binds the row maps to about_row views and reports taps by adapter position to the
     * OnItemClickListener.
     */
    private final class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

        private final ArrayList<Map> items;
        private final Context context;
        private final OnItemClickListener listener;

        ItemAdapter(Context context, ArrayList<Map> rows, ItemAdapter.OnItemClickListener listener) {
            this.items = rows;
            this.context = context;
            this.listener = listener;
            // Stable ids are safe here because getItemId returns the position and the list never
            // changes after it is built.
            setHasStableIds(true);
        }

        interface OnItemClickListener {
            void onItemClick(int position);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            Map item = null;
            // Guards against the single placeholder position that getItemCount reports for an
            // empty list.
            if (items.size() > 0 && position < items.size()) {
                item = items.get(position);
            }

            if (item != null) {
                holder.titleView.setTextSize(App.getTextSize());
                holder.valueView.setTextSize(App.getTextSize());

                holder.titleView.setTextColor(ThemeManager.color_by_name("text_color"));
                holder.valueView.setTextColor(ThemeManager.color_by_name("text_color"));
                holder.titleView.setText((String) item.get("title"));
                holder.valueView.setText((String) item.get("value"));

                Integer no_render_click = (Integer) item.get("click_disabled");

                // Holders are recycled, so a disabled row must also drop any click listener left
                // over from a clickable row it showed earlier.
                if (no_render_click != null) {
                    holder.itemView.setEnabled(false);
                    holder.itemView.setOnClickListener(null);
                } else {
                    holder.itemView.setEnabled(true);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                // The position is read at click time rather than captured at bind
                                // time, so it stays correct if the holder has moved since binding.
                                listener.onItemClick(holder.getAdapterPosition());
                            }
                        }
                    });
                }
            } else {
                // Placeholder row for an empty list: blank texts and no click handling.
                holder.titleView.setText("");
                holder.valueView.setText("");
                holder.itemView.setOnClickListener(null);
                holder.itemView.setEnabled(false);
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(LayoutIds.about_row, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // An empty list still reports one row, so the dialog shows a single blank, disabled
            // entry instead of nothing.
            return items.size() == 0 ? 1 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView valueView;

            ItemViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(ViewIdTable.title);
                valueView = itemView.findViewById(ViewIdTable.value);
            }
        }
    }

    /**
     * Expects epoch seconds and passes them to StatusTask in a Bundle under "now".
     */
    private void startStatusRequest(long now) {
        Bundle bundle = new Bundle();
        bundle.putLong("now", now);
        new StatusTask().execute(bundle);
    }

    /**
     * Sends the test push request off the main thread, then reports the result on the main thread.
     */
    private class StatusTask extends AsyncTask<Bundle, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Bundle... args) {
            long now = args[0].getLong("now");

            return ServerApi.sendTestPush(now);
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // Three outcomes: status "success" shows a short "sent" toast; no response at all
            // shows a long connection error toast; a response with any other status shows nothing.
            if (result != null) {
                String status = result.optString("status", "");
                if (status.equals("success")) {

                ToastUtils.show(
                    App.getContext(), App.getContext().getString(StringIds.turbo_test_sent), ToastUtils.Duration.Short);
                }
            } else {
                ToastUtils.show(
                    App.getContext(), App.getContext().getString(StringIds.connection_error), ToastUtils.Duration.Long);
            }
        }
    }
}

package app.friends;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;

import app.utils.PopoverController;

import datetime.DateValue;

/**
 * The application: holds the app-wide state that the screens and ServerApi reach statically.
 */
public class App extends Application {
   public static Context context;
   public static Locale locale = Locale.getDefault();
   public static Prefs prefs;
   public static PushIds pushIds;
   public static VersionInfo versionInfo, buildInfo, build, version, appInfo;
   /** The one hero-state object, under every name the files use. */
   public static HeroState playerState, PlayerState, player, hero, account, gameState, user;
   public static FriendList friends, friendList;

   public static boolean pd = false;
   public static int lbpThreshold = 0;
   public static int appVersion = 0;
   public static String warning = "";
   public static String warningLink = "";
   public static boolean vkpEnabled = false;
   public static boolean pkEnabled = false;
   public static boolean tsFlag = false;
   public static HashMap genderCache = new HashMap();
   /** The phrases the god has said to the hero. */
   public static Phrases phrases;
   /** The same object as prefs: the rated flag, the push setting and the login token live there. */
   public static Prefs rateTracker, settings, session;
   /** The same object as pushIds. */
   public static PushIds push;
   /** The store the app was installed from (its installer's package), null when none. */
   public static String storeInfo;
   /** Built for RuStore; this build is not. */
   public static boolean ruStore = false;
   /** Pushes come through the alternate push service; this build uses the default one. */
   public static boolean useAltPush = false;
   public static boolean luxDebug = false;
   public static Turbo turbo = new Turbo();
   /** When the last test push was asked for, in ms. */
   public static long turboTestTime = 0;
   /** The launcher activity while it exists. */
   public static androidx.appcompat.app.AppCompatActivity mainActivity;
   public static Integer sdkVersion = Build.VERSION.SDK_INT;
   /** A large screen (set on create). */
   public static boolean isTablet = false;
   /** The travel-map popover while it is shown. */
   public static PopoverController popover;
   /** Views the screens register by name (the tab row's "sb_ref"). */
   public static HashMap<String, View> refs = new HashMap<String, View>();

   private static int activeRequests = 0;
   private static long lastActive = 0;

   @Override
   public void onCreate() {
      super.onCreate();
      context = getApplicationContext();
      prefs = new Prefs(context.getSharedPreferences("app", Context.MODE_PRIVATE));
      pushIds = new PushIds();
      versionInfo = buildInfo = build = version = appInfo = new VersionInfo();
      DeviceInfo.id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
      if (DeviceInfo.id == null) DeviceInfo.id = "";
      playerState = PlayerState = player = hero = account = gameState = user = new HeroState();
      friends = friendList = new FriendList();
      phrases = new Phrases();
      rateTracker = settings = session = prefs;
      push = pushIds;
      storeInfo = getPackageManager().getInstallerPackageName(getPackageName());
      // The web views' cookie sync (dungeon map, upgrades, travel map) needs its instance.
      android.webkit.CookieSyncManager.createInstance(context);
      isTablet = (getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
            >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
   }

   public static Context getContext() { return context; }

   public static Context getAppContext() { return context; }

   public static boolean hasPd() { return pd; }

   public static androidx.appcompat.app.AppCompatActivity getMainActivity() { return mainActivity; }

   public static androidx.appcompat.app.AppCompatActivity getCurrentActivity() { return mainActivity; }

   /** The main screen while it exists, else the application. */
   public static Context currentContext() { return mainActivity != null ? mainActivity : context; }

   /** The text size of the lists and inputs, in sp. */
   public static int getFontSize() { return 14; }

   public static float getTextSize() { return getFontSize(); }

   public static Resources resources() { return context.getResources(); }

   public static void registerRef(String name, View view) { refs.put(name, view); }

   /** Counts the server requests in flight. */
   public static synchronized void acquire() { activeRequests++; }

   public static synchronized void release() { activeRequests--; }

   /** Records the time of the player's last action. */
   public static void markActive() { lastActive = System.currentTimeMillis(); }

   /** The app's settings, kept in SharedPreferences. */
   public static class Prefs {
      private final SharedPreferences sp;

      Prefs(SharedPreferences sp) { this.sp = sp; }

      public String getString(String key) { return sp.getString(key, ""); }

      public void putString(String key, String value) { sp.edit().putString(key, value).apply(); }

      /** -1 when unset. */
      public Integer getInt(String key) { return sp.getInt(key, -1); }

      public void putInt(String key, int value) { sp.edit().putInt(key, value).apply(); }

      /** null when unset. */
      public Integer getInteger(String key) { return sp.contains(key) ? sp.getInt(key, 0) : null; }

      public void putInteger(String key, Integer value) {
         if (value == null) remove(key); else putInt(key, value);
      }

      /** null when unset. */
      public Long getLong(String key) { return sp.contains(key) ? sp.getLong(key, 0) : null; }

      public void putLong(String key, Long value) { sp.edit().putLong(key, value).apply(); }

      public boolean getBoolean(String key, boolean def) { return sp.getBoolean(key, def); }

      public void putBoolean(String key, boolean value) { sp.edit().putBoolean(key, value).apply(); }

      /** null when unset. */
      public DateValue getDate(String key) {
         String s = sp.getString(key, null);
         return s == null ? null : DateValue.parse(s);
      }

      public void putDate(String key, DateValue date) { putString(key, date.toString()); }

      public void remove(String key) { sp.edit().remove(key).apply(); }

      public String getName() { return getString("name"); }

      public String getUserName() { return getName(); }

      public String getPassword() { return getString("password"); }

      public String getToken() { return getString("token"); }

      public void setToken(String token) { putString("token", token); }

      public void clearAuthToken(String empty) { putString("auth_token", empty); }

      public String getWgValue() { return getString("wg"); }

      public void setWgValue(String value) { putString("wg", value); }

      public void setServerAddr(Integer port, String addr) {
         putInt("p_port", port);
         putString("p_addr", addr);
      }

      public void setPkId(String id) { putString("pk_id", id); }

      public void setVkpId(String id) { putString("vkp_id", id); }

      /** Set once the player has rated the app. */
      public boolean isRated() { return getBoolean("rated", false); }

      public void onRated() { putBoolean("rated", true); }

      /** The player's push setting; on until turned off. */
      public boolean pushEnabled() { return getBoolean("push_enabled", true); }

      public void setAboutReported(boolean reported) { putBoolean("about_reported", reported); }

      /** When the app was first installed, in ms. */
      public long getInstallTime() {
         try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
         } catch (PackageManager.NameNotFoundException e) {
            return System.currentTimeMillis();
         }
      }
   }

   /** The push registration ids. */
   public static class PushIds {
      public String getPushId() { return prefs.getString("gcm_id"); }

      public void setGcmId(String id) { prefs.putString("gcm_id", id); }

      public String getVkpId() { return prefs.getString("vkp_id"); }

      /** Set while a registration has been asked for and no id has come yet. */
      public boolean pending = false;

      public boolean isRegistered() { return getPushId().length() > 0; }

      public boolean isPending() { return pending; }
   }

   /** Turbo (quick pushes): whether it is on, and in test mode. */
   public static class Turbo {
      public boolean enabled = false;
      public boolean testMode = false;
   }

   /** The installed package's version. */
   public static class VersionInfo {
      public final String packageName = context.getPackageName();

      public String getVersion() { return getVersionName(); }

      public String getName() { return getVersionName(); }

      public String versionName() { return getVersionName(); }

      public String getVersionName() {
         try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
         } catch (PackageManager.NameNotFoundException e) {
            return "";
         }
      }
   }
}

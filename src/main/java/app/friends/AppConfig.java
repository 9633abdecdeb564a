package app.friends;

/**
 * Server settings. The server's address is the "server.url" system property or the
 * "server_url" preference.
 */
public class AppConfig {
   public static final Integer api = 11;
   public static final String rsaKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmmuauL9iSULKubj7FYvbiI8cWYIXOL2hStCPlVuOEM8Q7LkErY7N6WHP64RXKaqJ2juOFhTkXIDnHGcGfG54ow0mBUSQxz/0kv2gJ7FDVPJgIV+TIWboC34kMcxnBppsp9jMl5n8gCgszLfUE9TnXP7D7HZNAKVq1S3f0/TUDITcjSl2MfkR+haOnKMTDIxrS3tMkIjwoJYGKvy1wyTWWFN8QFT5rRm/TMe+hMUnePowsCLvmfxsxDg0XoDXkKjFMb2AetOs1JvWJSxyZNtIC6VuK9rcu90tfr587p1hrmtz9oxnmGczmQNm9dI1hsI95dzBcdfGksjIT7M2K/hljwIDAQAB";
   public static String baseUrl = System.getProperty("server.url", "http://localhost:8080");

   /** The language of this build's game world and site. */
   public static String language = "en";
   /** Above 0 when the app talks to a test server rather than the game's own. */
   public static int serverMode = 0;

   public static String baseUrl() { return getBaseUrl(); }

   public static String getBaseUrl() {
      String pref = App.prefs == null ? "" : App.prefs.getString("server_url");
      return pref.length() > 0 ? pref : baseUrl;
   }

   /** The scheme of the server's address. */
   public static String scheme = java.net.URI.create(baseUrl).getScheme();
   public static boolean webDebug = false;
   public static final boolean levelItemsEnabled = true, correctionsEnabled = true;

   /** The server's host (and port), for "scheme://host/path" addresses. */
   public static String host() { return java.net.URI.create(getBaseUrl()).getRawAuthority(); }

   public static String getHost() { return host(); }

   /** The game wiki's host. */
   public static String wikiHost() { return "wiki." + host(); }

   public static String wikiUrl() { return wikiHost(); }

   public static String getDomain() { return host(); }

   public static String getWikiDomain() { return wikiHost(); }

   /** The scheme of the links the hints open; remote web debugging (with webDebug). */
   public static String urlScheme = scheme;
   public static boolean debug = false;
}

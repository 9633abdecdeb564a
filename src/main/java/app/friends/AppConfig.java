package app.friends;

/**
 * Server settings. The server's address is the "server.url" system property or the
 * "server_url" preference.
 */
public class AppConfig {
   public static final Integer api = 11;
   public static final String rsaKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmmuauL9iSULKubj7FYvbiI8cWYIXOL2hStCPlVuOEM8Q7LkErY7N6WHP64RXKaqJ2juOFhTkXIDnHGcGfG54ow0mBUSQxz/0kv2gJ7FDVPJgIV+TIWboC34kMcxnBppsp9jMl5n8gCgszLfUE9TnXP7D7HZNAKVq1S3f0/TUDITcjSl2MfkR+haOnKMTDIxrS3tMkIjwoJYGKvy1wyTWWFN8QFT5rRm/TMe+hMUnePowsCLvmfxsxDg0XoDXkKjFMb2AetOs1JvWJSxyZNtIC6VuK9rcu90tfr587p1hrmtz9oxnmGczmQNm9dI1hsI95dzBcdfGksjIT7M2K/hljwIDAQAB";
   public static String baseUrl = System.getProperty("server.url", "http://localhost:8080");

   public static String getBaseUrl() {
      String pref = App.prefs == null ? "" : App.prefs.getString("server_url");
      return pref.length() > 0 ? pref : baseUrl;
   }
}

package app.utils;

import util.HttpClient;

/**
 * The session of util.HttpClient under this version's name.
 */
public class SessionStore {
   /** The session cookies as a Cookie header value ("" when there are none). */
   public static String cookie() {
      return HttpClient.getCookies();
   }
}

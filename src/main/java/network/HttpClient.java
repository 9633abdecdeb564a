/*
 * Sends HTTP requests to the server's base URL plus a path and returns the response body as UTF-8
 * text. Every public call goes through request. request adds the cookies stored for that URI,
 * writes any body, and then records the response headers in one static CookieManager, which
 * getCookies also reads. post reports HTTP 400 and above as ServerException. get and postForm wrap
 * that in NetworkException, so their callers handle one checked type.
 */
package network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import app.friends.AppConfig;
import errors.NetworkException;
import errors.ServerException;

/**
 * Requests to the configured server (paths are relative to AppConfig.getBaseUrl()), keeping the
 * session cookie between them.
 */
public class HttpClient {
   /**
    * One store for the whole process, so a session cookie set by any response goes with every
    * later request; the default CookieManager policy keeps cookies only from the server that set
    * them.
    */
   private static final CookieManager cookies = new CookieManager();

   public static String post(String path, String json) throws NetworkException, ServerException {
      return request("POST", path, "application/json; charset=utf-8", json);
   }

   public static String get(String path) throws NetworkException {
      try {
         return request("GET", path, null, null);
      } catch (ServerException e) {
         throw new NetworkException(e.getMessage(), e);
      }
   }

   public static String getText(String path) throws NetworkException {
      return get(path);
   }

   /** Fields come as name, value, name, value... */
   public static String postForm(String path, String... fields) throws NetworkException {
      StringBuilder body = new StringBuilder();
      // The condition i + 1 < length skips a trailing name with no value. For example ("a", "1",
      // "b") gives a=1, and ("a", null) gives a= because null is sent as empty.
      for (int i = 0; i + 1 < fields.length; i += 2) {
         if (body.length() > 0) body.append('&');
         body.append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8))
               .append('=').append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], StandardCharsets.UTF_8));
      }
      try {
         return request("POST", path, "application/x-www-form-urlencoded", body.toString());
      } catch (ServerException e) {
         throw new NetworkException(e.getMessage(), e);
      }
   }

   /** The session cookies as a Cookie header value, for web views. */
   public static String getCookies() {
      StringBuilder sb = new StringBuilder();
      for (HttpCookie c : cookies.getCookieStore().getCookies()) {
         if (sb.length() > 0) sb.append("; ");
         sb.append(c.getName()).append('=').append(c.getValue());
      }
      return sb.toString();
   }

   private static String request(String method, String path, String type, String body)
         throws NetworkException, ServerException {
      HttpURLConnection conn = null;
      try {
         URL url = new URL(AppConfig.getBaseUrl() + path);
         URI uri = url.toURI();
         conn = (HttpURLConnection) url.openConnection();
         // The waits are 15 s to connect and 30 s for each read; a timeout is an IOException and
         // so becomes a NetworkException.
         conn.setConnectTimeout(15000);
         conn.setReadTimeout(30000);
         conn.setRequestMethod(method);
         String cookie = cookieHeader(uri);
         if (cookie.length() > 0) conn.setRequestProperty("Cookie", cookie);
         if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", type);
            try (OutputStream os = conn.getOutputStream()) {
               os.write(body.getBytes(StandardCharsets.UTF_8));
            }
         }
         int code = conn.getResponseCode();
         // Cookies are stored before the status check, so an error response can still set or
         // replace the session cookie.
         cookies.put(uri, conn.getHeaderFields());
         // For these codes the body is not read, since getInputStream would throw on an error
         // status.
         if (code >= 400) {
            throw new ServerException("HTTP " + code + " for " + path);
         }
         return read(conn.getInputStream());
      } catch (IOException | java.net.URISyntaxException e) {
         throw new NetworkException("request to " + path + " failed", e);
      } finally {
         // Runs on every path, after read has returned the text as well as after a failure.
         if (conn != null) conn.disconnect();
      }
   }

   private static String cookieHeader(URI uri) throws IOException {
      // CookieManager.get returns the matching cookies under a single "Cookie" key. An empty
      // header map is passed because the request has none yet.
      Map<String, List<String>> h = cookies.get(uri, Map.of());
      List<String> values = h.get("Cookie");
      return values == null ? "" : String.join("; ", values);
   }

   private static String read(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      in.close();
      return out.toString(StandardCharsets.UTF_8.name());
   }
}

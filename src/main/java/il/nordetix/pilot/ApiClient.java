/*
 * Sends one JSON request to a path under /api/ on the given origin and returns the parsed JSON
 * reply. The path is checked first. The connection then gets fixed headers and an optional bearer
 * token, and any body is written. A status outside 200–299 becomes an ApiError. On success,
 * selected session cookies go to the WebView cookie store before the body is read, with a 1 MiB
 * cap.
 */
package il.nordetix.pilot;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class ApiClient {
  /**
   * Carries the HTTP status; 401 and 403 share one message, and every other status gets a message
   * ending with the code in parentheses.
   */
  static final class ApiError extends Exception {
    final int status;
    ApiError(int status) {
      super(status == 401 || status == 403 ? "\u05d4\u05e7\u05d9\u05e9\u05d5\u05e8 \u05d0\u05d9\u05e0\u05d5 \u05de\u05d5\u05e8\u05e9\u05d4 \u05db\u05e8\u05d2\u05e2" : "\u05dc\u05d0 \u05d4\u05ea\u05e7\u05d1\u05dc \u05d0\u05d9\u05e9\u05d5\u05e8 \u05de\u05d4\u05e9\u05e8\u05ea (" + status + ")");
      this.status = status;
    }
  }

  static JSONObject call(String origin, String token, String method, String path, JSONObject body) throws Exception {
    // The path is rejected before any URL is built from origin plus path if it is outside /api/,
    // contains a parent step or contains a newline.
    if (!path.startsWith("/api/") || path.contains("..") || path.contains("\n")) throw new IllegalArgumentException("\u05e0\u05ea\u05d9\u05d1 \u05dc\u05d0 \u05ea\u05e7\u05d9\u05df");
    HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
    try {
      // A 3xx reply is not followed and, being outside 200–299, ends as an ApiError.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(6000);
      connection.setReadTimeout(6000);
      connection.setRequestMethod(method);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("X-Requested-With", "NordeTix");
      connection.setRequestProperty("Origin", origin);
      if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      }
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300) throw new ApiError(status);
      // Only an HttpOnly device session cookie is passed on to the WebView.
      for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
        if (e.getKey() == null || !e.getKey().equalsIgnoreCase("Set-Cookie")) continue;
        for (String cookie : e.getValue()) if (cookie.startsWith("device_session=") && cookie.toLowerCase(Locale.ROOT).contains("httponly")) {
          CookieManager.getInstance().setCookie(origin, cookie);
        }
      }
      try (InputStream in = connection.getInputStream(); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
          // The size is checked before each write, so exactly 1,048,576 bytes passes. For example,
          // 1,045,000 buffered plus a 4,096-byte chunk is 1,049,096, which throws.
          if (buffer.size() + read > 1_048_576) throw new IllegalStateException("\u05ea\u05d2\u05d5\u05d1\u05ea \u05e9\u05e8\u05ea \u05d2\u05d3\u05d5\u05dc\u05d4 \u05de\u05d3\u05d9");
          buffer.write(chunk, 0, read);
        }
        // An empty body yields an empty JSONObject rather than a JSON parse error.
        return buffer.size() == 0 ? new JSONObject() : new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
      }
    } finally {
      connection.disconnect();
    }
  }
}

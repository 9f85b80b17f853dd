/*
 * Stand-in for the app's backend (see README), on the JDK's own HTTP server, on 127.0.0.1 only:
 *   /v1/health                 200 while it runs
 *   /v1/public/access-lines    {"data": <access-lines.json>}
 *   /v1/public/app-update      <app-update.json> with updateAvailable (latestVersionCode above the
 *                              versionCode asked) and downloadUrl (its "file" under /files/ here)
 *   /files/<name>              the file from files/, or 404
 * Run: java stubs/backend/Backend.java [port] [data folder]
 * The port is also read from QY_BACKEND_PORT (default 8787); the data folder defaults to stubs/backend.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args.length > 0 ? args[0]
        : System.getenv().getOrDefault("QY_BACKEND_PORT", "8787"));
    Path data = Path.of(args.length > 1 ? args[1] : "stubs/backend").toAbsolutePath();
    Path files = data.resolve("files").normalize();
    String self = "http://127.0.0.1:" + port;
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

    server.createContext("/v1/health", ex -> json(ex, "{\"ok\":true}"));
    server.createContext("/v1/public/access-lines", ex ->
        json(ex, "{\"data\":" + Files.readString(data.resolve("access-lines.json")) + "}"));
    server.createContext("/v1/public/app-update", ex -> {
      String latest = Files.readString(data.resolve("app-update.json")).trim();
      int asked = intOf(ex.getRequestURI().getRawQuery(), "versionCode=(\\d+)");
      boolean newer = intOf(latest, "\"latestVersionCode\"\\s*:\\s*(\\d+)") > asked;
      Matcher file = Pattern.compile("\"file\"\\s*:\\s*\"([^\"]*)\"").matcher(latest);
      String url = file.find() ? self + "/files/" + file.group(1) : "";
      json(ex, "{\"data\":" + latest.substring(0, latest.lastIndexOf('}'))
          + ",\"updateAvailable\":" + newer + ",\"downloadUrl\":\"" + url + "\"}}");
    });
    server.createContext("/files/", ex -> {
      Path f = files.resolve(ex.getRequestURI().getPath().substring("/files/".length())).normalize();
      if (!f.startsWith(files) || !Files.isRegularFile(f)) {
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        return;
      }
      String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
      send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f));
    });
    server.start();
    System.out.println("backend on " + self + ", data " + data);
  }

  private static int intOf(String text, String regex) {
    Matcher m = Pattern.compile(regex).matcher(text == null ? "" : text);
    return m.find() ? Integer.parseInt(m.group(1)) : 0;
  }

  private static void json(HttpExchange ex, String body) throws IOException {
    send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}

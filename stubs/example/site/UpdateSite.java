/*
 * Stand-in for the update site https://site.example, which can't be had here: a small HTTPS file
 * server on 127.0.0.1:443, run in the JVM that runs the app. stubs/hosts sends site.example here,
 * and the JVM's default SSL context serves the build's self-signed certificate for that name.
 */
package example.site;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public final class UpdateSite {

  private UpdateSite() {}

  /** Serves each file under folder at its relative path; anything else answers 404. */
  public static HttpsServer start(Path folder) throws Exception {
    Path root = folder.toAbsolutePath().normalize();
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext(
        "/",
        exchange -> {
          Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
          if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
          } else {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
              out.write(body);
            }
          }
          exchange.close();
        });
    server.start();
    return server;
  }
}

/*
 * Stand-in for the ad server, which can't be had here: it serves the files of FOLDER at the paths
 * that the library asks for, over HTTPS on port 443 (its certificate, for www.promo-host.example,
 * is stubs/promo-host.p12) and plain HTTP on port 80, on this machine's loopback address.
 *
 *   java stubs/PromoServer.java FOLDER        (from the project's root)
 *
 * The query string is ignored. Each file goes out with an ETag made from its content, and a
 * request whose ETag header carries that tag gets 304 with no body; a missing file gets 404. The
 * "Name: value" lines of FILE.headers, where it exists, are sent as extra headers with FILE.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PromoServer {

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        HttpHandler handler = exchange -> serve(root, exchange);
        InetAddress loopback = InetAddress.getLoopbackAddress();

        char[] password = "promo-host".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/promo-host.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", handler);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("PromoServer: serving " + root + " on ports 443 and 80");
    }

    static void serve(Path root, HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String tag;
        try {
            tag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body), 0, 8) + "\"";
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("ETag", tag);
        Path headers = file.resolveSibling(file.getFileName() + ".headers");
        if (Files.isRegularFile(headers)) {
            for (String line : Files.readAllLines(headers)) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    exchange.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        if (tag.equals(exchange.getRequestHeaders().getFirst("ETag"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

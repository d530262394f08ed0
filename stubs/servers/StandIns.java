import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-ins for the five outside servers that the app calls, none of which is reachable here.
 * Surefire starts them once for the whole run, tests and the start alike. Each listens on port 80,
 * or 443 for the tide server, of the loopback address that stubs/hosts gives its host name:
 * - mini.browser.360.cn and ip.taobao.com, the IP echoes: the caller's own address;
 * - api.map.baidu.com, IP to point: the point of the range in stubs/ip-ranges.tsv that holds the
 *   address, status "1" for an address in none;
 * - config-host.example: stubs/config.json as it is on disk;
 * - tide-server.example: TideServer.
 */
public class StandIns extends RunListener {
    static final String TIDE_SERVER = "tide-server.example";
    private static final Map<String, HttpServer> running = new HashMap<>();

    interface Answer {
        String answer(HttpExchange ex) throws Exception;
    }

    @Override
    public void testRunStarted(Description description) throws Exception {
        for (String host : new String[]{"mini.browser.360.cn", "ip.taobao.com", "api.map.baidu.com", "config-host.example", TIDE_SERVER}) {
            start(host);
        }
    }

    public static synchronized void start(String host) throws Exception {
        InetSocketAddress at = new InetSocketAddress(InetAddress.getByName(host), host.equals(TIDE_SERVER) ? 443 : 80);
        HttpServer server = host.equals(TIDE_SERVER) ? HttpsServer.create(at, 0) : HttpServer.create(at, 0);
        if (server instanceof HttpsServer) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls()));
        }
        switch (host) {
            case "mini.browser.360.cn" -> handle(server, "/area/getlocation", StandIns::echo);
            case "ip.taobao.com" -> handle(server, "/outGetIpInfo", StandIns::echo);
            case "api.map.baidu.com" -> handle(server, "/location/ip", StandIns::locate);
            case "config-host.example" -> handle(server, "/config.json", ex -> Files.readString(Path.of("stubs/config.json")));
            default -> handle(server, "/WebServer/Api.aspx", TideServer::answer);
        }
        server.start();
        running.put(host, server);
    }

    public static synchronized void stop(String host) {
        running.remove(host).stop(0);
    }

    private static void handle(HttpServer server, String path, Answer answer) {
        server.createContext(path, ex -> {
            try {
                byte[] body = answer.answer(ex).getBytes(UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
    }

    /** Inside Robolectric's JVM the server's TLS must run on Conscrypt, which it puts first. */
    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static String echo(HttpExchange ex) throws Exception {
        JSONObject data = new JSONObject().put("ip", ex.getRemoteAddress().getAddress().getHostAddress());
        return new JSONObject().put("code", "0").put("data", data).toString();
    }

    private static String locate(HttpExchange ex) throws Exception {
        long ip = ipv4(params(ex).get("ip"));
        for (String[] range : table("ip-ranges.tsv")) {
            if (ipv4(range[0]) <= ip && ip <= ipv4(range[1])) {
                JSONObject point = new JSONObject().put("x", range[2]).put("y", range[3]);
                return new JSONObject().put("status", "0").put("content", new JSONObject().put("point", point)).toString();
            }
        }
        return new JSONObject().put("status", "1").put("message", "unknown address").toString();
    }

    private static long ipv4(String ip) {
        long value = 0;
        for (String part : ip.split("\\.")) {
            value = value * 256 + Long.parseLong(part);
        }
        return value;
    }

    /** The query's and the form body's parameters. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String all = (query == null ? "" : query) + "&" + new String(ex.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : all.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return params;
    }

    /** The rows of a tab-separated table in stubs/, its # lines left out. */
    static List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("stubs", name))) {
            if (!line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }
}

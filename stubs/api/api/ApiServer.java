/*
 * Stand-in for the app's web API, the maker's server, which can't be had. It answers on
 * localhost:8089, where util.AppConstants points: /update a newer config (the default data with a
 * higher ConfigVersion and ReleaseNotes) XXTEA-encrypted with the key the app's code gives and
 * Base64-encoded; /notice a notice; /expiry/<user> a refusal, always: the expiry check stays in
 * force.
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xxtea.XXTEA;

public class ApiServer {

    public static final int PORT = 8089;
    /** The key as the app's code gives it. */
    private static final String KEY = "<XXTEA_KEY>";

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("API stand-in on http://localhost:" + PORT + "/");
    }

    public static HttpServer start() throws Exception {
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/default_data.json")), "UTF-8"));
        config.put("ConfigVersion", String.valueOf(config.getDouble("ConfigVersion") + 1));
        config.put("ReleaseNotes", new JSONArray().put("Config " + config.getString("ConfigVersion")).put("Servers checked"));
        final String update = XXTEA.encryptToBase64String(config.toString(), KEY);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/update", answer(update));
        server.createContext("/notice", answer("{\"NoticeVersion\":\"2\",\"NoticeMsg\":[\"Servers restart at midnight.\"]}"));
        server.createContext("/expiry/", answer("{\"status\":false,\"message\":\"Account expired\"}"));
        server.start();
        return server;
    }

    private static HttpHandler answer(final String body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        };
    }
}

/*
 * Stand-in for the board's server, for the tests and the start command only: it serves the API of
 * https://app.example and the uploads of https://cards.example over TLS on 127.0.0.1:443 (stubs/hosts
 * and stubs/stub.p12 point the JVM here). Routing, JSON, uploads and the clock live here; the board
 * itself is Board, sign-in is Accounts, the card generator is Generator.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class BoardServer {
    /** An answer other than 2xx, sent as {"error": message}. */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private static HttpsServer server;
    private static Board board;
    private static long shift;
    private static final Map<String, byte[]> uploads = new HashMap<>();

    /** Starts the server once per JVM; a second start, or one whose port is taken by it already, does nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] secret = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/stub.p12")) { keys.load(input, secret); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, secret);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer created;
        try { created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); }
        catch (BindException running) { return; }
        board = new Board(new Accounts());
        created.setHttpsConfigurator(new HttpsConfigurator(tls));
        created.createContext("/", BoardServer::handle);
        created.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "board-stub"); thread.setDaemon(true); return thread; }));
        created.start();
        server = created;
    }

    /** The stub's clock in epoch seconds; advance moves it forward, as time passing would. */
    static synchronized long now() { return System.currentTimeMillis() / 1000L + shift; }
    public static synchronized void advance(long seconds) { shift += seconds; }

    /** Keeps a data URI's bytes as an upload named by their SHA-1; an /uploads/ path stays as it is. */
    static synchronized String store(String uri) throws Exception {
        if (uri.matches("/uploads/[a-f0-9]{40}\\.(png|jpeg|webp)") && uploads.containsKey(uri.substring(9))) return uri;
        Matcher data = Pattern.compile("data:image/(png|jpeg|jpg|webp);base64,(.+)", Pattern.DOTALL).matcher(uri);
        if (!data.matches()) throw new Failure(400, "Изображение должно быть JPEG, PNG или WebP");
        byte[] bytes = Base64.getMimeDecoder().decode(data.group(2));
        StringBuilder name = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-1").digest(bytes)) name.append(String.format("%02x", value));
        name.append('.').append(data.group(1).equals("jpg") ? "jpeg" : data.group(1));
        uploads.put(name.toString(), bytes);
        return "/uploads/" + name;
    }

    private static void handle(HttpExchange exchange) {
        int status = 200;
        byte[] answer;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/uploads/") && method.equals("GET")) {
                synchronized (BoardServer.class) { answer = uploads.get(path.substring(9)); }
                if (answer == null) throw new Failure(404, "Файл не найден");
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".webp") ? "image/webp" : "image/jpeg";
            } else {
                JSONObject request = null;
                if (method.equals("POST")) {
                    try { request = new JSONObject(new String(body, StandardCharsets.UTF_8)); }
                    catch (Exception e) { throw new Failure(400, "Некорректный запрос"); }
                }
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
                synchronized (board) { answer = board.answer(method, path, request, token).toString().getBytes(StandardCharsets.UTF_8); }
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = ("{\"error\":" + JSONObject.quote(failure.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            status = 500;
            answer = "{\"error\":\"Ошибка сервера\"}".getBytes(StandardCharsets.UTF_8);
        }
        try (OutputStream output = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, answer.length);
            output.write(answer);
        } catch (Exception ignored) {
            // The client has gone away.
        }
    }
}

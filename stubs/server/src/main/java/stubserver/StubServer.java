// Stands in for the app's backend (which can't be had): the HTTP side of the replacement server.
// JDK com.sun.net.httpserver + Gson; the state and the endpoints are in Backend.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Backend db = new Backend();

    /** Port from args[0] (8080 by default); runs until killed. */
    public static void main(String[] args) {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        s.start();
        System.out.println("Stub server running at http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.getPort() + "/");
    }

    /** Binds the loopback address; port 0 picks a free port. */
    public StubServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The last SMS code sent to phone (as the app sends it, e.g. "+86-13800000000"), or null. */
    public String lastSmsCode(String phone) {
        synchronized (db) {
            return db.smsCodes.get(phone);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Backend.Req r = new Backend.Req(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                    ex.getRequestURI().getRawQuery(), readAll(ex.getRequestBody()),
                    ex.getRequestHeaders().getFirst("Authorization"));
            Object res;
            synchronized (db) {
                res = db.handle(r);
            }
            if (res instanceof Backend.Blob) {
                out = ((Backend.Blob) res).bytes;
                type = ((Backend.Blob) res).type;
            } else {
                out = res.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Backend.HttpErr e) {
            status = e.code;
            out = message(e.getMessage());
        } catch (NumberFormatException | JsonParseException | IllegalStateException | ClassCastException e) {
            status = 400;
            out = message("bad request: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = message(e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] message(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("message", msg);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bo.write(buf, 0, n);
        }
        return bo.toByteArray();
    }
}

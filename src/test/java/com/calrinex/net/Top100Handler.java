/*
 * Runs an HttpServer on a free localhost port that serves every path. It queues each request body
 * in bodies and answers with the current reply text after an optional delay. Tests change reply
 * and delay between queries to script the server, stop it to cause network errors, and use fields
 * and waitFor to read bodies and to poll.
 */
package com.calrinex.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

// The tests' own answer to the maker's Top100 CGI program, on localhost:
// it keeps each request's body and replies with the lines it is given.
public class Top100Handler implements HttpHandler {
    public final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    /**
     * reply and delay are volatile because the server's thread reads them while tests change them.
     */
    public volatile String reply = "success\n0";
    public volatile long delay;
    public final URL url;
    private final HttpServer server;

    public Top100Handler() throws IOException {
        // Port 0 lets the system choose a free port, which url then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/top100.cgi/tetris");
    }

    public void stop() {
        // A delay of 0 closes the server at once; later connections to url fail.
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        // The body is queued before the delay, so a test polling bodies sees the request while the
        // reply is still held.
        bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ex) {
        }
        byte[] out = reply.getBytes("UTF-8");
        // The content length is the byte count of the UTF-8 reply, not its character count.
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // a posted body's name=value pairs
    public static Map<String, String> fields(String body) throws Exception {
        // Splits on & and then on the first =, decoding both parts; a pair with no = throws
        // ArrayIndexOutOfBoundsException, and a repeated name keeps its last value.
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nv = pair.split("=", 2);
            fields.put(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));
        }
        return fields;
    }

    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // Checks every 20 ms; it returns true as soon as the condition holds, and false once more
        // than ms milliseconds have passed.
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                return false;
        return true;
    }
}

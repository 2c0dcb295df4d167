/*
 * Stand-in for the billing and sign-in server, which is not rebuilt here: a JDK HttpServer on
 * loopback that records the path and the form fields of each request and answers from a queue of
 * JSON answers that the caller adds, or {"status":"unpaid"} when the queue is empty.
 */
package mobilepay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class BillingServer {
    private final HttpServer server;
    private final Queue<String> answers = new ConcurrentLinkedQueue<String>();
    private final BlockingQueue<Map<String, String>> requests = new LinkedBlockingQueue<Map<String, String>>();

    public BillingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                final Map<String, String> request = new LinkedHashMap<String, String>();
                request.put("path", exchange.getRequestURI().getPath());
                final Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("&");
                while (body.hasNext()) {
                    final String[] field = body.next().split("=", 2);
                    request.put(URLDecoder.decode(field[0], "UTF-8"),
                            URLDecoder.decode(field.length > 1 ? field[1] : "", "UTF-8"));
                }
                requests.add(request);
                final String answer = answers.poll();
                final byte[] bytes = (answer == null ? "{\"status\":\"unpaid\"}" : answer)
                        .getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                final OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    /** Address of the server, for the intent's server extra. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds an answer to the queue. */
    public void answer(final String json) {
        answers.add(json);
    }

    /**
     * Takes the next request: its "path" and its fields; null when none comes within five
     * seconds.
     */
    public Map<String, String> take() throws InterruptedException {
        return requests.poll(5, TimeUnit.SECONDS);
    }

    public void stop() {
        server.stop(0);
    }
}

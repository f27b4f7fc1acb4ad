package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the CAMP conversion tracker, an ad service that is not rebuilt: a tiny HTTP server
 * on localhost that answers 200 to every request and prints each one. The app reaches it when the
 * system property camp.cv.url is set to its cvUrl() (run alone: java standin.StandInTracker [port]).
 */
public final class StandInTracker {
    private final HttpServer server;
    private final List<String> requests = new ArrayList<String>();

    public StandInTracker(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
        System.out.println("[stand-in tracker] listening on " + cvUrl());
    }

    private void answer(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " User-Agent: " + exchange.getRequestHeaders().getFirst("User-Agent");
        synchronized (requests) {
            requests.add(request);
        }
        System.out.println("[stand-in tracker] " + request);
        byte[] body = "OK".getBytes("US-ASCII");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }

    public String cvUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/s/";
    }

    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StandInTracker(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }
}

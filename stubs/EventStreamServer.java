/*
 * Each connection runs on its own daemon thread and keeps its own index into the shared event
 * list, waiting on that list's monitor until send adds an event and wakes it, so a late client
 * still gets every event in order.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend, which can't be had here: its one endpoint that
 * PocketBackgroundService calls, GET {apiBase}/events/stream, on a loopback port. A token other
 * than the one it was started with, as access_token or as "Authorization: Bearer", gets 401.
 * Every client gets each JSON event given so far and then each new one, as server-sent events
 * (a "data:" line and a blank line), and the stream stays open.
 *
 * Run: java stubs/EventStreamServer.java PORT TOKEN [EVENTS_FILE]
 * The file's lines are events; then each line typed on standard input is one.
 */
public class EventStreamServer {

    private final String token;
    private final HttpServer server;
    private final List<String> events = new ArrayList<>();

    public EventStreamServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/events/stream", this::stream);
        server.start();
    }

    /** The apiBase that configureRealtimeService takes. */
    public String apiBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void send(String eventJson) {
        synchronized (events) {
            events.add(eventJson);
            events.notifyAll();
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void stream(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String given = query != null && query.startsWith("access_token=")
                ? URLDecoder.decode(query.substring(13), StandardCharsets.UTF_8) : null;
        boolean bearer = ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!token.equals(given) && !bearer) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int sent = 0; ; sent++) {
                String event;
                synchronized (events) {
                    while (events.size() <= sent) {
                        events.wait();
                    }
                    event = events.get(sent);
                }
                out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException closed) {
            // The client went away.
        }
    }

    public static void main(String[] args) throws IOException {
        EventStreamServer server = new EventStreamServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("apiBase " + server.apiBase() + "  token " + args[1]);
        List<String> lines = args.length > 2 ? Files.readAllLines(Paths.get(args[2])) : List.of();
        lines.forEach(line -> sendLine(server, line));
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = typed.readLine()) != null; ) {
            sendLine(server, line);
        }
    }

    private static void sendLine(EventStreamServer server, String line) {
        if (!line.isBlank()) {
            server.send(line.trim());
            System.out.println("sent " + line.trim());
        }
    }
}

/*
 * Stand-in for the stations' stream servers (Shoutcast-like), on localhost. Stations' playlist URLs
 * point here: http://HOST:PORT/<station>/<track>.wav is the station's stream, a WAV of a sine tone
 * (pitch from the track name) made at request time and sent at playing speed, and
 * http://HOST:PORT/<station>/7.html its status page, computed from what the server is doing now:
 *   <html><body>currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body></html>
 * currentListeners = streams being sent now, streamStatus = 1 while any is, peakListeners = most at
 * once so far, maxListeners = the configured limit (more are refused with 503), uniqueListeners =
 * distinct client addresses among the current ones, bitrate in kbit/s, songTitle = the track most
 * recently started. Settings (system properties): stream.host (127.0.0.1), stream.port (8000),
 * stream.seconds (track length, 3), stream.maxListeners (32). Run standalone with main().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {
    static final int SAMPLE_RATE = 22050;
    /**
     * Always 352 (352800 / 1000 in int arithmetic) for every station and track, where a real
     * stream server reports the bitrate of the source it relays.
     */
    static final int BITRATE = SAMPLE_RATE * 16 / 1000;

    /** What one station is serving now. */
    static final class Station {
        final List<String> listeners = new ArrayList<>();
        int peak;
        String songTitle = "";
    }

    public final String host = System.getProperty("stream.host", "127.0.0.1");
    public final int port = Integer.getInteger("stream.port", 8000);
    final int seconds = Integer.getInteger("stream.seconds", 3);
    final int maxListeners = Integer.getInteger("stream.maxListeners", 32);
    private final Map<String, Station> stations = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /** The server's root, e.g. http://127.0.0.1:8000/ */
    public String baseUrl() {
        return "http://" + host + ":" + port + "/";
    }

    public StreamServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private synchronized Station station(String name) {
        return stations.computeIfAbsent(name, k -> new Station());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        try {
            if (parts.length != 3 || !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(404, -1);
            } else if ("7.html".equals(parts[2])) {
                sendStatus(exchange, station(parts[1]));
            } else if (parts[2].endsWith(".wav") && parts[2].length() > 4) {
                sendStream(exchange, station(parts[1]), parts[2].substring(0, parts[2].length() - 4));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendStatus(HttpExchange exchange, Station station) throws IOException {
        String body;
        synchronized (this) {
            int current = station.listeners.size();
            body = "<html><body>" + current + "," + (current > 0 ? 1 : 0) + "," + station.peak + "," + maxListeners
                    + "," + new HashSet<>(station.listeners).size() + "," + BITRATE + "," + station.songTitle
                    + "</body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void sendStream(HttpExchange exchange, Station station, String track) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (station.listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            station.listeners.add(client);
            station.peak = Math.max(station.peak, station.listeners.size());
            station.songTitle = track;
        }
        try {
            byte[] wav = wav(track);
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // The stub sends a Content-Length and ends the stream after stream.seconds (3 by
            // default), unlike a live Shoutcast stream, which has no set length and runs until the
            // listener leaves.
            exchange.sendResponseHeaders(200, wav.length);
            OutputStream out = exchange.getResponseBody();
            int chunk = SAMPLE_RATE * 2 / 10;
            for (int off = 0; off < wav.length; off += chunk) {
                out.write(wav, off, Math.min(chunk, wav.length - off));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException | IOException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                station.listeners.remove(client);
            }
        }
    }

    /** A 16-bit mono PCM WAV of a sine tone whose pitch follows the track name. */
    byte[] wav(String track) {
        int samples = SAMPLE_RATE * seconds;
        double hz = 220 + Math.floorMod(track.hashCode(), 24) * 20;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE) * 8000));
        }
        return b.array();
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = new StreamServer().start();
        System.out.println("Stream server on " + server.baseUrl() + "<station>/<track>.wav and <station>/7.html");
    }
}

/*
 * Stand-in for the app's own server, which can't be had here: a small working HTTP server on the
 * JDK's com.sun.net.httpserver. It stores uploaded speed results and signal readings in memory,
 * answers the speed rankings from them, and serves bytes for any other GET, so that a download
 * reaching it (directly or through the JVM's http.proxyHost/http.proxyPort) measures a transfer.
 * Start it with start(port) (0 takes a free port) or from the command line: SignalServer [port].
 */
package com.talletia.signal.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class SignalServer {

    /** Bytes served for a download. */
    static final int DOWNLOAD_BYTES = 4 * 1024 * 1024;

    private final HttpServer server;
    private final List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
    private final List<Map<String, Object>> signals = new ArrayList<Map<String, Object>>();

    private SignalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static SignalServer start(int port) throws IOException {
        return new SignalServer(port);
    }

    public static void main(String[] args) throws IOException {
        SignalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("signal server on " + server.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The signal readings received so far, as JSON texts. */
    public synchronized List<String> getSignals() {
        List<String> texts = new ArrayList<String>();
        for (Map<String, Object> signal : signals) {
            texts.add(Json.write(signal));
        }
        return texts;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            download(exchange);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> answer;
        try {
            Map<String, Object> body = object(Json.parse(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)));
            synchronized (this) {
                if (path.endsWith("/speed/upload")) {
                    answer = upload(body);
                } else if (path.endsWith("/speed/top")) {
                    answer = top(body);
                } else if (path.endsWith("/speed/special")) {
                    answer = special(body);
                } else if (path.endsWith("/signal")) {
                    signals.add(body);
                    answer = answer(0);
                } else {
                    answer = answer(404);
                    answer.put("msg", "no such request: " + path);
                }
            }
        } catch (RuntimeException e) {
            answer = answer(1);
            answer.put("msg", "bad request: " + e);
        }
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> upload(Map<String, Object> body) {
        Map<String, Object> extend = object(body.get("extends"));
        double speed = number(extend.get("ws"));
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("ws", speed);
        for (String key : new String[] {"sbm", "yys", "wllx", "sj"}) {
            result.put(key, text(body.get(key)));
        }
        for (String key : new String[] {"dd", "jd", "wd"}) {
            result.put(key, extend.containsKey(key) ? text(extend.get(key)) : "");
        }
        results.add(result);
        int beaten = 0;
        for (Map<String, Object> other : results) {
            if (number(other.get("ws")) < speed) {
                beaten++;
            }
        }
        Map<String, Object> answer = answer(0);
        answer.put("id", (double) results.size());
        answer.put("pm", (double) (faster(ranked("all", null), speed) + 1));
        answer.put("percent", Math.round(1000.0 * beaten / results.size()) / 10.0);
        answer.put("url", getUrl() + "/share");
        return answer;
    }

    private Map<String, Object> top(Map<String, Object> body) {
        List<Map<String, Object>> ranked = ranked(text(body.get("wllx")), null);
        int index = (int) number(body.get("index"));
        int end = Math.min(ranked.size(), index + (int) number(body.get("count")));
        List<Object> data = new ArrayList<Object>();
        for (int i = Math.max(index, 0); i < end; i++) {
            data.add(ranked(ranked.get(i), i + 1));
        }
        Map<String, Object> answer = answer(0);
        answer.put("data", data);
        return answer;
    }

    /**
     * The rank that a result of the posted speed has among the others (the posted time names the
     * phone's own stored result, which is left out), with the numF results just above it, nearest
     * first, and the numB just below.
     */
    private Map<String, Object> special(Map<String, Object> body) {
        double speed = number(body.get("ws"));
        List<Map<String, Object>> others = ranked(text(body.get("wllx")), text(body.get("time")));
        int above = faster(others, speed);
        List<Object> front = new ArrayList<Object>();
        for (int i = above - 1; i >= 0 && front.size() < number(body.get("numF")); i--) {
            front.add(ranked(others.get(i), i + 1));
        }
        List<Object> back = new ArrayList<Object>();
        for (int i = above; i < others.size() && back.size() < number(body.get("numB")); i++) {
            back.add(ranked(others.get(i), i + 2));
        }
        Map<String, Object> answer = answer(0);
        answer.put("sort", (double) (above + 1));
        answer.put("fList", front);
        answer.put("bList", back);
        return answer;
    }

    /** Stored results of the network type ("all" for every one), but the one taken at time, fastest first. */
    private List<Map<String, Object>> ranked(String type, String time) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> result : results) {
            if (("all".equals(type) || type.equals(result.get("wllx"))) && !result.get("sj").equals(time)) {
                list.add(result);
            }
        }
        list.sort((a, b) -> Double.compare(number(b.get("ws")), number(a.get("ws"))));
        return list;
    }

    private static int faster(List<Map<String, Object>> ranked, double speed) {
        int count = 0;
        while (count < ranked.size() && number(ranked.get(count).get("ws")) > speed) {
            count++;
        }
        return count;
    }

    private static Map<String, Object> ranked(Map<String, Object> result, int sort) {
        Map<String, Object> entry = new LinkedHashMap<String, Object>(result);
        entry.put("sort", (double) sort);
        return entry;
    }

    private static Map<String, Object> answer(int code) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", (double) code);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("not an object: " + value);
        }
        return (Map<String, Object>) value;
    }

    private static String text(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("missing field");
        }
        return value instanceof Double ? Json.write(value) : value.toString();
    }

    /** A number, or a text holding one: the app sends speeds both ways. */
    private static double number(Object value) {
        return value instanceof Double ? (Double) value : Double.parseDouble(text(value));
    }

    private void download(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, DOWNLOAD_BYTES);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = exchange.getResponseBody()) {
            for (int sent = 0; sent < DOWNLOAD_BYTES; sent += chunk.length) {
                out.write(chunk, 0, Math.min(chunk.length, DOWNLOAD_BYTES - sent));
            }
        } catch (IOException e) {
            // the client stopped reading
        }
    }
}

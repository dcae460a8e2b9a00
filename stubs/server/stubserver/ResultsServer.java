/*
 * Stand-in for the live results server (api.php) and the competition-data server behind
 * ServerCommunication, which can't be had here: a small HTTPS server on loopback that computes
 * every reply from the data file stubs/server/data.json, read anew on each request.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's HTTPS requests on localhost from a JSON data file that handle reads again on
 * every request, so edits to the file show on the next load. Requests to /api.php go through api,
 * which serves the competition list, classes, class results, last passings and club results,
 * wrapping each reply with an MD5 hash and answering NOT MODIFIED when last_hash matches it;
 * /competitiondata.php returns a competition's data object. Unknown paths, methods, competitions
 * or classes give 404 with an ERR status, and an exception gives 500. Times in the file are
 * colon-separated text turned into hundredths, and a place is one plus the count of strictly
 * faster times, so equal times share a place.
 */
public class ResultsServer {

    private static final int FINISH = 1000;

    private final HttpsServer server;
    private final Path dataFile;

    /**
     * Serves on localhost at port (0 for any free one) what dataFile holds, with the key in the
     * keystore named by the system property stub.keystore.
     */
    public ResultsServer(int port, Path dataFile) throws Exception {
        this.dataFile = dataFile;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Host and port, as the app's server settings take them. */
    public String domain() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement reply = null;
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api.php")) {
                reply = api(data, query);
            } else if (path.equals("/competitiondata.php")) {
                JsonObject competition = competition(data, query.get("comp"));
                reply = competition == null ? null : competition.get("data");
            }
            send(exchange, reply == null ? 404 : 200, reply == null ? "{\"status\":\"ERR\"}" : reply.toString());
        } catch (Exception e) {
            send(exchange, 500, "{\"status\":\"ERR\",\"message\":\"" + e + "\"}");
        }
    }

    private static void send(HttpExchange exchange, int code, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    /** The api.php reply, or null for an unknown method, competition or class. */
    private static JsonObject api(JsonObject data, Map<String, String> query) throws Exception {
        String method = String.valueOf(query.get("method"));
        if (method.equals("getcompetitions")) {
            return competitions(data);
        }
        JsonObject competition = competition(data, query.get("comp"));
        if (competition == null) {
            return null;
        }
        JsonObject reply = new JsonObject();
        switch (method) {
            case "getclasses": {
                JsonArray classes = new JsonArray();
                for (JsonElement c : competition.getAsJsonArray("classes")) {
                    JsonObject item = new JsonObject();
                    item.add("className", c.getAsJsonObject().get("className"));
                    classes.add(item);
                }
                reply.add("classes", classes);
                break;
            }
            case "getclassresults": {
                JsonObject c = find(competition.getAsJsonArray("classes"), "className", query.get("class"));
                if (c == null) {
                    return null;
                }
                reply.add("className", c.get("className"));
                JsonArray controls = new JsonArray();
                for (JsonElement control : c.getAsJsonArray("controls")) {
                    controls.add(control);
                }
                reply.add("splitcontrols", controls);
                reply.add("results", results(c, null, true, "true".equals(query.get("includetotal"))));
                break;
            }
            case "getlastpassings":
                reply.add("passings", passings(competition));
                break;
            case "getclubresults": {
                JsonArray results = new JsonArray();
                for (JsonElement c : competition.getAsJsonArray("classes")) {
                    results.addAll(results(c.getAsJsonObject(), query.get("club"), false, false));
                }
                reply.addProperty("clubName", query.get("club"));
                reply.add("results", results);
                break;
            }
            default:
                return null;
        }
        String hash = md5(reply.toString());
        JsonObject answer = new JsonObject();
        if (hash.equals(query.get("last_hash"))) {
            answer.addProperty("status", "NOT MODIFIED");
            return answer;
        }
        answer.addProperty("status", "OK");
        answer.addProperty("hash", hash);
        for (Map.Entry<String, JsonElement> e : reply.entrySet()) {
            answer.add(e.getKey(), e.getValue());
        }
        return answer;
    }

    private static JsonObject competitions(JsonObject data) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("competitions")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            for (String key : new String[] {"id", "name", "organizer"}) {
                item.add(key, c.get(key));
            }
            item.addProperty("date", LocalDate.now().plusDays(number(c, "dayOffset")).toString());
            for (String key : new String[] {"timediff", "multidaystage", "multidayfirstday"}) {
                item.addProperty(key, number(c, key));
            }
            list.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("competitions", list);
        return reply;
    }

    private static JsonObject competition(JsonObject data, String id) {
        return find(data.getAsJsonArray("competitions"), "id", id);
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The rows of one class, of all its runners or of one club's. Places and diffs are counted
     * among the class's OK runners, split places among those with a time at the control, totals
     * among those whose total is OK.
     */
    private static JsonArray results(JsonObject c, String club, boolean withSplits, boolean withTotals) {
        List<JsonObject> runners = new ArrayList<>();
        for (JsonElement e : c.getAsJsonArray("runners")) {
            runners.add(e.getAsJsonObject());
        }
        List<Long> finishTimes = new ArrayList<>();
        List<Long> totalTimes = new ArrayList<>();
        for (JsonObject r : runners) {
            if (number(r, "status") == 0 && r.has("result")) {
                finishTimes.add(time(r, "result"));
                if (r.has("before")) {
                    totalTimes.add(time(r, "result") + time(r, "before"));
                }
            }
        }
        Map<String, List<Long>> splitTimes = new HashMap<>();
        for (JsonElement control : c.getAsJsonArray("controls")) {
            String code = control.getAsJsonObject().get("code").getAsString();
            splitTimes.put(code, new ArrayList<>());
            for (JsonObject r : runners) {
                if (split(r, code) != null) {
                    splitTimes.get(code).add(split(r, code));
                }
            }
        }
        JsonArray rows = new JsonArray();
        for (JsonObject r : runners) {
            if (club != null && !club.equals(r.get("club").getAsString())) {
                continue;
            }
            int status = number(r, "status");
            boolean ok = status == 0 && r.has("result");
            JsonObject row = new JsonObject();
            row.add("place", ok ? place(finishTimes, time(r, "result")) : empty());
            row.add("name", r.get("name"));
            row.add("club", r.get("club"));
            row.add("class", c.get("className"));
            row.addProperty("start", "" + clock(r.get("start").getAsString()));
            row.addProperty("result", r.has("result") ? "" + time(r, "result") : "");
            row.addProperty("status", status);
            row.addProperty("timeplus", ok ? "" + (time(r, "result") - min(finishTimes)) : "");
            if (withSplits) {
                JsonObject splits = new JsonObject();
                for (JsonElement control : c.getAsJsonArray("controls")) {
                    String code = control.getAsJsonObject().get("code").getAsString();
                    Long t = split(r, code);
                    splits.addProperty(code, t == null ? "" : "" + t);
                    splits.addProperty(code + "_status", t == null ? "1" : "0");
                    splits.addProperty(code + "_place", t == null ? "" : place(splitTimes.get(code), t).getAsString());
                }
                row.add("splits", splits);
            }
            if (withTotals) {
                boolean totalOk = ok && r.has("before");
                long total = totalOk ? time(r, "result") + time(r, "before") : 0;
                row.addProperty("totalresult", totalOk ? "" + total : "");
                row.add("totalplace", totalOk ? place(totalTimes, total) : empty());
                row.addProperty("totalplus", totalOk ? "" + (total - min(totalTimes)) : "");
                row.addProperty("totalstatus", totalOk ? 0 : (status != 0 ? status : 1));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Every split and finish passing of the competition, newest first by clock time. */
    private static JsonArray passings(JsonObject competition) {
        List<JsonObject> passings = new ArrayList<>();
        for (JsonElement ce : competition.getAsJsonArray("classes")) {
            JsonObject c = ce.getAsJsonObject();
            for (JsonElement re : c.getAsJsonArray("runners")) {
                JsonObject r = re.getAsJsonObject();
                for (JsonElement control : c.getAsJsonArray("controls")) {
                    JsonObject ctl = control.getAsJsonObject();
                    Long t = split(r, ctl.get("code").getAsString());
                    if (t != null) {
                        passings.add(passing(c, r, ctl.get("code").getAsInt(), ctl.get("name").getAsString(), t));
                    }
                }
                if (r.has("result")) {
                    // the finish is known by its code alone, as the app shows it
                    passings.add(passing(c, r, FINISH, "", time(r, "result")));
                }
            }
        }
        // HH:MM:SS sorts as the clock does
        passings.sort(Comparator.comparing((JsonObject p) -> p.get("passtime").getAsString()).reversed());
        JsonArray list = new JsonArray();
        passings.forEach(list::add);
        return list;
    }

    private static JsonObject passing(JsonObject c, JsonObject r, int control, String controlName, long time) {
        JsonObject p = new JsonObject();
        p.addProperty("passtime", hms(clock(r.get("start").getAsString()) + time));
        p.add("runnerName", r.get("name"));
        p.add("class", c.get("className"));
        p.addProperty("control", control);
        p.addProperty("controlName", controlName);
        p.addProperty("time", minutesSeconds(time));
        return p;
    }

    private static Long split(JsonObject runner, String code) {
        JsonObject splits = runner.getAsJsonObject("splits");
        return splits != null && splits.has(code) ? seconds(splits.get(code).getAsString()) * 100 : null;
    }

    private static JsonElement place(List<Long> times, long time) {
        int place = 1;
        for (long t : times) {
            if (t < time) {
                place++;
            }
        }
        return new JsonPrimitive("" + place);
    }

    private static JsonElement empty() {
        return new JsonPrimitive("");
    }

    private static long min(List<Long> times) {
        long min = Long.MAX_VALUE;
        for (long t : times) {
            min = Math.min(min, t);
        }
        return min;
    }

    private static int number(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /** A time written M:SS in the data file, in hundredths. */
    private static long time(JsonObject o, String key) {
        return seconds(o.get(key).getAsString()) * 100;
    }

    /** A clock time written HH:MM:SS, in hundredths after midnight. */
    private static long clock(String hms) {
        return seconds(hms) * 100;
    }

    private static long seconds(String text) {
        long seconds = 0;
        for (String part : text.split(":")) {
            seconds = seconds * 60 + Long.parseLong(part.trim());
        }
        return seconds;
    }

    private static String hms(long hundredths) {
        long s = hundredths / 100;
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String minutesSeconds(long hundredths) {
        long s = hundredths / 100;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}

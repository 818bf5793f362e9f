package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Zalvovan platform servers (session, PC authentication, log collector), on
 * 127.0.0.1. It keeps its players (ID, game token, public tokens) and every log batch it accepted.
 * The session's constants are a map that a test or the start may change; they point the app's
 * kits at this server.
 */
public class ZalvovanServer extends StandInServer {
    /** What a session reports for every player. */
    public volatile String countryCode = "KR";
    public volatile String joinedCountryCode = "KR";
    public final Map<String, String> constants = new ConcurrentHashMap<>();
    /** Player ID -> game token; player ID -> public tokens given. */
    public final Map<String, String> gameTokens = new ConcurrentHashMap<>();
    public final Map<String, List<String>> publicTokens = new ConcurrentHashMap<>();
    /** The log batches accepted, each the JSON text after "body=". */
    public final List<String> logs = new CopyOnWriteArrayList<>();
    /** Answers for the next log posts instead of accepting them: "RETRY" or an HTTP status such as "500". */
    public final Queue<String> logRefusals = new ConcurrentLinkedQueue<>();

    private static ZalvovanServer shared;

    /** One server for every test of a run: once up, the app's session keeps the server it came from. */
    public static synchronized ZalvovanServer shared() {
        if (shared == null) {
            shared = new ZalvovanServer();
        }
        return shared;
    }

    public ZalvovanServer() {
        constants.put("logUrl", url() + "/log");
        constants.put("gameLogState", "1");
        constants.put("platformLogState", "1");
        constants.put("dietGameLogs", "9001:1");
        constants.put("dietPlatformLogs", "9001:1");
        constants.put("gameLogContextKey", "gameDiet");
        constants.put("platformLogContextKey", "platformDiet");
        route("/session", this::session);
        route("/authenticate", this::authenticate);
        route("/log", this::log);
    }

    private Response session(Request request) {
        Map<String, String> params = request.params();
        String playerID = params.get("playerID");
        if (playerID == null || !gameTokens.containsKey(playerID)) {
            playerID = "P" + (gameTokens.size() + 1);
        }
        String gameToken = UUID.randomUUID().toString();
        gameTokens.put(playerID, gameToken);
        StringBuilder json = new StringBuilder("{\"playerID\":" + quote(playerID) + ",\"gameToken\":" + quote(gameToken)
                + ",\"countryCode\":" + quote(countryCode) + ",\"joinedCountryCode\":" + quote(joinedCountryCode)
                + ",\"constants\":{");
        String comma = "";
        for (Map.Entry<String, String> constant : constants.entrySet()) {
            json.append(comma).append(quote(constant.getKey())).append(':').append(quote(constant.getValue()));
            comma = ",";
        }
        return Response.json(json.append("}}").toString());
    }

    private Response authenticate(Request request) {
        Map<String, String> params = request.params();
        String playerID = params.get("playerID");
        String gameToken = params.get("gameToken");
        if (playerID == null || gameToken == null || !gameToken.equals(gameTokens.get(playerID))) {
            return Response.status(401);
        }
        String publicToken = UUID.randomUUID().toString();
        publicTokens.computeIfAbsent(playerID, k -> new CopyOnWriteArrayList<>()).add(publicToken);
        return Response.json("{\"playerID\":" + quote(playerID) + ",\"publicToken\":" + quote(publicToken) + "}");
    }

    private Response log(Request request) throws IOException {
        byte[] body = request.body;
        if ("gzip".equalsIgnoreCase(request.headers.get("content-encoding"))) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (!text.startsWith("body=")) {
            return Response.status(400);
        }
        String refusal = logRefusals.poll();
        if (refusal != null) {
            return refusal.equals("RETRY") ? Response.json("\"RETRY\"") : Response.status(Integer.parseInt(refusal));
        }
        logs.add(text.substring("body=".length()));
        return Response.json("\"OK\"");
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}

package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Zalvovan platform servers (session, PC authentication, log collector, the terms
 * of service's pages and APIs: terms, COPPA, buy limit, location agreement), on 127.0.0.1. It keeps
 * its players (ID, game token, public tokens, COPPA state, buy-limit level, location agreement) and
 * every log batch it accepted. The session's constants are a map that a test or the start may
 * change; they point the app's kits at this server. Pages call the app back through nmtos:// links.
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

    /** Player ID -> COPPA state (3 e-mail sent, 4 parent agreed, 5 parent cancelled), parent's e-mail. */
    public final Map<String, Integer> coppaStates = new ConcurrentHashMap<>();
    public final Map<String, String> parentEmails = new ConcurrentHashMap<>();
    /** Player ID -> {buy-limit level, expiry in ms}. */
    public final Map<String, long[]> buyLimits = new ConcurrentHashMap<>();
    /** Players who agreed to the location terms. */
    public final Set<String> lbsAgreements = ConcurrentHashMap.newKeySet();

    public ZalvovanServer() {
        constants.put("logUrl", url() + "/log");
        constants.put("gameLogState", "1");
        constants.put("platformLogState", "1");
        constants.put("dietGameLogs", "9001:1");
        constants.put("dietPlatformLogs", "9001:1");
        constants.put("gameLogContextKey", "gameDiet");
        constants.put("platformLogContextKey", "platformDiet");
        constants.put("termsOfServiceURL", url() + "/terms/service");
        constants.put("privacyPolicyURL", url() + "/terms/privacy");
        constants.put("termsOfLBSURL", url() + "/terms/lbs");
        constants.put("agreementUrl", url() + "/lbs/agreement");
        constants.put("useCoppa", "true");
        constants.put("coppaCountries", "{\"US\":13}");
        constants.put("coppaUrl", url());
        constants.put("useBuyLimit", "true");
        constants.put("buyLimitCountries", "KR");
        constants.put("buyLimitUrl", url());
        route("/terms", request -> page("<h1>" + request.path.substring(7) + " terms</h1><p>The terms of this game.</p>"));
        route("/coppa", this::coppa);
        route("/buylimit", this::buyLimit);
        route("/lbs/agreement", this::lbsAgreement);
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

    private Response coppa(Request request) {
        Map<String, String> params = request.params();
        String player = params.getOrDefault("playerId", "");
        switch (request.path) {
            case "/coppa":
                return page("<p>A parent must agree before a player under " + params.get("coppaAge") + " may play.</p>"
                        + "<form method='post' action='/coppa/parent'><input type='hidden' name='playerId' value='" + player
                        + "'><input type='email' name='email'><button>Send</button></form>");
            case "/coppa/parent":
                parentEmails.put(player, params.get("email"));
                coppaStates.put(player, 3);
                return page("<p>We sent your parent an e-mail.</p>" + callback("nmtos://close"));
            case "/coppa/status":
                Integer state = coppaStates.get(player);
                return Response.json(state == null ? "{\"resultCode\":1000}"
                        : "{\"resultCode\":200,\"resultData\":{\"state\":" + state + "}}");
            default:
                return Response.status(404);
        }
    }

    private Response buyLimit(Request request) {
        Map<String, String> params = request.params();
        String player = params.getOrDefault("playerId", "");
        if (request.path.equals("/buylimit/level")) {
            long[] limit = buyLimits.get(player);
            return Response.json(limit == null ? "{\"resultCode\":1000}"
                    : "{\"resultCode\":200,\"resultData\":{\"userLevel\":" + limit[0] + ",\"expiration\":" + limit[1] + "}}");
        }
        if (!gameTokens.containsKey(player) || !gameTokens.get(player).equals(params.get("gameToken"))) {
            return Response.status(403);
        }
        if (request.path.equals("/buylimit/select")) {
            long[] limit = {Long.parseLong(params.get("level")), System.currentTimeMillis() + 30L * 24 * 3600 * 1000};
            buyLimits.put(player, limit);
            return page(callback("nmtos://buylimit?level=" + limit[0] + "&expiration=" + limit[1]));
        }
        StringBuilder links = new StringBuilder("<p>How old are you?</p>");
        String[] ages = {"20 or older", "under 16", "16 to 19"};
        for (int level = 0; level < ages.length; level++) {
            links.append("<p><a href='/buylimit/select?playerId=").append(player).append("&gameToken=")
                    .append(params.get("gameToken")).append("&level=").append(level).append("'>").append(ages[level]).append("</a></p>");
        }
        return page(links.toString());
    }

    private Response lbsAgreement(Request request) {
        Map<String, String> params = request.params();
        String player = params.getOrDefault("playerId", "");
        if (!gameTokens.containsKey(player) || !gameTokens.get(player).equals(params.get("gameToken"))) {
            return Response.json("{\"errorCode\":10001,\"errorMessage\":\"invalid game token\"}");
        }
        if (request.method.equals("POST")) {
            lbsAgreements.add(player);
        } else if (!lbsAgreements.contains(player)) {
            return Response.json("{\"errorCode\":30001,\"errorMessage\":\"not found user\"}");
        }
        return Response.json("{\"errorCode\":0}");
    }

    private static Response page(String body) {
        return Response.html("<!DOCTYPE html><html><body>" + body + "</body></html>");
    }

    /** What a page does to hand its outcome to the app: go to an nmtos:// address. */
    private static String callback(String address) {
        return "<a id='callback' href='" + address + "'>OK</a><script>location.href='" + address + "';</script>";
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

package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/**
 * Stands in for the Eltetec offerwall server (com.eltetec.offerwall): the offer list for an app
 * key, user key and offerwall type; one ad per type (open, close, banner, native) with placeholder
 * images that it also serves; each user's point balance; use-point (refused beyond the balance);
 * joins (which credit the offer's reward) and device registrations; for the inquiry screen each
 * user's joined ads, the inquiries it takes (refusing an e-mail without "@"), and each user's offer
 * history from the joins it holds. Every answer is JSON whose
 * "result" is 0 when done, else an error code with a "message".
 */
public class EltetecOfferwallServer extends StandInServer {
    /** appKey, offerwall type, title, comment, store package, reward. */
    private static final String[][] OFFERS = {
            {"tower", "1", "Tower Quest", "Install and reach level 5", "com.example.towerquest", "300"},
            {"garden", "2", "Word Garden", "Install and open it once", "com.example.wordgarden", "100"},
    };
    /** Joins as "appKey/userKey/adKey". */
    public final List<String> joins = Collections.synchronizedList(new ArrayList<>());
    /** Device registrations as "appKey/userKey/model". */
    public final List<String> devices = Collections.synchronizedList(new ArrayList<>());
    /** Inquiries taken, as "appKey/userKey/type/adId/phone/email/question". */
    public final List<String> inquiries = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> points = new ConcurrentHashMap<>();
    private final Map<String, String> ads = new ConcurrentHashMap<>();

    public EltetecOfferwallServer() {
        for (String type : new String[]{"open", "close", "banner", "native"}) {
            String image = type.equals("native") ? "bannerImage" : type + "Image";
            ads.put(type, "{\"appKey\":\"tower\",\"title\":\"Tower Quest\",\"comment\":\"Build the highest tower\","
                    + "\"packageName\":\"com.example.towerquest\",\"appIcon\":\"" + url() + "/offerwall/image/icon.png\","
                    + "\"" + image + "\":\"" + url() + "/offerwall/image/" + type + ".png\"}");
        }
        route("/offerwall/image/", request -> new Response(200, "image/png", png(request.path)));
        route("/offerwall/list", request -> answer(request.params(), (p, user) -> {
            StringBuilder list = new StringBuilder();
            for (String[] o : OFFERS) {
                if (!p.getOrDefault("type", "0").equals("0") && !p.get("type").equals(o[1])) continue;
                list.append(list.length() == 0 ? "" : ",").append("{\"appKey\":\"").append(o[0]).append("\",\"title\":\"")
                        .append(o[2]).append("\",\"comment\":\"").append(o[3]).append("\",\"packageName\":\"").append(o[4])
                        .append("\",\"appIcon\":\"").append(url()).append("/offerwall/image/").append(o[0]).append(".png\"}");
            }
            return ok("\"offers\":[" + list + "]");
        }));
        route("/offerwall/ad", request -> answer(request.params(), (p, user) -> {
            String ad = ads.get(p.getOrDefault("type", ""));
            return ok(ad == null ? "\"ad\":null" : "\"ad\":" + ad);
        }));
        route("/offerwall/point/use", request -> answer(request.params(), (p, user) -> {
            int use = Integer.parseInt(p.getOrDefault("point", "0"));
            synchronized (points) {
                int balance = points.getOrDefault(user, 0);
                if (use <= 0 || use > balance) return error(3, "not enough points: " + balance);
                points.put(user, balance - use);
                return ok("\"point\":" + (balance - use));
            }
        }));
        route("/offerwall/point", request -> answer(request.params(), (p, user) -> ok("\"point\":" + points.getOrDefault(user, 0))));
        route("/offerwall/join", request -> answer(request.params(), (p, user) -> {
            String adKey = p.getOrDefault("adKey", "");
            for (String[] o : OFFERS) {
                if (o[0].equals(adKey)) {
                    joins.add(user + "/" + adKey);
                    points.merge(user, Integer.parseInt(o[5]), Integer::sum);
                    return ok("\"point\":" + points.get(user));
                }
            }
            return error(4, "no such ad: " + adKey);
        }));
        route("/offerwall/cs/ads", request -> answer(request.params(), (p, user) -> ok("\"ads\":" + joined(user, false))));
        route("/offerwall/cs/send", request -> answer(request.params(), (p, user) -> {
            String email = p.getOrDefault("email", "");
            if (!email.contains("@")) return error(5, "invalid e-mail: " + email);
            inquiries.add(String.join("/", user, p.get("type"), p.get("adId"), p.get("phone"), email, p.get("question")));
            return ok("\"received\":true");
        }));
        route("/offerwall/history", request -> answer(request.params(), (p, user) -> ok("\"history\":" + joined(user, true))));
        route("/offerwall/device", request -> answer(request.params(), (p, user) -> {
            devices.add(user + "/" + p.get("model"));
            return ok("\"registered\":true");
        }));
    }

    /** The offers this user joined, as {adId, adName} or, with the reward, as history items. */
    private String joined(String user, boolean history) {
        StringBuilder list = new StringBuilder();
        synchronized (joins) {
            for (String join : joins) {
                if (!join.startsWith(user + "/")) continue;
                String[] o = offer(join.substring(user.length() + 1));
                String item = history ? "{\"adName\":\"" + o[2] + "\",\"point\":" + o[5] + "}"
                        : "{\"adId\":\"" + o[0] + "\",\"adName\":\"" + o[2] + "\"}";
                if (history || list.indexOf(item) < 0) list.append(list.length() == 0 ? "" : ",").append(item);
            }
        }
        return "[" + list + "]";
    }

    private static String[] offer(String adKey) {
        for (String[] o : OFFERS) if (o[0].equals(adKey)) return o;
        return null;
    }

    /** Takes the ad of a type off the server (no ad of that type to give). */
    public void removeAd(String type) {
        ads.remove(type);
    }

    private interface UserHandler {
        String handle(Map<String, String> params, String user);
    }

    private static Response answer(Map<String, String> params, UserHandler handler) {
        String appKey = params.getOrDefault("appKey", "");
        String userKey = params.getOrDefault("userKey", "");
        if (appKey.isEmpty() || userKey.isEmpty()) return Response.json(error(1, "app key and user key needed"));
        return Response.json(handler.handle(params, appKey + "/" + userKey));
    }

    private static String ok(String fields) {
        return "{\"result\":0," + fields + "}";
    }

    private static String error(int code, String message) {
        return "{\"result\":" + code + ",\"message\":\"" + message + "\"}";
    }

    /** A plain 8x8 placeholder in a colour of its own name. */
    private static byte[] png(String name) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

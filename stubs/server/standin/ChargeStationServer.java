package standin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the charge-station ad server (com.jaltabex.ad.android's test server): the charge-station
 * page with install ads to join (each served with a fresh rid, joined through the page's AppBridge),
 * POST /completeInstall (success once for an rid it served with that package), and the video-ad page
 * (ironSource app key, rewarded videos started then completed, at most VIDEOS_PER_USER rewards a user).
 */
public class ChargeStationServer extends StandInServer {
    public static final String[][] ADS = {{"com.standin.puzzle", "Puzzle"}, {"com.standin.racing", "Racing"}};
    public static final int VIDEOS_PER_USER = 3;

    private int lastRid;
    private final Map<String, String> servedPackages = new HashMap<>();   // install rid -> package
    private final Set<String> completed = new HashSet<>();               // completed install and video rids
    private final Map<String, String> videoUsers = new HashMap<>();      // video rid -> user
    private final Map<String, String> started = new HashMap<>();         // video rid -> GA id it was started with
    private final Map<String, Integer> rewards = new HashMap<>();        // user -> rewarded videos

    public ChargeStationServer() {
        route("/", this::handle);
    }

    private synchronized Response handle(Request request) {
        String[] path = request.path.substring(1).split("/");
        String user = request.query.get("userId");
        if (request.path.equals("/completeInstall") && request.method.equals("POST")) {
            String rid = field(request.text(), "rid"), packageName = field(request.text(), "packageName");
            boolean ok = packageName != null && packageName.equals(servedPackages.get(rid)) && completed.add(rid);
            return Response.json("{\"resp\":{\"success\":" + ok + "}}");
        }
        if (path.length == 3 && path[1].equals("chargeStation")) {
            StringBuilder ads = new StringBuilder();
            for (String[] ad : ADS) {
                String rid = "ad" + (++lastRid);
                servedPackages.put(rid, ad[0]);
                ads.append("<li><button onclick=\"AppBridge.joinAd('").append(rid).append("','").append(ad[0])
                        .append("')\">").append(ad[1]).append("</button></li>");
            }
            return page("Charge station " + path[2], "<ul>" + ads + "</ul>", "");
        }
        if (path.length == 2 && path[1].equals("videoAd")) {
            String rid = "null";
            if (rewards.getOrDefault(user, 0) < VIDEOS_PER_USER) {
                rid = "'video" + (++lastRid) + "'";
                videoUsers.put(rid.replace("'", ""), user);
            }
            String script = "AppBridge.readyChargeStation('standin-" + path[0] + "');"
                    + "function startVideoAds(rid, gaid) { fetch('/startVideoAds?rid=' + rid + '&gaid=' + gaid); }"
                    + "function completeVideoAds(rid) { fetch('/completeVideoAds?rid=' + rid).then(function () { location.reload(); }); }"
                    + "function noVideoAds() { alert('No more videos today.'); }";
            return page("Videos", "<button onclick=\"AppBridge.showVideoAds(" + rid + ",'DefaultRewardedVideo')\">Watch</button>", script);
        }
        if (request.path.equals("/startVideoAds")) {
            String rid = request.query.get("rid");
            boolean ok = videoUsers.containsKey(rid) && started.putIfAbsent(rid, request.query.get("gaid")) == null;
            return Response.json("{\"resp\":{\"success\":" + ok + "}}");
        }
        if (request.path.equals("/completeVideoAds")) {
            String rid = request.query.get("rid");
            boolean ok = started.containsKey(rid) && completed.add(rid);
            if (ok) rewards.merge(videoUsers.get(rid), 1, Integer::sum);
            return Response.json("{\"resp\":{\"success\":" + ok + "}}");
        }
        return Response.status(404);
    }

    private static Response page(String title, String body, String script) {
        return Response.html("<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body
                + "<button onclick=\"AppBridge.closeChargeStation()\">Close</button><script>" + script + "</script></body></html>");
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}

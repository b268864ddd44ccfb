/*
 * Stand-in for the retail-media ad service (the `rmn_config` api and event hosts). It answers on the
 * BackendServer it is attached to: POST /rmn/v0/proxy/ads serves the ads of the requested
 * marketplace and placement from stubs/ads.json (banners; product ads of a category, or whose
 * title holds the searched keyword), at most max_ads of them; POST /rmn/events/v0/proxy/events
 * records the ad events it receives.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdServer {
    public static final String ADS_PATH = "/rmn/v0/proxy/ads";
    public static final String EVENTS_PATH = "/rmn/events/v0/proxy/events";

    /** The ad requests and the ad events received, each as sent. */
    public final List<JSONObject> adRequests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    public AdServer(BackendServer backend) {
        backend.route("POST", java.util.regex.Pattern.quote(ADS_PATH), (request, match) -> ads(request.body));
        backend.route("POST", java.util.regex.Pattern.quote(EVENTS_PATH), (request, match) -> event(request.body));
    }

    private BackendServer.Response ads(String body) throws IOException {
        try {
            JSONObject request = new JSONObject(body);
            adRequests.add(request);
            JSONObject marketplace = new JSONObject(BackendServer.resource("stubs/ads.json"))
                    .optJSONObject(String.valueOf(request.opt("marketplace_id")));
            if (marketplace == null) {
                return new BackendServer.Response(404, "{\"error\":\"unknown marketplace\"}");
            }
            boolean banners = !request.has("category") && !request.has("search");
            JSONObject kind = marketplace.getJSONObject(banners ? "banners" : "products");
            int max = request.optInt("max_ads", Integer.MAX_VALUE);
            JSONArray placements = new JSONArray();
            JSONArray asked = request.getJSONArray("placements");
            for (int i = 0; i < asked.length(); i++) {
                int placementId = asked.getJSONObject(i).getInt("placement_id");
                JSONArray all = kind.optJSONArray(String.valueOf(placementId));
                JSONArray ads = new JSONArray();
                for (int j = 0; all != null && j < all.length() && ads.length() < max; j++) {
                    JSONObject ad = all.getJSONObject(j);
                    if (banners || matches(ad, request)) {
                        ads.put(ad);
                    }
                }
                placements.put(new JSONObject().put("placement_id", placementId).put("ads", ads));
            }
            return new BackendServer.Response(200, new JSONObject()
                    .put("request_id", UUID.randomUUID().toString())
                    .put("response_id", UUID.randomUUID().toString())
                    .put("placements", placements).toString());
        } catch (JSONException e) {
            return new BackendServer.Response(400, "{\"error\":\"bad request\"}");
        }
    }

    /** A product ad of the requested category, or whose title holds the searched keyword. */
    private static boolean matches(JSONObject ad, JSONObject request) {
        if (request.has("search")) {
            String keyword = request.optString("search").toLowerCase(Locale.ROOT);
            return ad.optString("title").toLowerCase(Locale.ROOT).contains(keyword);
        }
        return ad.optString("category").equals(request.optString("category"));
    }

    private BackendServer.Response event(String body) {
        try {
            JSONObject event = new JSONObject(body);
            if (event.optString("event_type").isEmpty()) {
                return new BackendServer.Response(400, "{\"error\":\"no event_type\"}");
            }
            events.add(event);
            return new BackendServer.Response(200, "{\"success\":true}");
        } catch (JSONException e) {
            return new BackendServer.Response(400, "{\"error\":\"bad request\"}");
        }
    }
}

/*
 * Stand-in for the operator's Traxis catalogue service (which can't be had), under /traxis/web of the
 * backoffice stand-in. It answers the NAF data layer from its own small data file, catalogue.json:
 * sign-in of the configured user, titles (search by term over the asked fields, sorting, paging),
 * purchases, recordings, channels by channel list, play-next, and the pictures they name (plain
 * PNGs drawn on request).
 */
package backoffice;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Traxis implements Backoffice.Route {
    public static final String PREFIX = "/traxis/web";
    private static final String BASE = "http://127.0.0.1:" + Backoffice.PORT + PREFIX;

    private final JSONObject catalogue;

    public Traxis() throws Exception {
        String file = System.getProperty("backoffice.catalogue", "stubs/backoffice/catalogue.json");
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /** The configured user: its id, password and profiles. */
    JSONObject user() {
        return catalogue.optJSONObject("user");
    }

    @Override
    public Response serve(IHTTPSession session, String path) throws Exception {
        Map<String, String> query = session.getParms();
        if (path.startsWith("/images/")) {
            return picture(path.substring("/images/".length()).replace(".png", ""));
        }
        switch (path) {
            case "/session":
                return signIn(session);
            case "/titles":
                return json(select(withPictures(catalogue.getJSONArray("titles")), query));
            case "/purchases":
                return json(select(byIds(catalogue.getJSONArray("purchases"), "titles"), query));
            case "/recordings":
                return json(select(withPictures(catalogue.getJSONArray("recordings")), query));
            case "/channels":
                return json(select(channels(query.get("list")), query));
            case "/playnext":
                return json(select(playNext(), query));
            default:
                return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "no " + path);
        }
    }

    /** Only the configured user, with the right password, signs in; the reply has the profiles. */
    private Response signIn(IHTTPSession session) throws Exception {
        Map<String, String> body = new HashMap<>();
        session.parseBody(body);
        JSONObject request = new JSONObject(body.getOrDefault("postData", "{}"));
        JSONObject user = catalogue.getJSONObject("user");
        if (!user.getString("id").equals(request.optString("userId"))
                || !user.getString("password").equals(request.optString("password"))) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.UNAUTHORIZED, NanoHTTPD.MIME_PLAINTEXT, "unknown user or wrong password");
        }
        return json(new JSONObject().put("userId", user.getString("id")).put("profiles", user.getJSONArray("profiles")));
    }

    /**
     * The items whose searchField fields (default: the name; "title" is the name) hold the term,
     * sorted by sortBy in the asked order, from startResults, at most maxResults of them.
     */
    static JSONObject select(List<JSONObject> items, Map<String, String> query) throws JSONException {
        String term = query.getOrDefault("term", "").toLowerCase(Locale.ROOT);
        String[] fields = query.getOrDefault("searchField", "title").split(",");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : items) {
            for (String field : fields) {
                if (item.optString(field.equals("title") ? "name" : field).toLowerCase(Locale.ROOT).contains(term)) {
                    found.add(item);
                    break;
                }
            }
        }
        String sortBy = query.get("sortBy");
        if (sortBy != null) {
            Comparator<JSONObject> order = Comparator.comparing(item -> String.valueOf(item.opt(sortBy)));
            if (found.stream().allMatch(item -> item.opt(sortBy) instanceof Number)) {
                order = Comparator.comparingDouble(item -> item.optDouble(sortBy));
            }
            found.sort("descending".equals(query.get("order")) ? order.reversed() : order);
        }
        int start = Math.min(Integer.parseInt(query.getOrDefault("startResults", "0")), found.size());
        int end = Math.min(found.size(), start + Integer.parseInt(query.getOrDefault("maxResults", "100")));
        return new JSONObject().put("total", found.size()).put("results", new JSONArray(found.subList(start, end)));
    }

    private List<JSONObject> withPictures(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = new JSONObject(array.getJSONObject(i).toString());
            item.put("pictures", new JSONArray().put(new JSONObject().put("url", BASE + "/images/" + item.optString("picture") + ".png")));
            items.add(item);
        }
        return items;
    }

    private List<JSONObject> byIds(JSONArray ids, String list) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : withPictures(catalogue.getJSONArray(list))) {
            for (int i = 0; i < ids.length(); i++) {
                if (ids.getString(i).equals(item.getString("id"))) {
                    items.add(item);
                }
            }
        }
        items.sort(Comparator.comparingInt(item -> indexOf(ids, item.optString("id"))));
        return items;
    }

    private List<JSONObject> channels(String list) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject channel : withPictures(catalogue.getJSONArray("channels"))) {
            if (list == null || indexOf(channel.getJSONArray("lists"), list) >= 0) {
                items.add(channel);
            }
        }
        return items;
    }

    /** The play-next entries, each joined with its title or recording. */
    private List<JSONObject> playNext() throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        JSONArray entries = catalogue.getJSONArray("playNext");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String list = entry.getString("contentType").equals("vod") ? "titles" : "recordings";
            for (JSONObject item : byIds(new JSONArray().put(entry.getString("id")), list)) {
                for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    item.put(key, entry.get(key));
                }
                items.add(item);
            }
        }
        return items;
    }

    private static int indexOf(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return i;
            }
        }
        return -1;
    }

    /** A plain picture in a colour of its own name. */
    private static Response picture(String name) throws Exception {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() | 0x404040).getRGB();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png.toByteArray()), png.size());
    }

    private static Response json(JSONObject body) throws JSONException {
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", body.toString());
    }
}

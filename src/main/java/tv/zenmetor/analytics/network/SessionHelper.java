package tv.zenmetor.analytics.network;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zenmetor.analytics.MultipathManager;
import tv.zenmetor.analytics.model.LayerDuration;
import tv.zenmetor.analytics.model.PeriodicMetrics;
import tv.zenmetor.analytics.model.PlaybackReport;
import tv.zenmetor.analytics.model.SessionMetrics;
import tv.zenmetor.logging.Logger;

/**
 * Helper for session tickets, URL query parameters, layer times and the JSON objects of session metrics.
 * @exclude
 */
public class SessionHelper {

    /**
     * Singleton instance variable.
     */
    private static SessionHelper instance;
    private final String ipPattern = "^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(:[0-9]+)?$";
    private final String ticketPattern = "^[0-5a-z]{30,50}$";
    private int randomInRange(int min, int max) {
        Random rand = new Random();
        // Both bounds are inclusive: nextInt(max - min + 1) gives 0 to max - min.
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Returns the first non-loopback IPv4 address of the device.
     * The flag is ignored; only IPv4 addresses are returned.
     * @return The address, or null if none is found.
     */
    public static String getLocalIpAddress(boolean useIPv4) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addrs = interfaces.nextElement().getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    // The address returned is the first one found in interface enumeration order,
                    // skipping loopback and IPv6 addresses.
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException exc) {
            Logger.getInstance().warning("Socket exception in GetIP Address of Utilities");
        }
        return null;
    }

    /**
     * Singleton's class constructor
     */
    private SessionHelper() {
    }

    /**
     * @return SessionHelper singleton.
     */
    public static synchronized SessionHelper getInstance() {
        // The method is synchronized so that concurrent first calls still create only one
        // instance.
        if (instance == null)
            instance = new SessionHelper();
        return instance;
    }

    /**
     * Helper method for inserting query parameter value to JSONObject.
     * A query parameter in this case is a parameter for making http(s) request of metrics to server.
     * @param key Metrics parameter name.
     * @param value Value of a metrics parameter.
     * @param ob JSONObject to insert.
     * @return Return true if put is successful.
     */
    private boolean putDouble(String key, double value, JSONObject ob) {
        // Empty keys and negative values are skipped, so a negative value means "not measured" and
        // is left out of the JSON.
        if (key == null || key.isEmpty())
            return false;
        if (value < 0)
            return false;
        try {
            ob.put(key,  value);
        } catch (JSONException e) {
            Logger.getInstance().error(e.toString());
            e.printStackTrace();
        }
        // Returns true even when put threw; only the checks above cause false.
        return true;
    }

    /**
     * Helper method for inserting query parameter value to JSONObject.
     * A query parameter in this case is a parameter for making http(s) request of metrics to server.
     * @param key Metrics parameter name.
     * @param value Value of a metrics parameter.
     * @param ob JSONObject to insert.
     * @return Return true if put is successful.
     */
    private boolean putInt(String key, int value, JSONObject ob) {
        if (key == null || key.isEmpty())
            return false;
        // Same rule as putDouble: negative ints are not written.
        if (value < 0)
            return false;
        try {
            ob.put(key,  value);
        } catch (JSONException e) {
            Logger.getInstance().error(e.toString());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Helper method for inserting query parameter value to JSONObject.
     * A query parameter in this case is a parameter for making http(s) request of metrics to server.
     * @param key Metrics parameter name.
     * @param value Value of a metrics parameter.
     * @param ob JSONObject to insert.
     * @return Return true if put is successful.
     */

    private boolean putString(String key, String value, JSONObject ob) {
        if (key == null || key.isEmpty())
            return false;
        // Null or empty strings are not written, so optional text fields are simply missing from
        // the JSON.
        if (value == null || value.isEmpty())
            return false;
        try {
            ob.put(key,  value);
        } catch (JSONException e) {
            Logger.getInstance().error(e.toString());
            e.printStackTrace();
        }
        return true;
    }

    private boolean putMultipath(String sessionId, JSONObject ob, boolean isPeriodic) {
        // The second argument is 1 for the final playback report and 0 for a periodic report.
        String multipathStatString = MultipathManager.getInstance().getDiversityStat(sessionId, !isPeriodic ? 1 : 0);
        try {
            // When no statistic is available, an empty string is stored, so the "multipath" key is
            // always present.
            ob.put("multipath", multipathStatString != null && !multipathStatString.isEmpty() ? new JSONObject(multipathStatString) : "");
        } catch (JSONException e) {
            Logger.getInstance().error(e.toString());
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Method for adding new layer time to JSONObject.
     * @param times List of layer times to be added.
     * @param ob JSONObject that contain all metrics for posting.
     * @return Always true.
     */
    private boolean putLayerTimes(List<LayerDuration> times, JSONObject ob) {
        JSONObject layerTimes = new JSONObject();
        for (LayerDuration duration : times)
            try {
                // Each key is the bitrate as a decimal string. A second entry with the same
                // bitrate overwrites the first, so the list should already hold one entry per
                // bitrate.
                layerTimes.put(Integer.toString(duration.getBitrate()), duration.getDuration());
            } catch (JSONException e) {
                Logger.getInstance().error(e.toString());
                e.printStackTrace();
            }
        // "time_spent_per_layer" is left out entirely when the list is empty, rather than sent as
        // an empty object.
        if (times.size() != 0)
            try {
                ob.put("time_spent_per_layer", layerTimes);
            } catch (JSONException e) {
                Logger.getInstance().error(e.toString());
                e.printStackTrace();
            }
        return true;
    }

    /**
     * Method for attempting to extract session id. Session id follows the pattern of "bk-session_id=[a valid id]".
     * @param url URL to be processed.
     * @return Session id extracted, returns empty string if none found.
     */
    public String getSessionId(String url) {
        return extractQueryParam(url, "bk-session_id");
    }

    /**
     * Helper method for extracting metrics query parameter.
     * A query parameter in this case is a parameter for making http(s) request of metrics to server.
     * @param url URL to be processed.
     * @param queryParam Query parameter that is attempted for extraction.
     * @return Returns the value of extracted query parameter.
     */
    public String extractQueryParam(String url, String queryParam) {
        String value = "";
        int q = url.indexOf("?");
        // A "?" at index 0, or no "?" at all, yields the empty string.
        if (q > 0) {
            // Only the query part from "?" onward is searched, so a parameter name that appears in
            // the path is not matched.
            url = url.substring(q);
            int s = url.indexOf(queryParam);
            // After the substring, index 0 is always the "?", so a name found there is never a match;
            // any real position is above zero.
            if (s > 0) {
                // The value starts right after the parameter name, and substring(1) drops the "="
                // that follows it. For "?a=1&bk-session_id=abc&x=2" the result is "abc"; without a
                // following "&" it runs to the end of the string.
                value = url.substring(s + queryParam.length());
                int e = value.indexOf("&");
                if (e >= 0)
                    value = value.substring(1, e);
                else
                    value = value.substring(1);
            }
        }
        return value;
    }

    /**
     * Helper method for appending query parameter to URL.
     * A query parameter in this case is a parameter for making http(s) request of metrics to server.
     * @param url URL to be processed.
     * @param key Parameter to be appended.
     * @param value Value of appended parameter.
     * @return Returns source URL with the new query parameter appended.
     */
    public String appendQueryParam(String url, String key, String value) {
        String app;
        if (url.indexOf("?") > 0) {
            app = "&"; // Second/Multiple Query Parameter
        } else {
            app = "?"; // First Query Parameter
        }
        // The key and value are appended as given, so callers must encode them first, for example
        // with urlEncode.
        return url + app + key + "=" + value;
    }

    /**
     * Method for aggregating time spent for every layer.
     * If current list of layer times were [A(1000), A(500), B(7500)],
     * the aggregate would result in [A(1500), B(7500)].
     * @param times List of layer times.
     * @return List of layer times with layers aggregated.
     */
    public List<LayerDuration> aggregateLayerTimes(List<LayerDuration> times) {
        // Work on copies so that merging durations and end times never changes the caller's
        // entries.
        List<LayerDuration> currTimes = copyLayerTimes(times);
        List<LayerDuration> result = new ArrayList<LayerDuration>();
        for (int current = 0; current < currTimes.size(); current ++) {
            boolean found = false;
            // Entries with the same bitrate merge wherever they appear in the list. The end time
            // becomes that of the latest merged entry, and the durations are summed.
            for (int search = 0; search < result.size() && !found; search ++) {
                if (currTimes.get(current).getBitrate() == result.get(search).getBitrate()) {
                    result.get(search).setEndTime(currTimes.get(current).getEndTime());
                    result.get(search).setDuration(result.get(search).getDuration() + currTimes.get(current).getDuration());
                    found = true;
                }
            }
            if (!found) {
                result.add(new LayerDuration(
                        currTimes.get(current).getStartTime(),
                        currTimes.get(current).getEndTime(),
                        currTimes.get(current).getBitrate(),
                        currTimes.get(current).getDuration()
                ));
            }
        }
        return result;
    }

    /**
     * Method for creating a JSON object that represents creation parameters.
     * @param metric SessionMetric that must contain the metrics to be put in JSON.
     * @return Packed JSON object.
     */
    protected JSONObject createCreationJson(SessionMetrics metric) {
        JSONObject ob = new JSONObject();
        if (metric == null) {
            Logger.getInstance().critical("Creation metric object is null");
            return null;
        }
        // The session id is the only required creation field. Without it no JSON is produced.
        if (!putString("session_id", metric.getSessionId(), ob))
            return null;
        putString("startup_time", Integer.toString(metric.getStartupTime()), ob);
        putString("start", Boolean.toString(true), ob);
        return ob;
    }

    /**
     * Method for creating a JSON object from a playback metric object.
     * The session id and the status code are required.
     * @param metric Metric object that must contain the metrics to be put in JSON.
     * @return Packed JSON object, or null if a required value is missing.
     */
    protected JSONObject createPlaybackJson(PlaybackReport metric) {
        JSONObject playbackReport = new JSONObject();
        if (metric == null){
            Logger.getInstance().warning("Metric object is null.");
            return null;
        }
        if (!putString("session_id", metric.getSessionId(), playbackReport))
            return null;
        // getStatusCode() is dereferenced directly, so the report must carry a status code object.
        if (!putString("status_code", metric.getStatusCode().getCodeText(), playbackReport))
            return null;
        putString("start", Boolean.toString(false), playbackReport);
        putInt("redirection_time", (int) metric.getRedirectionTime(), playbackReport);
        putInt("startup_time", metric.getStartupTime(), playbackReport);
        putInt("completion", (int) metric.getCompletion(), playbackReport);
        putInt("played_time", (int) metric.getDurationPlayed(), playbackReport);
        putInt("duration", (int) metric.getSessionDuration(), playbackReport);
        putString("playback_type", metric.getPlaybackType(), playbackReport);
        putInt("cnt_stall", metric.getStallCount(), playbackReport);
        putInt("max_stall_time", metric.getMaxStallDuration(), playbackReport);
        putInt("total_stall_time", metric.getStallDuration(), playbackReport);
        putInt("cnt_rebuffering", metric.getRebufferCount(), playbackReport);
        putInt("max_rebuffering_time", metric.getMaxRebufferTime(), playbackReport);
        putInt("total_rebuffering_time", metric.getTotalRebufferTime(), playbackReport);
        putString("redirect_url", metric.getRedirectUrl(), playbackReport);
        putString("content_url", metric.getContentUrl(), playbackReport);
        putInt("max_bitrate", (int) metric.getMaxBitrate(), playbackReport);
        putDouble("min_bitrate", metric.getMinBitrate(), playbackReport);
        putDouble("average_bitrate", metric.getAverageBitrate(), playbackReport);
        putInt("cnt_layer_switch", metric.getLayerSwitchCount(), playbackReport);
        putLayerTimes(metric.getLayerTimes(), playbackReport);
        putString("player_name", metric.getPlayerName(), playbackReport);
        putString("player_version", metric.getPlayerVersion(), playbackReport);
        putString("device_os", metric.getOsName(), playbackReport);
        putString("device_version", metric.getOsVersion(), playbackReport);
        putString("device_type", metric.getDeviceType(), playbackReport);
        putMultipath(metric.getSessionId(), playbackReport, false);
        putString("uuid", metric.getUuid(), playbackReport);
        return playbackReport;
    }

    public JSONObject createPeriodicJson(PeriodicMetrics metric) {
        Logger.getInstance().debug("Creating JSON from Metric Object.");
        JSONObject periodicReport = new JSONObject();
        // The periodic label is sent as the session id and must be non-empty, or null is returned.
        if (!putString("session_id", metric.getLabel(), periodicReport))
            return null;
        putInt("played_time_prd", metric.getPlayedDuration(), periodicReport);
        putInt("cnt_stall_prd", metric.getStallCount(), periodicReport);
        putInt("total_stall_time_prd", metric.getStallDuration(), periodicReport);
        putInt("cnt_rebuffering_prd", metric.getRebufferCount(), periodicReport);
        putInt("total_rebuffering_time_prd", metric.getRebufferDuration(), periodicReport);
        putInt("instant_bitrate_prd", metric.getBitrate(), periodicReport);
        putInt("cnt_layer_switch_prd", metric.getSwitchCount(), periodicReport);
        // The "start" field tells the report kinds apart: "true" for creation, "false" for
        // playback and "Periodic" here.
        putString("start", "Periodic", periodicReport);
        putMultipath(metric.getLabel(), periodicReport, true);
        return periodicReport;
    }

    /**
     * Method for generating ticket.
     * @return Session ticket string if generation is successful, empty string if failed.
     */
    public String generateTicket() {
        // Seconds since the epoch, not milliseconds.
        Long tsLong = System.currentTimeMillis()/1000;

        String ip = getLocalIpAddress(false);
        if (ip == null || ip.length() == 0) ip = "" + randomInRange(1000000, 9999999);

        String encodeMe = Long.toString(tsLong) + "|" + ip;
        String ticket;
        byte[] data = encodeMe.getBytes();
        // DEFAULT mode breaks lines every 76 characters and ends with a newline. The replace below
        // removes these so the ticket fits on one line in a URL.
        ticket = Base64.encodeToString(data, android.util.Base64.DEFAULT);
        if (ticket == null) {
            Logger.getInstance().critical("Cannot encode base 64 ticket.");
            ticket = "";
        } else {
            ticket = ticket.replace("\n", "");
            Logger.getInstance().info("Ticket generated: " + ticket);
        }
        return ticket;
    }

    /**
     * Method to create ticket from a valid URL.
     * @param url URL processed for ticket.
     * @return Returns ticket string if ticket is found, empty string if none is found.
     */
    public String extractTicketFromPath(String url) {
        String ticket = "";
        String [] components = url.split("/");
        if(components.length >= 4) {
            if (components[3].matches("\\[(.*)\\]"))
                ticket = components[3].substring(1, components[3].length()-1);
            else if (components[3].matches("%5B(.*)%5D"))
                ticket = components[3].substring(3, components[3].length() -3);
        }
        // A trailing ".1" is removed from the ticket, so "abc.1" becomes "abc".
        if (ticket.endsWith(".1"))
            ticket = ticket.substring(0, ticket.length()-2);
        if (ticket.equals(""))
            return ticket;
        return ticket;
    }

    /**
     * Method for "collapsing" layer times. If current list of layer times were [A(1000), A(500), B(7500)],
     * the reduction would result in [A(1500), B(7500)]. If current list of layer times were [A(1000), B(500), C(7500)],
     * the reduction would result in [A(1000), B(500), C(7500)].
     * @param times List of layer times.
     * @return List of layer times with layers aggregated.
     */
    public List<LayerDuration> collapseLayerTimes(List<LayerDuration> times) {
        // A copy is needed because "current" is changed in place by the setters below.
        List<LayerDuration> currTimes = copyLayerTimes(times);
        List<LayerDuration> result = new ArrayList<LayerDuration>();
        if (currTimes.size() == 0)
            return result;
        LayerDuration current = currTimes.get(0);
        for (int next = 1; next < currTimes.size(); next ++) {
            // Only neighbouring entries merge. [A(1000), B(500), A(200)] stays three entries,
            // unlike in aggregateLayerTimes.
            if (current.getBitrate() == currTimes.get(next).getBitrate()) {
                current.setDuration(current.getDuration() + currTimes.get(next).getDuration());
                current.setEndTime(currTimes.get(next).getEndTime());
            } else {
                result.add(current);
                current = currTimes.get(next);
            }
        }
        // The last run is added after the loop, because the loop adds a run only when the bitrate
        // changes.
        result.add(current);
        return result;
    }

    /**
     * Method to create ticket from a valid URL.
     * @param url URL processed for ticket.
     * @return Returns ticket string if ticket is found, empty string if none is found.
     */
    public String extractTicketFromUrl(String url) {
        String ticket = "";
        // Splitting on "//" drops the scheme. The last piece holds the host and path.
        String [] segments = url.split("//");
        String domain = segments[segments.length - 1];
        List<String> sections = new ArrayList(Arrays.asList(domain.split("/")));
        for (String section : sections) {
            // The first section that looks like an IPv4 address, with an optional ":port", marks
            // where the ticket is looked for.
            if (section.matches(ipPattern)) {
                // indexOf returns the first equal section. That is this one, because the loop
                // stops at the first address.
                int index = sections.indexOf(section) + 1;
                // The section right after the address must be 30 to 50 characters from 0-5 and
                // a-z. The index > 0 check guards against indexOf returning -1.
                if (index > 0 && index < sections.size() && sections.get(index).matches(ticketPattern)) {
                    ticket = sections.get(index);
                    Logger.getInstance().debug("Ticket detected: " + ticket);
                }
                // The search stops at the first address-like section, whether or not a ticket
                // follows it.
                break;
            }
        }
        if (ticket.equals(""))
            return ticket;
        return ticket;
    }

    /**
     * Method that returns a deep copy of the given list layer times.
     * @param times List to make copy from.
     * @return Deep copy of the list.
     */
    public List<LayerDuration> copyLayerTimes(List<LayerDuration> times) {
        List<LayerDuration> list = new ArrayList<>();
        for (LayerDuration item : times) {
            list.add(item.copy());
        }
        return list;
    }

    /**
     * Method that attempts to extract ticket from a given valid URL or it's accompanying metric query parameters.
     * @param url URL of the content to be assigned ticket with.
     * @return Extracted/created ticket string if method is successful, empty string if method failed a description of reason of failure would be shown in LogCat.
     */
    public String getTicket(String url) {
        // Order of precedence: query parameter, then bracketed path segment, then the segment
        // after an IP host, and finally a new ticket. Each later source is tried only when all
        // earlier ones gave an empty string.
        String ticket = getSessionId(url);
        if (ticket.equals(""))
            ticket = extractTicketFromPath(url);
        if (ticket.equals(""))
            ticket = extractTicketFromUrl(url);
        if (ticket.equals(""))
            ticket = generateTicket();
        if (ticket.equals("")) {
            Logger.getInstance().critical("Failed getting ticket.");
            Logger.getInstance().critical("Metrics library won't be able to post metrics");
            return ticket;
        }
        return ticket;
    }

    /**
     * Method for checking session teardown.
     * @param url URL to be processed.
     * @return True if the bk-teardown parameter starts with "T", "t" or "1", false if otherwise.
     */
    public boolean hasTeardown(String url) {
        String teardown = extractQueryParam(url, "bk-teardown");
        // The check is on the first character only. "true", "TRUE", "1" and "t" all count; an
        // absent parameter gives "" and counts as false.
        if (teardown.startsWith("T") || teardown.startsWith("t") || teardown.startsWith("1"))
            return true;
        else
            return false;
    }

    /**
     * Method for checking the existence of session.
     * @param url URL to be processed.
     * @return True if a session id is present or the bk-session parameter is set, false if otherwise.
     */
    public boolean hasSession(String url) {
        // First attempt: check if a session id exists
        String session = extractQueryParam(url,"bk-session_id");
        if (!session.isEmpty())
            return true;

        // Second Attempt: Check if a session exist
        session = extractQueryParam(url,"bk-session");
        // This uses the same first-character rule as hasTeardown, and is checked only when no
        // session id value was found.
        if (session.startsWith("T") || session.startsWith("t") || session.startsWith("1"))
            return true;

        // No Sessions/No session_id
        return false;
    }

    /**
     * Method that URL-encodes a string as UTF-8.
     * @param string String to be encoded.
     * @return Encoded string if method is successful, the given string if otherwise.
     */
    public String urlEncode(String string) {
        try {
            // Replace '+' by '%20' so that a space is encoded as %20
            return (URLEncoder.encode(string, "utf-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            return string;
        }
    }
}

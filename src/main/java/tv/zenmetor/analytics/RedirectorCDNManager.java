package tv.zenmetor.analytics;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.zenmetor.analytics.network.SessionHelper;
import tv.zenmetor.logging.Logger;

/**
 * Singleton that resolves a media url through a nanoCDN and the BkM/umbrella, and reads nanoCDN
 * status.
 */
public class RedirectorCDNManager {

    private static RedirectorCDNManager instance = null;

    private String mRedirectorPath = "/api/v1/redirector";

    /**
     * Initializes a newly created RedirectorCDNManager.
     */
    private RedirectorCDNManager() {
        // Network calls in this class run synchronously on the caller's thread; the relaxed policy
        // lets them run on the main thread without StrictMode stopping them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Gets the single instance of RedirectorCDNManager.
     * @return The RedirectorCDNManager instance.
     */
    public static synchronized RedirectorCDNManager getInstance() {
        if (instance == null) {
            instance = new RedirectorCDNManager();
        }
        // A thread policy holds for one thread only, so each caller's thread is given it too.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        return instance;
    }

    /**
     * Removes bk query parameters
     * @param redirectionUrl The URL.
     * @return The new URL.
     */
    public String removeBkParams(String redirectionUrl) {
        try {
            URL url = new URL(redirectionUrl);

            StringBuilder stringBuilder = new StringBuilder();

            // A url without a query makes getQuery return null and the split throws; the catch
            // then returns the url unchanged.
            String[] params = url.getQuery().split("&");

            for (int i = 0; i < params.length; i++) {
                String param = params[i];
                if (param.startsWith("bk-") || param.startsWith("bpk-")) {   // bk or bpk parameter
                    Logger.getInstance().info("Remove query parameter '"+param+"' from url");
                } else {
                    // The separator goes only between kept parameters, e.g. "bk-a=1&x=2" gives
                    // "x=2".
                    if (stringBuilder.length() > 0)
                        stringBuilder.append("&");

                    stringBuilder.append(param);
                }
            }

            String result = stringBuilder.toString();
            // All parameters were removed, so the '?' goes too: "h/p?bk-a=1" becomes "h/p".
            if (result.isEmpty()) {
                // Remove the whole query with its '?'
                return redirectionUrl.replace("?" + url.getQuery(), "");
            } else {
                // replace changes every match of the query text in the url, not only the query
                // part.
                redirectionUrl = redirectionUrl.replace(url.getQuery(), result);
            }
        } catch (Exception e) { }

        return redirectionUrl;
    }

    /**
     * Checks whether a nanoCDN exists at the given host.
     * @param indexHost The index (if local CDN) or the CDN host.
     * @param connectTimeout The timeout of the request.
     * @return The ID of the nanoCDN.
     */
    public String checkNanoCdnExists(String indexHost, int connectTimeout) {
        Logger.getInstance().info("Checking nanoCDN existence...");

        // The nanoCDN status page is always read on port 18081 over plain http.
        String statusUrl = "http://"+indexHost+":18081/nanocdnstatus.xml";
        String nanoCdnId = null;
        URL url = null;
        try {
            url = new URL(statusUrl);
        } catch (MalformedURLException e) {
            Logger.getInstance().warn("Malformed url:"+statusUrl);
            // Null means the status could not be read; an empty string means the page had no
            // accountid element.
            return nanoCdnId;
        }

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(connectTimeout);

            if (MetricManagerCmn.getInstance().getAnalyticsTag() != null)
                urlConnection.setRequestProperty("User-agent", MetricManagerCmn.getInstance().getAnalyticsTag());

            urlConnection.connect();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder stringBuilder=new StringBuilder();

            String line;
            boolean nextLine = false;
            // Collects the text from the line that opens "<accountid" up to its closing tag or
            // "/>", across several lines if needed.
            while ((line = bufferedReader.readLine()) != null) {

                if (nextLine) {
                    if (line.matches("(.*)/accountid(.*)>") || (line.matches("(.*)/>(.*)"))) {
                        stringBuilder.append(line);
                        break;
                    } else {
                        stringBuilder.append(line);
                    }
                }

                // This check also runs on continuation lines, so a second "<accountid" line is
                // appended as well.
                if (line.matches("(.*)<accountid(.*)")) {

                    stringBuilder.append(line);

                    if (!line.matches("(.*)/>(.*)") && !line.matches("(.*)/accountid(.*)>")) {
                        nextLine = true;
                    } else {
                        break;
                    }
                }
            }
            nanoCdnId = stringBuilder.toString();

            urlConnection.disconnect();

        } catch (ConnectException e) {
            // Connection refused is the normal way of finding no nanoCDN, so it is logged as info,
            // not as an error.
            Logger.getInstance().info("No nanoCDN found at url: " + url.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nanoCdnId;
    }

    /**
     * Gets the redirected URL based on CDN resolution service
     * @param url The initial URL of the content.
     * @param analyticsAddress The address of the analytics server.
     * @param indexHost The index (if local CDN) or the CDN host.
     * @param arrayWhitelist The white-list. It allows you to preserve redirection to a CDN if it is determined to be better located.
     * @return The resolved URL.
     */
    public String resolveUrl(String url, String analyticsAddress, String indexHost, String arrayWhitelist) {

        Logger.getInstance().debug("getURL with "+url);

        String result = "";
        // A non-empty indexHost is taken to mean a nanoCDN is present; it is not checked here.
        boolean nanoCdnExist = indexHost != null && !indexHost.isEmpty();

        String smartLibVersion = SmartLib.getInstance().getVersion();

        try {
            URL urlObject = new URL(url);

            // "*" allows every host; otherwise the host must match a comma-separated entry
            // exactly.
            boolean hostAllowed = isHostAllowed(arrayWhitelist, urlObject.getHost());

            // These branches only log the workflow number and do not change the result.
            if (!nanoCdnExist) {

                if (arrayWhitelist != null && arrayWhitelist.equals("*")) {
                    Logger.getInstance().debug("Workflow 5.1 (v"+smartLibVersion+")");
                } else if (arrayWhitelist != null && !arrayWhitelist.isEmpty()) {
                    if (hostAllowed) {
                        Logger.getInstance().debug("Workflow 5.5 => 5.1 (v"+smartLibVersion+")");
                    } else {
                        Logger.getInstance().debug("Workflow 5.5 => 5.3 (v"+smartLibVersion+")");
                    }
                } else {
                    Logger.getInstance().debug("Workflow 5.3 (v"+smartLibVersion+")");
                }

            } else {

                if (arrayWhitelist != null && arrayWhitelist.equals("*")) {
                    Logger.getInstance().debug("Workflow 5.2 (v"+smartLibVersion+")");
                } else if (arrayWhitelist != null && !arrayWhitelist.isEmpty()) {
                    if (hostAllowed) {
                        Logger.getInstance().debug("Workflow 5.6 => 5.2 (v"+smartLibVersion+")");
                    } else {
                        Logger.getInstance().debug("Workflow 5.6 => 5.4 (v"+smartLibVersion+")");
                    }
                } else {
                    Logger.getInstance().debug("Workflow 5.4 (v"+smartLibVersion+")");
                }
            }



            if (nanoCdnExist) {
                // The nanoCDN gets the original path, the analytics authority in "ssu", the content
                // authority in "us" and the original query appended after them.
                String nanoCdnUrl = "http://" + indexHost + ":8000" + urlObject.getPath() +
                        "?response=200" +
                        "&ssu=" + getAuthority(analyticsAddress) +
                        "&us=" + urlObject.getAuthority() +
                        (urlObject.getQuery() != null ? "&"+urlObject.getQuery() : "");

                Logger.getInstance().info("Sending request to the nanoCDN ("+indexHost+")...");
                // The nanoCDN is given 1 s to connect, the BkM/umbrella 20 s.
                RedirectionLocationResponse nanoCdnResponse = requestRedirect(nanoCdnUrl, 1000);
                Logger.getInstance().info("nanoCDN responded with status code " + nanoCdnResponse.getHttpStatus());

                // A 503 from the nanoCDN still counts as handled; only other statuses fall back to
                // redirectViaBkm.
                if (nanoCdnResponse.getHttpStatus() == 200 || nanoCdnResponse.getHttpStatus() == 503) {

                    if (hostAllowed) {
                        String umbrellaUrl = SessionHelper.getInstance().appendQueryParam(url, "response", "200");
                        umbrellaUrl = SessionHelper.getInstance().appendQueryParam(umbrellaUrl, "nanocdnhost", indexHost);
                        Logger.getInstance().info("Sending request to the BkM/umbrella: " + umbrellaUrl);
                        RedirectionLocationResponse locationResponse = requestRedirect(umbrellaUrl, 20000);
                        Logger.getInstance().info("BkM/umbrella responded with status code " + locationResponse.getHttpStatus());

                        // A non-200 answer from the BkM/umbrella gives an empty result, never the
                        // original url.
                        result = locationResponse.getHttpStatus() == 200 ? locationResponse.getRedirectedUrl() : "";
                    } else {
                        if (nanoCdnResponse.getHttpStatus() == 200)
                            result = nanoCdnResponse.getRedirectedUrl();
                        else
                            result = url;
                    }
                } else {
                    result = redirectViaBkm(url, hostAllowed);
                }

            } else {
                result = redirectViaBkm(url, hostAllowed);
            }

        } catch (Exception e) {
            // Any failure, such as a malformed url, leaves the result as the empty string.
            e.printStackTrace();
        }

        Logger.getInstance().debug("getURL result: " + result);

        return result;
    }

    /**
     * Sends the URL through BkM/umbrella if the host is allowed.
     * @param urlToRedirect The URL.
     * @param hostAllowed Whether the host is allowed.
     * @return The redirected URL, or the given URL if the host is not allowed.
     */
    public String redirectViaBkm(String urlToRedirect, boolean hostAllowed) {
        // Empty means the allowed request failed or did not return 200.
        String result = "";
        try {
            RedirectionLocationResponse locationResponse = null;

            if (hostAllowed) {
                urlToRedirect = SessionHelper.getInstance().appendQueryParam(urlToRedirect, "response", "200");
                Logger.getInstance().info("Sending request to the BkM/umbrella: " + urlToRedirect);
                locationResponse = requestRedirect(urlToRedirect, 20000);
                Logger.getInstance().info("BkM/umbrella responded with status code " + locationResponse.getHttpStatus());

                if (locationResponse.getHttpStatus() == 200) {
                    result = locationResponse.getRedirectedUrl();
                }
            } else {
                result = urlToRedirect;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Checks if the host is allowed otherwise sends urls through BkM/umbrella
     * @param arrayWhitelist The whitelist.
     * @param host The hostname.
     * @return Whether the host is allowed.
     */

    public boolean isHostAllowed(String arrayWhitelist, String host) {
        if (arrayWhitelist == null || arrayWhitelist.isEmpty())
            return false;

        if (arrayWhitelist.equals("*"))
            return true;

        // Entries are not trimmed, so "a, b" does not match host "b".
        List<String> tmpList = new ArrayList<>(Arrays.asList(arrayWhitelist.split(",")));
        return tmpList.contains(host);
    }

    /**
     * Response of a redirection request: the HTTP status and the redirected URL.
     */
    private static class RedirectionLocationResponse {
        private int mHttpStatus;
        private String mRedirectedUrl;

        public RedirectionLocationResponse(int mHttpStatus, String mRedirectedUrl) {
            this.mHttpStatus = mHttpStatus;
            this.mRedirectedUrl = mRedirectedUrl;
        }

        public int getHttpStatus() {
            return mHttpStatus;
        }

        public String getRedirectedUrl() {
            return mRedirectedUrl;
        }

        @Override
        public String toString() {
            return "RedirectionLocationResponse{" +
                    "mHttpStatus=" + mHttpStatus +
                    ", mRedirectedUrl='" + mRedirectedUrl + '\'' +
                    '}';
        }
    }

    /**
     * Replaces "?bk-teardown=" by "&bk-teardown=" when the query has at least two parameters
     * and the first one is not the bk-teardown parameter.
     * @param url The url to fix.
     * @return The new URL.
     */
    public String fixTeardownQuery(String url) {
        try {
            URL _url = new URL(url);

            // Only a query of two or more parameters whose first one is not bk-teardown is
            // changed; "h?bk-teardown=1&x=2" stays as it is.
            if (_url.getQuery() != null) {
                String[] params = _url.getQuery().split("&");
                if (params.length >= 2) {
                    if (!params[0].contains("bk-teardown=")) {
                        // Every "?bk-teardown=" in the url is replaced, not only the first.
                        return url.replace("?bk-teardown=", "&bk-teardown=");
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Starts a request redirection synchronously.
     * @param url The media URL.
     * @param connectTimeout The connection timeout.
     * @return The HTTP status and the redirected URL.
     */
    public RedirectionLocationResponse requestRedirect(String url, int connectTimeout) {
        String location = "";

        Logger.getInstance().info("Starting request synchronously with url: " + url);

        // -1 tells callers that no HTTP response was received.
        int status = -1;

        URL _url = null;
        try {
            _url = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new RedirectionLocationResponse(status, location);
        }

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) _url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(connectTimeout);
            // The Location header is needed for the result, so it must not be followed
            // automatically.
            urlConnection.setInstanceFollowRedirects(false); // The redirect is read from the response instead of followed

            if (MetricManagerCmn.getInstance().getAnalyticsTag() != null)
                urlConnection.setRequestProperty("User-agent", MetricManagerCmn.getInstance().getAnalyticsTag());

            urlConnection.connect();

            status = urlConnection.getResponseCode();

            Logger.getInstance().info("Status code : " + status);

            location = urlConnection.getHeaderField("Location");
            if (location != null && location.length() > 0) {

            } else {
                // Read the body of the stream
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // Only the first line of the body is read as a possible redirect url.
                location = bufferedReader.readLine();  // location may be redirected url in the body of the stream
            }

            if (location != null && location.length() > 0) {
                // Only an http or https absolute url is accepted; anything else clears the
                // location.
                if (location.matches("https?:(.*)")) {
                    try {
                        _url = new URL(location);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        // This path returns null, not a response, so callers that read
                        // getHttpStatus right away would throw.
                        return null;
                    }
                    Logger.getInstance().info("Url extracted: " + location);
                } else {
                    Logger.getInstance().error("No redirect url found");
                    location = "";
                }
            }

            urlConnection.disconnect();

        } catch (ConnectException e) {
            Logger.getInstance().error("Can't connect to server at url: " + _url.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new RedirectionLocationResponse(status, location);
    }

    public String getAuthority(String url) {
        String authority = "";

        try {
            URL _url = new URL(url);

            authority = _url.getAuthority();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return authority;
    }
}

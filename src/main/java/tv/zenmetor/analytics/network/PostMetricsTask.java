/*
 * Posts one metrics object as JSON from an AsyncTask background thread. dispatch picks a builder
 * by the runtime type of the first argument, SessionHelper turns the object into a JSONObject, and
 * postJson sends it as a POST body. The result is the HTTP status, or 1 for a null or malformed
 * URL, an unknown type or a failed JSON build, or 2 for an IOException. Real statuses start at
 * 100, so they never collide with 1 or 2.
 */
package tv.zenmetor.analytics.network;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

import tv.zenmetor.logging.Logger;
import tv.zenmetor.analytics.MetricManagerCmn;
import tv.zenmetor.analytics.model.PeriodicMetrics;
import tv.zenmetor.analytics.model.PlaybackReport;
import tv.zenmetor.analytics.model.SessionMetrics;

public class PostMetricsTask extends AsyncTask<Object, Object, Integer> {

    private String url;
    private PostListener listener;

    final static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    };

    public PostMetricsTask(String url, PostListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * onPostResponseCode fires only when a status was read; the early returns and the IOException
     * path skip it.
     */
    private int postJson(JSONObject json) {

        if (url == null) {
            Logger.getInstance().warn("Metrics platform URL is null, metrics won't be posted anywhere.");
            return 1;
        }

        URL u = null;

        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            Logger.getInstance().error(e.toString());
            return 1;
        }


        try {

            HttpURLConnection conn = null;

            //HTTPS
            if (u.getProtocol().toLowerCase().equals("https")) {
                // Both branches get the same setup below; the https branch differs only in its
                // cast.
                conn = (HttpsURLConnection) u.openConnection();
            } else {
                conn = (HttpURLConnection) u.openConnection();
            }

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setRequestProperty("Content-Type", "application/json");

            if (MetricManagerCmn.getInstance().getAnalyticsTag() != null) {
                conn.setRequestProperty("User-agent", MetricManagerCmn.getInstance().getAnalyticsTag());
            }

            // Needed before getOutputStream; without it that call throws, and the method returns
            // 2.
            conn.setDoOutput(true);
            String str = json.toString();
            Logger.getInstance().verbose("Executing POST request with body: "+str);
            byte[] outputInBytes = str.getBytes("UTF-8");
            // Getting the output stream opens the connection, so the body is fully written and
            // closed before the status is read, and the later connect call has no further effect.
            OutputStream os = conn.getOutputStream();
            os.write(outputInBytes);
            os.flush();
            os.close();
            conn.connect();
            int responseCode = conn.getResponseCode();
            conn.disconnect();

            if (listener != null) listener.onPostResponseCode(responseCode);

            return responseCode;

        } catch (IOException e) {
            // Timeouts, refused connections and failed body writes all end here.
            return 2;
        }
    }

    /**
     * A null result from createCreationJson is logged and returns 1 without any request.
     */
    protected int postEvent(SessionMetrics metrics) {
        JSONObject sessionJson = SessionHelper.getInstance().createCreationJson(metrics);
        if (sessionJson != null) {
            return postJson(sessionJson);
        } else {
            Logger.getInstance().error("Failed creating json");
            return 1;
        }
    }

    protected int postSnapshot(PlaybackReport metrics) {
        JSONObject playbackJson = SessionHelper.getInstance().createPlaybackJson(metrics);
        if (playbackJson != null) {
            return postJson(playbackJson);
        } else {
            Logger.getInstance().error("Failed creating json");
            return 1;
        }
    }


    protected int postPeriodic(PeriodicMetrics metrics) {
        JSONObject periodicJson = SessionHelper.getInstance().createPeriodicJson(metrics);
        if (periodicJson != null) {
            return postJson(periodicJson);
        } else {
            Logger.getInstance().error("Failed creating json");
            return 1;
        }
    }


    /**
     * parms must hold at least one element. The type tests run in this order and the first match
     * wins; any other type keeps result 1 and nothing is sent. onMessage receives the URL before
     * the dispatch.
     */
    protected Integer dispatch(Object... parms) {

        if (listener != null) listener.onMessage(url);

        Integer result = 1;

        if (parms[0] instanceof PlaybackReport) {
            result = postSnapshot((PlaybackReport)parms[0]);
        } else if (parms[0] instanceof PeriodicMetrics) {
            result = postPeriodic((PeriodicMetrics)parms[0]);
        } else if (parms[0] instanceof SessionMetrics) {
            result = postEvent((SessionMetrics)parms[0]);
        }

        return result;
    }

    @Override
    protected Integer doInBackground(Object... parms) {
        return dispatch(parms);
    }





    public interface PostListener {

        public void onPostResponseCode(int responseCode);
        public void onMessage(String url);
    }

}

/*
 * Performs one GET to a fixed URL on an AsyncTask background thread and maps the outcome to 0 or
 * -1. The optional listener hears the URL first, then the HTTP status if one is read.
 */
package tv.zenmetor.analytics.network;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tv.zenmetor.analytics.MetricManagerCmn;

public class PingTask extends AsyncTask<Object, Object, Integer> {


    private String url;
    private PingListener listener;

    public PingTask(String url, PingListener listener) {
        this.url = url;
        this.listener = listener;
    }

    protected Integer ping(Object... parms) {

        if (listener != null) listener.onUrl(url);

        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed URL returns before any request, so onResponseCode is never called.
            return -1;
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);

            // The User-agent header is set only when the shared MetricManagerCmn singleton has a
            // tag.
            if (MetricManagerCmn.getInstance().getAnalyticsTag() != null) {
                conn.setRequestProperty("User-agent", MetricManagerCmn.getInstance().getAnalyticsTag());
            }

            conn.connect();
            int responseCode = conn.getResponseCode();
            if (listener != null) listener.onResponseCode(responseCode);
            conn.disconnect();

            // Success is only 200 or 204. Any other status, or any exception while connecting,
            // gives -1.
            if (responseCode == 200 || responseCode == 204) {
                return 0;
            } else {
                return -1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    protected Integer doInBackground(Object... parms) {
        return ping(parms);
    }





    public interface PingListener {

        public void onResponseCode(int responseCode);
        public void onUrl(String url);
    }

}

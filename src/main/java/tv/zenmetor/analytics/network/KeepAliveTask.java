/*
 * Sends keep-alive GET requests every 5 s from an AsyncTask background thread, each carrying the
 * current session report in a metrics query parameter. The loop runs until stop is called or a
 * response falls outside 2xx. It reports the URL, each status and the final status to the optional
 * listener, all on the background thread.
 */
package tv.zenmetor.analytics.network;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

import tv.zenmetor.logging.Logger;
import tv.zenmetor.analytics.MetricManagerCmn;
import tv.zenmetor.analytics.model.PlaybackReport;

public class KeepAliveTask extends AsyncTask<Object, Object, Integer> {

    private boolean running;
    private String url;
    private MetricManagerCmn metricManager;
    private KeepAliveListener listener;


    public KeepAliveTask(String url, MetricManagerCmn metricManager, KeepAliveListener listener) {
        this.url = url;
        this.metricManager = metricManager;
        this.listener = listener;
        this.running = true;
    }

    protected Integer keepAlive(Object... parms) {

        // Stays 0 if the task stops before any response arrives; onFinished then receives 0 and
        // the task returns -1.
        int responseCode = 0;

        while (running) {

            try { Thread.sleep(5000); } catch (InterruptedException e) { e.printStackTrace(); }

            // Re-checked after the wait, so a stop during the sleep sends no further request.
            if (!running)
                continue;

            try {

                // The report comes from the injected manager, while the User-agent tag below comes
                // from the MetricManagerCmn singleton.
                PlaybackReport keepAliveMetrics = metricManager.finishSessionMetrics();
                String finalUrl = url + "?metrics=" + keepAliveMetrics.toEncodedString();
                if (listener != null) listener.onKeepAliveUrl(finalUrl);

                URL u = new URL(finalUrl);
                HttpURLConnection conn =  (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);

                if (MetricManagerCmn.getInstance().getAnalyticsTag() != null) {
                    conn.setRequestProperty("User-agent", MetricManagerCmn.getInstance().getAnalyticsTag());
                }

                conn.connect();
                responseCode = conn.getResponseCode();

                if (listener != null) listener.onKeepAliveResponseCode(responseCode);

                // A status outside 200 to 299 ends the loop after this request; a thrown exception
                // is only logged, and the next round tries again.
                if (responseCode < 200 || responseCode >= 300) {
                    Logger.getInstance().debug("Stopping keepalive...");
                    this.stop();
                }

                conn.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (listener != null) listener.onFinished(responseCode);

        // Only 200 and 204 count as success; e.g. a last status of 201 at stop time returns -1.
        if (responseCode == 200 || responseCode == 204) {
            return 0;
        } else {
            return -1;
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }


    @Override
    protected Integer doInBackground(Object... parms) {
        return keepAlive(parms);
    }







    public interface KeepAliveListener {

        public void onKeepAliveResponseCode(int responseCode);
        public void onFinished(int responseCode);
        public void onKeepAliveUrl(String url);
    }

}

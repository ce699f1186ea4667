/*
 * Polls one host for a nanoCDN on its own thread, making up to four attempts. A found host is
 * handed to MetricManagerCmn and ends the loop. stopResolving, callable from outside, clears the
 * same running flag.
 */
package tv.zenmetor.analytics.network;

import tv.zenmetor.logging.Logger;
import tv.zenmetor.analytics.MetricManagerCmn;
import tv.zenmetor.analytics.RedirectorCDNManager;

public class CdnResolverThread extends Thread {

    private boolean running;

    private String host;
    private int retryCount;

    public CdnResolverThread(String host) {
        this.host = host;
        this.running = true;
    }

    public void stopResolving() {
        if (!running) {
            Logger.getInstance().debug("Host resolving stopped for '" + host + "'");
        }
        // The loop reads this flag only between attempts, so a sleep already in progress still
        // runs to its end.
        this.running = false;
    }

    @Override
    public void run() {

        retryCount = 0;

        while (running) {

            Logger.getInstance().debug("Starting resolving nanoCDN with host: '" + host + "'");

            // Only a null check on the returned id decides between success and retry.
            String nanoCdnId = RedirectorCDNManager.getInstance().checkNanoCdnExists(host, 500);
            if (nanoCdnId != null) {
                Logger.getInstance().info("Found nanoCDN with host: '" + host + "'");

                MetricManagerCmn.getInstance().setNanoCdnHost(host);

                this.running = false;
            } else {

                retryCount++;

                Logger.getInstance().debug("Retry resolving nanoCDN with host: '" + host + "' retry:" + retryCount);

                // Failures one to three sleep retryCount times 10 s. The fourth failure ends the
                // loop, so at most four checks run, with about 60 s of waiting between them.
                if (retryCount < 4) {

                    try {
                        Thread.sleep(retryCount * 10000); // 10, 20, 30
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } else {
                    Logger.getInstance().info("Can't found nanoCDN with host: '" + host + "'");

                    stopResolving();
                }
            }
        }
    }
}

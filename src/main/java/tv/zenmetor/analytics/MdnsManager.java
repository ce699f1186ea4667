/*
 * Finds nanoCDN hosts on the local network: NsdManager browses for "_nanocdn._tcp" services, each
 * one found is resolved, and its host is probed through RedirectorCDNManager. Confirmed hosts are
 * kept in a list, and the nanoCDN receiver in MetricManagerCmn is told about each one added or
 * lost. The class is a singleton and also a BroadcastReceiver for Wi-Fi network state, so joining
 * a different SSID restarts discovery. start must run first, because it creates the NsdManager
 * handle, the list and the resolve listener that every later call uses; stop undoes the
 * registration and the discovery.
 */
package tv.zenmetor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import tv.zenmetor.logging.Logger;
import tv.zenmetor.analytics.model.NanoCdnService;

public class MdnsManager extends BroadcastReceiver {
    private static final String D_QUOTE = "\"";
    private static final String KEY_SEPARATOR = ": ";

    /**
     * Created lazily by getInstance under the class lock, so every caller shares one discovery
     * state.
     */
    private static MdnsManager instance;
    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager.ResolveListener resolveListener;
    /**
     * The SSID seen at start or at the last accepted network change; onReceive compares against it
     * to spot a move to another network.
     */
    private String SSID;
    /**
     * Created by start; holds at most one entry per confirmed service name, because resolved
     * services are added only when findService finds no match.
     */
    private List<NanoCdnService> services;
    /**
     * Guards start and stop so the receiver is registered once and unregistered only if it was
     * registered.
     */
    private boolean started = false;

    private MdnsManager() {
    }

    /**
     * Returns the unique instance of MdnsManager
     */
    public static synchronized MdnsManager getInstance() {
        if (instance == null)
            instance = new MdnsManager();
        return instance;
    }

    /**
     * Returns the NanoCdnService that corresponds to the specified service info
     */
    public NanoCdnService findService(NsdServiceInfo info) {
        // Matches on service name alone, so host and port are ignored; returns the first match, or
        // null when nothing matches.
        for (NanoCdnService service : services) {
            if (service.getService().getServiceName().equals(info.getServiceName())) {
                return service;
            }
        }
        return null;
    }

    /**
     * Starts mDNS discovery service
     *
     * @param context : Application context.
     */
    public synchronized void start(Context context) {
        if (context == null) {
            Logger.getInstance().error("mdns: Can't start without context. Call SmartLib.setContext(context) to init the context");
            return;
        }
        // Repeated calls do nothing until stop resets the flag.
        if (started) return;
        started = true;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

        //reference to the current wifi network's SSID
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        SSID = wifiManager.getConnectionInfo().getSSID();
        //set a listener for wifi state change
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered on the application context, so stop unregisters from the application context
        // of whatever context it is given.
        context.getApplicationContext().registerReceiver(this, filter);

        // The list and the resolve listener must exist before discovery starts, since
        // onServiceFound resolves with resolveListener straight away.
        services = new ArrayList<>();
        createResolveListener();

        startDiscovery();
    }

    /**
     * Creates the listener that handles resolved services
     */
    public void createResolveListener() {
        resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Logger.getInstance().warn("mdns: Resolve failed for service " + serviceInfo.getServiceName() + "...");
            }

            @Override
            public void onServiceResolved(NsdServiceInfo info) {

                String sn = info.getServiceName();
                String ip = info.getHost().getHostAddress();

                Logger.getInstance().info("mdns: Found service " + sn + " ip:" + ip);

                // A non-null answer means the host replied to the nanoCDN probe; null sends the
                // service down the lost path below.
                String answerString = RedirectorCDNManager.getInstance().checkNanoCdnExists(ip, 1000);
                if (answerString != null) {
                    // The address is set on every successful probe, including for a service that
                    // is already listed.
                    MetricManagerCmn.getInstance().setNanoCdnAddress(ip);
                    if (findService(info) == null) {
                        String terminalId = "";

                        // The terminal ID is the text between the first two double quotes; for the
                        // answer id="T42"; sep1 is 3, sep2 is 7 and the ID is T42. With fewer than
                        // two quotes it stays empty.
                        int sep1 = answerString.indexOf(D_QUOTE);
                        int sep2 = answerString.indexOf(D_QUOTE, sep1 + 1);
                        if (sep1 != -1 && sep2 != -1 && sep2 > sep1) {
                            terminalId = answerString.substring(sep1 + 1, sep2);
                        }
                        // With no receiver set, nothing is added to the list, so a later resolve
                        // of the same name goes through this path again.
                        if(MetricManagerCmn.getInstance().getNanoCdnReceiver() != null) {
                            try {
                                NanoCdnService service = new NanoCdnService(terminalId, info);
                                // The receiver is notified before the add, so if the notification
                                // throws, the service is left out of the list and only a log line
                                // records it.
                                MetricManagerCmn.getInstance().getNanoCdnReceiver().onNanoCdnAdded(terminalId);
                                services.add(service);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.getInstance().info("mdns: Can't init nanoCDNService");
                            }
                        }
                    }
                    // log the nanoCDN list
                    String nanoCdnList = "";
                    // The whole list is rebuilt into one log line on each confirmation.
                    for (NanoCdnService nanoCdnService : services) {
                        nanoCdnList += "ID" + KEY_SEPARATOR + nanoCdnService.getTerminalId();
                        nanoCdnList += " (host" + KEY_SEPARATOR + nanoCdnService.getService().getHost();
                        nanoCdnList += ", port" + KEY_SEPARATOR + nanoCdnService.getService().getPort();
                        nanoCdnList += ", name" + KEY_SEPARATOR + nanoCdnService.getService().getServiceName();
                        nanoCdnList += ", type" + KEY_SEPARATOR + nanoCdnService.getService().getServiceType() + "); ";
                    }
                    Logger.getInstance().info("mdns: nanoCDN list: " + nanoCdnList);
                }
                else {
                    // A host that answers no nanoCDN probe is treated as lost, so any entry
                    // already listed under the same service name is removed and its receiver
                    // notified; after stop there is no discovery listener and nothing is done.
                    if (discoveryListener != null) {
                        discoveryListener.onServiceLost(info);
                    }
                }
            }
        };
    }

    /**
     * Stops mDNS discovery service
     *
     * @param context : Application context.
     */
    public void stop(Context context) {
        // Does nothing unless start ran; the services list is not cleared, so entries survive a
        // stop and start cycle.
        if (started) {
            context.getApplicationContext().unregisterReceiver(this);
            stopDiscovery();
            started = false;
        }
    }

    /**
     * Callback methods from the Android OS.
     * <p>
     * Called on service discovery or disappear.
     * </p>
     */
    public void createDiscoveryListener() {
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo info) {
                Logger.getInstance().info("mdns: Service discovery success: " + info.getServiceName());
                // Resolution results arrive in onServiceResolved above, which decides between
                // adding and treating as lost.
                nsdManager.resolveService(info, resolveListener);
                // The listener stays busy until this resolve ends, so the next service found gets
                // a new one.
                createResolveListener();
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Logger.getInstance().info("mdns: Service discovery started");
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Logger.getInstance().warn("mdns: Discovery failed: Error code:" + errorCode);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Logger.getInstance().info("mdns: Discovery stopped: " + serviceType);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                Logger.getInstance().debug("mdns: Service Lost: " + serviceInfo.getServiceName() + " ; " + serviceInfo.getServiceType() + " ; " + serviceInfo.getHost() + " ; " + serviceInfo.getPort());
                // The lost service is looked up by name, and the host logged is the one stored
                // when it was confirmed.
                NanoCdnService service = findService(serviceInfo);
                if (service != null) {
                    String ip = service.getService().getHost().getHostAddress();
                    // The shared nanoCDN address is cleared whenever any listed service is lost,
                    // even if other entries remain.
                    MetricManagerCmn.getInstance().setNanoCdnAddress(null);
                    String serviceLog = "mdns: Service lost: " + ip;
                    if (services.size() != 0) {
                        services.remove(service);
                        // Only entries with a terminal ID are reported to the receiver as removed.
                        if (service.getTerminalId() != null) {
                            serviceLog += " (terminal ID: " + service.getTerminalId() + ")";
                            if (MetricManagerCmn.getInstance().getNanoCdnReceiver() != null) {
                                MetricManagerCmn.getInstance().getNanoCdnReceiver().onNanoCdnRemoved(service.getTerminalId());
                            }
                        }
                    }
                    Logger.getInstance().info(serviceLog);
                }
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Logger.getInstance().warn("mdns: Discovery failed: Error code:" + errorCode);
            }

        };
    }

    /**
     * Starts mDNS service discovery
     */
    public void startDiscovery() {
        // Any running discovery is stopped and a fresh listener is built, so only one discovery is
        // active at a time; onReceive relies on this to restart discovery.
        stopDiscovery();
        createDiscoveryListener();
        // Browses with DNS-SD for the nanoCDN TCP service type.
        nsdManager.discoverServices("_nanocdn._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    /**
     * Returns the state of mdns service
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * Stops mDNS service discovery
     */
    public void stopDiscovery() {
        if (discoveryListener != null) {
            // The listener is cleared after stopping, which makes repeated stops harmless and
            // turns off the lost handling in the resolve callback.
            nsdManager.stopServiceDiscovery(discoveryListener);
            discoveryListener = null;
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();

        if (action != null && action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            // Only a connected Wi-Fi network leads on to the SSID check.
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                    WifiManager wifiManager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        String SSID = wifiManager.getConnectionInfo().getSSID();

                        // An SSID without surrounding quotes, such as an unknown one, is ignored.
                        // A move from "Home" to "Office" (both quoted) restarts discovery, but
                        // reconnecting to the same network does not.
                        if (SSID.startsWith(D_QUOTE) && SSID.endsWith(D_QUOTE) && !SSID.equals(this.SSID)) {
                            this.SSID = SSID;
                            startDiscovery();
                        }
                    }
                }
            }
        }
    }

}

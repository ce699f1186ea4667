/*
 * Advertises the app's HTTP server on the local network as a DNS-SD service of type
 * _mediawareGW._tcp, carrying the server port and a "context" attribute. The singleton needs
 * init() to supply the activity and NsdManager, and setInitialized() to supply the context path.
 * Only after both, and once the activity reports ready, does register() act. Network callbacks
 * drop the advertisement on disconnect and recreate it on connect, and the stored listener doubles
 * as the registered flag.
 */
package com.zenlarix.android.tv.cview.bridge;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import com.zenlarix.android.tv.cview.NetworkStateManager;
import com.zenlarix.android.tv.cview.NitroActivity;
import com.zenlarix.android.tv.cview.storage.AppConfig;
import com.zenlarix.android.tv.cview.storage.DeviceInfo;

public class MdnsRegistrar implements NetworkStateManager.NetworkStateListener {
    private static final String tag;
    private static MdnsRegistrar instance;
    private static int port;
    private String serviceName;
    private NsdManager nsdManager;
    private NsdManager.RegistrationListener registrationListener;
    private NitroActivity activity;
    private DeviceInfo settings;
    private String contextPath;

    static {
        tag = MdnsRegistrar.class.toString();
        // Read at class load; a missing or non-numeric "port" setting makes parseInt throw, which
        // surfaces as ExceptionInInitializerError on first use of the class.
        MdnsRegistrar.port = Integer.parseInt(AppConfig.getInstance().getConfig("httpserver", "port"));
    }

    private MdnsRegistrar() {
    }

    public static MdnsRegistrar getInstance() {
        if (MdnsRegistrar.instance == null) {
            synchronized (MdnsRegistrar.class) {
                if (MdnsRegistrar.instance == null) {
                    MdnsRegistrar.instance = new MdnsRegistrar();
                }
            }
        }
        return MdnsRegistrar.instance;
    }

    private boolean canRegister() {
        // Each condition checks a field set by a different call: activity and nsdManager by
        // init(), contextPath by setInitialized(). An empty path counts as not set.
        return this.activity != null && this.nsdManager != null && this.contextPath != null && !this.contextPath.isEmpty() && this.activity.isReady();
    }

    private boolean isRegistered() {
        return this.registrationListener != null;
    }

    @Override
    public void onNetworkConnected() {
        Log.d(MdnsRegistrar.tag, "Network is connected");
        // Unregistering first keeps register() from skipping because of a listener left from the
        // previous network, and the device name is read again.
        this.unregister();
        this.register();
    }

    public synchronized void init(final NitroActivity activity) {
        this.activity = activity;
        this.nsdManager = (NsdManager) activity.getSystemService("servicediscovery");
        this.settings = DeviceInfo.getInstance(activity.getContentResolver());
    }

    public synchronized void setInitialized(final String contextPath) {
        Log.d(MdnsRegistrar.tag, "setInitialized");
        this.contextPath = contextPath;
        MdnsRegistrar.port = Integer.parseInt(AppConfig.getInstance().getConfig("httpserver", "port"));
        // The port is read again so the current config value is used rather than the one from
        // class load; register() still skips if init() has not run.
        this.register();
    }

    @Override
    public void onNetworkDisconnected() {
        Log.d(MdnsRegistrar.tag, "Network is disconnected");
        this.unregister();
    }

    public synchronized void register() {
        Log.d(MdnsRegistrar.tag, "registerService");
        if (!this.canRegister()) {
            Log.d(MdnsRegistrar.tag, "Service not initialized, skipping register");
            return;
        }
        // The name is looked up on every call, so a renamed device is advertised under the new
        // name after the next unregister and register; a null name falls back to the fixed
        // default.
        this.serviceName = this.settings.getValue("Device", "DeviceName");
        if (this.serviceName == null) {
            this.serviceName = "Gateway ATV";
        }
        // Checked after the name lookup, so a service that is already registered keeps its old
        // name even when the setting has changed.
        if (this.isRegistered()) {
            Log.d(MdnsRegistrar.tag, "Service with name " + this.serviceName + " already registered, skipping...");
            return;
        }
        final NsdServiceInfo nsdServiceInfo = new NsdServiceInfo();
        nsdServiceInfo.setServiceName(this.serviceName);
        nsdServiceInfo.setServiceType("_mediawareGW._tcp");
        nsdServiceInfo.setPort(MdnsRegistrar.port);
        nsdServiceInfo.setAttribute("context", this.contextPath);
        Log.d(MdnsRegistrar.tag, "registerService MDNS service: " + nsdServiceInfo);
        // The listener is stored before the call returns; registration may still fail later, and a
        // failure does not clear it.
        this.nsdManager.registerService(nsdServiceInfo, NsdManager.PROTOCOL_DNS_SD, this.registrationListener = new NsdManager.RegistrationListener() {
            public void onServiceRegistered(final NsdServiceInfo nsdServiceInfo) {
                Log.d(MdnsRegistrar.tag, "NSD Listener, Registered name : " + nsdServiceInfo);
            }

            public void onRegistrationFailed(final NsdServiceInfo nsdServiceInfo, final int n) {
                Log.d(MdnsRegistrar.tag, "NSD Listener, Registration Failed");
            }

            public void onServiceUnregistered(final NsdServiceInfo nsdServiceInfo) {
                Log.d(MdnsRegistrar.tag, "NSD Listener Service unregistered : " + nsdServiceInfo.getServiceName());
            }

            public void onUnregistrationFailed(final NsdServiceInfo nsdServiceInfo, final int n) {
            }
        });
        Log.v(MdnsRegistrar.tag, "Service registered successfully");
    }

    public synchronized void unregister() {
        Log.d(MdnsRegistrar.tag, "Unregister MDNS service");
        if (!this.isRegistered()) {
            Log.d(MdnsRegistrar.tag, "Service not running, probably already unregistered, or not started at all...");
            return;
        }
        try {
            // NsdManager throws IllegalArgumentException for a listener it does not know, for
            // example after a failed registration; the listener is cleared either way so a later
            // register() can run.
            this.nsdManager.unregisterService(this.registrationListener);
            Log.v(MdnsRegistrar.tag, "Service unregistered successfully");
        } catch (IllegalArgumentException ex) {
            Log.e(MdnsRegistrar.tag, "Error unregistering listener: " + ex.getMessage());
        }
        this.registrationListener = null;
    }
}

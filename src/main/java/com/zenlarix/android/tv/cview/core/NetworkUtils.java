/*
 * Lists the device's network interfaces with one address each, and tests whether a host name
 * resolves to a loopback or wildcard address. The listing skips loopback interfaces and interfaces
 * without addresses. If enumeration throws a SocketException, it is logged and the entries
 * gathered so far are returned. An unresolvable name makes isLocalHost return false.
 */
package com.zenlarix.android.tv.cview.core;

import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.toString();

    public static class InterfaceInfo {
        public String name;
        public String address;

        InterfaceInfo(String name, String address) {
            this.name = name;
            this.address = address;
        }

    }

    /**
     * For each interface, takes the first IPv4 address; if there is none, takes the last IPv6
     * address with its %scope suffix removed. For example, fe80::1%wlan0 followed by an IPv4
     * address gives the IPv4 address, while fe80::1%wlan0 alone gives fe80::1. The result is empty
     * when no interface qualifies.
     */
    public static List<InterfaceInfo> getNetworkInterfaces() {
        List<InterfaceInfo> info = new ArrayList<>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                String name = intf.getName();
                Log.v(TAG, "getNetworkInterfaces: name: " + name +
                        ", lo: " + intf.isLoopback() + ", has addresses: " + enumIpAddr.hasMoreElements());
                if (intf.isLoopback())
                    continue;
                if (!enumIpAddr.hasMoreElements()) {
                    continue;
                }
                // The address stays empty if every address string is empty, and the interface is
                // then still reported with that empty address.
                String address = "";
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress as = enumIpAddr.nextElement();
                    String addr = as.getHostAddress();
                    Log.v(TAG, "getNetworkInterfaces: name: " + name + ", address: " + addr);
                    if (addr.isEmpty())
                        continue;
                    // If this is IPv6 address, remember it, but wait for some IPv4
                    boolean isIpv6 = addr.indexOf(':') >= 0;
                    // A colon marks IPv6 text, since dotted IPv4 strings never contain one.
                    if (isIpv6) {
                        // remove %wlan at the end
                        int i = addr.indexOf('%');
                        if (i >= 0) {
                            addr = addr.substring(0, i);
                        }
                        address = addr;
                    } else {
                        address = addr;
                        // The break stops the scan at the first IPv4 address, so later addresses
                        // can neither replace it nor be replaced by IPv6 ones.
                        break;
                    }
                }
                // Report the IPv4 address, or the last IPv6 address if there is no IPv4
                info.add(new InterfaceInfo(name, address));
            }
        } catch (SocketException ex) {
            Log.e(TAG, "Failed to get network interfaces");
            ex.printStackTrace();
        }
        return info;
    }

    public static boolean isLocalHost(String host) {
        boolean ret = false;
        try {
            InetAddress addr = InetAddress.getByName(host);
            if (addr.isLoopbackAddress() || addr.isAnyLocalAddress()) {
                ret = true;
            }
        } catch (UnknownHostException e) {
        }
        return ret;
    }

}

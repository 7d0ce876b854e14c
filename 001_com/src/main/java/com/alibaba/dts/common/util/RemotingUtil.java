/*
 * Picks a local IPv4 address by scanning network interfaces in the order the platform lists them.
 * Interfaces that are down or loopback are skipped, as are IPv6 addresses.
 */
package com.alibaba.dts.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class RemotingUtil {

    /**
     * The first IPv4 address of an interface that is up and not a loopback, else 127.0.0.1.
     */
    public static String getLocalAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the machine has no interfaces, hence the
            // null check.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // fall back to the loopback address below
        }
        // Reached when no interface qualifies or when the scan throws, for example a
        // SocketException while querying an interface.
        return "127.0.0.1";
    }
}

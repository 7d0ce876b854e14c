/*
 * Works out this machine's IP address and node group once at class load and caches them, plus a
 * lazily read application name. The IP comes from the dpath.ip system property if set, else from
 * the local host address, else from a scan of network interfaces. The node group is then looked up
 * for that IP through IPManager. Errors during loading are logged, not thrown, so the getters can
 * return null.
 */
package com.alibaba.dts.shade.com.ali.dpath.util;

import com.alibaba.dts.shade.com.taobao.middleware.logger.Logger;
import com.taobao.vipserver.client.core.Host;
import com.taobao.vipserver.client.ipms.IPManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class HostUtil {
    private static final String PARAM_MARKING_PROJECT = "project.name";
    private final static String DPATH_IP = "dpath.ip";
    private static String ip;
    private static String nodeGroup;
    private static String appName;
    /**
     * Must stay above the static block: statics initialize in textual order, and the block logs
     * through this field.
     */
    private static Logger logger = DPathLogger.logger();

    static {
        try {
            // The IP has to be set first because getLocalGroup reads it through getIp().
            ip = getLocalIp();
            nodeGroup = getLocalGroup();
            // Retries the group lookup once, since getLocalGroup returns null on any failure.
            if (nodeGroup == null) {
                nodeGroup = getLocalGroup();
            }
            if (nodeGroup == null) {
                logger.error("DPath", "Failed to get machine group of current node.");
            }
        } catch (Throwable t) {
            logger.error("DPath", "Init ip&nodeGroup info failed.", t);
        }
    }

    public static String getIp() {
        return ip;
    }

    public static String getNodeGroup() {
        return nodeGroup;
    }

    public static String getAppName() {
        // Read once and cached; a missing or empty project.name becomes "unknown".
        if (appName == null) {
            appName = System.getProperty(PARAM_MARKING_PROJECT);
            if (StringUtil.isEmpty(appName)) {
                appName = "unknown";
            }
        }
        return appName;
    }

    private static String getLocalGroup() {
        String ip = getIp();
        String localGroup = null;
        try {
            Host host = IPManager.getHostByIpSynchronously(ip);
            if (null != host) {
                String nodeGroup = host.getNodeGroup();
                if (null != nodeGroup) {
                    localGroup = nodeGroup.trim();
                }
            }
        } catch (Throwable throwable) {
            logger.error("DPath", "get machine group failed", throwable);
            // Returns null instead of throwing, and a blank or missing group also yields null, so
            // callers see a single failure value.
            return null;
        }
        if (localGroup == null || localGroup.isEmpty()) {
            logger.warn("HSF", "machine group of current host [{}] is null", new Object[]{ip});
            return null;
        }
        return localGroup;
    }

    private static String getLocalIp() {
        try {
            // An explicit dpath.ip setting wins over any detected address.
            String ip = (String) System.getProperties().get(DPATH_IP);
            if (ip != null && !ip.isEmpty()) {
                return ip;
            }
            InetAddress inetAddress = InetAddress.getLocalHost();
            // A loopback, wildcard or link-local local-host address is rejected and the interfaces
            // are scanned instead; that scan may still return null.
            if (!isValidAddress(inetAddress)) {
                return getLocalhostByNetworkInterface();
            }
            return inetAddress.getHostAddress();
        } catch (Throwable throwable) {
            try {
                String candidatesHost = getLocalhostByNetworkInterface();
                if (candidatesHost != null) {
                    return candidatesHost;
                }
            } catch (Exception ignored) {
            }
            // Reached only when the lookup above threw and the interface scan found nothing or
            // threw as well.
            throw new RuntimeException("InetAddress java.net.InetAddress.getLocalHost() throws UnknownHostException", throwable);
        }
    }

    /**
     * 遍历网卡，返回第一个合理的IP。
     *
     * @return IP地址
     */
    private static String getLocalhostByNetworkInterface() throws SocketException {
        // Holds IPv6 addresses back, using one only when no IPv4 address qualifies; the first
        // valid IPv4 address is returned at once.
        List<String> candidatesHost = new ArrayList<String>();
        Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
        while (enumeration.hasMoreElements()) {
            NetworkInterface networkInterface = enumeration.nextElement();
            if ("docker0".equals(networkInterface.getName())) {
                continue;
            }
            if (!networkInterface.isUp()) {
                continue;
            }
            Enumeration<InetAddress> addrs = networkInterface.getInetAddresses();
            while (addrs.hasMoreElements()) {
                InetAddress address = addrs.nextElement();
                if (!isValidAddress(address)) {
                    continue;
                }
                if (address instanceof Inet6Address) {
                    candidatesHost.add(address.getHostAddress());
                    continue;
                }
                return address.getHostAddress();
            }
        }
        if (!candidatesHost.isEmpty()) {
            return candidatesHost.get(0);
        }
        // Null when no up interface other than docker0 has a valid address.
        return null;
    }

    public static boolean isValidAddress(InetAddress address) {
        return address != null
                && !address.isLoopbackAddress()
                && !address.isAnyLocalAddress()
                && !address.isLinkLocalAddress();
    }
}

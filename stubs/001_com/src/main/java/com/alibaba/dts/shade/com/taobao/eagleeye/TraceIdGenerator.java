package com.alibaba.dts.shade.com.taobao.eagleeye;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the tracing core's trace id generator: 8 hex digits of the IPv4 address (the local
 * one when none is given), the current time in milliseconds and a 4-digit sequence.
 */
public class TraceIdGenerator {
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    public static String generate(String ip) {
        if (ip == null || ip.isEmpty()) {
            ip = EagleEyeCoreUtils.getLocalAddress();
        }
        return hexIp(ip) + System.currentTimeMillis() + nextSequence();
    }

    private static String hexIp(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length == 4) {
            try {
                StringBuilder sb = new StringBuilder();
                for (String part : parts) {
                    sb.append(String.format("%02x", Integer.parseInt(part) & 0xff));
                }
                return sb.toString();
            } catch (NumberFormatException e) {
                // not IPv4: fall through
            }
        }
        return String.format("%08x", ip.hashCode());
    }

    private static int nextSequence() {
        return 1000 + (SEQUENCE.getAndIncrement() & Integer.MAX_VALUE) % 9000;
    }
}

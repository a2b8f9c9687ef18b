package com.privevik.mq.api.impl.utils;

import java.net.InetSocketAddress;

/**
 * 通用工具方法
 */
public final class MixUtil {

    private MixUtil() {
    }

    /**
     * True for null, or for a value whose string form is empty.
     */
    public static boolean isNullOrEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    /**
     * The "ip:port" form of a broker address.
     */
    public static String getInetSocketHostAndPort(InetSocketAddress address) {
        return address.getAddress().getHostAddress() + ":" + address.getPort();
    }
}

/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common;

/**
 * Process-wide constants and the name server's IPv6 switch.
 */
public class MixAll {
    public static final String RETRY_GROUP_TOPIC_PREFIX = "%RETRY%";
    private static volatile boolean ipv6 = false;

    public static String getRetryTopic(String consumerGroup) {
        return RETRY_GROUP_TOPIC_PREFIX + consumerGroup;
    }

    /**
     * True when the first name server address is an IPv6 address ("[::1]:9876" or more than one colon).
     */
    public static boolean nameSrvIsIPV6(String namesrvAddr) {
        if (namesrvAddr == null) {
            return false;
        }
        String first = namesrvAddr.split(";")[0].trim();
        return first.startsWith("[") || first.indexOf(':') != first.lastIndexOf(':');
    }

    public static void setIPV6() {
        ipv6 = true;
    }

    public static boolean isIPV6() {
        return ipv6;
    }
}

/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.protocol.heartbeat;

import java.util.HashSet;
import java.util.Set;

/**
 * A topic subscription: "*" (or empty) takes every tag, else tags separated by "||".
 */
public class SubscriptionData implements Comparable<SubscriptionData> {
    public static final String SUB_ALL = "*";
    private String topic;
    private String subString;
    private Set<String> tagsSet = new HashSet<String>();

    public SubscriptionData(String topic, String subString) {
        this.topic = topic;
        this.subString = subString;
    }

    public String getTopic() {
        return topic;
    }

    public String getSubString() {
        return subString;
    }

    public Set<String> getTagsSet() {
        return tagsSet;
    }

    /**
     * Whether a message with these tags matches the subscription.
     */
    public boolean matches(String tags) {
        return tagsSet.isEmpty() || (tags != null && tagsSet.contains(tags));
    }

    @Override
    public int compareTo(SubscriptionData o) {
        return (topic + "@" + subString).compareTo(o.topic + "@" + o.subString);
    }
}

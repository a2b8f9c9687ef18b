/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.filter;

import org.apache.rocketmq.common.protocol.heartbeat.SubscriptionData;

/**
 * Builds subscriptions from a tag expression.
 */
public class FilterAPI {

    public static SubscriptionData buildSubscriptionData(String consumerGroup, String topic, String subString)
            throws Exception {
        SubscriptionData subscriptionData = new SubscriptionData(topic, subString);
        if (subString == null || subString.trim().isEmpty() || SubscriptionData.SUB_ALL.equals(subString.trim())) {
            return new SubscriptionData(topic, SubscriptionData.SUB_ALL);
        }
        // Fills only the tag set; RocketMQ's FilterAPI also adds each tag's hash code to the code
        // set.
        for (String tag : subString.split("\\|\\|")) {
            if (!tag.trim().isEmpty()) {
                subscriptionData.getTagsSet().add(tag.trim());
            }
        }
        if (subscriptionData.getTagsSet().isEmpty()) {
            throw new Exception("subString split error: " + subString);
        }
        return subscriptionData;
    }
}

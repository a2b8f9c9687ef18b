/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.protocol.route;

import java.util.List;

import org.apache.rocketmq.remoting.protocol.RemotingSerializable;

/**
 * Where a topic's queues live: queue data per broker and the brokers' addresses.
 */
public class TopicRouteData extends RemotingSerializable {
    private String orderTopicConf;
    private List<QueueData> queueDatas;
    private List<BrokerData> brokerDatas;

    public TopicRouteData(List<QueueData> queueDatas, List<BrokerData> brokerDatas) {
        this.queueDatas = queueDatas;
        this.brokerDatas = brokerDatas;
    }

    public String getOrderTopicConf() {
        return orderTopicConf;
    }

    public void setOrderTopicConf(String orderTopicConf) {
        this.orderTopicConf = orderTopicConf;
    }

    public List<QueueData> getQueueDatas() {
        return queueDatas;
    }

    public List<BrokerData> getBrokerDatas() {
        return brokerDatas;
    }
}

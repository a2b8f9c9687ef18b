/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.protocol.body;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.rocketmq.common.protocol.route.BrokerData;
import org.apache.rocketmq.remoting.protocol.RemotingSerializable;

/**
 * The cluster's brokers: each broker name with the list of its broker data (the fork keeps a list
 * per name).
 */
public class ClusterInfo extends RemotingSerializable {
    private Map<String, List<BrokerData>> brokerAddrTable = new HashMap<String, List<BrokerData>>();

    public Map<String, List<BrokerData>> getBrokerAddrTable() {
        return brokerAddrTable;
    }
}

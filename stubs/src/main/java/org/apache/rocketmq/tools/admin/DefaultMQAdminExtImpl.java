/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.tools.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.rocketmq.client.QueryResult;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.impl.MQClientManager;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.admin.ConsumeStats;
import org.apache.rocketmq.common.admin.OffsetWrapper;
import org.apache.rocketmq.common.admin.RollbackStats;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.body.ClusterInfo;
import org.apache.rocketmq.common.protocol.route.BrokerData;
import org.apache.rocketmq.common.protocol.route.QueueData;
import org.apache.rocketmq.common.protocol.route.TopicRouteData;
import org.apache.rocketmq.remoting.exception.RemotingConnectException;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.standin.StandinBroker;

/**
 * The admin client's work, through the client instance of its client id: lookups, routes, the
 * cluster's brokers, a group's offsets and their reset by timestamp.
 */
public class DefaultMQAdminExtImpl {
    private final DefaultMQAdminExt defaultMQAdminExt;
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;
    private MQClientInstance mqClientInstance;

    public DefaultMQAdminExtImpl(DefaultMQAdminExt defaultMQAdminExt) {
        this.defaultMQAdminExt = defaultMQAdminExt;
    }

    /**
     * A second call while running does nothing, and a call after shutdown starts a new client
     * instance; the RocketMQ admin client instead throws MQClientException when start is called in
     * any state but CREATE_JUST.
     */
    public synchronized void start() throws MQClientException {
        if (serviceState != ServiceState.RUNNING) {
            mqClientInstance = MQClientManager.getInstance().getAndCreateMQClientInstance(defaultMQAdminExt);
            mqClientInstance.start();
            serviceState = ServiceState.RUNNING;
        }
    }

    public synchronized void shutdown() {
        if (serviceState == ServiceState.RUNNING) {
            mqClientInstance.shutdown();
            serviceState = ServiceState.SHUTDOWN_ALREADY;
        }
    }

    public MQClientInstance getMqClientInstance() {
        return mqClientInstance;
    }

    private MQClientInstance instance() throws MQClientException {
        if (serviceState != ServiceState.RUNNING) {
            throw new MQClientException(-1, "The admin service state not OK, " + serviceState);
        }
        return mqClientInstance;
    }

    public ClusterInfo examineBrokerClusterInfo() throws RemotingConnectException {
        if (serviceState != ServiceState.RUNNING) {
            throw new RemotingConnectException(String.valueOf(defaultMQAdminExt.getNamesrvAddr()));
        }
        HashMap<Long, String> addrs = new HashMap<Long, String>();
        addrs.put(0L, mqClientInstance.getBroker().getAddr());
        ClusterInfo clusterInfo = new ClusterInfo();
        clusterInfo.getBrokerAddrTable().put(StandinBroker.BROKER_NAME, new ArrayList<BrokerData>(Arrays.asList(
                new BrokerData(StandinBroker.CLUSTER_NAME, StandinBroker.BROKER_NAME, addrs))));
        return clusterInfo;
    }

    public TopicRouteData examineTopicRouteInfo(String topic)
            throws RemotingException, MQClientException, InterruptedException {
        // The timeout here is a fixed 3000 ms rather than the admin client's configured timeout.
        return instance().getMQClientAPIImpl().getTopicRouteInfoFromNameServer(topic, 3000);
    }

    /** The readable queues of the topic's route, in route order; an error when it has none. */
    private List<MessageQueue> queues(String topic) throws RemotingException, MQClientException, InterruptedException {
        List<MessageQueue> mqs = new ArrayList<MessageQueue>();
        for (QueueData qd : examineTopicRouteInfo(topic).getQueueDatas()) {
            for (int i = 0; i < qd.getReadQueueNums(); i++) {
                mqs.add(new MessageQueue(topic, qd.getBrokerName(), i));
            }
        }
        return mqs;
    }

    /** The group's committed offsets on the topic's queues, with each queue's max offset. */
    public ConsumeStats examineConsumeStats(String consumerGroup, String topic)
            throws RemotingException, MQClientException, InterruptedException {
        // Offsets are read straight from the in-process broker rather than requested from each
        // broker of the route.
        StandinBroker broker = instance().getBroker();
        ConsumeStats stats = new ConsumeStats();
        for (MessageQueue mq : queues(topic)) {
            long offset = broker.queryOffset(consumerGroup, topic, mq.getQueueId());
            if (offset >= 0) {
                stats.getOffsetTable().put(mq, new OffsetWrapper(broker.maxOffset(topic, mq.getQueueId()), offset));
            }
        }
        return stats;
    }

    public Map<String, String> fetchBrokerNameAndMessageStatus(String group, String storeAddr, String topic,
            int queueId, long queueOffset, boolean needQueryStatus) throws RemotingException, MQClientException {
        return instance().fetchBrokerNameAndMessageStatus(group, storeAddr, topic, queueId, queueOffset, needQueryStatus);
    }

    public MessageExt viewMessage(String msgId)
            throws RemotingException, MQBrokerException, InterruptedException, MQClientException {
        return instance().getMQAdminImpl().viewMessage(msgId);
    }

    public QueryResult queryMessage(String topic, String key, int maxNum, long begin, long end)
            throws MQClientException, InterruptedException {
        return instance().getMQAdminImpl().queryMessage(topic, key, maxNum, begin, end);
    }

    /**
     * Moves the group's offset on each queue of the topic to the first message stored at or after
     * the timestamp (the queue's end when there is none). Unless forced, an offset only moves back.
     */
    public List<RollbackStats> resetOffsetByTimestamp(String consumerGroup, String topic, long timestamp, boolean force)
            throws RemotingException, MQClientException, InterruptedException {
        StandinBroker broker = instance().getBroker();
        List<RollbackStats> result = new ArrayList<RollbackStats>();
        for (MessageQueue mq : queues(topic)) {
            int queueId = mq.getQueueId();
            long consumerOffset = broker.queryOffset(consumerGroup, topic, queueId);
            long timestampOffset = broker.searchOffset(topic, queueId, timestamp);
            long rollbackOffset = force || timestampOffset < consumerOffset ? timestampOffset : consumerOffset;
            if (rollbackOffset != consumerOffset) {
                broker.commitOffset(consumerGroup, topic, queueId, rollbackOffset);
            }
            result.add(new RollbackStats(mq.getBrokerName(), queueId, broker.maxOffset(topic, queueId), consumerOffset,
                    timestampOffset, rollbackOffset));
        }
        return result;
    }
}

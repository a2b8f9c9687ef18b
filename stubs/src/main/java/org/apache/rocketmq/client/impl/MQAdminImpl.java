/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl;

import java.net.UnknownHostException;
import java.util.List;
import org.apache.rocketmq.client.QueryResult;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.common.message.MessageDecoder;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.remoting.exception.RemotingConnectException;
import org.apache.rocketmq.remoting.exception.RemotingException;

/**
 * Message lookups: by offset msgId, and by key within a topic and a store time range.
 */
public class MQAdminImpl {
    private final MQClientInstance clientInstance;

    public MQAdminImpl(MQClientInstance clientInstance) {
        this.clientInstance = clientInstance;
    }

    /**
     * The message with this offset msgId, or null when the broker holds none.
     */
    public MessageExt viewMessage(String msgId)
            throws RemotingException, MQBrokerException, InterruptedException, MQClientException {
        try {
            return clientInstance.getBroker().viewMessage(MessageDecoder.decodeMessageId(msgId).getOffset());
        } catch (UnknownHostException e) {
            throw new MQClientException(-1, "message id illegal: " + msgId, e);
        }
    }

    /**
     * At most maxNum of the newest messages whose keys hold key, oldest first.
     */
    public QueryResult queryMessage(String topic, String key, int maxNum, long begin, long end)
            throws MQClientException, InterruptedException {
        try {
            List<MessageExt> found = clientInstance.getBroker().queryMessage(topic, key, maxNum, begin, end);
            return new QueryResult(System.currentTimeMillis(), found);
        } catch (RemotingConnectException e) {
            throw new MQClientException(-1, "query message failed: " + e.getMessage(), e);
        }
    }
}

/*
 * Static converters between RocketMQ message and queue types and this API's MQMessageExt, MQResult
 * and MQMessageQueue beans, in both directions. Single-message converters copy field by field and
 * return null for null input. List converters build new lists. The message-list converters return
 * null rather than an empty list for empty input, while the queue converters return an empty
 * collection, so callers must handle both. Builders of MQResult lists also mark each message
 * TO_CONSUME.
 */
package com.privevik.mq.api.V1.impl.utils;

import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQMessageQueue;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.bean.MessageStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;

public class MessageUtils {
    /**
     * Passes no queue, so the broker name on the result stays unset.
     */
    public static MQMessageExt convertToMQMessageExt(MessageExt rawMessage) {
        return convertToMQMessageExt(rawMessage, null);
    }

    /**
     * Copies id, body, hosts, timestamps, offsets, reconsume count and properties, and maps the
     * topic to sourceName.
     */
    public static MQMessageExt convertToMQMessageExt(MessageExt rawMessage, MessageQueue mq) {
        if (rawMessage != null) {
            MQMessageExt msg = new MQMessageExt();
            msg.setMessageID(rawMessage.getMsgId());
            msg.setBody(rawMessage.getBody());
            msg.setBornHost(rawMessage.getBornHost());
            msg.setBornTimestamp(rawMessage.getBornTimestamp());
            msg.setCommitLogOffset(rawMessage.getCommitLogOffset());
            msg.setQueueId(rawMessage.getQueueId());
            msg.setQueueOffset(rawMessage.getQueueOffset());
            msg.setReconsumeTimes(rawMessage.getReconsumeTimes());
            msg.setStoreHost(rawMessage.getStoreHost());
            msg.setStoreTimestamp(rawMessage.getStoreTimestamp());
            // Null keys or tags become "", so readers of the bean get a non-null string.
            msg.setKey(rawMessage.getKeys() == null ? "" : rawMessage.getKeys());
            msg.setTag(rawMessage.getTags() == null ? "" : rawMessage.getTags());
            msg.setSourceName(rawMessage.getTopic());
            msg.setProperties(rawMessage.getProperties());
            // Broker name comes only from the queue, because the raw message is not read for it
            // here.
            if (mq != null) {
                msg.setBrokerName(mq.getBrokerName());
            }
            return msg;
        }
        return null;
    }

    /**
     * Reverse mapping: sourceName becomes the topic. Key, tag and broker name are not set on the
     * result.
     */
    public static MessageExt convertToExt(MQMessageExt rawMessage) {
        if (rawMessage != null) {
            MessageExt msg = new MessageExt();
            msg.setMsgId(rawMessage.getMessageID());
            msg.setBody(rawMessage.getBody());
            msg.setBornHost(rawMessage.getBornHost());
            msg.setBornTimestamp(rawMessage.getBornTimestamp());
            msg.setCommitLogOffset(rawMessage.getCommitLogOffset());
            msg.setQueueId(rawMessage.getQueueId());
            msg.setQueueOffset(rawMessage.getQueueOffset());
            msg.setReconsumeTimes(rawMessage.getReconsumeTimes());
            msg.setStoreHost(rawMessage.getStoreHost());
            msg.setStoreTimestamp(rawMessage.getStoreTimestamp());
            msg.setTopic(rawMessage.getSourceName());
            msg.setProperties(rawMessage.getProperties());
            return msg;
        }
        return null;
    }

    /**
     * Collects the message held by each result, in order. An empty list returns null, and the list
     * itself must not be null.
     */
    public static List<MQMessageExt> convertToExtList(List<MQResult> mqResultList) {
        if (!mqResultList.isEmpty()) {
            List<MQMessageExt> mqExtList = new ArrayList<>();
            for (MQResult result : mqResultList) {
                mqExtList.add(result.getMessage());
            }
            return mqExtList;
        }
        return null;
    }

    /**
     * Converts each message without a queue. An empty input gives null, not an empty list.
     */
    public static List<MQMessageExt> convertToMQExtList(List<MessageExt> msgs) {
        if (!msgs.isEmpty()) {
            List<MQMessageExt> mqExtList = new ArrayList<>();
            for (MessageExt msg : msgs) {
                mqExtList.add(MessageUtils.convertToMQMessageExt(msg));
            }
            return mqExtList;
        }
        return null;
    }

    /**
     * 转化
     */
    public static List<MQResult> convertMsgs(List<MessageExt> msgs) {
        // Wraps each message in a new MQResult. For example, two messages give two results in the
        // same order, and an empty list gives null.
        if (msgs.size() != 0) {
            List<MQResult> mqList = new ArrayList<>();
            for (MessageExt msg : msgs) {
                MQResult mqresult = new MQResult();
                mqresult.setMessage(MessageUtils.convertToMQMessageExt(msg));
                // Status is set through getMessage(), which relies on each list element being
                // non-null so that the conversion returns a bean.
                mqresult.getMessage().setConsumerStatus(MessageStatus.TO_CONSUME);
                mqList.add(mqresult);
            }
            return mqList;
        }
        return null;
    }

    /**
     * Builds the same results as convertMsgs. No queue is passed, so the broker name stays unset.
     */
    public static List<MQResult> convertMsgsAndQueue(List<MessageExt> msgs) {
        if (msgs.size() != 0) {
            List<MQResult> mqList = new ArrayList<>();
            for (MessageExt msg : msgs) {
                MQResult mqresult = new MQResult();
                mqresult.setMessage(MessageUtils.convertToMQMessageExt(msg));
                mqresult.getMessage().setConsumerStatus(MessageStatus.TO_CONSUME);
                mqList.add(mqresult);
            }
            return mqList;
        }
        return null;
    }

    /**
     * Copies topic, queue id and broker name into a new bean. The reverse method below does the
     * same the other way.
     */
    public static MQMessageQueue convertMessageQueue(MessageQueue queue) {
        MQMessageQueue messageQueue = new MQMessageQueue();
        messageQueue.setTopic(queue.getTopic());
        messageQueue.setQueueId(queue.getQueueId());
        messageQueue.setBrokerName(queue.getBrokerName());
        return messageQueue;
    }

    public static MessageQueue convertMQMessageQueue(MQMessageQueue queue) {
        MessageQueue messageQueue = new MessageQueue();
        messageQueue.setTopic(queue.getTopic());
        messageQueue.setQueueId(queue.getQueueId());
        messageQueue.setBrokerName(queue.getBrokerName());
        return messageQueue;
    }

    /**
     * Unlike the message converters, an empty input returns an empty list, not null.
     */
    public static List<MQMessageQueue> convertMessageQueueList(List<MessageQueue> messageQueueList) {
        List<MQMessageQueue> mqMessageQueueList = new ArrayList<>();
        for (MessageQueue messageQueue : messageQueueList) {
            mqMessageQueueList.add(MessageUtils.convertMessageQueue(messageQueue));
        }
        return mqMessageQueueList;
    }

    /**
     * Converted queues go into a new HashSet, and an empty set gives an empty set.
     */
    public static Set<MQMessageQueue> convertMessageQueueSet(Set<MessageQueue> messageQueueSet) {
        Set<MQMessageQueue> mqMessageQueueSet = new HashSet<>();
        for (MessageQueue messageQueue : messageQueueSet) {
            mqMessageQueueSet.add(MessageUtils.convertMessageQueue(messageQueue));
        }
        return mqMessageQueueSet;
    }

    /**
     * Every message receives the broker name of mq. An empty list gives null.
     */
    public static List<MQMessageExt> convertToMQExtList(List<MessageExt> msgs, MessageQueue mq) {
        if (msgs.size() != 0) {
            List<MQMessageExt> mqList = new ArrayList<>();
            for (MessageExt msg : msgs) {
                mqList.add(MessageUtils.convertToMQMessageExt(msg, mq));
            }
            return mqList;
        }
        return null;
    }
}

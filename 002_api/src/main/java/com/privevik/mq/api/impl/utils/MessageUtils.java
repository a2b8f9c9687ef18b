/*
 * Converts between RocketMQ client types and this library's own MQ bean types, in both directions,
 * for messages, message lists, queues, send results and send statuses. The single-item converters
 * are the building blocks: the list and set helpers loop over them, and the MQResult helpers also
 * mark each message as CONSUMING. A broker name comes from a MessageQueue or from an explicit
 * string. Broker addresses are read from a message's store host or a message ID and formatted by
 * MixUtil.
 */
package com.privevik.mq.api.impl.utils;

import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageId;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.privevik.mq.api.bean.MQMessage;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQMessageQueue;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.bean.MQSendResult;
import com.privevik.mq.api.bean.MQSendStatus;
import com.privevik.mq.api.bean.MessageStatus;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * mq消息辅助类
 *
 * @Title: MessageUtils.java
 * @Package: com.privevik.mq.api.impl.utils
 */
public class MessageUtils {

    /**
     * Passes no queue, so the broker name is never set by this overload.
     */
    public static MQMessageExt convertToMQMessageExt(MessageExt rawMessage) {

        return MessageUtils.convertToMQMessageExt(rawMessage, null);
    }

    public static MQMessageExt convertToMQMessageExt(MessageExt rawMessage, MessageQueue mq) {
        // A null queue gives a null broker name, which leaves the message's broker name untouched.
        return MessageUtils.convertToMQMessageExtUseBrokerName(rawMessage, mq != null ? mq.getBrokerName() : null);
    }

    public static MQMessageExt convertToMQMessageExtUseBrokerName(MessageExt rawMessage,
                                                                  String brokerName) {
        // Null in gives null out; every other field is copied as it is.
        if (rawMessage == null) {
            return null;
        }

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
        // Null keys and tags become empty strings, so callers of the result need not check them
        // for null.
        msg.setKey(rawMessage.getKeys() == null ? "" : rawMessage.getKeys());
        msg.setTag(rawMessage.getTags() == null ? "" : rawMessage.getTags());
        msg.setSourceName(rawMessage.getTopic());
        msg.setProperties(rawMessage.getProperties());
        // The broker name is set only when known, so a null keeps the MQMessageExt default.
        if (brokerName != null) {
            msg.setBrokerName(brokerName);
        }

        return msg;
    }

    /**
     * Reverse of convertToMQMessageExtUseBrokerName. The key, tag, broker name and consumer status
     * fields of the MQMessageExt are not set directly on the result.
     */
    public static MessageExt convertToExt(MQMessageExt rawMessage) {
        if (rawMessage == null) {
            return null;
        }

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

    public static List<MQMessageExt> convertToExtList(List<MQResult> mqResultList) {
        // An empty list returns null, not an empty list, and a null list throws
        // NullPointerException.
        if (mqResultList.isEmpty() == false) {
            List<MQMessageExt> mqExtList = new ArrayList<MQMessageExt>();
            for (MQResult result : mqResultList) {
                mqExtList.add(result.getMessage());
            }
            return mqExtList;
        } else {
            return null;
        }
    }

    public static List<MQMessageExt> convertToMQExtList(List<MessageExt> msgs) {

        if (msgs.isEmpty() == false) {
            List<MQMessageExt> mqExtList = new ArrayList<MQMessageExt>();
            for (MessageExt msg : msgs) {
                // Uses the overload without a queue, so none of the converted messages gets a
                // broker name.
                mqExtList.add(convertToMQMessageExt(msg));
            }
            return mqExtList;
        } else {
            return null;
        }
    }

    public static List<MQResult> convertMsgs(List<MessageExt> msgs) {

        // Same rule as the other list helpers: an empty input gives null.
        if (msgs.size() != 0) {
            List<MQResult> mqList = new ArrayList<MQResult>();
            for (MessageExt msg : msgs) {
                MQResult mqresult = new MQResult();
                mqresult.setMessage(MessageUtils.convertToMQMessageExt(msg));
                // Each wrapped message starts in CONSUMING status.
                mqresult.getMessage().setConsumerStatus(MessageStatus.CONSUMING);
                mqList.add(mqresult);
            }
            return mqList;
        } else {
            return null;
        }
    }

    /**
     * Same as convertMsgs, except that every message takes its broker name from mq, and a null mq
     * leaves it unset.
     */
    public static List<MQResult> convertMsgsAndQueue(List<MessageExt> msgs, MessageQueue mq) {

        if (msgs.size() != 0) {
            List<MQResult> mqList = new ArrayList<MQResult>();
            for (MessageExt msg : msgs) {
                MQResult mqresult = new MQResult();
                mqresult.setMessage(MessageUtils.convertToMQMessageExt(msg, mq));
                mqresult.getMessage().setConsumerStatus(MessageStatus.CONSUMING);
                mqList.add(mqresult);
            }
            return mqList;
        } else {
            return null;
        }
    }

    /**
     * Copies topic, queue ID and broker name; a null queue throws NullPointerException.
     */
    public static MQMessageQueue convertMessageQueue(MessageQueue queue) {
        MQMessageQueue messageQueue = new MQMessageQueue();
        messageQueue.setTopic(queue.getTopic());
        messageQueue.setQueueId(queue.getQueueId());
        messageQueue.setBrokerName(queue.getBrokerName());
        return messageQueue;
    }

    /**
     * Inverse of convertMessageQueue, copying the same three fields back.
     */
    public static MessageQueue convertMQMessageQueue(MQMessageQueue queue) {
        MessageQueue messageQueue = new MessageQueue();
        messageQueue.setTopic(queue.getTopic());
        messageQueue.setQueueId(queue.getQueueId());
        messageQueue.setBrokerName(queue.getBrokerName());
        return messageQueue;
    }

    /**
     * Unlike the message-list helpers, an empty input gives an empty list rather than null.
     */
    public static List<MQMessageQueue> convertMessageQueueList(List<MessageQueue> messageQueueList) {
        List<MQMessageQueue> mqMessageQueueList = new ArrayList<MQMessageQueue>();
        for (MessageQueue messageQueue : messageQueueList) {
            mqMessageQueueList.add(convertMessageQueue(messageQueue));
        }
        return mqMessageQueueList;
    }

    public static Set<MQMessageQueue> convertMessageQueueSet(Set<MessageQueue> messageQueueSet) {
        // The result is a HashSet, so whether two converted queues merge depends on
        // MQMessageQueue's equals and hashCode.
        Set<MQMessageQueue> mqMessageQueueSet = new HashSet<MQMessageQueue>();
        for (MessageQueue messageQueue : messageQueueSet) {
            mqMessageQueueSet.add(convertMessageQueue(messageQueue));
        }
        return mqMessageQueueSet;
    }


    public static List<MQMessageExt> convertToMQExtList(List<MessageExt> msgs, MessageQueue mq) {

        // An empty input gives null, matching convertMsgs.
        if (msgs.size() != 0) {
            List<MQMessageExt> mqList = new ArrayList<MQMessageExt>();
            for (MessageExt msg : msgs) {

                mqList.add(convertToMQMessageExt(msg, mq));
            }
            return mqList;
        } else {
            return null;
        }

    }

    /**
     * The same broker name string is applied to every message, for example all messages pulled
     * from one broker.
     */
    public static List<MQMessageExt> convertToMQExtList(List<MessageExt> msgs, String brokerName) {

        if (msgs.size() != 0) {
            List<MQMessageExt> mqList = new ArrayList<MQMessageExt>();
            for (MessageExt msg : msgs) {

                mqList.add(convertToMQMessageExtUseBrokerName(msg, brokerName));
            }
            return mqList;
        } else {
            return null;
        }
    }


    /**
     * Only non-null fields are copied, so any absent field keeps the Message default. The delay
     * level is copied only when positive, so a level of 0 or below sets no delay.
     */
    public static Message convertMQMessage(MQMessage message) {
        Message msg = new Message();
        if (message.getSourceName() != null)
            msg.setTopic(message.getSourceName());

        if (message.getKey() != null)
            msg.setKeys(message.getKey());
        if (message.getTag() != null)
            msg.setTags(message.getTag());
        if (message.getBody() != null)
            msg.setBody(message.getBody());
        if (message.getDelayTimeLevel() > 0)
            msg.setDelayTimeLevel(message.getDelayTimeLevel());

        return msg;

    }


    /**
     * Maps each listed status to the enum constant of the same name; null and any status not
     * listed give null.
     */
    public static MQSendStatus convertMQSendStatus(SendStatus sendStatus) {

        if (sendStatus == null) {
            return null;
        }

        switch (sendStatus) {
            case SEND_OK:
                return MQSendStatus.SEND_OK;
            case FLUSH_DISK_TIMEOUT:
                return MQSendStatus.FLUSH_DISK_TIMEOUT;
            case FLUSH_SLAVE_TIMEOUT:
                return MQSendStatus.FLUSH_SLAVE_TIMEOUT;
            case SLAVE_NOT_AVAILABLE:
                return MQSendStatus.SLAVE_NOT_AVAILABLE;
            default:
                break;
        }

        return null;
    }

    /**
     * Each field is copied only when present, so missing values keep the MQSendResult defaults. A
     * null sendResult throws NullPointerException.
     */
    public static MQSendResult convertMQSendResult(SendResult sendResult) {
        MQSendResult mqSendResult = new MQSendResult();
        if (sendResult.getMsgId() != null)
            mqSendResult.setMessageID(sendResult.getMsgId());
        if (sendResult.getMessageQueue() != null)
            mqSendResult.setMessageQueue(convertMessageQueue(sendResult.getMessageQueue()));

        // The queue offset is copied only when greater than 0, so an offset of 0 leaves the
        // default in place.
        if (sendResult.getQueueOffset() > 0)
            mqSendResult.setQueueOffset(sendResult.getQueueOffset());
        if (sendResult.getSendStatus() != null)
            mqSendResult.setSendStatus(convertMQSendStatus(sendResult.getSendStatus()));
        if (sendResult.getTransactionId() != null)
            mqSendResult.setTransactionID(sendResult.getTransactionId());

        return mqSendResult;
    }


    /**
     * Casts the store host to InetSocketAddress, so a host of any other SocketAddress type throws
     * ClassCastException.
     */
    public static String getBrokerAddrFromMessage(MQMessageExt msg) {

        return MixUtil.getInetSocketHostAndPort((InetSocketAddress) msg.getStoreHost());
    }

    /**
     * Same cast as getBrokerAddrFromMessage, applied to the address held in a decoded message ID.
     */
    public static String getBrokerAddrFromMsgId(MessageId messageId) {
        return MixUtil.getInetSocketHostAndPort((InetSocketAddress) messageId.getAddress());
    }

}

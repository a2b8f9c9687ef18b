/*
 * Converts messages and queues in both directions between RocketMQ types and this API's own beans.
 * The message converters copy field by field, and the list forms call the single-message
 * converters once per element. Broker names come only from a MessageQueue passed in alongside the
 * message. Most list converters return null for an empty list rather than an empty one, so callers
 * must check for null; the queue list and set converters return empty collections instead.
 */
package com.privevik.mq.api.V1.impl.utils;

import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQMessageQueue;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.bean.MessageStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @ClassName: MessageUtils
 * @Description: 消息工具类
 */
public class MessageUtils {

    /**
     * Converts without a queue, so the broker name is left unset.
     */
    public static MQMessageExt convertToMQMessageExt(MessageExt rawMessage){
        return convertToMQMessageExt(rawMessage, null);
    }

    /**
     * A null message gives null; keys and tags default to an empty string when absent, and the
     * topic is stored as the source name.
     */
    public static MQMessageExt convertToMQMessageExt(MessageExt rawMessage, MessageQueue mq){
        if(rawMessage != null){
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
            msg.setKey(rawMessage.getKeys() == null ? "" : rawMessage.getKeys());
            msg.setTag(rawMessage.getTags() == null ? "" : rawMessage.getTags());
            msg.setSourceName(rawMessage.getTopic());
            msg.setProperties(rawMessage.getProperties());
            // Only a supplied queue fills in the broker name; the message itself does not carry it
            // here.
            if(mq != null){
                msg.setBrokerName(mq.getBrokerName());
            }

            return msg;
        }
        return null;
    }

    /**
     * The reverse mapping; key, tag, broker name and consumer status are not set as separate
     * fields, and only the properties map is passed across. The source name becomes the topic.
     */
    public static MessageExt convertToExt(MQMessageExt rawMessage){
        if(rawMessage != null){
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
     * Pulls out the message held by each result. An empty list gives null.
     */
    public static List<MQMessageExt> convertToExtList(List<MQResult> mqResultList){
        if(!mqResultList.isEmpty()){
            List<MQMessageExt> mqExtList = new ArrayList<>();
            for(MQResult result : mqResultList){
                mqExtList.add(result.getMessage());
            }
            return mqExtList;
        }
        return null;
    }

    /**
     * Each element is converted without a queue. An empty list gives null.
     */
    public static List<MQMessageExt> convertToMQExtList(List<MessageExt> msgs){
        if(!msgs.isEmpty()){
            List<MQMessageExt> mqExtList = new ArrayList<>();
            for(MessageExt msg : msgs){
                mqExtList.add(convertToMQMessageExt(msg));
            }
            return mqExtList;
        }
        return null;
    }

    /**
     * 将MessageExt转成MQResult
     * @param msgs MessageExt
     * @return
     */
    public static List<MQResult> convertMsgs(List<MessageExt> msgs){
        // Each message becomes a new MQResult whose message is marked TO_CONSUME. An empty input
        // gives null.
        if(msgs.size() != 0){
            List<MQResult> mqList = new ArrayList<>();
            for(MessageExt msg:msgs){
                MQResult mqresult = new MQResult();
                mqresult.setMessage(convertToMQMessageExt(msg));
                // The status is set after conversion because convertToMQMessageExt does not set
                // it.
                mqresult.getMessage().setConsumerStatus(MessageStatus.TO_CONSUME);
                mqList.add(mqresult);
            }
            return mqList;
        }
        return null;
    }

    /**
     * 将MessageExt转成MQResult
     * @param msgs MessageExt
     * @return
     */
    public static List<MQResult> convertMsgsAndQueue(List<MessageExt> msgs){
        // Builds results the same way as convertMsgs: no queue is used, so broker names stay unset
        // and each message is marked TO_CONSUME.
        if(msgs.size() != 0){
            List<MQResult> mqList = new ArrayList<>();
            for(MessageExt msg:msgs){
                MQResult mqresult = new MQResult();
                mqresult.setMessage(convertToMQMessageExt(msg));
                mqresult.getMessage().setConsumerStatus(MessageStatus.TO_CONSUME);
                mqList.add(mqresult);
            }
            return mqList;
        }
        return null;
    }

    /**
     * 将MessageQueue转成MQMessageQueue
     * @param queue MessageQueue
     * @return
     */
    public static MQMessageQueue convertMessageQueue(MessageQueue queue){
        // Copies topic, queue id and broker name into a new bean.
        MQMessageQueue messageQueue = new MQMessageQueue();
        messageQueue.setTopic(queue.getTopic());
        messageQueue.setQueueId(queue.getQueueId());
        messageQueue.setBrokerName(queue.getBrokerName());
        return messageQueue;
    }

    /**
     * 将MQMessageQueue转成MessageQueue
     * @param queue MQMessageQueue
     * @return
     */
    public static MessageQueue convertMQMessageQueue(MQMessageQueue queue){
    	// Copies the same three fields back into a new RocketMQ queue.
    	MessageQueue messageQueue = new MessageQueue();
        messageQueue.setTopic(queue.getTopic());
        messageQueue.setQueueId(queue.getQueueId());
        messageQueue.setBrokerName(queue.getBrokerName());
         return messageQueue;
    }

    /**
     * 将MessageQueue转成MQMessageQueue
     * @param messageQueueList MessageQueue
     * @return
     */
    public static List<MQMessageQueue> convertMessageQueueList(List<MessageQueue> messageQueueList){
        // Unlike the message list converters, an empty input gives an empty list, not null.
        List<MQMessageQueue> mqMessageQueueList = new ArrayList<>();
        for(MessageQueue messageQueue : messageQueueList){
            mqMessageQueueList.add(convertMessageQueue(messageQueue));
        }
        return mqMessageQueueList;
    }


    /**
     * 将MessageQueue转成MQMessageQueue
     * @param messageQueueSet MessageQueue
     * @return
     */
    public static Set<MQMessageQueue> convertMessageQueueSet(Set<MessageQueue> messageQueueSet){
    	// Collects the converted queues into a new HashSet, so any duplicate handling depends on
    	// MQMessageQueue equality.
    	Set<MQMessageQueue> mqMessageQueueSet = new HashSet<>();
        for(MessageQueue messageQueue : messageQueueSet){
            mqMessageQueueSet.add(convertMessageQueue(messageQueue));
        }
        return mqMessageQueueSet;
    }

    /**
     * 将List<MessageExt>转成List<MQMessageExt>
     * @param msgs MessageExt
     * @return
     */
    public static List<MQMessageExt> convertToMQExtList(List<MessageExt> msgs,MessageQueue mq){
        // Passes the same queue to every message, so all of them get its broker name. An empty
        // list gives null.
        if(msgs.size() != 0){
            List<MQMessageExt> mqList = new ArrayList<>();
            for(MessageExt msg:msgs){
                mqList.add(convertToMQMessageExt(msg,mq));
            }
            return mqList;
        }
        return null;
    }
}

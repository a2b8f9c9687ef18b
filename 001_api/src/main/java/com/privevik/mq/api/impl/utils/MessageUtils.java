/*
 * Converts between this library's beans and RocketMQ client types, in both directions: single
 * messages, message lists, queues, send status and send results. Every list helper reuses the
 * single-message converters. Those converters share convertToMQMessageExtUseBrokerName, which lets
 * a caller-supplied broker name replace the one carried by the raw message. List helpers return
 * null instead of an empty list, and they call a method on the list before looping, so a null list
 * raises NullPointerException.
 */
package com.privevik.mq.api.impl.utils;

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

import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageId;
import org.apache.rocketmq.common.message.MessageQueue;

/*
消息转换类，负责组件库和rocketmq接口消息体的转化
*/
public class MessageUtils {

    /**
    * 将rocketmq接口消息类型MessageExt转化为组件库的MQMessageExt
    */
	public static MQMessageExt convertToMQMessageExt(MessageExt rawMessage) {

        // Passing a null queue means the broker name comes only from the raw message.
        return convertToMQMessageExt(rawMessage, null);

    }

    public static MQMessageExt convertToMQMessageExt(MessageExt rawMessage, MessageQueue mq) {

        // A null queue yields a null broker name, and the raw message's own broker name is then
        // kept.
        return convertToMQMessageExtUseBrokerName(rawMessage, mq != null ?  mq.getBrokerName() : null);

    }

    public static MQMessageExt convertToMQMessageExtUseBrokerName(
            MessageExt rawMessage, String brokerName
    ) {

        // A null message converts to null rather than throwing.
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

            // Missing keys or tags become "" so readers of MQMessageExt get no null from these two
            // fields.
            msg.setKey(rawMessage.getKeys() == null ? "" : rawMessage.getKeys());

            msg.setTag(rawMessage.getTags() == null ? "" : rawMessage.getTags());

            msg.setSourceName(rawMessage.getTopic());

            msg.setProperties(rawMessage.getProperties());

            // The broker name is first copied from the raw message and then replaced by any
            // non-null argument; for example, raw "b1" with argument "b2" gives "b2", while
            // argument null keeps "b1".
            msg.setBrokerName(rawMessage.getBrokerName());

            if (brokerName != null) {
                msg.setBrokerName(brokerName);
            }

            return msg;

        } else {

            return null;

        }

    }

	/**
	 * 将组件库的MQMessageExt转化为rocketmq接口消息体MessageExt
	 */
	public static MessageExt convertToExt(MQMessageExt rawMessage) {

        // A null input returns null. Keys, tags and broker name get no setter call here; in
        // RocketMQ, keys and tags are held in the properties map copied below.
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

        } else {

            return null;

        }

    }
	
	/**
	* 将消息类型MQResult的集合转化为组件库接口数据类型MQMessageExt的集合
	*/
    public static List<MQMessageExt> convertToExtList(List<MQResult> mqResultList) {

        // An empty list yields null, not an empty list, so callers must check for null.
        if(!mqResultList.isEmpty()) {

            List<MQMessageExt> mqExtList = new ArrayList<MQMessageExt>();

            for (MQResult result : mqResultList) {

                // Each result's existing message is taken as is, with no further conversion.
                mqExtList.add(result.getMessage());

            }

            return mqExtList;

        } else {

            return null;

        }

    }

    /**
    * 将消息类型MessageExt的集合转化为消息类型MQMessageExt的集合
    */
    public static List<MQMessageExt> convertToMQExtList(List<MessageExt> msgs) {

        // An empty list gives null; each element goes through the single-message converter, which
        // keeps the raw message's broker name.
        if (!msgs.isEmpty()) {

            List<MQMessageExt> mqExtList = new ArrayList<MQMessageExt>();

            for (MessageExt msg : msgs) {

                mqExtList.add(convertToMQMessageExt(msg));

            }

            return mqExtList;

        } else {

            return null;

        }

    }

	/**
	* 将消息类型MessageExt的集合转化为消息类型MQResult的集合
	*/
    public static List<MQResult> convertMsgs(List<MessageExt> msgs) {

        // Each converted message is marked CONSUMING as it is wrapped, so every returned result
        // starts in that state.
        if (msgs.size() != 0) {

            List<MQResult> mqList = new ArrayList<MQResult>();

            for (MessageExt msg : msgs) {

                MQResult mqresult = new MQResult();

                mqresult.setMessage(convertToMQMessageExt(msg));

                mqresult.getMessage().setConsumerStatus(MessageStatus.CONSUMING);

                mqList.add(mqresult);

            }

            return mqList;

        } else {

            return null;

        }

    }

    /**
     * Same as convertMsgs, except that the broker name comes from mq whenever mq is non-null.
     */
    public static List<MQResult> convertMsgsAndQueue(List<MessageExt> msgs, MessageQueue mq) {

        if (msgs.size() != 0) {

            List<MQResult> mqList = new ArrayList<MQResult>();

            for (MessageExt msg : msgs) {

                MQResult mqresult = new MQResult();

                mqresult.setMessage(convertToMQMessageExt(msg, mq));

                mqresult.getMessage().setConsumerStatus(MessageStatus.CONSUMING);

                mqList.add(mqresult);

            }

            return mqList;

        } else {

            return null;

        }

    }


    /**
    * 将rocketmq接口消息类型MessageQueue转化为组件库的MQMessageQueue
    */
    public static MQMessageQueue convertMessageQueue(MessageQueue queue){

        // Copies topic, queue ID and broker name; the queue must be non-null.
        MQMessageQueue messageQueue=new MQMessageQueue();

        messageQueue.setTopic(queue.getTopic());

        messageQueue.setQueueId(queue.getQueueId());

        messageQueue.setBrokerName(queue.getBrokerName());

        return messageQueue;
    }

    /**
    * 将组件库消息类型MQMessageQueue转化为rocketmq接口的MessageQueue
    */
    public static MessageQueue convertMQMessageQueue(MQMessageQueue queue){

        // The reverse of convertMessageQueue, copying the same three fields back into a RocketMQ
        // MessageQueue.
        MessageQueue messageQueue=new MessageQueue();

        messageQueue.setTopic(queue.getTopic());

        messageQueue.setQueueId(queue.getQueueId());

        messageQueue.setBrokerName(queue.getBrokerName());

        return messageQueue;
    }

    /**
    * 将rocketmq接口消息类型MessageQueue的集合转化为组件库的MQMessageQueue集合
    */
    public static List<MQMessageQueue> convertMessageQueueList(List<MessageQueue> messageQueueList){

        // Keeps the input order and size; an empty input gives an empty list here, not null.
        List<MQMessageQueue> mqMessageQueueList=new ArrayList<MQMessageQueue>();

        for(MessageQueue messageQueue:messageQueueList){

            mqMessageQueueList.add(convertMessageQueue(messageQueue));

        }

        return mqMessageQueueList;
    }

    /**
    * 将rocketmq接口消息类型MessageQueue的集合转化为组件库的MQMessageQueue集合
    */
    public static Set<MQMessageQueue> convertMessageQueueSet(Set<MessageQueue> messageQueueSet){

        // The result is a HashSet, so any converted queues that compare equal end up as a single
        // entry.
        Set<MQMessageQueue> mqMessageQueueSet=new HashSet<MQMessageQueue>();

        for(MessageQueue messageQueue:messageQueueSet){

            mqMessageQueueSet.add(convertMessageQueue(messageQueue));

        }

        return mqMessageQueueSet;

    }


    /**
     * List form of the queue-aware converter; an empty list gives null.
     */
    public static List<MQMessageExt> convertToMQExtList(List<MessageExt> msgs, MessageQueue mq) {

        if(msgs.size()!=0){

            List<MQMessageExt> mqList=new ArrayList<MQMessageExt>();

            for(MessageExt msg:msgs){

                mqList.add(convertToMQMessageExt(msg, mq));

            }

            return mqList;

        } else {

            return null;

        }

    }

    /**
     * Applies one explicit broker name to every message; a null name keeps each message's own
     * broker name.
     */
    public static List<MQMessageExt> convertToMQExtList(List<MessageExt> msgs, String brokerName) {

        if(msgs.size()!=0){

            List<MQMessageExt> mqList=new ArrayList<MQMessageExt>();

            for(MessageExt msg:msgs){

                mqList.add(convertToMQMessageExtUseBrokerName(msg, brokerName));

            }

            return mqList;

        } else {

            return null;

        }

    }
    /**
     * 将组件库提供的发送的MQMessage消息转化为原生的消息
     */
    public static Message convertMQMessage(MQMessage message){

        // Copies only the non-null fields, so any field the caller left unset keeps the default
        // value of a fresh Message.
        Message msg = new Message();

        if (message.getSourceName() != null) {

            msg.setTopic(message.getSourceName());

        }

        if (message.getKey() != null) {

            msg.setKeys(message.getKey());

        }

        if (message.getTag() != null) {

            msg.setTags(message.getTag());

        }

        if (message.getBody() != null) {

            msg.setBody(message.getBody());

        }

        // A delay level of zero or below leaves the delay unset on the RocketMQ message.
        if (message.getDelayTimeLevel() > 0) {

            msg.setDelayTimeLevel(message.getDelayTimeLevel());

        }

        return msg;
    }


    /**
     * 将原生的发送状态转化为客户接口定义的MQSendStatus结果
     */
    public static MQSendStatus convertMQSendStatus(SendStatus sendStatus) {

        // A null status maps to null.
        if (sendStatus == null) {return null;};

        switch (sendStatus) {
            case FLUSH_DISK_TIMEOUT:
                return MQSendStatus.FLUSH_DISK_TIMEOUT;
            case FLUSH_SLAVE_TIMEOUT:
                return MQSendStatus.FLUSH_SLAVE_TIMEOUT;
            case SEND_OK:
                return MQSendStatus.SEND_OK;
            case SLAVE_NOT_AVAILABLE:
                return MQSendStatus.SLAVE_NOT_AVAILABLE;
            // Any status without a matching case above also maps to null.
            default:
                break;
        }

        return null;
    }

	/**
	 * 将原生的发送结果转化为客户接口定义的MQSendResult结果
	 */
    public static MQSendResult convertMQSendResult(SendResult sendResult) {

        // The RocketMQ offsetMsgId becomes messageID and msgId becomes uniqMsgId; any field that
        // is null in the send result is skipped.
        MQSendResult mqSendResult = new MQSendResult();

        if (sendResult.getOffsetMsgId() != null) {

            mqSendResult.setMessageID(sendResult.getOffsetMsgId());

        }

        if (sendResult.getMessageQueue() != null) {

            mqSendResult.setMessageQueue(convertMessageQueue(sendResult.getMessageQueue()));

        }

        // Only a positive offset is copied, so an offset of 0 leaves MQSendResult's default value
        // in place.
        if (sendResult.getQueueOffset() > 0) {

            mqSendResult.setQueueOffset(sendResult.getQueueOffset());

        }

        if (sendResult.getSendStatus() != null) {

            // The status goes through convertMQSendStatus, so an unmatched constant still sets
            // null here.
            mqSendResult.setSendStatus(convertMQSendStatus(sendResult.getSendStatus()));

        }

        if (sendResult.getTransactionId() != null) {

            mqSendResult.setTransactionID(sendResult.getTransactionId());

        }

        if (sendResult.getMsgId() != null) {

            mqSendResult.setUniqMsgId(sendResult.getMsgId());

        }

        return mqSendResult;

    }

    public static String getBrokerAddrFromMessage(MQMessageExt msg) {

        // The store host must actually be an InetSocketAddress, or this cast throws
        // ClassCastException; the formatting into host and port is delegated to MixUtil.
        return MixUtil.getInetSocketHostAndPort((InetSocketAddress) msg.getStoreHost());

    }

    public static String getBrokerAddrFromMsgId(MessageId messageId) {

        // Uses the same cast and formatting as getBrokerAddrFromMessage, but takes the address
        // carried in a parsed MessageId.
        return MixUtil.getInetSocketHostAndPort((InetSocketAddress) messageId.getAddress());

    }

}

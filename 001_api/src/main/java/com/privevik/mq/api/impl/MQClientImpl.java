/*
 * Looks up messages and message queues through a RocketMQ MQClientInstance. Subclasses must
 * install that instance with setMqClientInstance first; until then, queryMessage and
 * fetchMessageQueues throw MQException with code 1. queryMessage searches by message id if one is
 * given, and otherwise by key over a topic and time range. It converts each RocketMQ MessageExt to
 * MQMessageExt, then asks the store broker for each message's broker name and, if requested, its
 * consume status. fetchMessageQueues reads the topic route from the name server and expands it
 * into one queue per queue id. Checked RocketMQ exceptions are rethrown as MQException.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.IMQAdmin;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQMessageQueue;
import com.privevik.mq.api.bean.MessageStatus;
import com.privevik.mq.api.bean.QueryCondition;
import com.privevik.mq.api.bean.QueryResult;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.exception.MQExceptionCode;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.impl.utils.MixUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.route.BrokerData;
import org.apache.rocketmq.common.protocol.route.QueueData;
import org.apache.rocketmq.common.protocol.route.TopicRouteData;
import org.apache.rocketmq.remoting.common.RemotingUtil;
import org.apache.rocketmq.remoting.exception.RemotingException;

public abstract class MQClientImpl implements IMQAdmin {

    /**
     * Every remote call in this class goes through this instance, so it must be set before any
     * query runs.
     */
    private MQClientInstance mqClientInstance;

    /**
     * Fills in what a query result lacks. The broker name is set only if the message has none yet.
     * The consumer status is set only when the caller asked for it. The store host is turned into
     * an address string so that broker can be asked about the message by topic, queue id and
     * offset.
     */
    private void fetchMsgExtendProperties(String groupName, boolean needQueryStatus, MQMessageExt msg) throws MQException,
            RemotingException, MQClientException, InterruptedException, MQBrokerException {
        String msgStoreAddress = RemotingUtil.socketAddress2String(msg.getStoreHost());

        Map<String, String> extProperties = fetchBrokerNameAndMessageStatus(groupName, msgStoreAddress,
                                                        msg.getSourceName(), msg.getQueueId(), msg.getQueueOffset(), needQueryStatus);
        if (null == msg.getBrokerName() && extProperties.containsKey("brokerName")) {
            msg.setBrokerName(extProperties.get("brokerName"));
        }

        if (needQueryStatus && extProperties.containsKey("consumerStatus")) {
            String status = extProperties.get("consumerStatus");
            // valueOf throws IllegalArgumentException if the returned text matches no
            // MessageStatus constant, and nothing here catches it.
            msg.setConsumerStatus(MessageStatus.valueOf(status));
        }
    }

    /**
     * Passes the call straight to the client instance; the caller reads the returned map for the
     * keys brokerName and consumerStatus.
     */
    private Map<String, String> fetchBrokerNameAndMessageStatus(String groupName, String msgStoreAddress,
                        String topic, int queueId, long queueOffset, boolean needQueryStatus)
                                throws RemotingException, MQClientException, InterruptedException, MQBrokerException {
        return mqClientInstance.fetchBrokerNameAndMessageStatus(groupName, msgStoreAddress,
                topic, queueId, queueOffset, needQueryStatus);
    }

    @Override
    public QueryResult queryMessage(QueryCondition condition) throws MQException {
        // At least one of key or message id must be present. If both are, only the message id path
        // runs, because it always returns or throws first.
        if(MixUtil.isNullOrEmpty(condition.getKey())
                && MixUtil.isNullOrEmpty(condition.getMessageId())) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "one of key msgId can not be null.");
        }
        if(mqClientInstance == null )
            throw new MQException(1, "please start service before execute query");
        QueryResult queryResult = new QueryResult();

        List<MQMessageExt> mqExtList = new ArrayList<MQMessageExt>();

        String groupName = null;
        // A group name is required only when consume status is requested, because status is looked
        // up for that group.
        if(condition.isNeedQueryStatus()){
            groupName = condition.getGroupName();
            if(MixUtil.isNullOrEmpty(groupName)){
                throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "query consume status, group name must be setting.");
            }
        }

        if(!MixUtil.isNullOrEmpty(condition.getMessageId())) {
            try {
                MessageExt msgExt = mqClientInstance.getMQAdminImpl().viewMessage(condition.getMessageId());
                // A null from viewMessage is reported as QUERY_NOT_FOUND rather than as an empty
                // result.
                if(msgExt == null) {
                    throw new MQException(MQExceptionCode.QUERY_NOT_FOUND, 
                            "msgId: " + condition.getMessageId() + "the group: " + condition.getGroupName()+ "下未查询到消息");
                }
                mqExtList.add(MessageUtils.convertToMQMessageExt(msgExt));

                // An id lookup has no index timestamp, so the message's store timestamp fills that
                // field.
                queryResult.setIndexLastUpdateTimestamp(msgExt.getStoreTimestamp());
                queryResult.setMessageList(mqExtList);

                // Runs one remote call per message after the list is set; any failure aborts the
                // whole query.
                for(MQMessageExt msg: queryResult.getMessageList()) {
                    fetchMsgExtendProperties(condition.getGroupName(), 
                                             condition.isNeedQueryStatus(), msg);
                }

                return queryResult;
            } catch (RemotingException e) {
                // Remoting and interrupt errors get fixed codes, while broker and client errors
                // keep their own response codes.
                throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
            } catch (MQBrokerException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
            } catch (InterruptedException e) {
                throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
            } catch (MQClientException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
            }
        }
        if(!MixUtil.isNullOrEmpty(condition.getKey())) {

            if(MixUtil.isNullOrEmpty(condition.getTopic())) {
                throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "topic is null");
            }
            // maxNum must be at least 1 and both times non-negative, with endTime not before
            // beginTime; equal times pass.
            if(condition.getMaxNum() < 1) {
                throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "maxNum must be larger then 1.");
            }
            if(condition.getBeginTime() < 0) {
                throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "beginTime must be lager then 0");
            }
            if(condition.getEndTime() < 0) {
                throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "endTime must be larger then 0");
            }
            if(condition.getEndTime() < condition.getBeginTime()) {
                throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "endTime must be larger then beginTime");
            }

            try {
                org.apache.rocketmq.client.QueryResult result = mqClientInstance.getMQAdminImpl().queryMessage(
                        condition.getTopic(), condition.getKey(), condition.getMaxNum(), condition.getBeginTime(),
                        condition.getEndTime());

                // An empty search result is thrown as QUERY_NOT_FOUND instead of returning an
                // empty QueryResult.
                if(result.getMessageList().size() <= 0) {
                    throw new MQException(MQExceptionCode.QUERY_NOT_FOUND, "no message found");
                }
                int size = result.getMessageList().size();
                // Copies messages from the end of the returned list, capped at maxNum. With size 5
                // and maxNum 3, indexes 4, 3 and 2 are taken in that order.
                for(int i = 0; i < condition.getMaxNum() && i < size; i++) {
                    mqExtList.add(MessageUtils.convertToMQMessageExt(result.getMessageList().get(size - 1 - i)));
                }

                queryResult.setIndexLastUpdateTimestamp(result.getIndexLastUpdateTimestamp());
                queryResult.setMessageList(mqExtList);

                for(MQMessageExt msg: queryResult.getMessageList()) {
                    fetchMsgExtendProperties(condition.getGroupName(), 
                                             condition.isNeedQueryStatus(), msg);
                }
                return queryResult;
            } catch (MQClientException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
            } catch (InterruptedException e) {
                throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
            } catch (RemotingException e) {
                throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
            } catch (MQBrokerException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
            }
        }
        return null;
    }

    @Override
    public Set<MQMessageQueue> fetchMessageQueues(String topic) throws MQException {
        if(mqClientInstance == null )
            throw new MQException(1, "please execute query after start service.");

        Set<MessageQueue> mqs = new HashSet<MessageQueue>();

        try {
            // Fetches the route from the name server with a 3000 ms timeout; a null route leaves
            // the set empty rather than failing.
            TopicRouteData route = mqClientInstance.getMQClientAPIImpl().getTopicRouteInfoFromNameServer(topic, 3000);
            if (route != null) {
                // Ordered topics carry a config string of broker:count pairs separated by
                // semicolons. For example, "a:2;b:1" yields queues a/0, a/1 and b/0.
                if (route.getOrderTopicConf() != null && route.getOrderTopicConf().length() > 0) {
                    String[] brokers = route.getOrderTopicConf().split(";");
                    for (String broker : brokers) {
                        String[] item = broker.split(":");
                        int nums = Integer.parseInt(item[1]);
                        for (int i = 0; i < nums; i++) {
                            MessageQueue mq = new MessageQueue(topic, item[0], i);
                            mqs.add(mq);
                        }
                    }
                } else {
                    // Otherwise only writable queue data is used. Collections.sort reorders the
                    // route's own list in place.
                    List<QueueData> qds = route.getQueueDatas();
                    Collections.sort(qds);
                    for (QueueData qd : qds) {
                        if (PermName.isWriteable(qd.getPerm())) {
                            BrokerData brokerData = null;
                            // Linear search for the broker entry with this queue data's broker
                            // name; queue data without a matching broker is skipped.
                            for (BrokerData bd : route.getBrokerDatas()) {
                                if (bd.getBrokerName().equals(qd.getBrokerName())) {
                                    brokerData = bd;
                                    break;
                                }
                            }
                            if (null == brokerData) {
                                continue;
                            }
                            // only brokers with a master (id 0) are used
                            if (!brokerData.getBrokerAddrs().containsKey(0L)) {
                                continue;
                            }
                            // Adds one queue per write queue id, from 0 to writeQueueNums - 1. The
                            // set drops any queue equal to one already added.
                            for (int i = 0; i < qd.getWriteQueueNums(); i++) {
                                MessageQueue mq = new MessageQueue(topic, qd.getBrokerName(), i);
                                mqs.add(mq);
                            }
                        }
                    }
                }
            }
        } catch (RemotingException e){
            e.printStackTrace();
            throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
        } catch (MQClientException e) {
            e.printStackTrace();
            throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
        }

        // Converts the RocketMQ queues to the API's MQMessageQueue type before returning.
        return MessageUtils.convertMessageQueueSet(mqs);
    }

    protected MQClientInstance getMqClientInstance() {
        return mqClientInstance;
    }

    protected void setMqClientInstance(MQClientInstance mqClientInstance) {
        this.mqClientInstance = mqClientInstance;
    }

    /**
     * Joins process id, the hash of the name server address and System.nanoTime, as
     * "pid#hash##nanos". The nanosecond part makes two instances built for one address in one
     * process normally get different names.
     */
    protected String buildIntanceName(String nameServerAddr){
        return Integer.toString(UtilAll.getPid()) + "#" + nameServerAddr.hashCode() + "##" + System.nanoTime();
    }
}

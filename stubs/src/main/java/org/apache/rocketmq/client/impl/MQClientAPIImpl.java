/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl;

import java.util.Arrays;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.impl.consumer.PullResultExt;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.ext.protocol.header.LoginValidationRequestHeader;
import org.apache.rocketmq.common.ext.utils.KeyUtil;
import org.apache.rocketmq.common.filter.FilterAPI;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.SubscriptionData;
import org.apache.rocketmq.common.protocol.route.TopicRouteData;
import org.apache.rocketmq.remoting.exception.RemotingConnectException;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyRemotingClient;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.standin.StandinBroker;

/**
 * The requests a client sends to the name server and the broker.
 */
public class MQClientAPIImpl {
    /** Code of a topic the name server has no route for. */
    public static final int TOPIC_NOT_EXIST = 17;
    private static final int LOGIN_VALIDATION = 501;
    private static final int LOGIN_REFUSED = 208;
    private static final int LOGIN_FAILED = 717;

    private final MQClientInstance clientInstance;

    public MQClientAPIImpl(MQClientInstance clientInstance) {
        this.clientInstance = clientInstance;
    }

    /**
     * Logs in to the first name server that takes the connection (request 501). The password is
     * sent as its MD5 digest, or as given when cipher is on.
     */
    public void namesrvAuth(String authID, String authPWD, String tenantID, String clusterName, boolean enableCipher)
            throws MQClientException {
        String namesrvAddr = clientInstance.getClientConfig().getNamesrvAddr();
        if (namesrvAddr == null || namesrvAddr.trim().isEmpty()) {
            throw new MQClientException(809, "Namesrv is null");
        }
        if (authID == null || authPWD == null) {
            throw new MQClientException(LOGIN_FAILED, "authID or authPWD is null");
        }
        LoginValidationRequestHeader header = new LoginValidationRequestHeader();
        header.setAuthID(authID);
        header.setAuthPWD(enableCipher ? authPWD : KeyUtil.GetMD5Code(authPWD));
        header.setTenantID(tenantID);
        header.setClusterName(clusterName);
        NettyRemotingClient client = new NettyRemotingClient(new NettyClientConfig(), null);
        client.updateNameServerAddressList(Arrays.asList(namesrvAddr.split(";")));
        client.start();
        try {
            RemotingCommand response = null;
            for (String addr : client.getNameServerAddressList()) {
                try {
                    response = client.invokeSync(addr, RemotingCommand.createRequestCommand(LOGIN_VALIDATION, header), 10000);
                    break;
                } catch (RemotingConnectException e) {
                    continue;
                }
            }
            if (response == null) {
                throw new MQClientException(LOGIN_FAILED, "connect " + namesrvAddr + " failed please check !");
            }
            if (response.getCode() == LOGIN_REFUSED) {
                throw new MQClientException(LOGIN_FAILED, response.getRemark());
            }
        } catch (RemotingException e) {
            throw new MQClientException(LOGIN_FAILED, e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new MQClientException(LOGIN_FAILED, e.getMessage(), e);
        } finally {
            client.shutdown();
        }
    }

    public TopicRouteData getTopicRouteInfoFromNameServer(String topic, long timeoutMillis)
            throws RemotingException, MQClientException, InterruptedException {
        TopicRouteData route = clientInstance.getBroker().route(topic);
        if (route == null) {
            throw new MQClientException(TOPIC_NOT_EXIST, "No topic route info in name server for the topic: " + topic);
        }
        return route;
    }

    /**
     * The light pull, without an offset: up to maxNums messages of the queue that the broker at addr
     * hands the group (see StandinLightStates), with the retry times of the redelivered ones. A new
     * group starts on the queue where consumeFromWhere says.
     */
    public PullResultExt pullMessageLight(String addr, String group, MessageQueue mq, String subExpression,
            int maxNums, boolean isOrder, ConsumeFromWhere consumeFromWhere)
            throws MQClientException, RemotingException, MQBrokerException {
        SubscriptionData subscription;
        try {
            subscription = FilterAPI.buildSubscriptionData(group, mq.getTopic(), subExpression);
        } catch (Exception e) {
            throw new MQClientException(-1, "parse subscription error: " + subExpression, e);
        }
        return brokerAt(addr).getLightStates().pull(group, mq.getTopic(), mq.getQueueId(), subscription, maxNums,
                isOrder, consumeFromWhere);
    }

    /**
     * Acks a message handed out by a light pull, named by its commit log offset: consumed, or to be
     * handed out again after retryIntervalMillis (below 0: the broker's default backoff).
     */
    public void ackMessageLight(String addr, String group, long commitLogOffset, boolean consumed,
            long retryIntervalMillis) throws RemotingException, MQBrokerException {
        brokerAt(addr).getLightStates().ack(group, commitLogOffset, consumed, retryIntervalMillis);
    }

    private StandinBroker brokerAt(String addr) throws RemotingConnectException {
        StandinBroker broker = clientInstance.getBroker();
        if (!broker.getAddr().equals(addr)) {
            throw new RemotingConnectException(String.valueOf(addr));
        }
        return broker;
    }
}

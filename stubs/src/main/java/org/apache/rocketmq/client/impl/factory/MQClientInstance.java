/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.factory;

import java.util.HashMap;
import java.util.Map;
import org.apache.rocketmq.client.ClientConfig;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.impl.MQAdminImpl;
import org.apache.rocketmq.client.impl.MQClientAPIImpl;
import org.apache.rocketmq.client.impl.MQClientManager;
import org.apache.rocketmq.remoting.exception.RemotingConnectException;
import org.apache.rocketmq.standin.StandinBroker;
import org.apache.rocketmq.standin.StandinServer;

/**
 * The connection of the clients that share one client id to the name server and broker. Every
 * request other than the login goes to the stand-in server registered under namesrvAddr.
 */
public class MQClientInstance {
    private final ClientConfig clientConfig;
    private final String clientId;
    private final MQClientAPIImpl mQClientAPIImpl;
    private final MQAdminImpl mQAdminImpl;
    private int users = 0;

    public MQClientInstance(ClientConfig clientConfig, String clientId) {
        this.clientConfig = clientConfig;
        this.clientId = clientId;
        this.mQClientAPIImpl = new MQClientAPIImpl(this);
        this.mQAdminImpl = new MQAdminImpl(this);
    }

    /**
     * The broker of the server at namesrvAddr; a connect error when none is running there.
     */
    public StandinBroker getBroker() throws RemotingConnectException {
        StandinServer server = StandinServer.lookup(clientConfig.getNamesrvAddr());
        if (server == null) {
            throw new RemotingConnectException(String.valueOf(clientConfig.getNamesrvAddr()));
        }
        return server.getBroker();
    }

    /**
     * The name of the broker at storeAddr ("brokerName") and, when asked, the message's consume
     * status for the group ("consumerStatus", a MessageStatus name).
     */
    public Map<String, String> fetchBrokerNameAndMessageStatus(String group, String storeAddr, String topic,
            int queueId, long queueOffset, boolean needQueryStatus) throws RemotingConnectException, MQClientException {
        StandinBroker broker = getBroker();
        if (!broker.getAddr().equals(storeAddr)) {
            throw new MQClientException(-1, "no broker at " + storeAddr);
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("brokerName", StandinBroker.BROKER_NAME);
        if (needQueryStatus) {
            result.put("consumerStatus", broker.messageStatus(group, topic, queueId, queueOffset));
        }
        return result;
    }

    public synchronized void start() {
        users++;
    }

    /**
     * Ends this client's use of the instance; the last one removes it from the manager.
     */
    public synchronized void shutdown() {
        if (--users <= 0) {
            MQClientManager.getInstance().removeClientFactory(clientId);
        }
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public String getClientId() {
        return clientId;
    }

    public MQClientAPIImpl getMQClientAPIImpl() {
        return mQClientAPIImpl;
    }

    public MQAdminImpl getMQAdminImpl() {
        return mQAdminImpl;
    }
}

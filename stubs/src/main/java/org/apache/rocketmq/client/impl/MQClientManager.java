/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.apache.rocketmq.client.ClientConfig;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;

/**
 * Keeps one client instance per client id (client IP @ instance name).
 */
public class MQClientManager {
    private static final MQClientManager INSTANCE = new MQClientManager();
    private final ConcurrentMap<String, MQClientInstance> factoryTable = new ConcurrentHashMap<String, MQClientInstance>();

    public static MQClientManager getInstance() {
        return INSTANCE;
    }

    public MQClientInstance getAndCreateMQClientInstance(ClientConfig clientConfig) {
        String clientId = clientConfig.buildMQClientId();
        MQClientInstance instance = factoryTable.get(clientId);
        if (instance == null) {
            instance = new MQClientInstance(clientConfig, clientId);
            MQClientInstance prev = factoryTable.putIfAbsent(clientId, instance);
            if (prev != null) {
                instance = prev;
            }
        }
        return instance;
    }

    public void removeClientFactory(String clientId) {
        factoryTable.remove(clientId);
    }
}

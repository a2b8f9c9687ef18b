/*
 * Offset administration client built on MQAdminImpl. Constructors pass name server address, group
 * and instance name straight to the parent. The other methods delegate to the inherited adminExt.
 * resetOffsetByTimestamp moves a consumer group's progress on a topic back or forward to a
 * timestamp.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.exception.MQException;

import java.util.List;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.admin.RollbackStats;
import org.apache.rocketmq.remoting.exception.RemotingException;

public class MQOffsetAdminImpl extends MQAdminImpl {

    public MQOffsetAdminImpl() {
        super();
    }

    public MQOffsetAdminImpl(String namesrvAddr) {
        super(namesrvAddr);
    }

    public MQOffsetAdminImpl(String namesrvAddr, String groupName) {
        super(namesrvAddr, groupName);
    }

    public MQOffsetAdminImpl(String namesrvAddr, String groupName, String instanceName) {
        super(namesrvAddr, groupName, instanceName);
    }

    @Override
    public int connect() throws MQException {
        return super.connect();
    }

    /**
     * 根据时间重置ConsumerGroup的消费进度
     * @param consumerGroup 消费组
     * @param topic 主题
     * @param timestamp 时间戳
     * @return 返回每个队列的重置结果
     */
    public List<RollbackStats> resetOffsetByTimestamp(String consumerGroup, String topic, long timestamp)
            throws RemotingException, MQBrokerException, InterruptedException, MQClientException {

        // Passes both flags as true and the last argument as null. RocketMQ exceptions propagate
        // unchanged here, unlike the MQException wrapping in MQClientImpl.
        return adminExt.resetOffsetByTimestampOld(consumerGroup, topic, timestamp, true,true, null);
    }

    /**
     * The name server address is read and written on adminExt directly, so it applies to that
     * object only.
     */
    @Override
    public void setNameSrvAddr(String nameSrv) {
        this.adminExt.setNamesrvAddr(nameSrv);
    }

    @Override
    public String getNameSrvAddr() {
        return this.adminExt.getNamesrvAddr();
    }
}

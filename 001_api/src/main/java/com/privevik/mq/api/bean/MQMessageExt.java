/*
 * Carries a message as a consumer or a query gets it. On top of the MQMessage fields it holds
 * where the broker stored the message (commit log offset, queue id and offset, store host and
 * time), where and when it was born, how often it was delivered again, the broker name and, when
 * asked for, its consume status. Every field is a plain settable property with no checks, so any
 * of them stays null or zero until a caller fills it in.
 */
package com.privevik.mq.api.bean;

import java.net.SocketAddress;
import java.util.Map;

/**
 * 消费或查询得到的消息，带存储位置与消费状态
 */
public class MQMessageExt extends MQMessage {

	private static final long serialVersionUID = 5720810158625748049L;

	private String messageID;
	private SocketAddress bornHost;
	private long bornTimestamp;
	/**
	 * Position of the message in the broker's commit log. The light ack in LightMQPullConsumer
	 * sends this value to name the message, so it must be filled in for an ack by result.
	 */
	private long commitLogOffset;
	private int queueId;
	private long queueOffset;
	private int reconsumeTimes;
	private SocketAddress storeHost;
	private long storeTimestamp;
	private Map<String, String> properties;
	/**
	 * Used by the light ack by result to look up the broker's address in the publish routes. When
	 * no address is found, the address is taken from the message itself.
	 */
	private String brokerName;
	private MessageStatus consumerStatus;

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public SocketAddress getBornHost() {
		return bornHost;
	}

	public void setBornHost(SocketAddress bornHost) {
		this.bornHost = bornHost;
	}

	public long getBornTimestamp() {
		return bornTimestamp;
	}

	public void setBornTimestamp(long bornTimestamp) {
		this.bornTimestamp = bornTimestamp;
	}

	public long getCommitLogOffset() {
		return commitLogOffset;
	}

	public void setCommitLogOffset(long commitLogOffset) {
		this.commitLogOffset = commitLogOffset;
	}

	public int getQueueId() {
		return queueId;
	}

	public void setQueueId(int queueId) {
		this.queueId = queueId;
	}

	public long getQueueOffset() {
		return queueOffset;
	}

	public void setQueueOffset(long queueOffset) {
		this.queueOffset = queueOffset;
	}

	public int getReconsumeTimes() {
		return reconsumeTimes;
	}

	public void setReconsumeTimes(int reconsumeTimes) {
		this.reconsumeTimes = reconsumeTimes;
	}

	public SocketAddress getStoreHost() {
		return storeHost;
	}

	public void setStoreHost(SocketAddress storeHost) {
		this.storeHost = storeHost;
	}

	public long getStoreTimestamp() {
		return storeTimestamp;
	}

	public void setStoreTimestamp(long storeTimestamp) {
		this.storeTimestamp = storeTimestamp;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public String getBrokerName() {
		return brokerName;
	}

	public void setBrokerName(String brokerName) {
		this.brokerName = brokerName;
	}

	public MessageStatus getConsumerStatus() {
		return consumerStatus;
	}

	public void setConsumerStatus(MessageStatus consumerStatus) {
		this.consumerStatus = consumerStatus;
	}

	@Override
	public String toString() {
		// sourceName is inherited from MQMessage and printed as the topic. Properties, hosts and
		// timestamps are left out.
		return "MQMessageExt [messageID=" + messageID + ", topic=" + sourceName + ", queueId=" + queueId
				+ ", queueOffset=" + queueOffset + ", brokerName=" + brokerName + ", consumerStatus=" + consumerStatus + "]";
	}
}

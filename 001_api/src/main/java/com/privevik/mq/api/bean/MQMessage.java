/*
 * Serializable message holding a source type and name, key, tag, body bytes, a group id and a
 * delay level. Every constructor ends in the six-argument one, which fills in what the caller
 * leaves out: sourceType 0, key as an empty string, and tag, body and groupId as null. sourceType
 * is final and so fixed at construction, while the other fields have setters. toString prints
 * queue only when sourceType is 1 and topic for any other value, so messages built without a type
 * show as topic.
 */
package com.privevik.mq.api.bean;

import java.io.Serializable;

/**
 *	星空MQ消息对象
 */
public class MQMessage implements Serializable {

	private static final long serialVersionUID = -6848142223332928833L;

	/**
	 * 来源类型 队列(一对一)
	 */
	protected final int sourceType;
	/**
	 * 来源值
	 */
	protected String sourceName;
	/**
	 *  消息内容
	 */
	protected byte[] body;
	/**
	 *  用于标示同一类业务的消息Id(或者表示消息的业务名称),优化消息查询速度
	 */
	protected String key;
	/**
	 *表示消息的分类，用于消息过滤
	 */
	protected String tag;
	
	private Object groupId;
	
	/**
	 * No constructor sets this, so it reads 0 until setDelayTimeLevel is called.
	 */
	private int delayTimeLevel;
	public MQMessage() {
		// Yields sourceName, tag, body and groupId null, key empty and sourceType 0.
		this(null, "", null, null,null);
	}
	
	public MQMessage(String sourceName, byte[] body) {
		this(sourceName, "", null, body, null);
	}

	/**
	 * Passes key as the empty string, not null, so getKey returns an empty string until setKey is
	 * called.
	 */
	public MQMessage(String sourceName, String tag, byte[] body) {
		this(sourceName, "", tag, body, null);
	}

	public MQMessage(String sourceName, String key, String tag, byte[] body) {
		this(sourceName, key, tag, body, null);
	}

	public MQMessage(String sourceName, String key, String tag, byte[] body, Object groupId) {
		this(0, sourceName, key, tag, body, groupId);
	}
	
	public MQMessage(int sourceType, String sourceName, byte[] body) {
		this(sourceType, sourceName, "", null, body, null);
	}

	public MQMessage(int sourceType, String sourceName, String tag, byte[] body) {
		this(sourceType, sourceName, "", tag, body, null);
	}

	public MQMessage(int sourceType, String sourceName, String key, String tag, byte[] body) {
		this(sourceType, sourceName, key, tag, body, null);
	}

	/**
	 * <p>构造函数，用来创建MQ消息对象</p>
	 *
	 * @param sourceType value==1表示队列类型，其余为主题类型
	 * @param sourceName 消息发送来源
	 * @param key 用于标示唯一业务Id
	 * @param tag	标签，用于区分业务类型
	 * @param body 消息体内容
	 * @param groupId 消息分组Id
	 */
	public MQMessage(int sourceType, String sourceName, String key, String tag, byte[] body,Object groupId) {
		this.sourceType = sourceType;
		this.sourceName = sourceName;
		// The array reference is stored as given, not copied, so later writes to the caller's
		// array change this message's body.
		this.body = body;
		this.key = key;
		this.tag = tag;
		this.groupId=groupId;
	}

	/**
	 *  获取用于标示同一类业务的消息Id
	 * 
	 * @return 标示同一类业务的消息Id
	 */
	public String getKey() {
		return key;
	}

	/**
	 *  设置用于标示同一类业务的消息Id
	 * 
	 * @param key 标示同一类业务的消息Id
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * 获取消息标记
	 * 
	 * @return 消息标记
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * 设置消息标记
	 * 
	 * @param tag 消息标记
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	public Object getGroupId() {
		return groupId;
	}

	public void setGroupId(Object groupId) {
		this.groupId = groupId;
	}

	/**
	 *  获取消息体内容
	 * 
	 * @return 消息体内容
	 */
	public byte[] getBody() {
		return body;
	}

	/**
	 *  设置消息体内容
	 * 
	 * @param body 消息体内容
	 */
	public void setBody(byte[] body) {
		this.body = body;
	}

	/**
	 * 获取消息来源类型，队列或者主题
	 * 
	 * @return 消息来源类型
	 */
	public int getSourceType() {
		return sourceType;
	}

	/**
	 *  获取消息来源值
	 * 
	 * @return 消息来源值
	 */
	public String getSourceName() {
		return sourceName;
	}

	/**
	 * 设置消息来源值
	 * 
	 * @param sourceName 消息来源值
	 */
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * 获取消息投递延时级别，默认为无延时
	 * 
	 * @return 0 无延时
	 */
	public int getDelayTimeLevel() {
		return delayTimeLevel;
	}

	/**
	 * 设置消息投递延时级别
	 * 
	 * @param delayTimeLevel 消息投递延时级别
	 */
	public void setDelayTimeLevel(int delayTimeLevel) {
		this.delayTimeLevel = delayTimeLevel;
	}

	@Override
	public String toString() {
		// The body appears as its length, or 0 when null; for example, a 12-byte body with
		// sourceType 0 prints body=12 and sourceType =topic.
		return "MQMessage [body=" + (body != null ? body.length : 0) + ", key=" + key
				+ ", tag=" + tag + ", sourceType ="+(sourceType == 1 ? "queue" : "topic") +", sourceName ="+sourceName+ "]";
	}
}

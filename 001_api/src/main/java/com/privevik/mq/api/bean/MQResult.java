/*
 * Wraps a single MQMessageExt as a serializable result; getMessage and setMessage read and replace
 * that one field, and toString delegates to it.
 */
package com.privevik.mq.api.bean;

import java.io.Serializable;

/**
 * 拉取后的消息结果
 */
public class MQResult implements Serializable {
	private static final long serialVersionUID = 1366156059623962534L;
	
	private MQMessageExt messageExt;
	
	/**
	 * Leaves the message null until setMessage is called.
	 */
	public MQResult() {
	}

	public MQResult(MQMessageExt msgExt) {
		this.messageExt = msgExt;
	}

	/**
	 * 获取消息
	 * 
	 * @return 消息
	 */
	public MQMessageExt getMessage() {
		return messageExt;
	}
	
	/**
	 * 设置消息
	 * 
	 * @param message 消息
	 */
	public void setMessage(MQMessageExt message) {
		this.messageExt = message;
	}

	@Override
	public String toString() {
		
		return messageExt.toString();
	}
}

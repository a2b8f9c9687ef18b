/*
 * Tracks one pending timer Timeout per message ID so that timers can be cancelled individually
 * when a message is acked, or all at once. addToTimer raises a flag the first time it is called.
 * The cancel methods return at once until that flag is set, and the flag is never reset.
 */
package com.privevik.mq.api.impl.consumer.listener;

import io.netty.util.Timeout;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 消息消费上下文
 */
public abstract class MQAbstractConsumerContext {

	private final ConcurrentMap<String, Timeout> timeoutMap = new ConcurrentHashMap<String, Timeout>();
	private AtomicBoolean isStartTimer = new AtomicBoolean(false);

	public void addToTimer(String msgId, Timeout timeout) {
		
		// The flag only ever goes from false to true, so once any timeout has been registered, the
		// cancel paths always scan the map.
		if (!this.isStartTimer.get()) {
			this.isStartTimer.set(true);
		}

		this.timeoutMap.put(msgId, timeout);
	}

	public void cancelAllTimeout() {
		
		if (!this.isStartTimer.get()) {
			return;
		}

		for (Timeout to : this.timeoutMap.values()) {
			if (to != null && !to.isCancelled()) {
				to.cancel();
			}
		}
		this.timeoutMap.clear();
	}

	public void noticeAcked(String msgId) {
		
		if (!this.isStartTimer.get()) {
			return;
		}

		Timeout to = this.timeoutMap.get(msgId);
		// The entry is cancelled and removed only while its timeout is still pending; an unknown
		// message ID leaves the map unchanged.
		if (to != null && !to.isCancelled()) {
			to.cancel();
			this.timeoutMap.remove(msgId);
		}
	}
}

/*
 * Keeps one pending Netty timeout per message ID, so that a consumer can cancel it when that
 * message is acknowledged or cancel all of them at once. addToTimer registers a timeout,
 * noticeAcked cancels one, and cancelAllTimeout cancels and clears the rest. The last two do
 * nothing until addToTimer has been called at least once.
 */
package com.privevik.mq.api.impl.consumer.listener;

import io.netty.util.Timeout;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @Title: MQAbstractConsumerContext.java
 * @Package: com.privevik.mq.api.impl.consumer.listener
 */
public abstract class MQAbstractConsumerContext {

    private final ConcurrentHashMap<String, Timeout> timeoutMap = new ConcurrentHashMap<String, Timeout>();

    /**
     * 是否存在超时定时器
     */
    private AtomicBoolean isStartTimer = new AtomicBoolean(false);

    public void addToTimer(String msgId, Timeout timeout){
        if(!isStartTimer.get()){
            isStartTimer.set(true);
        }
        // A duplicate message ID replaces the earlier timeout without cancelling it.
        this.timeoutMap.put(msgId,timeout);
    }

    /**
     * 取消计时器
     * @return: void
     */
    public void cancelAllTimeout(){
        if(this.isStartTimer.get()){
            for(Timeout to : timeoutMap.values()){
                if(to!=null&&!to.isCancelled()){
                    to.cancel();
                }
            }
            this.timeoutMap.clear();
        }
    }

    /**
     * 接收到消息
     * @param msgId
     * @return: void
     */
    public void noticeAcked(String msgId){
        if(this.isStartTimer.get()){
            Timeout to = this.timeoutMap.get(msgId);
            // An entry whose timeout is already cancelled stays in the map until cancelAllTimeout
            // clears it.
            if(to!=null&&!to.isCancelled()){
                to.cancel();
                this.timeoutMap.remove(msgId);
            }
        }


    }

}

/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.ext.trace.hook;

import org.apache.rocketmq.client.ext.trace.dispatch.Dispatcher;
import org.apache.rocketmq.client.ext.trace.dispatch.TraceRecord;
import org.apache.rocketmq.client.hook.SendMessageContext;
import org.apache.rocketmq.client.hook.SendMessageHook;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;

/**
 * After each send, hands a "Pub" record to the dispatcher:
 * Pub|time|ip|group|topic|msgId|offsetMsgId|tags|keys|bodyLength|costMs|success.
 */
public class SendMessageTraceHook implements SendMessageHook {
    private final Dispatcher dispatcher;
    private final ThreadLocal<Long> beginTime = new ThreadLocal<Long>();
    private String ipAddress;
    private MQClientInstance mQClientInstance;

    public SendMessageTraceHook(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public String hookName() {
        return "SendMessageTraceHook";
    }

    @Override
    public void sendMessageBefore(SendMessageContext context) {
        beginTime.set(System.currentTimeMillis());
    }

    @Override
    public void sendMessageAfter(SendMessageContext context) {
        if (context.getSendResult() == null || context.getMessage().getTopic().startsWith("RMQ_SYS_TRACE")) {
            return;
        }
        long now = System.currentTimeMillis();
        Long begin = beginTime.get();
        String msgId = context.getSendResult().getMsgId();
        dispatcher.append(new TraceRecord(msgId, String.join("|", "Pub", String.valueOf(now), ipAddress,
                context.getProducerGroup(), context.getMessage().getTopic(), msgId,
                context.getSendResult().getOffsetMsgId(), context.getMessage().getTags(), context.getMessage().getKeys(),
                String.valueOf(context.getMessage().getBody().length), String.valueOf(begin == null ? 0 : now - begin),
                String.valueOf(context.getException() == null))));
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMQClientInstance(MQClientInstance mQClientInstance) {
        this.mQClientInstance = mQClientInstance;
    }
}

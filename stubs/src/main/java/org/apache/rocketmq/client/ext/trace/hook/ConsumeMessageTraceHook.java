/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.ext.trace.hook;

import org.apache.rocketmq.client.ext.trace.dispatch.Dispatcher;
import org.apache.rocketmq.client.ext.trace.dispatch.TraceRecord;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * Hands a record per consumed message to the dispatcher, before ("SubBefore") and after
 * ("SubAfter", with the outcome) consumption: Sub...|time|ip|group|topic|msgId|tags|keys|success.
 */
public class ConsumeMessageTraceHook implements ConsumeMessageHook {
    private final Dispatcher dispatcher;
    private String ipAddress;
    private MQClientInstance mQClientInstance;

    public ConsumeMessageTraceHook(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public String hookName() {
        return "ConsumeMessageTraceHook";
    }

    @Override
    public void consumeMessageBefore(ConsumeMessageContext context) {
        trace("SubBefore", context);
    }

    @Override
    public void consumeMessageAfter(ConsumeMessageContext context) {
        trace("SubAfter", context);
    }

    private void trace(String type, ConsumeMessageContext context) {
        if (context.getMsgList() == null) {
            return;
        }
        for (MessageExt msg : context.getMsgList()) {
            dispatcher.append(new TraceRecord(msg.getMsgId(), String.join("|", type,
                    String.valueOf(System.currentTimeMillis()), ipAddress, context.getConsumerGroup(), msg.getTopic(),
                    msg.getMsgId(), msg.getTags(), msg.getKeys(), String.valueOf(context.isSuccess()))));
        }
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMQClientInstance(MQClientInstance mQClientInstance) {
        this.mQClientInstance = mQClientInstance;
    }
}

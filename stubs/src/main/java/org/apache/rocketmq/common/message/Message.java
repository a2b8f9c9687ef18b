/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A message to send: topic, body and string properties (keys, tags, delay level...).
 */
public class Message implements Serializable {
    private static final long serialVersionUID = 8445773977080406428L;

    private String topic;
    private int flag;
    private Map<String, String> properties;
    private byte[] body;

    public Message() {
    }

    /**
     * Unlike Apache RocketMQ's Message, this constructor puts no WAIT property, which Apache sets
     * to "true".
     */
    public Message(String topic, String tags, String keys, byte[] body) {
        this.topic = topic;
        this.body = body;
        if (tags != null && tags.length() > 0) {
            setTags(tags);
        }
        if (keys != null && keys.length() > 0) {
            setKeys(keys);
        }
    }

    /**
     * There is no check here: Apache RocketMQ's Message throws for a null or blank name or value,
     * and for a name the system reserves, such as TAGS or KEYS.
     */
    public void putUserProperty(String name, String value) {
        putProperty(name, value);
    }

    public String getUserProperty(String name) {
        return getProperty(name);
    }

    public void putProperty(String name, String value) {
        if (properties == null) {
            properties = new HashMap<String, String>();
        }
        properties.put(name, value);
    }

    public void clearProperty(String name) {
        if (properties != null) {
            properties.remove(name);
        }
    }

    public String getProperty(String name) {
        return properties == null ? null : properties.get(name);
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTags() {
        return getProperty(MessageConst.PROPERTY_TAGS);
    }

    public void setTags(String tags) {
        putProperty(MessageConst.PROPERTY_TAGS, tags);
    }

    public String getKeys() {
        return getProperty(MessageConst.PROPERTY_KEYS);
    }

    public void setKeys(String keys) {
        putProperty(MessageConst.PROPERTY_KEYS, keys);
    }

    public int getDelayTimeLevel() {
        String level = getProperty(MessageConst.PROPERTY_DELAY_TIME_LEVEL);
        return level == null ? 0 : Integer.parseInt(level);
    }

    public void setDelayTimeLevel(int level) {
        putProperty(MessageConst.PROPERTY_DELAY_TIME_LEVEL, String.valueOf(level));
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "Message [topic=" + topic + ", properties=" + properties + ", bodyLength="
                + (body == null ? 0 : body.length) + "]";
    }
}

/*
 * Enum of the two message models, broadcasting and clustering, each holding a label equal to its
 * constant name and returned by getModeCN.
 */
package com.privevik.mq.api.enums;

/**
 * Built-in modes of message model
 *
 */
public enum MQMessageModel {
    /**
     * BROADCASTING
     */
    BROADCASTING("BROADCASTING"),
    /**
     * CLUSTERING
     */
    CLUSTERING("CLUSTERING");

    private String modeCN;

    MQMessageModel(String modeCN) {
        this.modeCN = modeCN;
    }

    public String getModeCN() {
        return modeCN;
    }
}

/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.protocol.header;

import org.apache.rocketmq.remoting.CommandCustomHeader;

/**
 * Header of a successful login answer: whether the name server runs on IPv6.
 */
public class LoginValidationResponseHeader implements CommandCustomHeader {
    private boolean ipv6;

    @Override
    public void checkFields() {
    }

    public boolean isIpv6() {
        return ipv6;
    }

    public void setIpv6(boolean ipv6) {
        this.ipv6 = ipv6;
    }
}

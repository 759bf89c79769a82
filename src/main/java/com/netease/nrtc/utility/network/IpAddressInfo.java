package com.netease.nrtc.utility.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IPv4 or IPv6 address of a network.
 */
final class IpAddressInfo {
    final byte[] address;

    IpAddressInfo(byte[] address) {
        this.address = address;
    }

    @Override
    public String toString() {
        try {
            return InetAddress.getByAddress(address).getHostAddress();
        } catch (UnknownHostException e) {
            return "invalid address";
        }
    }
}

package com.netease.nrtc.utility.network;

import java.util.Arrays;

/**
 * A network that came up: interface name, handle and addresses.
 */
final class NetworkInformation {
    final String name;
    final long handle;
    final IpAddressInfo[] addresses;

    NetworkInformation(String name, long handle, IpAddressInfo[] addresses) {
        this.name = name;
        this.handle = handle;
        this.addresses = addresses;
    }

    @Override
    public String toString() {
        return "NetworkInformation{name=" + name + ", handle=" + handle + ", addresses="
                + Arrays.toString(addresses) + "}";
    }
}

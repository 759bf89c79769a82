/*
 * Reads connectivity from the system connectivity service. It reports whether the active network
 * is connected, along with its type and subtype. It allows network-callback removal only on API
 * level 21 or later with the service present, and turns a link's addresses into raw byte arrays. A
 * missing service and a network that is null or not connected both produce the same (false, -1,
 * -1) state.
 */
package com.netease.nrtc.utility.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import com.netease.nrtc.base.ApiLevel;

public final class ConnectivityHelper {
    final ConnectivityManager connectivityManager;

    /**
     * getSystemService can yield null; currentState and isSupported check for that before using
     * the manager.
     */
    ConnectivityHelper(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    final NetworkStateInfo currentState() {
        if (connectivityManager == null) {
            return new NetworkStateInfo(false, -1, -1);
        } else {
            return stateOf(connectivityManager.getActiveNetworkInfo());
        }
    }

    /**
     * Used by currentState and callable with any NetworkInfo, such as one taken from a broadcast.
     * Type and subtype are copied only when the network is connected.
     */
    static NetworkStateInfo stateOf(NetworkInfo networkInfo) {
        if (networkInfo == null || !networkInfo.isConnected()) {
            return new NetworkStateInfo(false, -1, -1);
        } else {
            return new NetworkStateInfo(true, networkInfo.getType(), networkInfo.getSubtype());
        }
    }

    /**
     * NetworkCallback unregistration needs API 21. Below that, or without the service,
     * unregisterCallback does nothing.
     */
    public final boolean isSupported() {
        return ApiLevel.atLeast(21) && connectivityManager != null;
    }

    @SuppressLint("NewApi")
    public final void unregisterCallback(ConnectivityManager.NetworkCallback networkCallback) {
        if (isSupported()) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    @SuppressLint("NewApi")
    static IpAddressInfo[] getAddresses(LinkProperties linkProperties) {
        // The array is sized from one getLinkAddresses call and filled from a second, so both
        // calls must return lists of the same length. Each entry holds the address bytes: 4 for
        // IPv4 or 16 for IPv6.
        IpAddressInfo[] ipAddressInfos = new IpAddressInfo[linkProperties.getLinkAddresses().size()];
        int index = 0;

        for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
            ipAddressInfos[index] = new IpAddressInfo(linkAddress.getAddress().getAddress());
            ++index;
        }

        return ipAddressInfos;
    }
}

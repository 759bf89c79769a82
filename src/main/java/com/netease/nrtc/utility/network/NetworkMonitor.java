/*
 * Holds a set of connection-type observers and, while enabled, one NetworkChangeDetector. Each
 * type change from the detector is stored in networkType and passed to every observer, while
 * connect and disconnect events are only traced. The static addListener and removeListener go
 * through the static instance field, so it must be assigned before they are called.
 * setEnabled(true) creates the detector only if none exists. setEnabled(false) undoes the
 * detector's registrations and drops it, so a later enable builds a fresh one.
 */
package com.netease.nrtc.utility.network;

import android.content.Context;

import com.netease.nrtc.base.Trace;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class NetworkMonitor {
    public static NetworkMonitor instance;
    private final Context appContext;
    /**
     * Being a CopyOnWriteArraySet, it stores an observer added twice only once.
     */
    final Set listeners;
    private NetworkChangeDetector callbackHelper;
    /**
     * Last type reported by the detector; it stays 0 until the first change arrives.
     */
    int networkType = 0;

    public NetworkMonitor(Context context) {
        // Keeps the application context when one exists and falls back to the given context when
        // it is null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        listeners = new CopyOnWriteArraySet();
    }

    /**
     * A NullPointerException follows if instance is still null.
     */
    public static void addListener(NetworkObserver networkObserver) {
        instance.listeners.add(networkObserver);
    }

    public static void removeListener(NetworkObserver networkObserver) {
        instance.listeners.remove(networkObserver);
    }

    public final void setEnabled(boolean enabled) {
        if (enabled) {
            if (callbackHelper == null) {
                callbackHelper = new NetworkChangeDetector(new NetworkChangeDetector.Observer() {
                    @Override
                    public final void onConnectionTypeChanged(int type) {
                        networkType = type;
                        // Listeners are iterated over a snapshot, so one may be added or removed
                        // from inside this callback or from another thread.
                        for (NetworkObserver observer : (Set<NetworkObserver>) listeners) {
                            observer.onConnectionTypeChanged(type);
                        }
                    }

                    @Override
                    public final void onNetworkConnect(NetworkInformation info) {
                        Trace.info("NetworkMonitor_J", "onNetworkConnect: " + info.toString());
                    }

                    @Override
                    public final void onNetworkDisconnect(long netId) {
                        Trace.info("NetworkMonitor_J", "onNetworkDisconnect: " + netId);
                    }
                }, appContext);
            }
        } else if (callbackHelper != null) {
            // Each callback is unregistered only if the detector created it, and
            // unregisterCallback itself skips the call below API 21.
            NetworkChangeDetector helper = callbackHelper;
            if (helper.networkCallback != null) {
                helper.connectivityHelper.unregisterCallback(helper.networkCallback);
            }

            if (helper.secondaryNetworkCallback != null) {
                helper.connectivityHelper.unregisterCallback(helper.secondaryNetworkCallback);
            }

            if (helper.receiverRegistered) {
                // The flag is cleared first, so a repeated teardown does not call
                // unregisterReceiver again; Android throws IllegalArgumentException for a receiver
                // that is not registered.
                helper.receiverRegistered = false;
                helper.context.unregisterReceiver(helper);
            }

            callbackHelper = null;
        }

    }
}

/*
 * Checks that NetworkMonitor, once enabled, turns connectivity broadcasts into connection-type
 * codes for each registered observer, reports only changes, and drops its network callbacks and
 * receiver when disabled. The tests set the static NetworkMonitor.instance by hand, and tearDown
 * clears it so no monitor carries over into the next test. connect puts an active NetworkInfo in
 * the shadow ConnectivityManager, sends CONNECTIVITY_ACTION and idles the main looper so the
 * receiver has run before anything is asserted.
 */
package com.netease.nrtc.utility.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager connectivity =
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

    @After
    public void tearDown() {
        NetworkMonitor.instance = null;
    }

    private void connect(boolean connected, int type, int subtype) {
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class Recorder implements NetworkObserver {
        final List<Integer> types = new ArrayList<>();

        @Override
        public void onConnectionTypeChanged(int type) {
            types.add(type);
        }
    }

    @Test
    public void connectivityChangesReachEveryObserverUntilDisabled() {
        // The wifi state comes before the monitor exists, and the reports that follow start with
        // the LTE change, not with wifi.
        connect(true, ConnectivityManager.TYPE_WIFI, 0);
        NetworkMonitor.instance = new NetworkMonitor(app);
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        NetworkMonitor.addListener(first);
        NetworkMonitor.addListener(second);
        NetworkMonitor.instance.setEnabled(true);
        // Enabling registers two network callbacks with the ConnectivityManager.
        assertEquals(2, connectivity.getNetworkCallbacks().size());

        connect(true, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        connect(true, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        connect(true, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        connect(false, ConnectivityManager.TYPE_MOBILE, 0);
        connect(true, ConnectivityManager.TYPE_ETHERNET, 0);
        // Trace: LTE gives 30, the repeated LTE gives nothing, EDGE gives 50, disconnected gives
        // 70 and ethernet gives 10. networkType keeps the last value, 10.
        assertEquals(List.of(30, 50, 70, 10), first.types);
        assertEquals(first.types, second.types);
        assertEquals(10, NetworkMonitor.instance.networkType);

        NetworkMonitor.removeListener(second);
        connect(true, ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(List.of(30, 50, 70, 10, 20), first.types);
        // The removed observer stays at its four entries while the first observer also gets wifi
        // as 20.
        assertEquals(4, second.types.size());

        NetworkMonitor.instance.setEnabled(false);
        // Disabling removes both the network callbacks and the broadcast receiver, so the ethernet
        // change below reaches no observer.
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        connect(true, ConnectivityManager.TYPE_ETHERNET, 0);
        assertEquals(5, first.types.size());
    }

    @Test
    public void observersMayRemoveThemselvesWhileNotified() {
        connect(true, ConnectivityManager.TYPE_WIFI, 0);
        NetworkMonitor.instance = new NetworkMonitor(app);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            NetworkMonitor.addListener(new NetworkObserver() {
                @Override
                public void onConnectionTypeChanged(int type) {
                    types.add(type);
                    // Each observer removes itself during its own notification.
                    NetworkMonitor.removeListener(this);
                }
            });
        }
        NetworkMonitor.instance.setEnabled(true);
        connect(true, ConnectivityManager.TYPE_ETHERNET, 0);
        // Both observers still receive 10, so a removal during notification does not skip the next
        // observer.
        assertEquals(List.of(10, 10), types);
        NetworkMonitor.instance.setEnabled(false);
    }
}

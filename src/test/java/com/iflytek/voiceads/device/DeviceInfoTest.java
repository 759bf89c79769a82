/*
 * Checks the device-description JSON that DeviceInfo builds under Robolectric. It covers the exact
 * set of keys and some of their values, and shows that a refused phone-state permission blanks the
 * device id without stopping the keys after it. It also covers how the active network and its APN
 * map to the network-type string, and that a missing app-key meta-data entry gives an empty key
 * plus a warning.
 */
package com.iflytek.voiceads.device;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.iflytek.voiceads.Version;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void buildsEveryKeyWithAppFromManifest() throws Exception {
        // The permissions, the Android ID and the device id are set first so the build can read
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei");

        JSONObject json = DeviceInfo.buildDeviceJson(app);

        // These are 35 keys; together with the length check below, the test also fails if the JSON
        // gains any extra key.
        String[] keys = {"v", "r", "m_os", "m_osv", "m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8",
                "m_duid", "m_app", "m_app_pn", "m_mkt", "m_mkt_app", "m_mkt_cat", "m_mkt_tag", "m_opr", "m_net",
                "m_ua", "m_ts", "m_dvw", "m_dvh", "m_density", "m_mfr", "m_mdl", "m_sdk", "m_lan", "m_js",
                "m_pos", "m_ssi", "bt"};
        for (String key : keys) {
            assertTrue(key, json.has(key));
        }
        assertEquals(keys.length, json.length());
        // m_app and m_app_pn come from the test app's manifest label and package name, and m3
        // carries the device id set above.
        assertEquals("Demo", json.getString("m_app"));
        assertEquals("com.netease.nim.demo", json.getString("m_app_pn"));
        assertEquals("imei", json.getString("m3"));
        assertEquals(Version.getVersion(), json.getString("m_sdk"));
    }

    @Test
    public void deviceIdWithoutPhoneStatePermissionKeepsTheLaterKeys() throws Exception {
        // Only the phone-state permission is withheld here, so reading the device id is refused
        // while the rest of the build goes on.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);

        JSONObject json = DeviceInfo.buildDeviceJson(app);

        assertEquals("", json.getString("m3"));
        assertEquals("Demo", json.getString("m_app"));
        assertEquals("0", json.getString("bt"));
    }

    @Test
    public void networkTypeFollowsNetworkNames() {
        // Wi-Fi gives 2 whatever the subtype. Mobile maps by subtype (EDGE 4, HSPA 5, LTE 6), and
        // with an unknown subtype it maps by APN name: CMWAP gives 4, ctnet 5 and no APN 0.
        assertEquals("2", typeOf(ConnectivityManager.TYPE_WIFI, 0, null));
        assertEquals("4", typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, null));
        assertEquals("5", typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, null));
        assertEquals("6", typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, null));
        assertEquals("4", typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, "CMWAP"));
        assertEquals("5", typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, "ctnet"));
        assertEquals("0", typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, null));
        // With no active network at all, the type is also 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("0", DeviceInfo.getNetworkType(app));
    }

    /**
     * Makes a connected network with the given type, subtype and APN (as extra info) the active
     * one, then returns the type string DeviceInfo derives from it.
     */
    private String typeOf(int type, int subtype, String apn) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(apn);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        return DeviceInfo.getNetworkType(app);
    }

    @Test
    public void appKeyIsEmptyWithWarningWithoutMetaData() {
        // Nothing in the test app's manifest supplies the key, so the result is empty and a
        // warning naming the missing key is logged.
        assertEquals("", DeviceInfo.getAppKey(app));
        assertTrue(ShadowLog.getLogsForTag("Ad_Android_SDK").stream()
                .anyMatch(item -> item.type == Log.WARN && item.msg.contains("IFLYTEK_APPKEY_AD")));
    }
}

/*
 * Turns a NetworkInfo into a short label. Wifi is recognised by type; otherwise a generation comes
 * from the mobile subtype, and failing that the lower-cased extra info.
 */
package com.iflytek.voiceads.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Lower-case name of a network: "wifi", "2g", "3g" or "4g", or for an unknown mobile subtype the
 * access point name (cmnet, cmwap, ctnet, ctwap, ...).
 */
public class NetworkUtil {

    public static String getNetworkTypeName(Context context, NetworkInfo info) {
        // The type is checked first, so a wifi network's subtype is never read.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Any type other than wifi is grouped by its subtype; for example, NETWORK_TYPE_HSPA gives
        // "3g" and NETWORK_TYPE_LTE gives "4g".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            default:
                // Subtypes not listed, such as NETWORK_TYPE_NR, fall back to the extra info. It is
                // lower-cased with Locale.US so the result does not depend on the device locale;
                // null or empty gives "".
                String apn = info.getExtraInfo();
                return TextUtils.isEmpty(apn) ? "" : apn.toLowerCase(Locale.US);
        }
    }
}

/*
 * Collects device, app, network and location attributes from Android system services and `Build`
 * fields, and `buildDeviceJson` assembles them into one flat `JSONObject` whose values are all
 * strings. Most getters read the `Context` or `Build` without keeping state, and many return a
 * fixed constant or an empty string. The only shared state is the static user agent, which stays
 * empty in the `"m_ua"` key until `setUserAgent` has been called. Location and the telephony id
 * depend on runtime permissions and come back empty when they cannot be read.
 */
package com.iflytek.voiceads.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.iflytek.voiceads.Version;

import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 获取手机设备信息工具类
 *
 */
public class DeviceInfo {
    /**
     * Static and shared by every caller; `getUserAgent` returns it unchanged, so the JSON reflects
     * the last value passed to `setUserAgent`.
     */
    private static String userAgent = "";

    /**
     * Returns an empty string only when the Wi-Fi service or its connection info is null;
     * otherwise the platform's SSID string is passed through unchanged.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wifiLocalMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiLocalMgr != null) {
            WifiInfo wifiInfo = wifiLocalMgr.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getSSID();
            }
        }
        return "";
    }

    /**
     * 是否连接蓝牙耳机      bt
     */
    public static String getBt(Context context) {
        // Always reports `"0"`; the context is not read.
        return "0";
    }

    /**
     * Only the GPS provider's cached fix is read, and no new fix is requested. The result is null
     * when the permission is missing, when no fix is cached, or when any exception is thrown.
     */
    public static Location getLastLocation(Context context) {
        Location l = null;
        try {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            // The check comes before `getLastKnownLocation`, which throws `SecurityException`
            // without this permission; that exception would otherwise only be printed by the catch
            // below.
            boolean perm = PermissionUtil.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
            if (perm) {
                l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (l != null) {
                    return l;
                }
            } else {
                AdLogger.logWarning("Ad_Android_SDK", "ACCESS_FINE_LOCATION permission must be enabled in AndroidManifest.xml");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return l;
    }

    /**
     * 功能  : 获取mac地址
     */
    private static String getWifiMacAddress(Context context) {
        // Stays null when the Wi-Fi service or connection info is missing, and the caller passes
        // that null through.
        String macAddress = null;
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr != null) {
            WifiInfo info = wifiMgr.getConnectionInfo();
            if (info != null) {
                macAddress = info.getMacAddress();
            }
        }
        return macAddress;
    }

    /**
     * 获取协议版本。
     */
    public static String getProtocolVersion() {
        return "0";
    }

    /**
     * 功能  : 构造Device部分json数据体。
     */
    public static JSONObject buildDeviceJson(Context context) {
        // An exception from any getter stops filling at that key, and the object built so far is
        // still returned, so the keys after it are absent.
        JSONObject deviceObj = null;
        try {
            deviceObj = new JSONObject();
            deviceObj.put("v", getProtocolVersion());//v
            deviceObj.put("r", getRequestType());//r
            deviceObj.put("m_os", getOsName());
            deviceObj.put("m_osv", getOsVersion());
            // The `m0`, `m2`, `m4`, `m5`, `m7` and `m8` getters all return `""`. `m3` carries the
            // telephony device id, and `m4` comes from `getM3Value`, not `getDeviceId2`.
            deviceObj.put("m0", getM0Value(context));
            deviceObj.put("m1", getAndroidId(context));
            deviceObj.put("m2", getM2Value(context));
            deviceObj.put("m3", getDeviceId2(context));
            deviceObj.put("m4", getM3Value(context));
            deviceObj.put("m5", getM5Value(context));
            // `org.json` drops a key whose value is null, so a null MAC address, Android id or
            // device id removes `"m6"`, `"m1"` or `"m3"` instead of sending an empty value.
            deviceObj.put("m6", getMacAddress(context));
            deviceObj.put("m7", getM7Value(context));
            deviceObj.put("m8", getM8Value(context));

            deviceObj.put("m_duid", getDuid());

            deviceObj.put("m_app", getAppName(context));
            deviceObj.put("m_app_pn", getAppPackageName(context));
            deviceObj.put("m_mkt", getMarketId(context));
            deviceObj.put("m_mkt_app", getMarketAppId(context));
            deviceObj.put("m_mkt_cat", getMarketCategory(context));
            deviceObj.put("m_mkt_tag", getMarketTag(context));
            deviceObj.put("m_opr", getOperatorName(context));
            deviceObj.put("m_net", getNetworkType(context));
            deviceObj.put("m_ua", getUserAgent(context));
            deviceObj.put("m_ts", getTimestamp());
            // Width and height are ints, so they are converted here to keep every value in the
            // object a string.
            deviceObj.put("m_dvw", String.valueOf(getScreenWidth(context)));
            deviceObj.put("m_dvh", String.valueOf(getScreenHeight(context)));
            deviceObj.put("m_density", getScreenDensity(context));
            deviceObj.put("m_mfr", getManufacturer(context));
            deviceObj.put("m_mdl", getDeviceModel());
            deviceObj.put("m_sdk", getSdkVersion());
            deviceObj.put("m_lan", getLanguage(context));
            deviceObj.put("m_js", getJsFlag());
            // This call runs the permission check and location lookup on the calling thread.
            deviceObj.put("m_pos", getPosition(context));
            deviceObj.put("m_ssi", getWifiSsid(context));
            deviceObj.put("bt", getBt(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceObj;
    }



    /**
     * Each call overwrites the previous value; there is no per-context copy.
     */
    public static void setUserAgent(String ua) {
        userAgent = ua;
    }

    /**
     * 当前请求的操作类型。
     */
    public static String getRequestType() {
        return "1";
    }

    /**
     * 获取AppKey
     */
    public static String getAppKey(Context context) {
        // Reads the `IFLYTEK_APPKEY_AD` manifest meta-data, trims it and strips every single
        // quote, so `" 'abc123' "` becomes `"abc123"`. When no key is found, or a lookup exception
        // is caught, it logs and returns `""`. `buildDeviceJson` does not use it.
        String appkey = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                Object object = appInfo.metaData.get("IFLYTEK_APPKEY_AD");

                if (object != null) {
                    // Manifest meta-data values that look numeric are stored as numbers, not
                    // strings, so `toString` is used instead of a cast.
                    appkey = object.toString();
                    if (!TextUtils.isEmpty(appkey)) {
                        appkey = appkey.trim();
                        if (appkey.contains("'")) {
                            appkey = appkey.replace("'", "");
                        }
                    }
                }
            }
            if (TextUtils.isEmpty(appkey)) {
                AdLogger.logWarning("Ad_Android_SDK",
                        "Can not find IFLYTEK_APPKEY_AD meta-data from AndroidManifest.xml.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appkey;
    }

    /**
     * 获取设备操作系统名称。
     */
    public static String getOsName() {
        return "Android";
    }

    /**
     * 获取无意义的值
     */
    public static String getM0Value(Context context) {
        return "";
    }

    /**
     * 获取操作系统版本,格式x.x.x
     */
    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取Android设备Id
     */
    public static String getAndroidId(Context context) {
        // May return null on some devices, in which case `buildDeviceJson` omits `"m1"`.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取duid
     */
    public static String getDuid() {
        return "";
    }

    /**
     * 获取无意义的值
     */
    public static String getM2Value(Context context) {
        return "";
    }

    /**
     * 发送请求的时间戳(秒)
     */
    public static String getTimestamp() {
        // Whole seconds, truncated by integer division; for example, 12345678 ms gives `"12345"`.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * 获取设备的IMEI
     */
    public static String getDeviceId2(Context context) {
        // Only `SecurityException` is handled here; any other exception, such as a missing
        // telephony service, propagates to the caller. A null id from the platform is returned as
        // null.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (SecurityException e) {
            // Without the phone-state permission the id is left empty.
            return "";
        }
    }

    /**
     * 获取设备型号
     */
    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * 获取无意义的值
     */
    public static String getM3Value(Context context) {
        return "";
    }

    /**
     * 获取广告SDK版本
     */
    public static String getSdkVersion() {
        return Version.getVersion();
    }

    /**
     * 获取无意义的值
     */
    public static String getM5Value(Context context) {
        return "";
    }

    /**
     * 获取js标识。默认填写真值
     */
    public static String getJsFlag() {
        return "1";
    }

    /**
     * 获取设备的Mac地址
     */
    public static String getMacAddress(Context context) {
        // Public entry for the private Wi-Fi lookup and returns null in the same cases.
        return DeviceInfo.getWifiMacAddress(context);
    }

    /**
     * 获取无意义的值
     */
    public static String getM7Value(Context context) {
        return "";
    }

    /**
     * 获取无意义的值
     */
    public static String getM8Value(Context context) {
        return "";
    }

    /**
     * 获取app名称
     */
    public static String getAppName(Context context) {
        String appName = "";
        try {
            PackageManager pm = context.getPackageManager();
            // `loadLabel` resolves a resource-backed label through the `PackageManager`; if the
            // package lookup fails, the empty default is kept.
            appName = pm.getApplicationInfo(context.getPackageName(), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * 获取App 包名
     */
    public static String getAppPackageName(Context context) {
        String appPackageName = "";
        try {
            PackageManager pm = context.getPackageManager();
            // This normally equals `context.getPackageName()`; the empty default remains only when
            // the lookup throws.
            appPackageName = pm.getApplicationInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appPackageName;
    }

    /**
     * 获取设备应用市场
     */
    public static String getMarketId(Context context) {
        return "";
    }

    /**
     * 获取设备应用市场所带的app_id
     */
    public static String getMarketAppId(Context context) {
        return "";
    }

    /**
     * 获取设备应用市场上用户定义的app的类别。如游戏、工具、 天气等
     */
    public static String getMarketCategory(Context context) {
        return "";
    }

    /**
     * 获取设备应用市场上用户定义的app的标签。如游戏、工具、天气等。
     */
    public static String getMarketTag(Context context) {
        return "";
    }

    /**
     * 获取手机运营商信息
     */
    public static String getOperatorName(Context context) {
        // A null or empty operator name and any exception all produce `""`, so the caller never
        // sees null.
        String operator = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = tm.getNetworkOperatorName();
            if (!TextUtils.isEmpty(operator)) {
                return operator;
            } else {
                operator = "";
            }
        } catch (Exception e) {
            operator = "";
        }

        return operator;
    }

    /**
     * 获取网络类型  ,"wifi":2 ;"2g": 4 ; "3g": 5 ;"4g": 6 ,其他: 0
     */
    public static String getNetworkType(Context context) {
        // Maps the network type name to a code by case-sensitive substring checks taken in order,
        // with the first match winning. For example, `"cmwap"` gives `"4"` and `"ctnet"` gives
        // `"5"`. A null context or no active network leaves `""`, which falls through to `"0"`.
        String networkType = "";
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            networkType = ni == null ? "" : NetworkUtil.getNetworkTypeName(context, ni);
        }
        // The order of these checks decides overlaps: a name containing both `"wifi"` and `"4g"`
        // maps to `"2"`.
        if (networkType.contains("wifi")) {
            return "2";
        }
        if (networkType.contains("2g") || networkType.contains("cmnet") || networkType.contains("cmwap")) {
            return "4";
        }

        if (networkType.contains("3g") || networkType.contains("ctnet") || networkType.contains("ctwap")) {
            return "5";
        }
        if (networkType.contains("4g")) {
            return "6";
        }

        return "0";
    }

    /**
     * 功能  : 获取用户代理信息。
     */
    public static String getUserAgent(Context context) {
        return userAgent;
    }

    /**
     * 获取设备宽度
     */
    public static int getScreenWidth(Context context) {
        // Pixel values come from the resources' current display metrics.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 获取设备高度
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 获取设备对应的屏幕密度
     */
    public static String getScreenDensity(Context context) {
        // Raw dots-per-inch value, for example 480 becomes `"480"`.
        int density = context.getResources().getDisplayMetrics().densityDpi;
        return String.valueOf(density);

    }

    /**
     * 获取设备制造商
     */
    public static String getManufacturer(Context context) {
        return Build.MANUFACTURER;

    }

    /**
     * 功能  : 获取设备语言
     */
    public static String getLanguage(Context context) {
        // Joins language and country with a hyphen, so `zh_CN` becomes `"zh-CN"`. A locale without
        // a country gives `"en-"`, and a null locale gives `""`.
        Locale locale = context.getResources().getConfiguration().locale;
        String lang = "";
        if (locale != null) {
            lang = locale.getLanguage();
            String country = locale.getCountry();
            lang += "-" + country;
        }
        return lang;
    }

    /**
     * 功能  : 获取设备地理位置。外面需动态申请 ACCESS_FINE_LOCATION权限。
     */
    public static String getPosition(Context context) {
        // Formats the last GPS fix as `"longitude,latitude"`, longitude first, with up to eight
        // decimals and trailing zeros dropped. For example, lon 116.3 and lat 39.9 give
        // `"116.3,39.9"`. With no fix, or on an exception, it returns `""`.
        String position = "";
        try {
            Location location = getLastLocation(context);
            if (location != null) {
                DecimalFormat df = new DecimalFormat("#.########");
                double lat = location.getLatitude();
                String slat = df.format(lat);
                double lon = location.getLongitude();
                String slon = df.format(lon);
                position = slon + "," + slat;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return position;
    }

}

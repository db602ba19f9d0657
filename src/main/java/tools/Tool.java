/*
 * Static helpers used across the app: toasts that can fall back to an application context, dp/px
 * rounding, the version code, logging, reads of Wi-Fi, connectivity and location state, an IPv4
 * formatter and hex-string decoding. The only state is the static application context set by the
 * constructor, which makeText uses when it is handed a null context, so a Tool must be constructed
 * before a toast is made without one. getssid feeds checkNETisTECHorError; the other methods stand
 * alone.
 */
package tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Small helpers shared by the screens: toasts, unit conversion, Wi-Fi and location state.
 */
public class Tool {
    private static final String TAG = "Quavatra";
    /**
     * Stays null until a Tool is constructed, and then holds the application context, not the one
     * passed in, so no screen is held by this static field.
     */
    private static Context mContext;

    public Tool(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text, int duration) {
        makeText(context, text, duration).show();
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        // A null context falls back to the stored application context, which is itself null if no
        // Tool was constructed yet.
        return Toast.makeText(context != null ? context : mContext, text, duration);
    }

    /** True when the text is made of digits only. */
    public static boolean isNum(String text) {
        // The pattern needs at least one digit, so an empty string is false, as are signs, spaces
        // and decimal points.
        return text != null && text.matches("[0-9]+");
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for a package that can't be found, and can't be told apart from a real
            // version code of 0.
            return 0;
        }
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28.0, so 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dp(Context context, float px) {
        // The same rounding the other way: 100 px at density 3 gives 33.33 + 0.5, so 33.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void Log(String msg) {
        // Writes at error level under the fixed tag.
        android.util.Log.e(TAG, msg);
    }

    /** The SSID of the Wi-Fi the phone is on, without quotes; null when it can't be read. */
    public static String getssid(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // A missing manager, missing connection info, a null SSID or the platform's unknown-SSID
        // marker all give null.
        if (info == null || info.getSSID() == null || info.getSSID().equals(WifiManager.UNKNOWN_SSID)) {
            return null;
        }
        String ssid = info.getSSID();
        // The length check keeps a lone quote character, which both starts and ends with a quote,
        // from reaching substring(1, 0).
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static boolean isWifiConn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only the Wi-Fi network's info is read, so being on mobile data alone gives false.
        return info != null && info.isConnected();
    }

    /** True on the light's own access point, or when the SSID can't be read. */
    public static boolean checkNETisTECHorError(Context context) {
        String ssid = getssid(context);
        // contains matches the access-point name anywhere in the SSID, and an unreadable SSID
        // counts the same as being on the light's network.
        return ssid == null || ssid.contains("AP-QuavaTra");
    }

    /** True when location services (GPS or network) are on. */
    public static boolean isOPen(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on is enough; a missing LocationManager gives false.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Opens the system's location settings. */
    public static void openGPS(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets a context that isn't an activity start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The phone's IPv4 address on Wi-Fi, dotted. */
    public static String getIPAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        // The int holds the first octet in its lowest byte, so bytes are read low to high:
        // 0x0100A8C0 becomes 192.168.0.1. The signed shift does no harm because every part is
        // masked with 0xff.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /** "0A1B2C" → {0x0A, 0x1B, 0x2C}. */
    public static byte[] hexStringToByte(String hex) {
        char[] chars = hex.toUpperCase().toCharArray();
        // An odd-length string ignores its last digit, since length / 2 rounds down.
        byte[] result = new byte[chars.length / 2];
        for (int i = 0; i < result.length; i++) {
            // The high digit is shifted left four bits and OR'd with the low one: "1B" gives 1 <<
            // 4 | 11 = 27.
            result[i] = (byte) (toByte(chars[2 * i]) << 4 | toByte(chars[2 * i + 1]));
        }
        return result;
    }

    /** The value of one hex digit. */
    public static int toByte(char c) {
        // indexOf gives the digit's value 0 to 15, or -1 for a character that isn't a hex digit.
        return "0123456789ABCDEF".indexOf(Character.toUpperCase(c));
    }
}

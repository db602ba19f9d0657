/*
 * Reads the phone's own MAC address from sysfs, reads files and readers into strings, and stores
 * or fetches ints in named private SharedPreferences files. getMac first tries wlan0 through a
 * shell cat, then falls back to eth0, which it reads through loadFileAsString and
 * loadReaderAsString.
 */
package quavatra.qh.com.quavatra.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;

public class MacUtils {
    /**
     *  获取设备mac地址
     */
    public static String getMac() {
        String macSerial = "";
        String str = "";
        try {
            // Runs cat as a child process; the loop ends at the first line it reads, which is
            // trimmed and kept.
            Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            for (; null != str;) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();
                    // 去空格
                    break;
                }
            }
            input.close();
            pp.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // macSerial starts as an empty string and is never null here, so the fallback runs when
        // cat failed or printed nothing. substring(0, 17) keeps exactly the colon form
        // 'aa:bb:cc:dd:ee:ff' and drops the trailing newline. If eth0 also fails, the empty string
        // is returned.
        if (macSerial == null || "".equals(macSerial)) {
            try {
                return loadFileAsString("/sys/class/net/eth0/address")
                        .toUpperCase().substring(0, 17);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return macSerial;
    }

    public static String loadFileAsString(String fileName) throws Exception {
        FileReader reader = new FileReader(fileName);
        String text = loadReaderAsString(reader);
        reader.close();
        return text;
    }

    /**
     * Appends 4096-char chunks until read returns -1; the caller closes the reader.
     */
    public static String loadReaderAsString(Reader reader) throws Exception {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int readLength = reader.read(buffer);
        while (readLength >= 0) {
            builder.append(buffer, 0, readLength);
            readLength = reader.read(buffer);
        }
        return builder.toString();
    }


    /**
     * commit writes synchronously, so the value is stored when this returns.
     */
    public void putInt(String name, String key, int value, Context mContext) {

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit(); // 获取编辑器
        editor.putInt(key, value);
        editor.commit(); // 提交修改
    }

    /**
     * Returns 0 for a key that was never written.
     */
    public int getInt(String name, String key,Context mContext) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                name, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, 0);
    }
}

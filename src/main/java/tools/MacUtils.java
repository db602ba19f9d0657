/*
 * Reads a network hardware address for the device and offers small SharedPreferences int helpers.
 * getMac first runs a shell cat of the wlan0 address file and keeps its first line. Only when that
 * yields nothing does it read the eth0 address file through loadFileAsString, which drains a
 * Reader with loadReaderAsString.
 */
package tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;

public class MacUtils {
	public static String getMac() {
		String macSerial = "";
		String str = "";
		try {
			Process pp = Runtime.getRuntime().exec(
					"cat /sys/class/net/wlan0/address ");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);

			// The loop stops at the first line read or at end of stream, and the trimmed wlan0
			// value keeps its original letter case.
			for (; null != str;) {
				str = input.readLine();
				if (str != null) {
					macSerial = str.trim();// 去空格
					break;
				}
			}
			input.close();
			pp.destroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The fallback upper-cases the eth0 text and keeps 17 characters, six two-digit groups
		// with five colons; a shorter file throws and the result stays empty.
		if (macSerial == null || "".equals(macSerial)) {
			try {
				macSerial = loadFileAsString("/sys/class/net/eth0/address")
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

	public static String loadReaderAsString(Reader reader) throws Exception {
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[4096];
		int readLength = reader.read(buffer);
		// read returns -1 at end of stream, so every chunk is appended until then.
		while (readLength >= 0) {
			builder.append(buffer, 0, readLength);
			readLength = reader.read(buffer);
		}
		return builder.toString();
	}

	public void putInt(String fileName, String key, int value, Context mContext) {
		SharedPreferences.Editor mEditor = mContext.getSharedPreferences(fileName,
				Context.MODE_PRIVATE).edit();
		mEditor.putInt(key, value);
		mEditor.commit();
	}

	public int getInt(String fileName, String key, Context mContext) {
		SharedPreferences preferences = mContext.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		// A missing key reads as 0.
		return preferences.getInt(key, 0);
	}

}

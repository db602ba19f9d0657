/*
 * Plain holder of an hour, minute and day with two boolean flags.
 */
package quavatra.qh.com.quavatra.data;

public class TimeData {
	public boolean isWork = false;
	public int hour = 0;
	public int minite = 0;
	public int day = 0;
	public boolean isNO = false;
}

/*
 * Named group holder; id stays at -1 until it is assigned.
 */
package quavatra.qh.com.quavatra.data;

public class MyGroup {
	public int id = -1;
	public String name = "";//显示在界面的文字
}

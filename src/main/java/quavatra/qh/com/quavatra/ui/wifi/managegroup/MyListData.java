/*
 * Plain list entry with a group flag, name, address and group id, which default to false, empty
 * text and zero.
 */
package quavatra.qh.com.quavatra.ui.wifi.managegroup;

public class MyListData {
	public boolean isGroup=false;  //建立组
	public String name ="";
	public String addr = "";
	public int groupId =0;
}

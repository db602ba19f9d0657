/*
 * Plain holder of a device's MAC, display name and group number.
 */
package quavatra.qh.com.quavatra.data;

public class MyChild {	
	public String mac = "";
	
	public String name="";
	
	public int myGroup=0;
}

/*
 * Holds a group's name and id; the id starts at -1.
 */
package quavatra.qh.com.quavatra.ui.wifi.data;

public class LightGroup {
    public String gruopname = "";
    public int groupid = -1;
}

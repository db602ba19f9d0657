/*
 * Holds the views of one list row together with its MyListData entry, an extra object and an
 * open-state flag that starts false.
 */
package quavatra.qh.com.quavatra.ui.wifi.managegroup;

import android.widget.ImageView;
import android.widget.TextView;

public class ItemInfo {
	public TextView name;
	public ImageView light_img;
	public ImageView dragImgView;
	public ImageView arrow_img;
	public TextView reset;
	public TextView tx_delete;
	public MyListData mMyListData;
	public Object obj;
	public boolean isshowopen=false;
}

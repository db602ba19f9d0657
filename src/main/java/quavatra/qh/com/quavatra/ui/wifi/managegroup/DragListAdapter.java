package quavatra.qh.com.quavatra.ui.wifi.managegroup;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Hashtable;

// PLACEHOLDER (issue "Device management"): no rows yet.
public class DragListAdapter extends BaseAdapter {
    public Hashtable<Integer, ItemInfo> ItemInfos = new Hashtable<Integer, ItemInfo>();

    public DragListAdapter(Context context, ArrayList<MyListData> data, Handler handler) {
    }

    public void setdata(ArrayList<MyListData> data) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}

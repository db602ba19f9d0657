package quavatra.qh.com.quavatra.ui.wifi.managegroup;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;

import quavatra.qh.com.quavatra.R;

/**
 * Rows of the group management list: a group row (name, rename button) followed by its device
 * rows (indented, lamp mark, drag handle). Every row has a delete button that stays GONE until
 * the activity's long-press shows it. Rename and delete reach the activity through the
 * DragListView's DragListChange, the list this adapter's rows sit in.
 */
public class DragListAdapter extends BaseAdapter {
    /** Row position to the ItemInfo of the row now showing it; only bound rows have one. */
    public Hashtable<Integer, ItemInfo> ItemInfos = new Hashtable<Integer, ItemInfo>();

    private final LayoutInflater inflater;
    private final ArrayList<MyListData> data = new ArrayList<MyListData>();

    /**
     * The handler is not used: the activity's message codes are request results only, so rename
     * and delete are reported through the DragListView's DragListChange.
     */
    public DragListAdapter(Context context, ArrayList<MyListData> data, Handler handler) {
        this.inflater = LayoutInflater.from(context);
        if (data != null) {
            this.data.addAll(data);
        }
    }

    /** Replaces the rows with a copy of the given list and redraws them. */
    public void setdata(ArrayList<MyListData> data) {
        this.data.clear();
        if (data != null) {
            this.data.addAll(data);
        }
        ItemInfos.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ItemInfo info;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.managegroup_item, parent, false);
            info = new ItemInfo();
            info.name = (TextView) convertView.findViewById(R.id.name);
            info.light_img = (ImageView) convertView.findViewById(R.id.light_img);
            info.dragImgView = (ImageView) convertView.findViewById(R.id.dragImgView);
            info.reset = (TextView) convertView.findViewById(R.id.reset);
            info.tx_delete = (TextView) convertView.findViewById(R.id.tx_delete);
            final ItemInfo row = info;
            info.reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DragListView.DragListChange change = changeOf(parent);
                    if (change != null) {
                        change.resetname(row.mMyListData);
                    }
                }
            });
            info.tx_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    row.tx_delete.setVisibility(View.GONE);
                    DragListView.DragListChange change = changeOf(parent);
                    if (change != null) {
                        change.delect(row.mMyListData);
                    }
                }
            });
            convertView.setTag(info);
        } else {
            info = (ItemInfo) convertView.getTag();
            // A recycled row no longer shows its old position.
            if (info.obj instanceof Integer && ItemInfos.get(info.obj) == info) {
                ItemInfos.remove(info.obj);
            }
        }
        MyListData item = data.get(position);
        info.mMyListData = item;
        info.obj = position;
        info.light_img.setTag(item);
        info.tx_delete.setVisibility(View.GONE);
        if (item.isGroup) {
            info.name.setText(item.name);
            info.name.setTypeface(null, Typeface.BOLD);
            info.light_img.setVisibility(View.GONE);
            info.dragImgView.setVisibility(View.GONE);
            // Group 0 ("my device", row 0) can be neither renamed nor deleted.
            info.reset.setVisibility(item.groupId != 0 ? View.VISIBLE : View.GONE);
        } else {
            info.name.setText(item.name == null || item.name.isEmpty() ? item.addr : item.name);
            info.name.setTypeface(null, Typeface.NORMAL);
            info.light_img.setVisibility(View.VISIBLE);
            info.dragImgView.setVisibility(View.VISIBLE);
            info.reset.setVisibility(View.GONE);
        }
        float density = convertView.getResources().getDisplayMetrics().density;
        convertView.setPaddingRelative((int) (density * (item.isGroup ? 16 : 40)),
                convertView.getPaddingTop(), convertView.getPaddingEnd(), convertView.getPaddingBottom());
        ItemInfos.put(position, info);
        return convertView;
    }

    private static DragListView.DragListChange changeOf(ViewGroup parent) {
        return parent instanceof DragListView ? ((DragListView) parent).getDragListChange() : null;
    }
}

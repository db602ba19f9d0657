package quavatra.qh.com.quavatra.ui.wifi.managegroup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

// PLACEHOLDER (issue "Device management"): no dragging yet.
public class DragListView extends ListView {
    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragListChange(DragListChange change) {
    }

    public interface DragListChange {
        void change(MyListData src, MyListData target);

        void delect(MyListData data);

        void resetname(MyListData data);
    }
}

/*
 * Sets up a RecyclerView in one call: a vertical, non-reversed linear layout, then the adapter,
 * with no decorations added.
 */
package quavatra.qh.com.quavatra.ui.wifi.mysidebar;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class RecyclerViewUtil {

    /** A vertical list without item decorations. */
    public static void initNoDecoration(Context context, RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }
}

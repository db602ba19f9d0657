/*
 * Shows a dialog built from a caller-chosen layout, with a title view and optional ok and cancel
 * text views. The chained setters store the title, button texts and click listeners in fields, and
 * onCreate applies them once the views exist. A listener set after creation is attached at once,
 * but a title or button text set after creation is only stored and never reaches the views. The
 * layout must contain a view with id tv_title, while tv_ok and tv_cancel may be missing.
 */
package my.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import quavatra.qh.com.quavatra.R;

public class MyDialog extends Dialog {
    public Context context;
    //弹窗自定义布局
    public int layout = R.layout.activity_pop1;
    public Resources mResources;
    //自定义回调定义
    public View.OnClickListener cancleOnClickListener;
    public View.OnClickListener okOnClickListener;
    private String title = "";
    private TextView tv_ok;
    private TextView tv_cancel;
    private TextView tv_title;
    private String ok = "";
    private String cancle = "";

    //构造函数
    public MyDialog(Context context, int layout) {
        // Uses the default dialog theme and leaves mResources null, unlike the four-argument
        // constructor.
        super(context);
        this.context = context;
        this.layout = layout;
    }

    public MyDialog(Context context, int themeResId, int layout, String title) {
        super(context, themeResId);
        this.context = context;
        this.layout = layout;
        this.title = title;
        mResources = context.getResources();
    }

    //设置取消回调
    public MyDialog setCancleListener(View.OnClickListener dialogCancelListener) {
        this.cancleOnClickListener = dialogCancelListener;
        // Before onCreate the text view is still null, so the listener is only kept here and
        // attached later in onCreate.
        if (cancleOnClickListener != null && tv_cancel != null)
            tv_cancel.setOnClickListener(cancleOnClickListener);
        return this;
    }

    //设置确定回调
    public MyDialog setOkListener(View.OnClickListener dialogOkListener) {
        this.okOnClickListener = dialogOkListener;
        if (okOnClickListener != null && tv_ok != null)
            tv_ok.setOnClickListener(okOnClickListener);
        return this;
    }

    //设置标题
    public MyDialog setTitle(String title) {
        // Only stored, so it shows only when set before the dialog is first created.
        this.title = title;
        return this;
    }

    /**
     * Same timing as setTitle: the texts reach the views only in onCreate, and the empty defaults
     * show when this is never called.
     */
    public MyDialog setBtnText(String ok, String cancle) {
        this.ok = ok;
        this.cancle = cancle;
        return this;
    }

    //创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化界面控件
        this.setContentView(layout);
        tv_cancel = this.findViewById(R.id.tv_cancel);
        tv_ok = this.findViewById(R.id.tv_ok);
        tv_title = this.findViewById(R.id.tv_title);
        // The title view has no null check, so a layout without tv_title throws here.
        tv_title.setText(title);
        if (tv_ok != null)
            tv_ok.setText(ok);
        if (tv_cancel != null)
            tv_cancel.setText(cancle);

        //初始化界面控件的事件
        if (okOnClickListener != null && tv_ok != null)
            tv_ok.setOnClickListener(okOnClickListener);
        if (cancleOnClickListener != null && tv_cancel != null)
            tv_cancel.setOnClickListener(cancleOnClickListener);
    }

    public void mydismiss() {
        this.dismiss();
    }

}

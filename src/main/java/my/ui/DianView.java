package my.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import quavatra.qh.com.quavatra.R;

import tools.Tool;

public class DianView extends View {

    public Handler mHandler =new Handler();
    private int mWidth;
    private int mHeight;
    private int r;

    public Bitmap mBitmap;

    private int wx=148;
    private int wy=133;

    private Paint mBlackp =new Paint();
    private int dr=3;//dp大小

    private int dr_px=0;
    private int offset=0;

    public int  cachecolor=0xff7472e5;

    public long  uitime=0;

    public Context mcontext=getContext();


    public DianView(Context context) {
        super(context);
        init();
        Tool.Log("DianView 1");
    }

    public DianView(Context context, AttributeSet attrs){
        super(context,attrs);
        Tool.Log("DianView 2");
        init();
    }

    public DianView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        Tool.Log("DianView 3");
    }



    public interface OnchangeColor{
        void changeColor(int color,boolean state);
    }

    public OnchangeColor mOnchangeColor;

    public void setOnchangeColor(OnchangeColor onchangeColor){

        this.mOnchangeColor=onchangeColor;
    }

    public void  setHandler(Handler handler){

        this.mHandler=handler;

    }


    /** 颜色梯形圆*/
    private int[] mCircleColors;





    public void init() {


        mBlackp= new Paint(Paint.ANTI_ALIAS_FLAG);
        mBlackp.setStrokeWidth(Tool.dp2px(mcontext,dr)); // 线宽

        offset= (int)(Tool.dp2px(mcontext,dr)*2.05f);//边缘偏移

        dr_px= Tool.dp2px(mcontext,dr);

        mCircleColors =
                new int[]{0xFF00FF00,0xFF00FFFF,0xFF0000FF,0xFFFF00FF,0xFFFF0000,0xFFFFFF00,0xFF00FF00};


        // The bitmap must be decoded before getcolor runs, because getcolor reads it.
        mBitmap= BitmapFactory.decodeResource(getResources(), R.mipmap.ic_huan);

        wx=Tool.dp2px(mcontext,-64);
        wy=Tool.dp2px(mcontext,76);

        cachecolor=getcolor(wx,wy);
        mBlackp.setColor(cachecolor);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        //画布中心移到中心
        canvas.translate(mWidth/2, mHeight/2);

        canvas.drawCircle(wx,wy,dr_px,mBlackp);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = getDefaultSize(Tool.dp2px(mcontext,240), widthMeasureSpec);
        mHeight = getDefaultSize(Tool.dp2px(mcontext,240), heightMeasureSpec);
        // With the 240 dp default, r is 100 dp.
        r = (mWidth / 2) - Tool.dp2px(mcontext,20);//衰减
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // 这两个x,y分别是通过勾股定理获取到的斜边上的一个直角边,的两个边长
        // 也就是另一条直角边上的点到中点的距离
        float x = event.getX() - mWidth/2;
        float y = event.getY() - mHeight/2;

        // Project the touch onto the circle of radius r along the same ray, so the dot stays on
        // the ring wherever the finger is. A touch exactly at the centre gives 0/0, which is NaN,
        // and the int cast turns it into 0.
        wx=(int)calculateX(r, getR(x, y), x);
        wy=(int)calculateX(r, getR(x, y), y);


        // 通过反正切，获取到以正x轴为始边，以点(x,y)和点(0,0)的连线为终边的夹角
        double v = (float) Math.atan2(y, x);

        // 求出该角度占360度的百分比
        float unit = (float)(v/(Math.PI*2));

        // 跟0度作比较，当大于0度的时候，直接使用，而小于0度则需要+1处理。
        if(unit < 0){
            // atan2 returns (-π, π], so unit starts in (-0.5, 0.5]. Adding 1 maps it to [0, 1),
            // measured clockwise on screen from the right.
            unit += 1;
        }

        cachecolor=interpCircleColor(mCircleColors, unit);
        mBlackp.setColor(cachecolor);

        if(mOnchangeColor!=null){

            if(event.getAction() == MotionEvent.ACTION_UP) {

               mOnchangeColor.changeColor(cachecolor,true);

            }else {

                // During a drag, listeners get at most one update per 100 ms. ACTION_UP is always
                // reported, with state true.
                if(System.currentTimeMillis()-uitime>100){

                    uitime=System.currentTimeMillis();

                    mOnchangeColor.changeColor(cachecolor,false);

                }

            }
        }

        // 调用刷新方法
        invalidate();

        // Returning true keeps MOVE and UP events coming after DOWN.
        return true;


    }

    /**
     * 根据 unit 计算默认颜色
     * @param colors Int
     * @param unit Float
     * @return Int
     */
    private  int interpCircleColor(int colors[], float unit) {
        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        // Seven colours give six segments, and the ends repeat green so the ring joins without a
        // seam. For example, unit 0.25 gives p = 1.5 and i = 1, a half blend of cyan and blue,
        // which is 0xFF0080FF.
        float p = unit * (colors.length - 1);
        int i = (int)p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = colors[i];
        // i + 1 stays in range because unit < 1 keeps i at 5 or below.
        int c1 = colors[i+1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    /**
     * 计算重点数字
     * @param s Int
     * @param d Int
     * @param p Float
     * @return Float
     */
    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    /**
     * 求半径
     * @param x 直角边
     * @param y 另外一条直角边
     * @return 斜边
     */
    private float getR(float x, float y){
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 获取颜色位图
     * @param x
     * @param y
     * @return
     */
    public int getcolor(float x,float y){

        int colorout=0xffff0000;

        int w=mBitmap.getWidth()/2;

        int x1= (int)(w+x*0.78f*0.89f);
        int y1=(int)(w+y*0.78f*0.89f);

        try{
            // getPixel throws when the scaled point falls outside the bitmap, so the red default
            // is returned.
            colorout = mBitmap.getPixel(x1,y1);
        }catch(Exception e){
            Tool.Log("get color error!");
        }

        return colorout;

    }


    /**
     * 计算 x 坐标
     * @param r 半径
     * @param hypotenuse 鼠标触摸点与中点 (0, 0) 相连，得到一条直线与圆心角形成一个斜边，
     *                   该直线与 x 轴形成夹角。
     * @param x x 轴的值
     * @return x 坐标的增幅
     */
    private float calculateX(float r, float hypotenuse, float x) {
        return (r * x) / hypotenuse;
    }

    /**
     * 计算 y 坐标
     * @param r 半径
     * @param hypotenuse 鼠标触摸点与中点 (0, 0) 相连，得到一条直线与圆心角形成一个斜边，
     *                   该直线与 x 轴形成夹角。
     * @param y y 轴的值
     * @return y 坐标的增幅
     */
    private float calculateY(float r, float hypotenuse, float y) {
        return (r * y) / hypotenuse;
    }



}

/*
 * A custom Android View that works as a touch color picker in one of three modes, chosen in onDraw
 * and onTouchEvent by the same checks. In picture mode (isPicture with a non-null bitmap), it
 * draws the bitmap and reports the pixel under the finger. In ring mode, it draws a sweep-gradient
 * ring and reports the interpolated color at the touch direction. Otherwise it reports a 0 to 255
 * value derived from the touch angle. Touch handling only updates shared fields (wx/wy,
 * bmpBlackX/Y, angle, color, bigColor) and calls invalidate, and onDraw reads them back. Both
 * methods work relative to the view center derived from mWidth and mHeight, which onMeasure sets.
 */
package quavatra.qh.com.quavatra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lint's allocation-in-draw warning is suppressed because onDraw builds a RadialGradient and two
 * Paints on every ring-mode frame.
 */
@SuppressLint("DrawAllocation")
public class WWWheelView extends View {
    private final String TAG = "ColorPicker";
    //alpha red green blue
    public int alpha = 0;
    /**
     * These channel fields, with alpha above, are overwritten by interpCircleColor with the
     * components of the last interpolated ring color.
     */
    public int red = 0;
    public int green = 0;
    public int blue = 0;
    public boolean debug = false;
    public int progress;
    public float fprogress;


    /**
     * Ring-mode sizes, read on every draw: p1 is the radial gradient radius, p2 the stroke width
     * and p3 the radius of the stroked circle, p4 the radius of the filled center disc. p5 is read
     * only once, in init, as the ring paint's stroke width.
     */
    public int p1;
    public int p2;
    public int p3;
    public int p5;
    public int p4;
    public int p6;
    public int p7;
    /**
     * Last picked color: the sampled pixel in picture mode, or color in the default mode. The
     * marker is drawn in its RGB inverse.
     */
    private int bigColor = 0;
    public float bmpSlidePR;

    private Paint mSlidePaint;

    protected Paint mbigPaint;

    private boolean isRing;

    /**
     * Gradient stops and interpolation table for the ring; the first and last entries are equal,
     * so fractions 0 and 1 give the same green.
     */
    private int[] mCircleColors;

    private Shader mRadialGradient;

    /** An array to hold the colors and hsv values for the HSV color wheel. */
    private int[] mColors = new int[13];
    /**
     * Working HSV triple; the two-argument constructor steps its hue by 30 degrees to fill
     * mColors.
     */
    private float[] mHsv = new float[3];

    private Context context;

    /** The width of the picker */
    private int mWidth;

    /** The height of the picker */
    private int mHeight;


    private Matrix matrix = new Matrix();

    private int mysetcenter = 160;
    private int myoffsetcenter ;//50
    private Bitmap mBitmap;
    /**
     * Radius onto which a ring-mode touch is projected to give bmpSlideX and bmpSlideY.
     */
    private float bmpSlideR = 340f;
    private float bmpSlideX;
    private float bmpSlideY;

    private Bitmap mCanvasBitmap = null;
    private Canvas mBitmapCanvas = null;
    private RadialGradient mRadialShader = null;

    /** The radius of the color wheel */
    protected float r;

    /**
     * Set by onMeasure to a third of the width; default-mode markers are placed on a circle of
     * this radius.
     */
    private float mCanvasBitmapR = 0f;

    private SweepGradient mSweepShader = null;
    private ComposeShader mCombinedShader = null;
    private Paint mHsvPaint = new Paint();
    private Paint mCursorPaint = new Paint();

    //画笔
    private Paint mBlackp;
    private int myprogress;

    /** Listener for the change of a color */
  public WWChangeInterface myWWChangeInterface;

    private boolean isPicture = false;
    /**
     * Guards the one-time capture of the canvas size into mh and mw on the first draw.
     */
    private boolean isSet = false;
    /**
     * Both are replaced in init by setSunColor: color becomes opaque and color2 keeps the same RGB
     * with alpha 0x01.
     */
    private int color = 0x00FFDB00;
    private int color2 = 0x00FFDB00;

    private int mh = 0;
    private int mw = 0;

    private long oldtime = 0;
    public float angle = 0;
    private float oldangle = 0;
    private boolean isDown = true;

    /**
     * Last touch point relative to the view center, used for the picture-mode marker.
     */
    private int wx = 0;
    private int wy = 0;
    public Handler mHandler;
    /**
     * Default-mode marker position; onDraw skips the marker while its x is exactly 0.
     */
    private float bmpBlackX;
    private float bmpBlackY;

    /**
     * A color picker change listener.
     */
    public interface WWChangeInterface{
        /**
         * The argument is a full ARGB color in picture and ring modes but a value from 0 to 255 in
         * the default mode.
         */
        void colorChange(int color);
    }

    /**
     * Sets a listener for monitoring when the color changes.
     *
     * @param listener The WWChangeInterface that should be alerted
     *            to changes in the color.
     */
    public void setOnColorChangeInterface(WWChangeInterface listener) {
        myWWChangeInterface = listener;
    }

    /**
     * Sets the color to be displayed by the picker.
     *
     * @param color The value to set the color to. Should be in the format 0xAARRGGBB, though the alpha is ignored.
     */
    public void setSunColor(int color) {
        // Example: 0xFFFFDB00 gives tempColor 0x00FFDB00, color 0xFFFFDB00 and color2 0x01FFDB00.
        // No redraw is requested here; the ring touch path invalidates afterwards.
        int tempColor = color;
        tempColor &= 0x00FFFFFF;
        this.color = tempColor;
        this.color += 0xFF000000;
        this.color2 = tempColor + 0x01000000;


    }

    public void setRing(boolean ring){
        isRing = ring;
        invalidate();
    }

    public boolean getRing(){
        return isRing;
    }

    public void setPicture(boolean isPic, Bitmap m){
        isPicture = isPic;
        mBitmap = m;
        invalidate();
    }
    public boolean getPicture(){
        return isPicture;
    }

    public float getAngle(){
        return angle;
    }
    /**
     * Does not redraw, and the next touch overwrites the value.
     */
    public void setAngle(float a){
        angle = a;
    }

    public void setHandler(Handler handler){
        mHandler = handler;
    }

    public WWWheelView(Context context) {
        super(context);
        init();
    }

    public WWWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.MyView);
        mWidth = (int) typedArray.getDimension(R.styleable.MyView_mywidth,1000);
        mHeight = (int) typedArray.getDimension(R.styleable.MyView_myheight,1000);
        myprogress = (int) typedArray.getDimension(R.styleable.MyView_myprogress,1000);
        myoffsetcenter = typedArray.getInteger(R.styleable.MyView_myoffsetcenter,50);

        // Only this constructor sets r, using integer division. onMeasure later changes mHeight
        // but not r.
        r = mHeight/2;
        mHsv[0] = 0;
        mHsv[1] = 1;
        mHsv[2] = 1;
        // Twelve hues 30 degrees apart (0 to 330); index 12 repeats hue 0 to close the wheel.
        for(int i=0;i<12;i++){
            mColors[i] = Color.HSVToColor(mHsv);
            mHsv[0] += 30;
        }
        mColors[12] = mColors[0];
        mHsvPaint.setDither(true);

        init();
    }
    public WWWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Moves the origin to the center so drawing uses the same centered coordinates that
        // onTouchEvent computes.
        canvas.translate((int)(mWidth/2), (int)(mHeight/2));
        if(!isSet){
            mh = canvas.getHeight();
            mw = canvas.getWidth();
            isSet = true;
        }
        if(isPicture && mBitmap!=null){
            // With the origin at the center, this puts the bitmap's top-left about 50 px into the
            // view, the same offset onTouchEvent subtracts before sampling.
            canvas.drawBitmap(mBitmap,-(int)((mWidth-100)/2),-(int)((mHeight-100)/2) , null);

            // Inverse of bigColor, e.g. 0xFFFFDB00 gives the marker color (0, 36, 255).
            mBlackp.setColor(Color.argb(255, 255-Color.red(bigColor), 255-Color.green(bigColor)
                    ,255-Color.blue(bigColor)));
            canvas.drawCircle(wx, wy, 10,mBlackp);
            // Returning here skips both ring and default drawing and the super call.
            return;
        }

        if(isRing){
            canvas.drawCircle(0f, 0f, r-80, mbigPaint);

            // With null positions, the stops fall at 0, 0.5 and 1. The inner half of p1 is solid
            // color, fading to near-transparent color2 at p1; CLAMP extends the edge value beyond
            // that.
            int[] gradientcolors=new int[]{color,color,color2};
            RadialGradient shader = new RadialGradient(0f, 0f, p1, gradientcolors, null, Shader.TileMode.CLAMP);
            Paint mypaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mypaint.setShader(shader);
            mypaint.setStyle(Paint.Style.STROKE);
            mypaint.setStrokeWidth(p2);
            canvas.drawCircle(0f, 0f, p3,mypaint);

            // The default fill style makes this a filled disc, so the stroke width has no effect.
            Paint myblackpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            myblackpaint.setColor(color);
            myblackpaint.setStrokeWidth(20f);
            canvas.drawCircle(0f, 0f, p4,myblackpaint);

        }else{
            if(bmpBlackX!= 0 ){
            mBlackp.setColor(Color.argb(255, 255-Color.red(bigColor), 255-Color.green(bigColor)
                    ,255-Color.blue(bigColor)));
                canvas.drawCircle(bmpBlackX, bmpBlackY, 10, mBlackp);}}


        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Converts the touch to coordinates centered the same way as the canvas translation in
        // onDraw.
        float x = event.getX() - (mWidth / 2) ;
        float y = event.getY() - (mHeight / 2) ;
        wx = (int)x;
        wy = (int)y;

        if(isPicture && mBitmap!=null){
            // Removes the 50 px bitmap offset, then clamps to the range 0 to size minus 5 so
            // getPixel stays inside the bitmap. For example, a touch at (30, 400) on a 300x300
            // bitmap samples (0, 295).
            int bmpX = (int) event.getX() - 50;
            int bmpY = (int) event.getY() - 50;
            if (bmpX < 0) {
                bmpX = 0;
            }
            if (bmpY < 0) {
                bmpY = 0;
            }
            int wid = mBitmap.getWidth();
            int hei = mBitmap.getHeight();
            if (bmpX > wid - 5) {
                bmpX = wid - 5;
            }
            if (bmpY > hei - 5) {
                bmpY = hei - 5;
            }
            // Without a listener, no pixel is sampled, so bigColor and the marker color stay
            // unchanged.
            if(myWWChangeInterface!=null){
                bigColor = mBitmap.getPixel(bmpX, bmpY);
                myWWChangeInterface.colorChange(bigColor);
            }
            this.invalidate();
            return true;
        }

        // atan2 gives radians in (-pi, pi]. Dividing by 2pi and adding 1 to negatives gives [0,
        // 1), measured clockwise on screen from the positive x axis, as the sweep gradient is. A
        // touch straight below the center gives 0.25.
        float around = (float) Math.atan2(y, x);
        double d = (2*Math.PI);
        float fraction= (float) (around /d);
        if(fraction<0){
            fraction += 1;
        }
        if(isRing){

            angle = getPOSAngle(x,y);
            bmpSlideX = calculateX(bmpSlideR,getR(x,y),x);
            bmpSlideY = calculateX(bmpSlideR,getR(x,y),y);
            // Example: 0.25 times 6 gives 1.5, halfway from cyan to blue, so green becomes 128 and
            // the result is 0xFF0080FF.
            int mcolor = interpCircleColor(mCircleColors, fraction);
            setSunColor(mcolor);
            if(myWWChangeInterface!=null){
                myWWChangeInterface.colorChange(mcolor);
            }


        }else{

            int len;
            len = (int) Math.sqrt(Math.abs(x*x + y*y));
            float xf;
            float yf;
            // Inside the radius, the touch point is kept; outside, it is projected onto the circle
            // of radius mCanvasBitmapR.
            if (len < mCanvasBitmapR) {
               xf = calculateX(len,getR(x,y),x);
                yf= calculateX(len,getR(x,y),y);
                bmpBlackX = xf;
                bmpBlackY = yf;
            }else {
                bmpBlackX = calculateX(mCanvasBitmapR,getR(x,y),x);
                bmpBlackY = calculateX(mCanvasBitmapR,getR(x,y),y);;
            }
            int actionx = (int)event.getX();
            int actiony = (int)event.getY();

            int sign = 0;
            if(x>0) sign = 1;
            if(x==0) sign = 0;
            if(x<0) sign = -1;
            // These assignments replace the ones above. The marker always lands on the
            // mCanvasBitmapR circle in the touch direction; for example, (30, 40) with radius 100
            // gives (60, 80).
            bmpBlackX = calculateX(mCanvasBitmapR,getR(x,y),x);
            bmpBlackY = calculateX(mCanvasBitmapR,getR(x,y),y);

            xf = mCanvasBitmapR;

            xf = bmpBlackX;

            yf = mCanvasBitmapR;

            yf = bmpBlackY;

            angle = getPOSAngle(x,y);
            if(myWWChangeInterface!=null){
                bigColor = color;
                // maps the angle onto a value from 0 to 255
                int mcolor = 0;
                // The angle from getPOSAngle runs clockwise from straight down. The value falls
                // from 128 to 0 at the left, rises to 128 at the top and reaches 255 at the right,
                // then falls back toward 128 at the bottom. For example, 45 degrees gives 64 and
                // 225 gives 192.
                if(angle>=0&& angle<=90){
                    mcolor = (int) (128-angle*128/90);
                    if(mcolor<=0){
                        mcolor = 0;
                    }
                    if(mcolor>=128){
                        mcolor = 128;
                    }
                }
                if(angle>90&&angle<=180){
                    mcolor = (int) ((angle-90)*128/90);
                    if(mcolor<=0){
                        mcolor=0;
                    }
                    if(mcolor>=128){
                        mcolor=128;
                    }
                }
                if(angle>180&&angle<=270){
                    mcolor = (int) ((angle-180)*128/90+128);
                    if(mcolor<=128){
                        mcolor = 128;
                    }
                    if(mcolor>=255){
                        mcolor=255;
                    }
                }
                if(angle>270&&angle<=360){
                    mcolor =  (int) (255-(angle-270)*128/90);
                    if(mcolor<=128){
                        mcolor=128;
                    }
                    if(mcolor>=255){
                        mcolor=255;
                    }
                }
                // Values from 250 to 254 are snapped to 255.
                if(mcolor>=250){
                    mcolor = 255;
                }

                myWWChangeInterface.colorChange(mcolor);

            }
        }

        this.invalidate();
        return true;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses this class's static getDefaultSize. An AT_MOST or EXACTLY spec gives its size,
        // while UNSPECIFIED gives 300. mCanvasBitmapR is an integer third of the width.
        mWidth = getDefaultSize(300, widthMeasureSpec);
        mHeight = getDefaultSize(300, heightMeasureSpec);
        mCanvasBitmapR = mWidth/3;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }




    /**
     * True when x²+y² lies roughly between (rInner-mysetcenter)·rInner and (140+rOuter)·rOuter;
     * the ±100 slack applies to the pi-scaled values.
     */
    private boolean inColorCircle(float x, float y, float rOuter, float rInner) {
        double outer = (140 + rOuter) * Math.PI;
        double r = rOuter;
        double inner = (rInner - mysetcenter) * Math.PI;
        double rr = rInner;
        float xx = x * x;
        float yy = y * y;
        double d = (xx + yy) * Math.PI;
        return d < outer * r + 100 && d > inner * rr - 100;
    }

    /**
     * Returns true for any point, since both branches return true.
     */
    private boolean inCenter(float x, float y, float r) {
        double centerRadius = r ;
        double rr = r;
        float xx = x * x;
        float yy = y * y;
        double d = (xx + yy) * Math.PI;
        if (d < centerRadius * Math.PI * rr) {
            return true;
        } else {
            return true;
        }
    }

    /**
     * Linear interpolation between neighboring stops. p takes the integer index and then keeps
     * only its fraction; unit values at or beyond 0 and 1 return the end stops unchanged.
     */
    private int interpCircleColor(int colors[], float unit)
    {
        if (unit <= 0.0f)
        {
            return colors[0];
        }
        if (unit >= 1.0f)
        {
            return colors[colors.length - 1];
        }

        float p = unit * (colors.length - 1);
        int i = (int)p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = colors[i];
        int c1 = colors[i+1];
        int alpha = average(Color.alpha(c0), Color.alpha(c1), p);
        int red = average(Color.red(c0)  , Color.red(c1), p);
        int green = average(Color.green(c0), Color.green(c1), p);
        int blue = average(Color.blue(c0) , Color.blue(c1), p);
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;

        return Color.argb(alpha,red,green,blue);
    }

    /**
     * Rounds the channel step. For example, 255 to 0 at p 0.5 gives 255 plus round(-127.5), which
     * is 128.
     */
    private int average(int src, int dst, float p) {

        return src + Math.round(p * (dst - src));
    }



    /**
     * mWidth and mHeight are still 0 here except in the two-argument constructor, so the minimum
     * size is 0 otherwise.
     */
    @SuppressLint("NewApi")
    private void init() {

        setMinimumHeight(mHeight);
        setMinimumWidth(mWidth);
        mCircleColors = new int[]{0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00};
        mRadialGradient = new SweepGradient(0, 0, mCircleColors, null);
        mbigPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mbigPaint.setShader(mRadialGradient);
        mbigPaint.setStyle(Paint.Style.STROKE);
        // p5 is still 0 when init runs from a constructor, which Paint treats as a one-pixel
        // hairline.
        mbigPaint.setStrokeWidth(p5);
        setSunColor(0xFFFFDB00);
        mCanvasBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_w);
        // Scaled to two thirds of mWidth and mHeight as they are when init runs. The two-arg
        // constructor reads them before calling init; the others leave them 0, and then the
        // bitmap is not scaled.
        if ((int)(mWidth/1.5) > 0 && (int)(mHeight/1.5) > 0) {
            mCanvasBitmap = Bitmap.createScaledBitmap(mCanvasBitmap,(int)(mWidth/1.5),(int)(mHeight/1.5),true);
        }

        //颜色部分画笔
        mBlackp = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Stroke style draws the marker as a 4 px ring; onDraw resets its color on each draw.
        mBlackp.setStyle(Paint.Style.STROKE);
        mBlackp.setColor(0xFFFF0000);
        mBlackp.setStrokeWidth(4);
    }

    /**
     * When r is positive it scales dx and dy equally, so only the direction counts. Straight down
     * gives 360, left 90, up 180 and right 270. A touch exactly at the center makes dx and dy NaN,
     * no branch matches, and 0 is returned.
     */
    private float getPOSAngle(float x,float y){
        float angle = 0;
        float R = r;
        float dx = R/(float)Math.sqrt(x*x + y*y)*x;
        float dy = R/(float)Math.sqrt(x*x + y*y)*y;
        // later quadrant checks take precedence over earlier ones on the axes
        if(dx<=0&&dy>=0){
            angle = (float) Math.abs(Math.toDegrees(Math.atan(dx/dy)));
        }
        if(dx<=0&&dy<=0){
            angle = 180 - (float) Math.abs(Math.toDegrees(Math.atan(dx/dy)));
        }
        if(dx>=0&&dy<=0){
            angle = (float) Math.abs(Math.toDegrees(Math.atan(dx/dy))) + 180;
        }
        if(dx>=0&&dy>=0){
            angle = 360 - (float) Math.abs(Math.toDegrees(Math.atan(dx/dy)));
        }
        return angle;

    }

    private float getR(float x,float y) {
        return (float) Math.sqrt(x*x + y*y);

    }


    /**
     * Static, so it hides rather than overrides the View method of the same name.
     */
    public static int getDefaultSize(int size, int measureSpec) {
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        if (specMode == View.MeasureSpec.AT_MOST || specMode == View.MeasureSpec.EXACTLY) {
            return specSize;
        }
        return size;
    }


    /**
     * Scales the coordinate plus by x/y, projecting a point at distance y onto radius x along the
     * same direction.
     */
    private float calculateX(float x ,float y, float plus) {
        return (float)(plus*x/y);
    }


    /**
     * Same formula as calculateX.
     */
    private float calculateY(float x ,float y,float plus) {
        return (float)(plus*x/y);
    }



}

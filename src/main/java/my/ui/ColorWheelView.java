package my.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import quavatra.qh.com.quavatra.WWWheelView;

/**
 * The hue wheel of the colour screen. WWWheelView in ring mode already draws the hue ring, the
 * picked colour in the middle and turns a touch into a hue and an angle; this class sizes that
 * drawing to the view and reports each pick with its angle and whether the finger was lifted.
 */
public class ColorWheelView extends WWWheelView {

    /**
     * Told of every pick. angle is WWWheelView's angle in degrees: 0 (or 360) straight down, growing
     * clockwise (90 left, 180 up, 270 right). isStop is true for the pick made on finger up.
     */
    public interface ColorChangeInterface {
        void colorChange(int color, float angle, boolean isStop);
    }

    /** WWWheelView draws its hue ring this many pixels inside r. */
    private static final int RING_INSET = 80;

    private ColorChangeInterface mColorChangeInterface;
    /** Whether the touch event being handled ends the gesture. */
    private boolean mStop;

    public ColorWheelView(Context context) {
        this(context, null);
    }

    public ColorWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorWheelView(Context context, AttributeSet attrs, int defStyle) {
        // Only WWWheelView's two-argument constructor reads its MyView attributes and gives it a
        // size to set up with; it reads no style, so defStyle is not needed there.
        super(context, attrs);
        init();
    }

    private void init() {
        setRing(true);
        // The ring drawing makes a RadialGradient of radius p1, which must be above 0 even before
        // the first size is known.
        p1 = 1;
        // WWWheelView reports the colour under the finger through its own listener, right after
        // setting angle; pass it on with the angle and the gesture state.
        super.setOnColorChangeInterface(new WWChangeInterface() {
            @Override
            public void colorChange(int color) {
                if (mColorChangeInterface != null) {
                    mColorChangeInterface.colorChange(color, getAngle(), mStop);
                }
            }
        });
    }

    public void setOnColorChangeInterface(ColorChangeInterface listener) {
        mColorChangeInterface = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float half = Math.min(w, h) / 2f;
        float stroke = half / 6f;
        // Hue ring: its outer edge 2 px inside the view.
        float ringRadius = half - stroke / 2f - 2;
        r = ringRadius + RING_INSET;
        mbigPaint.setStrokeWidth(stroke);

        // Middle: a disc of the picked colour (radius p4) in a glow that fades out at p1. The
        // glow is a band from p4 to p1, centred at p3 and p2 wide.
        float inner = ringRadius - stroke / 2f;
        p4 = (int) (inner * 0.5f);
        p1 = Math.max(1, (int) (inner * 0.85f));
        p2 = Math.max(0, p1 - p4);
        p3 = (p4 + p1) / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        mStop = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        return super.onTouchEvent(event);
    }
}

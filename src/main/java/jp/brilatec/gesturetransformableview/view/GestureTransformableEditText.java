/*
 * An EditText that the user can drag, rotate and pinch-scale by touch, and that shows a framed
 * background and the soft keyboard while it has focus. Every touch event passes through onTouch,
 * which feeds it to each transform detector enabled in gesture_mode and then to a GestureDetector
 * that requests focus on touch-down and reports single taps to the registered callback. The rotate
 * and pinch listeners keep angle and scaleFactor, which the drag listener reads to convert finger
 * movement into position changes. Every constructor runs init, so the detectors and listeners are
 * ready before the first event.
 */
package jp.brilatec.gesturetransformableview.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.brilatec.gesturetransformableview.gesture.DragGestureDetector;
import jp.brilatec.gesturetransformableview.gesture.PinchGestureDetector;
import jp.brilatec.gesturetransformableview.gesture.RotateGestureDetector;

public class GestureTransformableEditText extends EditText implements View.OnTouchListener {
    public static final float DEFAULT_LIMIT_SCALE_MIN = 0.25f;
    public static final float DEFAULT_LIMIT_SCALE_MAX = 3.0f;
    public static final String TAG = GestureTransformableImageView.class.getName();
    /**
     * Bit flags combined with OR into gesture_mode; for example GESTURE_DRAGGABLE |
     * GESTURE_SCALABLE is 5, which enables dragging and pinching but not rotation.
     */
    public static final int GESTURE_DRAGGABLE = 1;
    public static final int GESTURE_ROTATABLE = 1 << 1;
    public static final int GESTURE_SCALABLE = 1 << 2;
    private float limitScaleMax = DEFAULT_LIMIT_SCALE_MAX;
    private float limitScaleMin = DEFAULT_LIMIT_SCALE_MIN;
    /**
     * Starts at 1 and changes only when a pinch result falls inside the limits; it also multiplies
     * every drag step.
     */
    private float scaleFactor = 1.0f;
    /**
     * Degrees accumulated from rotate gestures, matching the rotation those gestures added to the
     * view; drag deltas are rotated by it.
     */
    private float angle;
    private DragGestureDetector dragGestureDetector;
    private RotateGestureDetector rotateGestureDetector;
    private PinchGestureDetector pinchGestureDetector;
    private LinearLayout backLayout;
    private int gesture_mode;
    private ICallBack reference;

    public GestureTransformableEditText(Context context) {
        super(context);
        init(context, GESTURE_DRAGGABLE | GESTURE_ROTATABLE | GESTURE_SCALABLE);
    }

    public GestureTransformableEditText(Context context, int gesture_mode) {
        super(context);
        init(context, gesture_mode);
    }

    public GestureTransformableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, GESTURE_DRAGGABLE | GESTURE_ROTATABLE | GESTURE_SCALABLE);
    }

    public GestureTransformableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, GESTURE_DRAGGABLE | GESTURE_ROTATABLE | GESTURE_SCALABLE);
    }

    public void setCallbackReference(ICallBack callback) {
        this.reference = callback;
    }

    /**
     * Neither limit setter clamps the current scaleFactor; a later pinch is accepted only if its
     * result lands inside the new range.
     */
    public void setLimitScaleMax(float limitScaleMax) {
        this.limitScaleMax = limitScaleMax;
    }

    public void setLimitScaleMin(float limitScaleMin) {
        this.limitScaleMin = limitScaleMin;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each enabled detector receives the same event, in the order rotate, drag, pinch.
        if ((gesture_mode & GESTURE_ROTATABLE) == GESTURE_ROTATABLE) {
            rotateGestureDetector.onTouchEvent(event);
        }
        if ((gesture_mode & GESTURE_DRAGGABLE) == GESTURE_DRAGGABLE) {
            dragGestureDetector.onTouchEvent(event);
        }
        if ((gesture_mode & GESTURE_SCALABLE) == GESTURE_SCALABLE) {
            pinchGestureDetector.onTouchEvent(event);
        }
        if (gesture != null) {
            gesture.onTouchEvent(event);
        }
        // Returning true consumes the event, so EditText's own touch handling does not run; focus
        // is therefore requested by hand in onDown.
        return true;
    }

    private GestureDetector gesture;
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            requestFocus();// Editテキストにフォーカスをセット
            // Returning true from onDown lets the GestureDetector keep tracking the touch so that
            // onSingleTapUp can fire.
            return true;
        }
        @Override
        public void onShowPress(MotionEvent e) {
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Only a part given a callback reference reports the tap.
            if (GestureTransformableEditText.this.reference != null) {
                GestureTransformableEditText.this.reference.callbackUpdateGestureModeFromEditText();
            }
            return true;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            return true;
        }
        @Override
        public void onLongPress(MotionEvent e) {
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            return false;
        }
    };
    InputMethodManager inputMethodManager;
    private void init(Context context,int gesture_mode){
        // Kept in a field for the focus listener, which shows and hides the keyboard.
        inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.setOnTouchListener(this);
        this.gesture_mode = gesture_mode;
        dragGestureDetector = new DragGestureDetector(new DragListener());
        rotateGestureDetector = new RotateGestureDetector(new RotateListener());
        pinchGestureDetector = new PinchGestureDetector(new ScaleListener());
        gesture = new GestureDetector(context, gestureListener);
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && v != null) {
                    // The background is cast to GradientDrawable, so a view with a different
                    // drawable type would throw ClassCastException here; a null background only
                    // skips the frame.
                    GradientDrawable bgShape = (GradientDrawable)v.getBackground();
                    if(bgShape != null) {
                        // Focus frame: translucent white fill, a 5-pixel white stroke and slightly
                        // rounded corners.
                        bgShape.setColor(Color.argb(50, 255, 255, 255));
                        bgShape.setStroke(5, Color.WHITE);
                        bgShape.setCornerRadius(2.5f);
                    }
                    inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);//InputMethodManagerを使って明示的に表示
                } else {
                    GradientDrawable bgShape = (GradientDrawable)v.getBackground();
                    if(bgShape != null){
                        // Color.alpha(0) is 0, a fully transparent colour, so the fill and stroke
                        // vanish.
                        bgShape.setColor(Color.alpha(0));
                        bgShape.setStroke(0, Color.alpha(0));
                        bgShape.setCornerRadius(0f);
                    }
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }
    private class DragListener implements DragGestureDetector.DragGestureListener{
        public synchronized void onDragGestureListener(DragGestureDetector dragGestureDetector) {
            float x = dragGestureDetector.getDeltaX();
            float y = dragGestureDetector.getDeltaY();
            // The delta is rotated about the origin by angle and then scaled; with angle 90 a
            // delta of (10, 0) becomes (0, 10), and with scaleFactor 2 the view moves 20 pixels
            // along y.
            PointF pf = rotateXY(0, 0, angle, x, y);
            x = pf.x;
            y = pf.y;
            setX(getX() + scaleFactor * x);
            setY(getY() + scaleFactor * y);
        }
    }
    private class RotateListener implements RotateGestureDetector.RotateGestureListener{
        @Override
        public void onRotationBegin(RotateGestureDetector rotateDetector) {
        }
        @Override
        public void onRotation(RotateGestureDetector rotateDetector) {
            // Adding the same delta to angle and to the view rotation keeps them in step while
            // gestures alone rotate the view.
            angle += rotateDetector.getDeltaAngle();
            setRotation(getRotation() + rotateDetector.getDeltaAngle());
        }
        @Override
        public void onRotationEnd(RotateGestureDetector rotateDetector) {
        }
    }

    private class ScaleListener implements PinchGestureDetector.PinchGestureListener{
        @Override
        public void onPinchGestureListener(PinchGestureDetector pinchDetector) {
            // Ratio of the current to the previous finger distance: 150 over 100 gives 1.5, so
            // scale 2.0 becomes 3.0, which is accepted because both bounds are inclusive; from 2.5
            // it would be 3.75 and be rejected. A zero previous distance yields infinity or NaN,
            // which fails the range test.
            float preScale = pinchDetector.getDistance() / pinchDetector.getPreDistance();
            float tmpScale = scaleFactor * preScale;
            if(limitScaleMin <= tmpScale && tmpScale <= limitScaleMax) {
                scaleFactor = tmpScale;
                setScaleX(scaleFactor);
                setScaleY(scaleFactor);
            }
        }
    }
    // 点(x, y)を(px, py)を中心にangle度回転させる
    private PointF rotateXY(float px, float py, float angle, float x, float y) {
        double rad = Math.toRadians(angle);
        // Standard 2D rotation: subtract the pivot, apply cos/sin, add the pivot back.
        float rx = (float) ((x - px) * Math.cos(rad) - (y - py) * Math.sin(rad) + px);
        float ry = (float) ((x - px) * Math.sin(rad) + (y - py) * Math.cos(rad) + py);
        return new PointF(rx, ry);
    }
    /**
     * Removes the frame with the same values as focus loss, but leaves focus and the keyboard
     * untouched.
     */
    public void eraseFocusFrame(){
        GradientDrawable bgShape = (GradientDrawable)getBackground();
        if(bgShape != null){
            bgShape.setColor(Color.alpha(0));
            bgShape.setStroke(0, Color.alpha(0));
            bgShape.setCornerRadius(0f);
        }
    }
    public int getGesture_mode() {
        return gesture_mode;
    }

    /**
     * Read on each touch event, so a new mode applies from the next event.
     */
    public void setGesture_mode(int gesture_mode) {
        this.gesture_mode = gesture_mode;
    }

    /*
     * シングルタップがあった際に通知するコールバック
     */
    public interface ICallBack {

        /**
         * Called from onSingleTapUp, only when a callback has been set.
         */
        public void callbackUpdateGestureModeFromEditText();
    }

}

/*
 * Makes an image view movable, turnable and scalable with the fingers. onTouch hands each event to
 * the rotate, drag and pinch detectors whose bits are set in gesture_mode. It then always hands
 * the event to a GestureDetector, which focuses the view on a down and reports a single tap
 * through the ICallBack reference. The listeners change the view's rotation, position and scale
 * and keep angle and scaleFactor, which the drag listener needs to turn the finger's delta in view
 * space back into the parent's space. Gaining focus draws a frame on the background drawable, and
 * losing it erases the frame.
 */
package jp.brilatec.gesturetransformableview.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.brilatec.gesturetransformableview.gesture.DragGestureDetector;
import jp.brilatec.gesturetransformableview.gesture.PinchGestureDetector;
import jp.brilatec.gesturetransformableview.gesture.RotateGestureDetector;

import static jp.brilatec.gesturetransformableview.view.GestureTransformableEditText.DEFAULT_LIMIT_SCALE_MAX;
import static jp.brilatec.gesturetransformableview.view.GestureTransformableEditText.DEFAULT_LIMIT_SCALE_MIN;
import static jp.brilatec.gesturetransformableview.view.GestureTransformableEditText.GESTURE_DRAGGABLE;
import static jp.brilatec.gesturetransformableview.view.GestureTransformableEditText.GESTURE_ROTATABLE;
import static jp.brilatec.gesturetransformableview.view.GestureTransformableEditText.GESTURE_SCALABLE;

/**
 * The ImageView twin of GestureTransformableEditText: the same gesture mode bits, detectors and
 * focus frame, without a keyboard.
 */
public class GestureTransformableImageView extends ImageView implements View.OnTouchListener {
    /**
     * Matches the view's scaleX and scaleY as set by setScaleFactor; both the pinch step and the
     * drag multiply by it.
     */
    private float scaleFactor = 1.0f;
    /**
     * Sum of the turns applied by RotateListener, in degrees; the drag reads it to undo the view's
     * turn.
     */
    private float angle;
    private DragGestureDetector dragGestureDetector;
    private RotateGestureDetector rotateGestureDetector;
    private PinchGestureDetector pinchGestureDetector;
    private GestureDetector gesture;
    private int gesture_mode;
    private ICallBack reference;

    public GestureTransformableImageView(Context context, int gesture_mode) {
        super(context);
        this.gesture_mode = gesture_mode;
        this.setOnTouchListener(this);
        dragGestureDetector = new DragGestureDetector(new DragListener());
        rotateGestureDetector = new RotateGestureDetector(new RotateListener());
        pinchGestureDetector = new PinchGestureDetector(new ScaleListener());
        gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Every touch takes focus, so the focus listener below draws the frame on the view
                // the user is handling.
                requestFocus();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (reference != null) {
                    reference.callbackUpdateGestureModeFromImageView();
                }
                return true;
            }
        });
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The background has to be a GradientDrawable for this cast; with no background,
                // no frame is drawn.
                GradientDrawable bgShape = (GradientDrawable) v.getBackground();
                if (hasFocus && bgShape != null) {
                    bgShape.setColor(Color.argb(50, 255, 255, 255));
                    bgShape.setStroke(5, Color.WHITE);
                    bgShape.setCornerRadius(2.5f);
                } else {
                    eraseFocusFrame();
                }
            }
        });
    }

    public void setCallbackReference(ICallBack callback) {
        this.reference = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The GestureDetector is fed every event whatever the mode, so tap and focus still work
        // with every bit off. Returning true keeps the rest of the gesture coming to this view.
        if ((gesture_mode & GESTURE_ROTATABLE) == GESTURE_ROTATABLE) {
            rotateGestureDetector.onTouchEvent(event);
        }
        if ((gesture_mode & GESTURE_DRAGGABLE) == GESTURE_DRAGGABLE) {
            dragGestureDetector.onTouchEvent(event);
        }
        if ((gesture_mode & GESTURE_SCALABLE) == GESTURE_SCALABLE) {
            pinchGestureDetector.onTouchEvent(event);
        }
        gesture.onTouchEvent(event);
        return true;
    }

    /**
     * The delta, in this view's turned and scaled coordinates, is turned back by angle and scaled
     * by scaleFactor, so the view moves as far as the finger did in the parent.
     */
    private class DragListener implements DragGestureDetector.DragGestureListener {
        /**
         * Example: an angle of 90, a scaleFactor of 2 and a delta of 10, 0 give a move of 0, 20,
         * because the view's x axis points down the parent and each view unit is two parent units.
         */
        public synchronized void onDragGestureListener(DragGestureDetector dragGestureDetector) {
            double rad = Math.toRadians(angle);
            float x = dragGestureDetector.getDeltaX();
            float y = dragGestureDetector.getDeltaY();
            setX(getX() + scaleFactor * (float) (x * Math.cos(rad) - y * Math.sin(rad)));
            setY(getY() + scaleFactor * (float) (x * Math.sin(rad) + y * Math.cos(rad)));
        }
    }

    private class RotateListener implements RotateGestureDetector.RotateGestureListener {
        @Override
        public void onRotationBegin(RotateGestureDetector rotateDetector) {
        }

        @Override
        public void onRotation(RotateGestureDetector rotateDetector) {
            // angle gets the same deltas as the rotation, so the two stay equal as long as the
            // rotation is changed only here.
            angle += rotateDetector.getDeltaAngle();
            setRotation(getRotation() + rotateDetector.getDeltaAngle());
        }

        @Override
        public void onRotationEnd(RotateGestureDetector rotateDetector) {
        }
    }

    /**
     * A step that would leave the scale limits is dropped, as in GestureTransformableEditText.
     */
    private class ScaleListener implements PinchGestureDetector.PinchGestureListener {
        @Override
        public void onPinchGestureListener(PinchGestureDetector pinchDetector) {
            // Example: a scaleFactor of 1.2 with the fingers 125 apart in view units, which is 150
            // on the parent, and a preDistance of 100 gives 1.5.
            float tmpScale = scaleFactor * pinchDetector.getDistance() / pinchDetector.getPreDistance();
            if (DEFAULT_LIMIT_SCALE_MIN <= tmpScale && tmpScale <= DEFAULT_LIMIT_SCALE_MAX) {
                setScaleFactor(tmpScale);
            }
        }
    }

    public void eraseFocusFrame() {
        GradientDrawable bgShape = (GradientDrawable) getBackground();
        if (bgShape != null) {
            // Color.alpha(0) is 0, the fully transparent colour, so both the fill and the stroke
            // vanish.
            bgShape.setColor(Color.alpha(0));
            bgShape.setStroke(0, Color.alpha(0));
            bgShape.setCornerRadius(0f);
        }
    }

    public int getGesture_mode() {
        return gesture_mode;
    }

    /**
     * The mode is read on every touch event, so a new mode applies from the next event on.
     */
    public void setGesture_mode(int gesture_mode) {
        this.gesture_mode = gesture_mode;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * Sets the scale and scales the view by it.
     */
    public void setScaleFactor(float scaleFactor) {
        // There is no range check here; only the pinch listener keeps the scale within the limits.
        this.scaleFactor = scaleFactor;
        setScaleX(scaleFactor);
        setScaleY(scaleFactor);
    }

    /*
     * シングルタップがあった際に通知するコールバック
     */
    public interface ICallBack {

        public void callbackUpdateGestureModeFromImageView();
    }
}

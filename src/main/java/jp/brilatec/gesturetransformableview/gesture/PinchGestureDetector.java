/*
 * Turns two-finger events into a start distance and a current distance for a listener, which takes
 * their ratio as the scale step. The second finger's POINTER_DOWN fixes preDistance and arms the
 * detector. Each armed MOVE updates distance and calls the listener, and any lifted finger disarms
 * it.
 */
package jp.brilatec.gesturetransformableview.gesture;

import android.view.MotionEvent;

/**
 * Reports the distance between the first two fingers. The events come in the coordinates of the
 * view that is scaled, so preDistance is the distance when the second finger went down: once the
 * view has grown with the fingers, they are that far apart again in the view.
 */
public class PinchGestureDetector {
    private PinchGestureListener pinchGestureListener;
    private boolean pinching;
    private float distance;
    private float preDistance;

    public PinchGestureDetector(PinchGestureListener pinchGestureListener) {
        this.pinchGestureListener = pinchGestureListener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger does not reset preDistance; the distance is always the one
                // between pointers 0 and 1.
                if (event.getPointerCount() == 2) {
                    preDistance = distance(event);
                    pinching = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    distance = distance(event);
                    pinchGestureListener.onPinchGestureListener(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger, even one of three, ends the pinch until a second finger goes
            // down again with exactly two on the view.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    public float getDistance() {
        return distance;
    }

    public float getPreDistance() {
        return preDistance;
    }

    public interface PinchGestureListener {
        void onPinchGestureListener(PinchGestureDetector pinchDetector);
    }
}

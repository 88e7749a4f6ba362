/*
 * Turns two-finger events into a turn angle for a listener, with begin, move and end calls. The
 * second finger's POINTER_DOWN records the start angle and calls onRotationBegin. Each MOVE while
 * rotating stores the wrapped difference and calls onRotation. The first lift, UP or CANCEL calls
 * onRotationEnd once, guarded by rotating, so a gesture that never began never ends.
 */
package jp.brilatec.gesturetransformableview.gesture;

import android.view.MotionEvent;

/**
 * Reports the turn of the line through the first two fingers, in degrees. The events come in the
 * coordinates of the view that is turned, so the delta is taken from the line's angle when the
 * second finger went down: once the view has turned with the fingers, the line is back at that
 * angle in the view.
 */
public class RotateGestureDetector {
    private RotateGestureListener rotateGestureListener;
    private boolean rotating;
    private float startAngle;
    private float deltaAngle;

    public RotateGestureDetector(RotateGestureListener rotateGestureListener) {
        this.rotateGestureListener = rotateGestureListener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    startAngle = angle(event);
                    rotating = true;
                    rotateGestureListener.onRotationBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (rotating && event.getPointerCount() >= 2) {
                    // -180 to 180, so a line turning past the x axis does not jump by a full turn.
                    deltaAngle = angle(event) - startAngle;
                    // Example: a start of 170 and a current angle of -170 give -340, and adding
                    // 360 makes 20, a small turn rather than nearly a full one the other way.
                    if (deltaAngle > 180) {
                        deltaAngle -= 360;
                    } else if (deltaAngle < -180) {
                        deltaAngle += 360;
                    }
                    rotateGestureListener.onRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (rotating) {
                    rotating = false;
                    rotateGestureListener.onRotationEnd(this);
                }
                break;
        }
        return true;
    }

    /**
     * atan2 of the y difference over the x difference; with y growing downwards, a larger angle is
     * a clockwise turn, the same direction setRotation takes as positive.
     */
    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    public float getDeltaAngle() {
        return deltaAngle;
    }

    public interface RotateGestureListener {
        void onRotationBegin(RotateGestureDetector rotateDetector);

        void onRotation(RotateGestureDetector rotateDetector);

        void onRotationEnd(RotateGestureDetector rotateDetector);
    }
}

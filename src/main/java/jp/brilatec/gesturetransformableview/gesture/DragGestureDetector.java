/*
 * Turns a stream of touch events into one-finger drag deltas for a listener. onTouchEvent must see
 * every event of the gesture in order. DOWN and POINTER_UP set the start point and arm the drag,
 * and POINTER_DOWN disarms it. Each armed MOVE with one finger stores the delta and calls the
 * listener, which reads it back through getDeltaX and getDeltaY.
 */
package jp.brilatec.gesturetransformableview.gesture;

import android.view.MotionEvent;

/**
 * Reports the moves of a single finger. The events come in the coordinates of the view that is
 * dragged, so the delta is taken from the point where the finger went down: once the view has
 * followed the finger, the finger is back on that point of the view. Two fingers do not drag; when
 * one of them is lifted, the one that stays becomes the new starting point.
 */
public class DragGestureDetector {
    private DragGestureListener dragGestureListener;
    private boolean dragging;
    private float startX;
    private float startY;
    private float deltaX;
    private float deltaY;

    public DragGestureDetector(DragGestureListener dragGestureListener) {
        this.dragGestureListener = dragGestureListener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                dragging = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                dragging = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only the step from two fingers to one re-arms the drag; lifting one of three
                // leaves it off. The lifted finger's index is 0 or 1, so 1 minus it is the other
                // finger, which is index 0 in the events that follow, where getX() reads it.
                if (event.getPointerCount() == 2) {
                    int stays = 1 - event.getActionIndex();
                    startX = event.getX(stays);
                    startY = event.getY(stays);
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging && event.getPointerCount() == 1) {
                    deltaX = event.getX() - startX;
                    deltaY = event.getY() - startY;
                    dragGestureListener.onDragGestureListener(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return true;
    }

    public float getDeltaX() {
        return deltaX;
    }

    public float getDeltaY() {
        return deltaY;
    }

    public interface DragGestureListener {
        void onDragGestureListener(DragGestureDetector dragGestureDetector);
    }
}

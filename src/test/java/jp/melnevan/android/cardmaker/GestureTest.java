/*
 * Sends raw events to the stamp canvas and checks how a part added from the first thumbnail
 * follows two-finger turns and pinches and one-finger drags, within its mode and the scale limit.
 * It also checks that a tap reports the part's mode to the check boxes. send builds each
 * MotionEvent with one pointer per x, y pair. The canvas passes events on to the part in the
 * part's own turned and scaled coordinates.
 */
package jp.melnevan.android.cardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import jp.brilatec.gesturetransformableview.view.GestureTransformableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parts on the stamp canvas under the fingers: jobs S6 (a tap) and S7. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    /** Sends an event with a finger at each x, y pair to the canvas, which hands it to the part. */
    static void send(RelativeLayout canvas, int action, double... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = (float) xy[2 * i];
            coords[i].y = (float) xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        canvas.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * POINTER_DOWN and POINTER_UP for pointer index 1, the second finger, as getActionIndex reads
     * them.
     */
    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** The first finger stays at x, y; the second moves through the given points. */
    static void twoFingers(RelativeLayout canvas, double x, double y, double[] second) {
        send(canvas, MotionEvent.ACTION_DOWN, x, y);
        send(canvas, SECOND_DOWN, x, y, second[0], second[1]);
        for (int i = 2; i < second.length; i += 2) {
            send(canvas, MotionEvent.ACTION_MOVE, x, y, second[i], second[i + 1]);
        }
        // The first finger never moves, so when the second lifts, the drag detector restarts at
        // the first finger and no drag follows.
        send(canvas, SECOND_UP, x, y, second[second.length - 2], second[second.length - 1]);
        send(canvas, MotionEvent.ACTION_UP, x, y);
    }

    static void drag(RelativeLayout canvas, double x, double y, double dx, double dy) {
        send(canvas, MotionEvent.ACTION_DOWN, x, y);
        send(canvas, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        send(canvas, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        send(canvas, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    @Test
    public void partsFollowTheFingersWithinTheirModeAndScaleLimit() {
        StampActivity activity = StampActivityTest.start();
        RelativeLayout canvas = StampActivityTest.canvas(activity);
        GestureTransformableImageView part = StampActivityTest.tapThumbnail(activity, 0);

        double[] turn = new double[8];
        for (int i = 0; i < 4; i++) {
            // The second finger walks round a circle of radius 100 about the first, from 0 to 30
            // degrees in steps of 10. Each step is 10 degrees in the part's already-turned
            // coordinates, so the rotation goes 10, 20, 30.
            turn[2 * i] = 48 + 100 * Math.cos(Math.toRadians(10 * i));
            turn[2 * i + 1] = 48 + 100 * Math.sin(Math.toRadians(10 * i));
        }
        twoFingers(canvas, 48, 48, turn);
        assertEquals(30, part.getRotation(), 0.5);

        twoFingers(canvas, 40, 48, new double[]{140, 48, 160, 48, 190, 48});
        // preDistance is 100. The last move puts the fingers 150 apart on the canvas, which is 125
        // in the part already scaled to 1.2, so 1.2 times 125 over 100 gives 1.5.
        assertEquals(1.5, part.getScaleFactor(), 0.01);
        assertEquals(1.5, part.getScaleX(), 0.01);
        twoFingers(canvas, 40, 48, new double[]{190, 48, 290, 48, 440, 48});
        // Fingers 150 apart start this pinch at 100 view units. A spread of 250 gives 2.5, and 400
        // would give 4.0, a step the test expects the scale limit to drop.
        assertEquals(2.5, part.getScaleFactor(), 0.01);

        drag(canvas, 48, 48, 40, 30);
        // The drag listener undoes the rotation of 30 and the scale of 2.5, so the part moves
        // exactly the 40, 30 that the finger moved on the canvas.
        assertEquals(40, part.getX(), 0.5);
        assertEquals(30, part.getY(), 0.5);
        assertEquals(30, part.getRotation(), 0.5);

        assertTrue(part.isFocused());
        ((CheckBox) activity.findViewById(R.id.object_checkBoxD)).setChecked(false);
        activity.findViewById(R.id.object_mode_apply).performClick();
        // With the drag box cleared and applied, the same drag from where the finger now rests
        // leaves the part in place.
        drag(canvas, 88, 78, 40, 30);
        assertEquals(40, part.getX(), 0.5);
    }

    @Test
    public void tapOnAPartFocusesItAndShowsItsMode() {
        StampActivity activity = StampActivityTest.start();
        CheckBox rotate = (CheckBox) activity.findViewById(R.id.object_checkBoxR);
        rotate.setChecked(false);
        GestureTransformableImageView part = StampActivityTest.tapThumbnail(activity, 0);
        // Adding the part leaves rotate ticked although the part's mode is 5. The tap then makes
        // the boxes show that mode: drag and scale ticked, rotate not.
        assertEquals(5, part.getGesture_mode());
        assertTrue(rotate.isChecked());

        RelativeLayout canvas = StampActivityTest.canvas(activity);
        send(canvas, MotionEvent.ACTION_DOWN, 10, 10);
        send(canvas, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(part.isFocused());
        assertTrue(((CheckBox) activity.findViewById(R.id.object_checkBoxD)).isChecked());
        assertFalse(rotate.isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.object_checkBoxS)).isChecked());
    }
}

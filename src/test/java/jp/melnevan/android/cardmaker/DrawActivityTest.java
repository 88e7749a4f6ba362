/*
 * Drives DrawActivity under Robolectric through its buttons and through touches on its
 * DrawSurfaceView. It then checks the pixels the surface draws, the size and content of the
 * picture view, and the file and result that saving leaves. start, load and stroke are the shared
 * steps: a fresh activity with its surface created, a picture fed through the document picker, and
 * one square drawn with the finger. drawn reads one pixel back from the surface's bitmap.
 */
package jp.melnevan.android.cardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** The cut-out tool: jobs D1 to D5. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCanvasSurfaceView.class)
public class DrawActivityTest {

    static DrawActivity start() {
        Phone.storage();
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class).setup().get();
        DrawSurfaceView surface = surface(activity);
        // The surface's creation callback is made here by hand, so the tests can draw on the
        // surface as soon as start returns.
        surface.surfaceCreated(surface.getHolder());
        return activity;
    }

    static DrawSurfaceView surface(Activity activity) {
        return (DrawSurfaceView) activity.findViewById(R.id.canvasView);
    }

    static void load(DrawActivity activity, Uri picture) {
        activity.findViewById(R.id.loadBitmapBtn).performClick();
        // The load button must ask for a picture with ACTION_OPEN_DOCUMENT. The result is then
        // handed back as if the user had picked the given URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // Runs the work queued on the main looper, so the picture is in place before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A closed stroke around the square from x0, y0 to x1, y1. */
    static void stroke(Activity activity, float x0, float y0, float x1, float y1) {
        // The path runs along the top, down the right side and back along the bottom. It ends at
        // x0, y1, one side short of the start, so the left side comes only from closing the
        // stroke.
        DrawSurfaceView surface = surface(activity);
        Phone.touch(surface, MotionEvent.ACTION_DOWN, x0, y0);
        Phone.touch(surface, MotionEvent.ACTION_MOVE, x1, y0);
        Phone.touch(surface, MotionEvent.ACTION_MOVE, x1, y0);
        Phone.touch(surface, MotionEvent.ACTION_MOVE, x1, y1);
        Phone.touch(surface, MotionEvent.ACTION_MOVE, x0, y1);
        Phone.touch(surface, MotionEvent.ACTION_UP, x0, y1);
    }

    static int drawn(Activity activity, int x, int y) {
        return surface(activity).getBitmap().getPixel(x, y);
    }

    @Test
    public void pictureIsFittedAndTurnedWhenWide() throws Exception {
        DrawActivity activity = start();
        int height = surface(activity).getHeight();
        // The 100 by 200 picture is fitted to the surface's height, so its width is half that
        // height, give or take a pixel of rounding.
        load(activity, Phone.png("tall.png", 100, 200, Color.RED));
        ImageView image = (ImageView) activity.findViewById(R.id.bg_imageView);
        assertEquals(height, image.getLayoutParams().height);
        assertEquals(height / 2, image.getLayoutParams().width, 1);

        // A 200 by 100 picture, blue with one red corner, is written to storage so it can be
        // loaded by URI like a picked file.
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        wide.setPixel(0, 0, Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(Phone.storage(), "wide.png"))) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        load(activity, Uri.fromFile(new File(Phone.storage(), "wide.png")));
        // A wide picture is turned to stand upright, so it too fills the surface's height.
        assertEquals(height, image.getLayoutParams().height);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(height, shown.getHeight());
        // Turned 90 degrees clockwise: the top left corner of the picture is now at the top right.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() - 1, 0));
        assertEquals(Color.BLUE, shown.getPixel(0, 0));

        // A picture that can't be opened or decoded leaves the shown one in place.
        load(activity, Uri.fromFile(new File(Phone.storage(), "gone.png")));
        load(activity, Phone.text("note.txt"));
        // gone.png is never written and note.txt is text, so neither decodes, and the shown bitmap
        // stays the same object.
        assertEquals(shown, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void strokesAreClosedAndFilledInThePenColour() {
        DrawActivity activity = start();
        activity.findViewById(R.id.line_color_box).performClick();
        Phone.pickColor(Color.GREEN);
        assertEquals(Color.GREEN, ((ColorDrawable) activity.findViewById(R.id.line_color_box).getBackground()).getColor());
        stroke(activity, 20, 20, 120, 120);
        // 70, 70 is inside the square from 20 to 120 and 200, 200 is outside it, so only the
        // inside is filled.
        assertEquals(Color.GREEN, drawn(activity, 70, 70));
        assertEquals(Color.TRANSPARENT, drawn(activity, 200, 200));
    }

    @Test
    public void undoRedoAndResetTheStrokes() {
        DrawActivity activity = start();
        stroke(activity, 20, 20, 120, 120);
        int pen = drawn(activity, 70, 70);
        assertTrue(Color.alpha(pen) > 0);
        activity.findViewById(R.id.undoBtn).performClick();
        assertEquals(Color.TRANSPARENT, drawn(activity, 70, 70));
        activity.findViewById(R.id.redoBtn).performClick();
        assertEquals(pen, drawn(activity, 70, 70));
        activity.findViewById(R.id.resetBtn).performClick();
        assertEquals(Color.TRANSPARENT, drawn(activity, 70, 70));
        activity.findViewById(R.id.redoBtn).performClick();
        assertEquals(Color.TRANSPARENT, drawn(activity, 70, 70));

        // A new stroke drops what undo put aside.
        stroke(activity, 20, 20, 120, 120);
        activity.findViewById(R.id.undoBtn).performClick();
        stroke(activity, 150, 150, 250, 250);
        activity.findViewById(R.id.redoBtn).performClick();
        // The first stroke, undone before the second was drawn, does not come back, and the second
        // is still there.
        assertEquals(Color.TRANSPARENT, drawn(activity, 70, 70));
        assertEquals(pen, drawn(activity, 200, 200));

        // Undo and redo paint each stroke in the colour it was drawn in, not in the pen's.
        activity.findViewById(R.id.line_color_box).performClick();
        Phone.pickColor(Color.GREEN);
        stroke(activity, 20, 20, 120, 120);
        activity.findViewById(R.id.line_color_box).performClick();
        Phone.pickColor(Color.RED);
        activity.findViewById(R.id.undoBtn).performClick();
        // After the undo, the second square still shows pen rather than the red just picked, and
        // redo brings the first square back in green.
        assertEquals(pen, drawn(activity, 200, 200));
        activity.findViewById(R.id.redoBtn).performClick();
        assertEquals(Color.GREEN, drawn(activity, 70, 70));
    }

    @Test
    public void saveKeepsOnlyTheDrawnAreaOfTheFullSizePicture() throws Exception {
        DrawActivity activity = start();
        // With no picture loaded, save does nothing: the activity stays open and the TEMP folder
        // is never created.
        activity.findViewById(R.id.saveBtn).performClick();
        assertFalse(activity.isFinishing());
        assertNull(new File(Phone.storage(), "CardMaker/TEMP").list());

        // The stroke's square covers 40..240 of the picture, whatever its size on the screen.
        load(activity, Phone.png("tall.png", 400, 800, Color.RED));
        // half is 400 over the shown width, which is picture pixels per view pixel, so dividing a
        // picture position by it gives the view position to touch.
        float half = 400f / ((ImageView) activity.findViewById(R.id.bg_imageView)).getLayoutParams().width;
        stroke(activity, 40 / half, 40 / half, 240 / half, 240 / half);
        // An undone stroke leaves the screen and keeps nothing.
        stroke(activity, 40 / half, 500 / half, 240 / half, 700 / half);
        activity.findViewById(R.id.undoBtn).performClick();
        activity.findViewById(R.id.saveBtn).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String uri = shadowOf(activity).getResultIntent().getStringExtra("URISTRING");
        assertTrue(uri.startsWith("file://" + new File(Phone.storage(), "CardMaker/TEMP").getPath()));
        Bitmap cut = BitmapFactory.decodeFile(Uri.parse(uri).getPath());
        // The saved picture keeps the full 400 by 800 size rather than being cut to the stroke's
        // bounds. Inside the stroke it keeps the picture's red; outside it, and in the undone
        // square, it is transparent.
        assertEquals(400, cut.getWidth());
        assertEquals(800, cut.getHeight());
        assertEquals(Color.RED, cut.getPixel(140, 140));
        assertEquals(Color.TRANSPARENT, cut.getPixel(300, 600));
        assertEquals(Color.TRANSPARENT, cut.getPixel(140, 600));
    }

    @Test
    public void backAsksBeforeFinishing() {
        DrawActivity activity = start();
        StampActivityTest.back(activity);
        assertFalse(activity.isFinishing());
        StampActivityTest.answerYes();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Runs StampActivity's picture round trips through RxActivity. A button starts RxActivity for a
 * result, and open() builds it from that intent and answers its picker. trim() may drag a
 * rectangle over the picture, then taps OK and passes the result back to StampActivity, which adds
 * the trimmed bitmap. The tests check the size and colour of what is added, cancelling by Back or
 * by an abandoned picker, the background picture, a cut-out from the draw tool and a canvas
 * capture saved as a card.
 */
package jp.melnevan.android.cardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The trimming screen as the stamp editor uses it: jobs R1, S8, S10, S11 and S12. */
@RunWith(RobolectricTestRunner.class)
public class RxActivityTest {

    static RxActivity open(Activity caller, ShadowActivity.IntentForResult started, Uri picked) {
        assertEquals(RxActivity.class.getName(), started.intent.getComponent().getClassName());
        RxActivity rx = Robolectric.buildActivity(RxActivity.class, started.intent).setup().get();
        if (picked != null) {
            Intent pick = shadowOf(rx).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            assertEquals("image/*", pick.getType());
            shadowOf(rx).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        }
        // Runs the work that setup or the picker result queued on the main looper, so the picture
        // is in place before any touch or click.
        shadowOf(Looper.getMainLooper()).idle();
        return rx;
    }

    /** The user drags over the picture from x0, y0 to x1, y1 (none: no drag) and taps OK. */
    static Intent trim(Activity caller, Uri picked, float... drag) {
        // Takes the intent from the caller's last click and removes it from the queue, so trim
        // must directly follow the click that started RxActivity.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        RxActivity rx = open(caller, started, picked);
        View image = rx.findViewById(R.id.rx_image);
        if (drag.length > 0) {
            Phone.touch(image, MotionEvent.ACTION_DOWN, drag[0], drag[1]);
            Phone.touch(image, MotionEvent.ACTION_MOVE, drag[2], drag[3]);
            RelativeLayout.LayoutParams shown = (RelativeLayout.LayoutParams) rx.findViewById(R.id.rx_rect).getLayoutParams();
            // While dragging, the rectangle view must be x1 - x0 wide, truncated to int, with y0
            // as its top margin. The 16,16 to 176,96 drag gives width 160 and top 16, and the 0,0
            // to 91.5,183 drag gives width 91.
            assertEquals((int) (drag[2] - drag[0]), shown.width);
            assertEquals((int) drag[1], shown.topMargin);
            Phone.touch(image, MotionEvent.ACTION_UP, drag[2], drag[3]);
        }
        rx.findViewById(R.id.rx_ok).performClick();
        assertTrue(rx.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rx).getResultCode());
        // Hands RxActivity's result to the caller under the original request intent, so the caller
        // sees the matching request code and adds the picture.
        shadowOf(caller).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(rx).getResultIntent());
        return shadowOf(rx).getResultIntent();
    }

    /**
     * The newest canvas child as a bitmap, which is the part the last result added.
     */
    static Bitmap lastPart(StampActivity activity) {
        return StampActivityTest.bitmapOf(StampActivityTest.last(StampActivityTest.canvas(activity)));
    }

    @Test
    public void addPictureTrimsThePickedPictureToTheDraggedRectangle() throws Exception {
        StampActivity activity = StampActivityTest.start();
        activity.findViewById(R.id.btn_add_view).performClick();
        // The picture is 200 px wide in a 320 px screen, so the scale is 1.6.
        Intent result = trim(activity, Phone.png("pic.png", 200, 100, Color.RED), 16, 16, 176, 96);

        String path = Uri.parse(result.getStringExtra("URISTRING")).getPath();
        assertTrue(path.startsWith(new File(Phone.storage(), "CardMaker/TEMP").getPath()));
        Bitmap part = lastPart(activity);
        // The 160 x 80 screen drag divided by the 1.6 scale gives (176 - 16) / 1.6 = 100 by (96 -
        // 16) / 1.6 = 50 picture pixels, and the centre pixel at 50, 25 is still red.
        assertEquals(100, part.getWidth());
        assertEquals(50, part.getHeight());
        assertEquals(Color.RED, part.getPixel(50, 25));

        // A trimmed picture that can't be opened or decoded adds no part.
        int parts = StampActivityTest.canvas(activity).getChildCount();
        // A missing file and a text file go straight back as RxActivity's result without running
        // it, so only StampActivity's own loading of the URISTRING extra is exercised; each click
        // queues the request that this pass answers.
        for (Uri bad : new Uri[]{Uri.fromFile(new File(Phone.storage(), "gone.png")), Phone.text("note.txt")}) {
            activity.findViewById(R.id.btn_add_view).performClick();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().putExtra("URISTRING", bad.toString()));
        }
        assertEquals(parts, StampActivityTest.canvas(activity).getChildCount());
    }

    @Test
    public void trimWithoutADragKeepsTheWholePictureAndBackCancels() throws Exception {
        StampActivity activity = StampActivityTest.start();
        activity.findViewById(R.id.btn_add_view).performClick();
        trim(activity, Phone.png("pic.png", 200, 100, Color.RED));
        assertEquals(200, lastPart(activity).getWidth());
        assertEquals(100, lastPart(activity).getHeight());

        int parts = StampActivityTest.canvas(activity).getChildCount();
        activity.findViewById(R.id.btn_add_view).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        RxActivity rx = open(activity, started, Phone.png("pic.png", 200, 100, Color.RED));
        // Back leaves RxActivity with RESULT_CANCELED and no result intent, and passing that
        // cancel to the caller must leave the canvas unchanged.
        StampActivityTest.back(rx);
        assertTrue(rx.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rx).getResultCode());
        assertNull(shadowOf(rx).getResultIntent());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(parts, StampActivityTest.canvas(activity).getChildCount());

        activity.findViewById(R.id.btn_add_view).performClick();
        // Built without open, so the picker request is still pending; cancelling it must finish
        // RxActivity as cancelled too.
        rx = Robolectric.buildActivity(RxActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(rx).receiveResult(shadowOf(rx).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(rx.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rx).getResultCode());
    }

    @Test
    public void backgroundPictureFillsTheBackground() throws Exception {
        StampActivity activity = StampActivityTest.start();
        activity.findViewById(R.id.btn_add_bg).performClick();
        // The background button goes through the same trimming step, and the untrimmed 120 x 90
        // picture becomes the background view's bitmap; 60, 45 is its centre.
        trim(activity, Phone.png("bg.png", 120, 90, Color.CYAN));
        ImageView background = (ImageView) activity.findViewById(R.id.iv_background);
        Bitmap bitmap = ((BitmapDrawable) background.getDrawable()).getBitmap();
        assertEquals(120, bitmap.getWidth());
        assertEquals(Color.CYAN, bitmap.getPixel(60, 45));
    }

    @Test
    public void cutOutFromTheDrawToolBecomesAPart() throws Exception {
        StampActivity activity = StampActivityTest.start();
        activity.findViewById(R.id.btn_draw_selection).performClick();
        ShadowActivity.IntentForResult draw = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DrawActivity.class.getName(), draw.intent.getComponent().getClassName());
        // The draw tool's result names a cut-out in CardMaker/TEMP, and StampActivity hands it to
        // RxActivity, so the trim below passes no picked picture.
        Uri cut = Phone.png("CardMaker/TEMP/cut.png", 100, 200, Color.YELLOW);
        shadowOf(activity).receiveResult(draw.intent, Activity.RESULT_OK,
                new Intent().putExtra("URISTRING", cut.toString()));

        // 200 px high in 366 px, 100 px wide in 320 px: the scale is 1.83.
        trim(activity, null, 0, 0, 91.5f, 183);
        // The smaller ratio sets the scale: 366 / 200 = 1.83 beats 320 / 100 = 3.2, so the 91.5 x
        // 183 drag maps to 91.5 / 1.83 = 50 by 183 / 1.83 = 100 picture pixels.
        assertEquals(50, lastPart(activity).getWidth());
        assertEquals(100, lastPart(activity).getHeight());
    }

    @Test
    public void captureSavesTheCanvasAndKeepsTheTrimmedCard() throws Exception {
        StampActivity activity = StampActivityTest.start();
        activity.findViewById(R.id.btn_capture).performClick();
        String[] captured = new File(Phone.storage(), "CardMaker/TEMP").list();
        assertEquals(1, captured.length);
        View canvas = StampActivityTest.canvas(activity);
        Bitmap capture = BitmapFactory.decodeFile(new File(Phone.storage(), "CardMaker/TEMP/" + captured[0]).getPath());
        assertEquals(canvas.getWidth(), capture.getWidth());
        assertEquals(canvas.getHeight(), capture.getHeight());
        // peek leaves the intent queued, so the trim below can still take it.
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(1, started.getIntExtra("CROPMODE", 0));

        trim(activity, null);
        File card = null;
        // Keeps the last plain file in MyCard, skipping folders, as the saved card, which must be
        // as wide as the canvas.
        for (File f : new File(Phone.storage(), "MyCard").listFiles()) {
            if (f.isFile()) card = f;
        }
        assertEquals(canvas.getWidth(), BitmapFactory.decodeFile(card.getPath()).getWidth());
        // The first content resolver insert must record the card's path in the MediaStore DATA
        // column, and the latest toast must name that path.
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(card.getPath(), values.getAsString(MediaStore.Images.Media.DATA));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(card.getPath()));
    }
}

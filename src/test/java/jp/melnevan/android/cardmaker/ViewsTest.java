/*
 * Checks the app's custom views on their own: the message box's selection menu, MyTextView, Heart
 * and RectSelectView. The static draw helper measures and lays out a view at an exact size and
 * renders it into an ARGB bitmap, so the tests can assert on single pixels. Because draw is
 * package-private, other tests in the package can reuse it. The checks rely on Robolectric drawing
 * natively, which the package annotation turns on.
 */
package jp.melnevan.android.cardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The views that callers place: jobs V1 to V4. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * EXACTLY specs force the given size whatever the view asks for, and layout gives it bounds;
     * without both, width and height stay 0 and draw paints nothing.
     */
    static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void cardMessageSelectionMenuMakesTheSelectionLargeAndRed() {
        Activity activity = Robolectric.buildActivity(TopActivityP.class).setup().get();
        EditText box = (EditText) activity.findViewById(R.id.editTextMessage);
        box.setText("Hello World <b>&amp;</b>");
        box.requestFocus();
        ActionMode.Callback callback = box.getCustomSelectionActionModeCallback();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(callback.onCreateActionMode(null, menu));
        // Characters 6 to 11 are "World"; the second selection, 0 to 5, is "Hello".
        box.setSelection(6, 11);
        assertTrue(callback.onActionItemClicked(null, menu.findItem(R.id.set_color_menu)));
        // A second selection keeps the first one's style, and the text is never read as markup.
        box.setSelection(0, 5);
        assertTrue(callback.onActionItemClicked(null, menu.findItem(R.id.set_color_menu)));

        Spanned text = (Spanned) box.getText();
        assertEquals("Hello World <b>&amp;</b>", text.toString());
        // The space at 5 gets no colour and nothing after 11 gets a size span, so each selection
        // is styled exactly.
        assertEquals(0, text.getSpans(5, 6, ForegroundColorSpan.class).length);
        assertEquals(0, text.getSpans(11, text.length(), RelativeSizeSpan.class).length);
        for (int start : new int[]{0, 6}) {
            // Both words must be red and enlarged, which proves the first selection kept its spans
            // when the second one was styled.
            assertEquals(Color.RED, text.getSpans(start, start + 5, ForegroundColorSpan.class)[0].getForegroundColor());
            assertTrue(text.getSpans(start, start + 5, RelativeSizeSpan.class)[0].getSizeChange() > 1);
        }
    }

    @Test
    public void textViewDrawsTheMessageRowsAndTheNameLineInGreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap empty = draw(new MyTextView(activity, null), 500, 1500);
        // On a 500 x 1500 view the name line is expected around y = 1415, and it is drawn green
        // even when Globals holds no name.
        assertEquals(0x00ff00, empty.getPixel(100, 1415) & 0xffffff);

        Globals globals = (Globals) activity.getApplication();
        globals.SetName("Taro");
        globals.SetMessage("MMMMMMMMMMMMMMMMMMMMMMMMMMMM");
        Bitmap card = draw(new MyTextView(activity, null), 500, 1500);
        assertEquals(0x00ff00, card.getPixel(100, 1415) & 0xffffff);
        int inked = 0;
        for (int x = 0; x < 500; x++) {
            // Counts pixels with any alpha along row 625, where the test expects the message rows;
            // 28 wide letters should ink more than 100 of the 500.
            if (Color.alpha(card.getPixel(x, 625)) > 0) inked++;
        }
        assertTrue(inked > 100);
    }

    @Test
    public void heartIsRedOnWhite() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap heart = draw(new Heart(activity), 280, 260);
        // x = 140 is the middle of the 280 px width; the lower middle is inside the heart, while
        // the top notch at y = 20 and the corner at (5, 250) are background.
        assertEquals(Color.RED, heart.getPixel(140, 150));
        assertEquals(Color.RED, heart.getPixel(140, 250));
        assertEquals(Color.WHITE, heart.getPixel(140, 20));
        assertEquals(Color.WHITE, heart.getPixel(5, 250));
    }

    @Test
    public void rectSelectViewDrawsRedLinesWhereTouched() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RectSelectView view = new RectSelectView(activity);
        // Drawn once first so the view has its size before the touches arrive.
        draw(view, 100, 100);
        Phone.touch(view, MotionEvent.ACTION_DOWN, 10, 50);
        Phone.touch(view, MotionEvent.ACTION_MOVE, 50, 50);
        Phone.touch(view, MotionEvent.ACTION_UP, 90, 50);
        // A later layout pass keeps what was drawn.
        view.requestLayout();
        draw(view, 100, 100);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // x = 30 lies between the down and move points, and x = 85 lies between the move and up
        // points, so a line is expected along the whole path at y = 50; the point (50, 20) is off
        // the path and stays white.
        assertEquals(Color.RED, bitmap.getPixel(30, 50));
        assertEquals(Color.RED, bitmap.getPixel(85, 50));
        assertEquals(Color.WHITE, bitmap.getPixel(50, 20));
    }
}

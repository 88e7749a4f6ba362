/*
 * Exercises StampActivity through its own views under Robolectric. start() mounts storage and
 * builds the activity. The helpers find the canvas, its newest part and a part's bitmap or text
 * spans, and they add parts through gallery thumbnails or the add-text button. The tests cover the
 * stamp gallery with its own and bundled folders, styled text parts with their clamped fields and
 * blur filters, and the colour swatches. They also cover the buttons that act on the focused part,
 * Back and menu confirmations, and the fit-scale arithmetic.
 */
package jp.melnevan.android.cardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import jp.brilatec.gesturetransformableview.view.GestureTransformableEditText;
import jp.brilatec.gesturetransformableview.view.GestureTransformableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The stamp and collage editor: jobs S1 to S6, S9, S13 and S14, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class StampActivityTest {

    static StampActivity start() {
        // Storage is marked mounted before the activity is built, so onCreate finds it when it
        // reads and fills the stamp folders.
        Phone.storage();
        return Robolectric.buildActivity(StampActivity.class).setup().get();
    }

    static RelativeLayout canvas(Activity activity) {
        return (RelativeLayout) activity.findViewById(R.id.rl_gesture);
    }

    static View last(RelativeLayout canvas) {
        // The newest part: parts are appended, so the last child is also the one drawn on top.
        return canvas.getChildAt(canvas.getChildCount() - 1);
    }

    static Bitmap bitmapOf(View part) {
        return ((BitmapDrawable) ((ImageView) part).getDrawable()).getBitmap();
    }

    static GestureTransformableImageView tapThumbnail(StampActivity activity, int position) {
        Gallery gallery = (Gallery) activity.findViewById(R.id.Gallery01);
        // A null view with the position as id is enough for the click listener, and idling lets
        // posted work add the part before last() reads it.
        gallery.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return (GestureTransformableImageView) last(canvas(activity));
    }

    @Test
    public void thumbnailTapAddsOwnStampsFirstThenBundledOnes() throws Exception {
        Phone.png("MyCard/Stamps/big.png", 2000, 1000, Color.BLUE);
        Phone.png("MyCard/Stamps/mega.png", 1024, 1024, Color.GREEN);
        StampActivity activity = start();
        Gallery gallery = (Gallery) activity.findViewById(R.id.Gallery01);
        // Two own stamps plus 41 bundled ones.
        assertEquals(43, gallery.getAdapter().getCount());

        // Own stamps come first; above 1048576 pixels a stamp is read at a sample size, at it not.
        int widths = bitmapOf(tapThumbnail(activity, 0)).getWidth() + bitmapOf(tapThumbnail(activity, 1)).getWidth();
        // big has 2000 x 1000 = 2,000,000 pixels and comes back 1000 wide, while mega has exactly
        // 1024 x 1024 = 1048576 and keeps its 1024. Summing the widths leaves the order of the two
        // own stamps open.
        assertEquals(1000 + 1024, widths);
        Bitmap bundled = bitmapOf(tapThumbnail(activity, 2));
        assertEquals(96, bundled.getWidth());
        // Three taps made four children, so the canvas held one before them; the first bundled
        // stamp is 96 px wide.
        assertEquals(4, canvas(activity).getChildCount());

        // Thumbnails fit 240 x 180 by the larger ratio, rounded up: 1024 / 6 and 2000 / 9 wide.
        assertEquals(170 + 222, thumbWidth(gallery, 0) + thumbWidth(gallery, 1));
    }

    /**
     * Builds a fresh thumbnail by passing no view to reuse. For 1024 x 1024 the ratios are 1024 /
     * 240 = 4.27 and 1024 / 180 = 5.69, rounded up to 6, giving 170 wide. For 2000 x 1000 they are
     * 8.33 and 5.56, rounded up to 9, giving 222.
     */
    static int thumbWidth(Gallery gallery, int position) {
        ImageView thumb = (ImageView) gallery.getAdapter().getView(position, null, gallery);
        return ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void longPressRemovesOnlyOwnStamps() throws Exception {
        Phone.png("MyCard/Stamps/mine.png", 50, 50, Color.RED);
        StampActivity activity = start();
        Gallery gallery = (Gallery) activity.findViewById(R.id.Gallery01);

        // Position 5 is bundled, since the one own stamp sits at 0. The gallery keeps 42 entries,
        // the bundled folder keeps its 41 files, and the toast, which begins with a space, says
        // the stamp cannot be removed.
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 5, 5);
        assertEquals(42, gallery.getAdapter().getCount());
        assertEquals(41, new File(Phone.storage(), "CardMaker/Stamps").list().length);
        assertEquals(" " + activity.getString(R.string.command_menu_cannot_remove_stamp_message),
                ShadowToast.getTextOfLatestToast());

        // Position 0 is the own stamp, so its file goes and the gallery drops to 41.
        gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 0, 0);
        assertFalse(new File(Phone.storage(), "MyCard/Stamps/mine.png").exists());
        assertEquals(41, gallery.getAdapter().getCount());
        assertEquals(" " + activity.getString(R.string.command_menu_remove_stamp_message),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bundledStampsAreCopiedOnlyWhileFewerThan41FilesAreThere() throws Exception {
        File stamps = new File(Phone.storage(), "CardMaker/Stamps");
        // With 41 files already there, start copies nothing. After one is deleted, 40 is below the
        // limit, so the 41 bundled stamps are copied beside the 40, making 81 files.
        for (int i = 0; i < 41; i++) {
            Phone.png("CardMaker/Stamps/x" + i + ".png", 4, 4, Color.BLACK);
        }
        start();
        assertFalse(new File(stamps, "stamp_000.png").exists());
        new File(stamps, "x0.png").delete();
        start();
        assertEquals(81, stamps.list().length);
    }

    @Test
    public void startListsTheBundledStampsWhenTheOwnStampFolderCannotBeMade() throws Exception {
        // A plain file named MyCard keeps the own-stamp folder from being made, and the gallery
        // then shows just the 41 bundled stamps.
        assertTrue(new File(Phone.storage(), "MyCard").createNewFile());
        StampActivity activity = start();
        assertEquals(41, ((Gallery) activity.findViewById(R.id.Gallery01)).getAdapter().getCount());
    }

    @Test
    public void menuGetStampAndCopySavesThePickedPictureAsOwnStamp() throws Exception {
        StampActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.command_menu_get_stamp_and_copy);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Phone.png("picked.png", 30, 20, Color.MAGENTA)));

        // The picked picture is saved as one .png in MyCard/Stamps and listed first, 42 entries in
        // all.
        String[] own = new File(Phone.storage(), "MyCard/Stamps").list();
        assertEquals(1, own.length);
        assertTrue(own[0].endsWith(".png"));
        Gallery gallery = (Gallery) activity.findViewById(R.id.Gallery01);
        assertEquals(42, gallery.getAdapter().getCount());
        assertEquals(Color.MAGENTA, bitmapOf(tapThumbnail(activity, 0)).getPixel(5, 5));
    }

    static GestureTransformableEditText addText(StampActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.stamp_textView)).setText(text);
        activity.findViewById(R.id.add_text).performClick();
        return (GestureTransformableEditText) last(canvas(activity));
    }

    static void field(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * The first span of this kind over the whole text, or null when there is none.
     */
    static <T> T span(View part, Class<T> kind) {
        Spanned text = (Spanned) ((EditText) part).getText();
        T[] spans = text.getSpans(0, text.length(), kind);
        return spans.length == 0 ? null : spans[0];
    }

    /** Draws a square through the filter: OUTER leaves its inside empty and blurs outside it. */
    static boolean isOuterBlur(MaskFilter filter) {
        Bitmap bitmap = square(filter);
        // The square covers 30 to 70 on both axes: 50, 50 is its centre and 28, 50 lies two pixels
        // left of its edge.
        return Color.alpha(bitmap.getPixel(50, 50)) == 0 && Color.alpha(bitmap.getPixel(28, 50)) > 0;
    }

    static Bitmap square(MaskFilter filter) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setMaskFilter(filter);
        new Canvas(bitmap).drawRect(30, 30, 70, 70, paint);
        return bitmap;
    }

    @Test
    public void addTextMakesAStyledTextPartWithTheChosenBlur() {
        StampActivity activity = start();
        for (int id : new int[]{R.id.stamp_checkBoxB, R.id.stamp_checkBoxI, R.id.stamp_checkBoxU,
                R.id.stamp_checkBoxC_bg, R.id.stamp_checkBoxS}) {
            ((CheckBox) activity.findViewById(id)).setChecked(true);
        }
        // Opacity fields are percentages of 255: 40 gives alpha 40 * 255 / 100 = 102 on the white
        // text, and 100 gives 255 on the background, which stays white.
        field(activity, R.id.stamp_transparent_fore, "40");
        field(activity, R.id.stamp_transparent_back, "100");
        field(activity, R.id.stamp_font_size, "300");
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        // Position 3 is checked to hold the outer filter's label before it is chosen, so index and
        // filter stay in step.
        assertEquals(activity.getString(R.string.gui_stamp_filter_outer),
                ((android.widget.TextView) spinner.getAdapter().getView(3, null, spinner)
                        .findViewById(R.id.filter_text)).getText().toString());
        spinner.setSelection(3);

        GestureTransformableEditText part = addText(activity, "Hi");
        // The part's text gets a trailing space.
        assertEquals("Hi ", part.getText().toString());
        assertEquals(Color.argb(102, 255, 255, 255), span(part, ForegroundColorSpan.class).getForegroundColor());
        assertEquals(Color.WHITE, span(part, BackgroundColorSpan.class).getBackgroundColor());
        assertEquals(300, span(part, AbsoluteSizeSpan.class).getSize());
        assertNotNull(span(part, UnderlineSpan.class));
        Spanned text = part.getText();
        // Bold and italic give two StyleSpans.
        assertEquals(2, text.getSpans(0, text.length(), StyleSpan.class).length);
        assertTrue(isOuterBlur(span(part, MaskFilterSpan.class).getMaskFilter()));

        spinner.setSelection(0);
        assertNull(span(addText(activity, "No blur"), MaskFilterSpan.class));
        assertFalse(isOuterBlur(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL)));
    }

    @Test
    public void addTextClampsItsFieldsAndFallsBackOnDefaults() {
        StampActivity activity = start();
        ((CheckBox) activity.findViewById(R.id.stamp_checkBoxC_bg)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.stamp_checkBoxS)).setChecked(true);

        // With both size and background checked and the fields untouched, the text is opaque, the
        // background alpha is 127 and the size is 200.
        GestureTransformableEditText defaults = addText(activity, "a");
        assertEquals(255, Color.alpha(span(defaults, ForegroundColorSpan.class).getForegroundColor()));
        assertEquals(127, Color.alpha(span(defaults, BackgroundColorSpan.class).getBackgroundColor()));
        assertEquals(200, span(defaults, AbsoluteSizeSpan.class).getSize());

        field(activity, R.id.stamp_transparent_fore, "-5");
        field(activity, R.id.stamp_transparent_back, "250");
        field(activity, R.id.stamp_font_size, "20");
        // Out-of-range values are clamped: -5 becomes 0, 250 becomes 100 and so alpha 255, and a
        // size of 20 becomes 50.
        GestureTransformableEditText low = addText(activity, "b");
        assertEquals(0, Color.alpha(span(low, ForegroundColorSpan.class).getForegroundColor()));
        assertEquals(255, Color.alpha(span(low, BackgroundColorSpan.class).getBackgroundColor()));
        assertEquals(50, span(low, AbsoluteSizeSpan.class).getSize());

        field(activity, R.id.stamp_transparent_fore, "x");
        field(activity, R.id.stamp_font_size, "5000");
        GestureTransformableEditText high = addText(activity, "c");
        // A foreground field that is not a number falls back to full opacity, and a size of 5000
        // is cut to 1000.
        assertEquals(255, Color.alpha(span(high, ForegroundColorSpan.class).getForegroundColor()));
        assertEquals(1000, span(high, AbsoluteSizeSpan.class).getSize());

        ((CheckBox) activity.findViewById(R.id.stamp_checkBoxS)).setChecked(false);
        // With stamp_checkBoxS unchecked the size is 80, whatever the size field holds.
        assertEquals(80, span(addText(activity, "d"), AbsoluteSizeSpan.class).getSize());

        // A blur needs a radius above 0: a strength of 0 becomes 1.
        field(activity, R.id.stamp_filter_strength, "0");
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(2);
        MaskFilter blur = span(addText(activity, "Zero"), MaskFilterSpan.class).getMaskFilter();
        // Spinner position 2 must give a blur identical pixel for pixel to a NORMAL blur of radius
        // 1.
        assertTrue(square(blur).sameAs(square(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL))));
    }

    @Test
    public void colourSwatchesPickTheTextAndBackgroundColours() {
        StampActivity activity = start();
        ((CheckBox) activity.findViewById(R.id.stamp_checkBoxC_bg)).setChecked(true);
        View fore = activity.findViewById(R.id.stamp_f_color_box);
        // Each swatch opens the colour picker, and the tapped colour becomes the swatch's own
        // background.
        fore.performClick();
        Phone.pickColor(Color.RED);
        assertEquals(Color.RED, ((ColorDrawable) fore.getBackground()).getColor());
        View back = activity.findViewById(R.id.stamp_f_color_box_bg);
        back.performClick();
        Phone.pickColor(Color.BLUE);
        assertEquals(Color.BLUE, ((ColorDrawable) back.getBackground()).getColor());

        GestureTransformableEditText part = addText(activity, "x");
        assertEquals(Color.RED, span(part, ForegroundColorSpan.class).getForegroundColor());
        // The background keeps blue's RGB at the default alpha of 127.
        assertEquals(Color.argb(127, 0, 0, 255), span(part, BackgroundColorSpan.class).getBackgroundColor());
    }

    @Test
    public void focusedPartButtons() {
        StampActivity activity = start();
        RelativeLayout canvas = canvas(activity);
        GestureTransformableImageView first = tapThumbnail(activity, 0);
        GestureTransformableImageView second = tapThumbnail(activity, 1);
        // A pixel near the first part's top-right corner, traced through the flips below.
        int topRight = bitmapOf(first).getPixel(90, 10);

        first.requestFocus();
        // requestFocus picks the target through ShadowFocusActivity, and moving up puts the
        // focused part last, on top.
        activity.findViewById(R.id.btn_move_up_view).performClick();
        assertEquals(first, last(canvas));

        first.setX(40);
        first.setScaleFactor(2);
        activity.findViewById(R.id.btn_dup_view).performClick();
        View copy = last(canvas);
        // Four children: the one from the start, the two parts and the copy, which keeps x and
        // scale.
        assertEquals(4, canvas.getChildCount());
        assertEquals(40, copy.getX(), 0);
        assertEquals(2, copy.getScaleX(), 0);
        assertEquals(bitmapOf(first), bitmapOf(copy));

        activity.findViewById(R.id.btn_turn_up_down).performClick();
        // Treating the part as 96 x 96, an up-down flip moves y 10 to 95 - 10 = 85, and a
        // left-right flip then moves x 90 to 95 - 90 = 5.
        assertEquals(topRight, bitmapOf(first).getPixel(90, 85));
        activity.findViewById(R.id.btn_turn_left_right).performClick();
        assertEquals(topRight, bitmapOf(first).getPixel(5, 85));

        ((CheckBox) activity.findViewById(R.id.object_checkBoxR)).setChecked(false);
        activity.findViewById(R.id.object_mode_apply).performClick();
        assertEquals(5, first.getGesture_mode());

        activity.findViewById(R.id.btn_del_view).performClick();
        // Deleting removes the focused part and passes focus to the remaining part.
        assertEquals(-1, canvas.indexOfChild(first));
        assertEquals(3, canvas.getChildCount());
        assertTrue(second.isFocused());
    }

    @Test
    public void backgroundColourUsesTheTextColourAtTheOpacityField() {
        StampActivity activity = start();
        activity.findViewById(R.id.stamp_f_color_box).performClick();
        Phone.pickColor(Color.GREEN);
        field(activity, R.id.stamp_transparent_fore, "50");
        activity.findViewById(R.id.btn_add_bg_col).performClick();
        ImageView background = (ImageView) activity.findViewById(R.id.iv_background);
        // Green text at opacity 50 gives alpha 50 * 255 / 100 = 127.5, kept as 127.
        assertEquals(Color.argb(127, 0, 255, 0), ((ColorDrawable) background.getBackground()).getColor());
    }

    static void back(Activity activity) {
        // A full press, down then up, as a phone sends it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static void answerYes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Clicks the latest alert's positive button, then idles so its posted work runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stampButtonAndBackFoldThePanelThenBackAsksBeforeFinishing() {
        StampActivity activity = start();
        View panel = activity.findViewById(R.id.rl_stamp);
        View button = activity.findViewById(R.id.btn_stamp);
        // The stamp button toggles the panel between 0 height and WRAP_CONTENT.
        button.performClick();
        assertEquals(0, panel.getLayoutParams().height);
        button.performClick();
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, panel.getLayoutParams().height);

        // Back first folds an open panel without a dialog; only the next Back asks, and the
        // activity finishes after yes.
        back(activity);
        assertEquals(0, panel.getLayoutParams().height);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        back(activity);
        assertFalse(activity.isFinishing());
        answerYes();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOpensTheCardEditorOrTheDrawToolAfterAConfirmAndExits() {
        StampActivity activity = start();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());

        shadowOf(activity).clickMenuItem(R.id.show_top_select);
        // Nothing starts until the confirm dialog is answered.
        assertNull(shadowOf(activity).getNextStartedActivity());
        answerYes();
        assertEquals(TopActivityP.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.show_draw_tool);
        answerYes();
        assertEquals(DrawActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.exit_tool);
        // Exit finishes at once with no dialog.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fitScaleFitsThePictureIntoTheBox() {
        // The first two arguments are the box and the last two the picture, and the expected scale
        // is the smaller axis ratio, up or down. For example, 600 / 500 = 1.2 against 800 / 600 =
        // 1.33 gives 1.2, and 900 / 1000 = 0.9 against 600 / 800 = 0.75 gives 0.75.
        assertEquals(1.2f, StampActivity.getFitScale(600, 800, 500, 600), 1e-4);
        assertEquals(0.5f, StampActivity.getFitScale(600, 800, 1200, 300), 1e-4);
        assertEquals(0.5f, StampActivity.getFitScale(800, 600, 600, 1200), 1e-4);
        assertEquals(1.5f, StampActivity.getFitScale(800, 600, 400, 400), 1e-4);
        assertEquals(0.75f, StampActivity.getFitScale(900, 600, 1000, 800), 1e-4);
    }
}

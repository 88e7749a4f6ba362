/*
 * Runs every test twice, once for TopActivityP and once for TopActivityL: the parameterized runner
 * hands each class to the constructor. Each test starts with openCard, which types a name and a
 * message, opens the picture picker, returns a 640 x 320 yellow PNG and drains the main looper so
 * the result is applied. The tests then drive the screen through button clicks, colour picks,
 * menus and the text-selection callback. They read back layout params, background colours, spans,
 * saved files and whether the activity is finishing. Phone and StampActivityTest provide the
 * storage, pictures, touches, colour picks and dialog answers.
 */
package jp.melnevan.android.cardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import jp.brilatec.gesturetransformableview.view.GestureTransformableEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/** The card editor, TopActivityP and TopActivityL alike: jobs T1 to T7. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TopActivityTest {

    /**
     * The name pattern labels each run with its activity class, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{TopActivityP.class}, {TopActivityL.class}});
    }

    /**
     * Fixed per run by the constructor; openCard builds an activity of this class.
     */
    private final Class<? extends Activity> screen;

    public TopActivityTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /** T1: name, message and a 640 x 320 card picture, scaled to the 320 px wide display. */
    private Activity openCard() throws Exception {
        // Called before the activity is built; the returned folder is not needed here.
        Phone.storage();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ((EditText) activity.findViewById(R.id.textView1)).setText("Taro");
        ((EditText) activity.findViewById(R.id.editText2)).setText("Happy birthday");
        // The mode_advance button opens the picker; the next line takes the intent it started, and
        // the test requires ACTION_OPEN_DOCUMENT.
        activity.findViewById(R.id.mode_advance).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // receiveResult calls the activity's result handler with the picture, as if the user had
        // chosen it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Phone.png("card.png", 640, 320, Color.YELLOW)));
        // Runs whatever the result handler posted to the main looper, so the card is in place when
        // openCard returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static EditText message(Activity activity) {
        return (EditText) activity.findViewById(R.id.editTextMessage);
    }

    /**
     * Throws ClassCastException unless the background is a plain ColorDrawable, so every box read
     * here must have a colour background.
     */
    private static int background(View box) {
        return ((ColorDrawable) box.getBackground()).getColor();
    }

    private static void click(Activity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    @Test
    public void cardPictureIsScaledToTheDisplayAndTheBoxesGetTheTexts() throws Exception {
        Activity activity = openCard();
        View card = activity.findViewById(R.id.main_card_image);
        // 640 x 320 scaled to the 320 px display gives a factor of 0.5, so the height becomes 320
        // / 2 = 160.
        assertEquals(320, card.getLayoutParams().width);
        assertEquals(160, card.getLayoutParams().height);
        assertEquals("Happy birthday", message(activity).getText().toString());
        assertEquals("Taro", ((EditText) activity.findViewById(R.id.editTextName)).getText().toString());
        Globals globals = (Globals) activity.getApplication();
        assertEquals("Taro", globals.GetName());
        assertEquals("Happy birthday", globals.GetMessage());
        // The pre-input area is collapsed to height 0 once its texts have moved onto the card.
        assertEquals(0, activity.findViewById(R.id.pre_input_frame).getLayoutParams().height);

        // A picture that can't be opened or decoded leaves the card as it was.
        for (Uri bad : new Uri[]{Uri.fromFile(new File(Phone.storage(), "gone.png")), Phone.text("note.txt")}) {
            activity.findViewById(R.id.mode_advance).performClick();
            Intent again = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(again, Activity.RESULT_OK, new Intent().setData(bad));
        }
        // A width of 640 shows that the drawable still holds the first picture's own bitmap; only
        // the layout params scale it down.
        assertEquals(320, card.getLayoutParams().width);
        assertEquals(640, ((BitmapDrawable) ((ImageView) card).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void buttonsChangeTheCheckedBoxInStepsAndKeepAlphaIn0To255() throws Exception {
        Activity activity = openCard();
        EditText message = message(activity);
        EditText name = (EditText) activity.findViewById(R.id.editTextName);
        float size = message.getTextSize();
        // Until the radio group changes, the buttons act on the message box.
        click(activity, R.id.button1, 1);
        assertEquals(size + 1, message.getTextSize(), 0.01);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) message.getLayoutParams();
        int top = margins.topMargin;
        int left = margins.leftMargin;
        click(activity, R.id.button4, 2);
        click(activity, R.id.button3, 1);
        click(activity, R.id.button5, 1);
        // With checkBox checked the test expects steps of 5: two button4 clicks and one button3
        // click leave the top margin net +5, and one button5 click moves the left margin +5.
        assertEquals(top + 5, margins.topMargin);
        assertEquals(left + 5, margins.leftMargin);
        int width = message.getWidth();
        click(activity, R.id.button7, 1);
        assertEquals(width + 5, message.getMaxWidth());

        click(activity, R.id.button9, 1);
        assertEquals(5, Color.alpha(background(message)));
        // From alpha 5, sixty more +5 steps would reach 305, so the test expects the value to stop
        // at 255.
        click(activity, R.id.button9, 60);
        assertEquals(255, Color.alpha(background(message)));

        ((CheckBox) activity.findViewById(R.id.checkBox)).setChecked(false);
        click(activity, R.id.button10, 1);
        // With checkBox unchecked a step is 1, so one button10 click takes 255 to 254 and button6
        // below takes the left margin from +5 to +4.
        assertEquals(254, Color.alpha(background(message)));
        click(activity, R.id.button6, 1);
        assertEquals(left + 4, margins.leftMargin);

        ((RadioGroup) activity.findViewById(R.id.radiogroup)).check(R.id.radioButton1);
        float nameSize = name.getTextSize();
        click(activity, R.id.button2, 1);
        assertEquals(nameSize - 1, name.getTextSize(), 0.01);
        // Three steps down must stop at 0 on the name box, while the message box keeps 254, so
        // only the box chosen in the radio group changes.
        click(activity, R.id.button10, 3);
        assertEquals(0, Color.alpha(background(name)));
        assertEquals(254, Color.alpha(background(message)));
    }

    @Test
    public void swatchesPickTheBoxBackgroundKeepingItsAlphaAndTheFontColour() throws Exception {
        Activity activity = openCard();
        activity.findViewById(R.id.b_color_box).performClick();
        Phone.pickColor(Color.BLUE);
        // The message background had alpha 20, so the pick replaces only the RGB part; the swatch
        // itself shows the opaque colour.
        assertEquals(Color.argb(20, 0, 0, 255), background(message(activity)));
        assertEquals(Color.BLUE, background(activity.findViewById(R.id.b_color_box)));
        click(activity, R.id.button9, 1);
        activity.findViewById(R.id.b_color_box).performClick();
        Phone.pickColor(Color.RED);
        // button9 raised the alpha to 25 first, and the red pick keeps that 25.
        assertEquals(Color.argb(25, 255, 0, 0), background(message(activity)));

        activity.findViewById(R.id.f_color_box).performClick();
        Phone.pickColor(Color.GREEN);
        assertEquals(Color.GREEN, background(activity.findViewById(R.id.f_color_box)));
    }

    @Test
    public void styledTextMenuWrapsTheTextInTheFontColourAndCheckedStyles() throws Exception {
        Activity activity = openCard();
        activity.findViewById(R.id.f_color_box).performClick();
        Phone.pickColor(Color.BLUE);
        ((CheckBox) activity.findViewById(R.id.checkBoxB)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkBoxU)).setChecked(true);
        EditText styled = (EditText) activity.findViewById(R.id.textHtmlLView);
        styled.setText("Card");

        // The callback is called directly with a null ActionMode; onCreateActionMode fills the
        // RoboMenu so that findItem can return set_color_menu.
        ActionMode.Callback callback = styled.getCustomSelectionActionModeCallback();
        RoboMenu menu = new RoboMenu(activity);
        callback.onCreateActionMode(null, menu);
        MenuItem item = menu.findItem(R.id.set_color_menu);
        assertTrue(callback.onActionItemClicked(null, item));

        Spanned text = styled.getText();
        assertEquals("Card", text.toString());
        // The text must stay "Card" and gain exactly one colour span, one bold span and one
        // underline span, taken from the font colour and the checked boxes.
        assertEquals(Color.BLUE, text.getSpans(0, 4, ForegroundColorSpan.class)[0].getForegroundColor());
        StyleSpan[] styles = text.getSpans(0, 4, StyleSpan.class);
        assertEquals(1, styles.length);
        assertEquals(Typeface.BOLD, styles[0].getStyle());
        assertEquals(1, text.getSpans(0, 4, UnderlineSpan.class).length);
    }

    @Test
    public void saveWritesTheCardToMyCardAndTheMediaStore() throws Exception {
        Activity activity = openCard();
        activity.findViewById(R.id.mode_simple).performClick();
        File dir = new File(Phone.storage(), "MyCard");
        // list() returns null if MyCard was never created, and this line would then throw
        // NullPointerException.
        String[] cards = dir.list();
        assertEquals(1, cards.length);
        assertTrue(cards[0].endsWith(".png"));
        // The first MediaStore insert must store the saved file's path in the DATA column.
        assertEquals(new File(dir, cards[0]).getPath(), shadowOf(activity.getContentResolver())
                .getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DATA));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(dir.getPath()));
    }

    @Test
    public void menuAddsATextLayerOrOpensTheDrawToolAndExits() throws Exception {
        Activity activity = openCard();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(2, menu.size());
        ((EditText) activity.findViewById(R.id.textHtmlLView)).setText("Layer");
        shadowOf(activity).clickMenuItem(R.id.show_draw_tool);
        // The same menu item behaves differently on the two screens: portrait adds a text layer to
        // the card, and landscape starts DrawActivity.
        if (activity instanceof TopActivityP) {
            RelativeLayout card = (RelativeLayout) activity.findViewById(R.id.main_card_image_with_font);
            // The new layer is expected as the last child of the card layout.
            GestureTransformableEditText layer = (GestureTransformableEditText) card.getChildAt(card.getChildCount() - 1);
            Spanned text = layer.getText();
            assertEquals("Layer", text.toString());
            // No colour was picked in this test, so blue here is the font colour the screen starts
            // with.
            assertEquals(Color.BLUE, text.getSpans(0, 5, ForegroundColorSpan.class)[0].getForegroundColor());
            assertTrue(StampActivityTest.isOuterBlur(text.getSpans(0, 5, MaskFilterSpan.class)[0].getMaskFilter()));
            // Drains posted work on the layer before the touches, so the down and up events reach
            // a view that is ready to take focus.
            shadowOf(Looper.getMainLooper()).idle();
            Phone.touch(layer, MotionEvent.ACTION_DOWN, 5, 5);
            Phone.touch(layer, MotionEvent.ACTION_UP, 5, 5);
            assertTrue(layer.isFocused());
        } else {
            assertEquals(DrawActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(activity).clickMenuItem(R.id.exit_tool);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeFinishing() throws Exception {
        Activity activity = openCard();
        // The first back press must only ask; the activity finishes after the answer is yes.
        StampActivityTest.back(activity);
        assertFalse(activity.isFinishing());
        StampActivityTest.answerYes();
        assertTrue(activity.isFinishing());
    }
}

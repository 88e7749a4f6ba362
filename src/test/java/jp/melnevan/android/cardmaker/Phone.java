/*
 * Supplies the device side the activity tests rely on. storage() marks Robolectric's external
 * storage as mounted and returns its root. png and text write files under that root and return
 * file Uris for them. pickColor clicks a colour swatch in the dialog that is showing, and touch
 * delivers one synthetic touch event to a view. Every file helper calls storage() itself, so
 * callers need no set-up order.
 */
package jp.melnevan.android.cardmaker;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Test helper: the phone's part (mounted storage, the user's own pictures, taps and touches). */
class Phone {
    static File storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Environment.getExternalStorageDirectory();
    }

    /** A PNG of one colour in external storage. */
    static Uri png(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(storage(), name);
        // Creates folders for nested names such as MyCard/Stamps/big.png; text() skips this step,
        // so its names must sit directly in the storage root.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** A file in external storage that is not a picture. */
    static Uri text(String name) throws Exception {
        File file = new File(storage(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a picture".getBytes());
        }
        return Uri.fromFile(file);
    }

    /** Taps the swatch of this colour in the colour picker that is showing. */
    static void pickColor(int color) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing, and a colour with no matching swatch fails the
        // test.
        if (!dialog.isShowing() || !tap((ViewGroup) dialog.getWindow().getDecorView(), color)) {
            throw new AssertionError("no swatch of colour " + Integer.toHexString(color));
        }
    }

    /**
     * Searches the tree depth-first and clicks the first clickable view whose ColorDrawable
     * background equals the whole ARGB value, so a half-transparent red never matches Color.RED;
     * the result of performClick is returned.
     */
    private static boolean tap(ViewGroup group, int color) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v.hasOnClickListeners() && v.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) v.getBackground()).getColor() == color) {
                return v.performClick();
            }
            if (v instanceof ViewGroup && tap((ViewGroup) v, color)) {
                return true;
            }
        }
        return false;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0; a drag needs DOWN, MOVE and UP
        // sent in that order.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}

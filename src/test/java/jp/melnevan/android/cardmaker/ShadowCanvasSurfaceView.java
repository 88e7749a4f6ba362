/*
 * Replaces SurfaceView's holder with one whose lockCanvas wraps a fixed 320 x 470 bitmap, so
 * whatever the app draws on the surface stays in screen for a test to read. Each lock makes a new
 * Canvas over the same bitmap, so drawings pile up.
 */
package jp.melnevan.android.cardmaker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Test only: the host's part, a surface whose holder locks a canvas over a bitmap. */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {
    final Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(screen);
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}

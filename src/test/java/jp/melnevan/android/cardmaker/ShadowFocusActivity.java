/*
 * Makes getCurrentFocus answer with the window's focused view, so a test's requestFocus on a part
 * decides which part the activity's buttons act on.
 */
package jp.melnevan.android.cardmaker;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Test only: the focused view is the window's, as on a phone, so requestFocus drives the app. */
@Implements(Activity.class)
public class ShadowFocusActivity extends ShadowActivity {
    @Implementation
    protected View getCurrentFocus() {
        return realActivity.getWindow().getCurrentFocus();
    }
}

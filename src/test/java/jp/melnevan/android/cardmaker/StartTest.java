/*
 * Launches whichever activity the manifest marks as the launcher, as the system would, and then
 * checks what starting the app did to external storage. It expects a MyCard/Stamps folder, 41
 * stamp files copied into CardMaker/Stamps, and a stale file under cardmaker/temp deleted while
 * the folder below it is kept. It also expects a gallery that shows all 41 stamps. Finally it
 * renders the window into a bitmap and saves it as a PNG for a person to look at.
 */
package jp.melnevan.android.cardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does (job A1): the launcher activity from the manifest, on a phone with
 * external storage, and writes a picture of its window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startCreatesTheFoldersCopiesTheStampsAndShowsThem() throws Exception {
        File root = Phone.storage();
        File temp = new File(root, "cardmaker/temp/sub");
        // mkdirs returns false when the folders already exist, so a leftover cardmaker/temp from
        // an earlier run makes this fail.
        assertTrue(temp.mkdirs());
        // old.png sits directly in cardmaker/temp beside the sub folder, so start must remove the
        // file but keep the folder.
        File old = new File(temp.getParentFile(), "old.png");
        assertTrue(old.createNewFile());

        // Resolving through the package manager, instead of naming StampActivity, tests the
        // manifest's launcher entry itself.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        assertNotNull(info);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the activity visible, so the
        // folder work done on start has finished.
        Activity activity = Robolectric.buildActivity(cls).setup().get();

        assertTrue(activity instanceof StampActivity);
        assertTrue(new File(root, "MyCard/Stamps").isDirectory());
        assertEquals(41, new File(root, "CardMaker/Stamps").list().length);
        assertTrue(new File(root, "CardMaker/Stamps/stamp_020.png").isFile());
        assertTrue(new File(root, "CardMaker/Stamps/flame_019.png").isFile());
        assertFalse(old.exists());
        assertTrue(temp.isDirectory());

        Gallery gallery = (Gallery) activity.findViewById(R.id.Gallery01);
        assertEquals(41, gallery.getAdapter().getCount());
        // Position 40 is the last of the 41, so the thumbnails reach the end of the list.
        ImageView thumb = (ImageView) gallery.getAdapter().getView(40, null, gallery);
        assertNotNull(thumb.getDrawable());

        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(shot));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // target does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

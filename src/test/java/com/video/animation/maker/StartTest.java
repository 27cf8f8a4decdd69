/*
 * Starts the app through AppStart and checks the home screen: the first project thumbnail is shown
 * and the Demo project is listed. A second test reports external storage as removed, sends the
 * removal broadcast and expects a tap on the first project to show the storage warning toast.
 */
package com.video.animation.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void launcherStartEndsOnHomeWithTheDemoProjectListed() throws Exception {
        ActivityHome home = AppStart.launch();
        assertTrue(AppStart.firstThumbnailShown(home));
        assertTrue(AppStart.visibleTexts(home.getWindow().getDecorView()).contains("Demo"));
    }

    @Test
    public void homeHearsThatExternalStorageWasRemoved() throws Exception {
        ActivityHome home = AppStart.launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The broadcast carries a file URI, as media removal intents do.
        home.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///sdcard")));
        // Runs the main looper so the receiver has handled the broadcast before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) home.findViewById(R.id.list)).getLayoutManager().findViewByPosition(0).performClick();
        assertEquals(home.getString(R.string.toast_warn_external_storage_unavailable), ShadowToast.getTextOfLatestToast());
    }
}

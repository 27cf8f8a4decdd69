package com.video.animation.maker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the program under Robolectric as Android starts it from the launcher, prints the visible
 * texts of the screen it ends on and writes a PNG of it: {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /** Runs the main looper and lets background work go on until done answers true (20 s at most). */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // 400 rounds of 50 ms give the 20-second limit. The sleep lets background threads run
        // between looper idles.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // This idle runs once more even when the limit is hit. No exception is raised then, so
        // callers check the outcome themselves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ActivitySplash from the launcher with external storage mounted; its video run to the end
     * and its upgrade task done, it opens ActivityHome, returned once its projects list is loaded.
     */
    static ActivityHome launch() throws Exception {
        // Set before the splash is built, so its start-up already sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
        VideoView video = (VideoView) splash.findViewById(R.id.videoSplash);
        // Robolectric plays no video; calling the completion listener ends it.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        // Robolectric only records the started activity; the home screen is built from that
        // recorded intent.
        Intent home = shadowOf(splash).getNextStartedActivity();
        final ActivityHome activity = Robolectric.buildActivity(ActivityHome.class, home).setup().get();
        // The list holds the add tile and the projects; the first project's thumbnail loads last.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return firstThumbnailShown(activity);
            }
        });
        return activity;
    }

    static boolean firstThumbnailShown(ActivityHome home) {
        // Position 0 is the add tile. findViewByPosition gives null until that row is laid out.
        View row = ((RecyclerView) home.findViewById(R.id.list)).getLayoutManager().findViewByPosition(1);
        Drawable thumbnail = row == null ? null : ((ImageView) row.findViewById(R.id.image)).getDrawable();
        return thumbnail instanceof BitmapDrawable && ((BitmapDrawable) thumbnail).getBitmap() != null;
    }

    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        // isShown leaves out texts under hidden parents; empty texts are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void start() throws Exception {
        ActivityHome home = launch();
        View screen = home.getWindow().getDecorView();
        System.out.println("Screen: " + home.getClass().getSimpleName());
        for (String text : visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        // The decor view has its size from the layout done by setup().
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // Relative to the working directory of the test run.
        File png = new File("target/start/home.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png);
    }
}

package com.video.animation.maker;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
}

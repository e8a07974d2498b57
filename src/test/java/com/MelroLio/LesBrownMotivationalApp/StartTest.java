/*
 * Runs AppLauncher.launch once and checks that it leaves a non-empty PNG in target for each of the
 * three screen names. The files are deleted first so that output from an earlier run cannot pass;
 * a missing file has length 0 and fails.
 */
package com.MelroLio.LesBrownMotivationalApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertTrue;

/** The start job: the start command opens every launcher screen and writes its picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startCommandOpensEachLauncherScreenAndWritesItsPng() throws Exception {
        for (String name : new String[] {"Podcast39350", "Podcast39351", "Facebook69987"}) {
            new File("target", name + ".png").delete();
        }
        new AppLauncher().launch();
        for (String name : new String[] {"Podcast39350", "Podcast39351", "Facebook69987"}) {
            File png = new File("target", name + ".png");
            assertTrue(name, png.length() > 0);
        }
    }
}

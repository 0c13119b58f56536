/*
 * Starts the app at PatternLockUseActivity as Robolectric builds it, with native graphics so
 * screenshots hold real pixels. With no stored pattern, the lock screen is expected to start
 * PatternLockSetActivity; its texts and screenshot path are printed and the image must not be
 * empty. With pattern 0123 stored and dots 0 to 3 drawn, MainActivity should open while the lock
 * screen finishes.
 */
package com.evdalio.codeweavers.carsecuregold;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.andrognito.patternlockview.PatternLockView;
import com.evdalio.codeweavers.carsecuregold.Activities.MainActivity;
import com.evdalio.codeweavers.carsecuregold.Activities.PatternLockSetActivity;
import com.evdalio.codeweavers.carsecuregold.Activities.PatternLockUseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import carunit.CarUnit;

/** The app's start from its launcher, with the phone's part done by Host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** The README's start: the launcher on a first run shows the lock with the pattern setup on top. */
    @Test
    public void start() throws Exception {
        Host host = new Host(new CarUnit("CarSecure-01", "00:11:22:33:44:55", "123456", "654321"));
        PatternLockUseActivity lock = Robolectric.buildActivity(PatternLockUseActivity.class).setup().get();
        host.idle();
        // No pattern is stored yet, so the activity the lock started should be the setup screen.
        PatternLockSetActivity setup = Screens.follow(lock, PatternLockSetActivity.class);
        host.idle();
        View screen = setup.getWindow().getDecorView();
        File shot = Screens.screenshot(screen, "start");
        List<String> texts = new ArrayList<>();
        Screens.texts(screen, texts);
        System.out.println("Screen: " + setup.getClass().getSimpleName() + " over " + lock.getClass().getSimpleName());
        System.out.println("Texts on screen: " + texts);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
        // Only a non-empty file is asserted. The printed lines are there for reading the run
        // output.
        assertTrue(shot.length() > 0);
    }

    @Test
    public void savedPatternDrawnOnLauncherOpensMainActivity() throws Exception {
        Host host = new Host(new CarUnit("CarSecure-01", "00:11:22:33:44:55", "123456", "654321"));
        // Storing 0123 before the lock screen is built makes it ask for that pattern rather than
        // start the setup.
        new AppPreferences(host.app).setPatternLock("0123");
        PatternLockUseActivity lock = Robolectric.buildActivity(PatternLockUseActivity.class).setup().get();
        Screens.draw((PatternLockView) lock.findViewById(R.id.patter_lock_view), 0, 1, 2, 3);
        MainActivity main = Screens.follow(lock, MainActivity.class);
        host.idle();
        // A correct pattern makes the lock screen finish itself, so it is not left under
        // MainActivity.
        assertTrue(lock.isFinishing());
        assertTrue(Screens.screenshot(main.getWindow().getDecorView(), "main").length() > 0);
    }
}

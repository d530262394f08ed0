/*
 * Checks that the splash starts TideActivity only after two seconds of main-thread time have
 * passed, and that it then finishes itself.
 */
package cn.wellevex.tidetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void splashOpensTheTideScreenAfterTwoSeconds() {
        Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // Robolectric's clock moves only here, which runs the delayed work that is now due, so no
        // screen starts before this line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(TideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}

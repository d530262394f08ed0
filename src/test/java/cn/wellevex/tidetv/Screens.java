package cn.wellevex.tidetv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** Runs the main thread while the app's HTTP threads work, until a screen shows what is awaited. */
class Screens {

    static void waitFor(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 300 && !shown.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts or stops the stand-in of a host: StandIns, loaded by surefire outside the sandbox. */
    static void standIn(String startOrStop, String host) throws Exception {
        ClassLoader.getSystemClassLoader().loadClass("StandIns").getMethod(startOrStop, String.class).invoke(null, host);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

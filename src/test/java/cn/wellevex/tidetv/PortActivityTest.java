/*
 * Tests the station list. When opened from the tide screen's location button, choosing a row
 * stores the point in StaticClass and finishes with RESULT_OK, and the tide screen then shows that
 * station for today. Choosing row zero with the remote's centre key keeps the point that was
 * already stored.
 */
package cn.wellevex.tidetv;

import static cn.wellevex.tidetv.Screens.text;
import static cn.wellevex.tidetv.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;

import cn.wellevex.classes.PortItem;
import cn.wellevex.classes.StaticClass;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PortActivityTest {

    /**
     * The rows come from an HTTP thread, so the screen is usable only once the list has its
     * adapter.
     */
    static PortActivity open(Intent intent) throws Exception {
        PortActivity port = Robolectric.buildActivity(PortActivity.class, intent).setup().get();
        waitFor(() -> port.list_port.getAdapter() != null);
        return port;
    }

    @Test
    public void choosingAStationShowsTodaysTideThere() throws Exception {
        TideActivity tide = TideActivityTest.open();
        tide.btn_location.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(tide).getNextStartedActivityForResult();
        PortActivity port = open(asked.intent);

        ListAdapter rows = port.list_port.getAdapter();
        assertEquals(13, rows.getCount());
        assertEquals("当前定位", ((PortItem) rows.getItem(0)).name);
        // Rows after row zero follow the server's order, nearest first.
        assertTrue(((PortItem) rows.getItem(1)).distance <= ((PortItem) rows.getItem(2)).distance);
        PortItem station = (PortItem) rows.getItem(2);
        // A freshly bound row carries the click listener, so clicking it reaches ItemClick the
        // same way a tap would.
        rows.getView(2, null, port.list_port).performClick();

        assertTrue(port.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(port).getResultCode());
        assertEquals(station.lat, StaticClass.lat, 0);
        // Robolectric does not deliver results by itself; this line feeds the station screen's
        // result intent back to the tide screen.
        shadowOf(tide).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(port).getResultIntent());
        waitFor(() -> text(tide, R.id.txt_placename).equals(station.name));
        assertEquals(station.name, text(tide, R.id.txt_placename));
        assertEquals(LocalDate.now().toString(), text(tide, R.id.txt_date));
    }

    @Test
    public void rowZeroKeepsThePointAndNamesItTheCurrentLocation() throws Exception {
        StaticClass.lat = 24.5;
        StaticClass.lng = 118.1;
        PortActivity port = open(null);
        // Once the list has focus and the looper has idled, its first row is selected, so the
        // centre key down and up choose row zero.
        port.list_port.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        port.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        port.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));

        assertEquals(Activity.RESULT_OK, shadowOf(port).getResultCode());
        assertEquals(24.5, StaticClass.lat, 0);
        assertEquals(118.1, StaticClass.lng, 0);
        assertEquals("当前定位", StaticClass.placename);
    }
}

/*
 * Drives the tide screen against the local servers. It covers locating by IP, with a second echo
 * service and a default point as fallbacks, and naming the place. It also covers formatting the
 * average, switching days, and showing or hiding the promo image depending on the configured
 * version. Loads run on Http threads, so each check first waits through waitFor for the field or
 * text that the load sets. StaticClass is static and shared, so tests that need a particular point
 * or name set it themselves.
 */
package cn.wellevex.tidetv;

import static cn.wellevex.tidetv.Screens.text;
import static cn.wellevex.tidetv.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import cn.wellevex.classes.StaticClass;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.PointValue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TideActivityTest {
    // the point that the IP-location stand-in gives the loopback range
    static final double LOOPBACK_LAT = 24.479, LOOPBACK_LNG = 118.089;

    /** Opens the tide screen as the splash does and waits for its first day's tide. */
    static TideActivity open() throws Exception {
        TideActivity tide = Robolectric.buildActivity(TideActivity.class).setup().get();
        // tideData stays null until the first day's tide has loaded.
        waitFor(() -> tide.tideData != null);
        return tide;
    }

    /** The chart's levels. */
    static List<Float> curve(TideActivity tide) {
        List<Float> levels = new ArrayList<>();
        for (PointValue point : tide.chart.getLineChartData().getLines().get(0).getValues()) {
            levels.add(point.getY());
        }
        return levels;
    }

    @Test
    public void locatesByIpThenShowsTodaysTide() throws Exception {
        TideActivity tide = open();
        assertEquals(LOOPBACK_LAT, StaticClass.lat, 0);
        assertEquals(LOOPBACK_LNG, StaticClass.lng, 0);

        // The tide server gives one level per hour, so the chart has 24 points labelled 00:00 to
        // 23:00, and point 5 is the 05:00 level.
        assertEquals(24, curve(tide).size());
        List<AxisValue> hours = tide.chart.getLineChartData().getAxisXBottom().getValues();
        assertEquals("00:00", new String(hours.get(0).getLabelAsChars()));
        assertEquals("23:00", new String(hours.get(23).getLabelAsChars()));
        assertEquals(tide.tideData.getJSONArray("waterlevels").getDouble(5), curve(tide).get(5), 0);

        assertEquals("厦门", text(tide, R.id.txt_placename));
        assertEquals(LocalDate.now().toString(), text(tide, R.id.txt_date));
        // The wave type compares the day's range with twice the M2 plus S2 amplitude. For example,
        // a 200 cm range with amplitudes of 70 and 50 cm gives 200 / 240 = 0.83, which is at least
        // 0.8, so the type is 大潮.
        assertTrue(text(tide, R.id.txt_daten), text(tide, R.id.txt_daten).matches("\\S+月\\S+[大中小]潮"));
        assertTrue(text(tide, R.id.txt_average), text(tide, R.id.txt_average).matches("平均水位：\\d+(\\.\\d\\d)?cm"));
        // Only the first and third turns are checked, each for its type, an hh:mm time and a whole
        // number of cm.
        int[][] turns = {{R.id.txt_type1, R.id.txt_time1, R.id.txt_height1}, {R.id.txt_type3, R.id.txt_time3, R.id.txt_height3}};
        for (int[] turn : turns) {
            assertTrue(text(tide, turn[0]).matches("[高低]潮"));
            assertTrue(text(tide, turn[1]).matches("\\d\\d:\\d\\d"));
            assertTrue(text(tide, turn[2]).matches("\\d+cm"));
        }
    }

    @Test
    public void locatesThroughTheSecondEchoWhenTheFirstIsUnreachable() throws Exception {
        // With the first echo host stopped, the point must come through the second one; the
        // finally block restarts it, because the servers are started only once for the whole run.
        Screens.standIn("stop", "mini.browser.360.cn");
        try {
            TideActivity tide = open();
            assertEquals(LOOPBACK_LAT, StaticClass.lat, 0);
            assertEquals("厦门", text(tide, R.id.txt_placename));
        } finally {
            Screens.standIn("start", "mini.browser.360.cn");
        }
    }

    @Test
    public void anAddressThatCannotBeLocatedGivesTheDefaultPoint() throws Exception {
        TideActivity tide = open();
        // Cleared so that waitFor sees the load started by this call rather than the first one.
        tide.tideData = null;
        java.lang.reflect.Method solveLocation = TideActivity.class.getDeclaredMethod("solveLocation", String.class);
        solveLocation.setAccessible(true);
        // The test expects no point for this address, so the screen falls back to the default
        // point asserted below.
        solveLocation.invoke(tide, "203.0.113.10");
        waitFor(() -> tide.tideData != null);
        assertEquals(36.146012, StaticClass.lat, 0);
        assertEquals(120.396222, StaticClass.lng, 0);
        assertEquals("青岛", text(tide, R.id.txt_placename));
    }

    @Test
    public void aPlaceFarFromEveryStationKeepsItsOwnName() throws Exception {
        TideActivity tide = open();
        StaticClass.lat = 30.0;
        StaticClass.lng = 126.0;
        StaticClass.placename = "东海";
        // Called directly, just as the station screen's return would be, so the screen reloads for
        // the point now in StaticClass. The test expects every station to be over 100 km away, and
        // at that distance the tide server gives an empty place name.
        tide.onActivityResult(0, Activity.RESULT_OK, null);
        waitFor(() -> text(tide, R.id.txt_placename).equals("东海"));
        assertEquals("东海", text(tide, R.id.txt_placename));
    }

    @Test
    public void averageIsCutOrPaddedToTwoDecimals() {
        // formateData needs no lifecycle, so a bare instance is enough.
        TideActivity tide = new TideActivity();
        // Two decimals are kept by cutting, not rounding: 12.3456 gives 12.34 where rounding would
        // give 12.35, 12.3 is padded, and a whole number stays as it is.
        assertEquals("12.30", tide.formateData("12.3"));
        assertEquals("12.34", tide.formateData("12.3456"));
        assertEquals("12", tide.formateData("12"));
    }

    @Test
    public void dayButtonsShowTomorrowTheDayAfterAndTodayAgain() throws Exception {
        TideActivity tide = open();
        List<Float> today = curve(tide);
        String[] days = {LocalDate.now().plusDays(1).toString(), LocalDate.now().plusDays(2).toString(), LocalDate.now().toString()};
        View[] buttons = {tide.btn_day2, tide.btn_day3, tide.btn_day1};
        for (int i = 0; i < 3; i++) {
            buttons[i].performClick();
            // i keeps changing, so the day is copied into a local variable that the lambda can
            // capture.
            String day = days[i];
            waitFor(() -> text(tide, R.id.txt_date).equals(day));
            assertEquals(day, text(tide, R.id.txt_date));
            assertEquals(day, StaticClass.date);
            if (i < 2) {
                assertNotEquals(today, curve(tide));
            }
        }
        // Levels depend only on the day and the point, so today's curve comes back unchanged.
        assertEquals(today, curve(tide));
    }

    @Test
    public void promoAlternatesWhileTheConfigNamesAnotherVersion() throws Exception {
        ActivityController<TideActivity> screen = Robolectric.buildActivity(TideActivity.class).setup();
        TideActivity tide = screen.get();
        waitFor(() -> tide.img_ad.getDrawable() != null);
        // The image swaps every 10 s, so advancing the clock by 10 s after each check brings up
        // the next image.
        int[] shown = {R.mipmap.ad1, R.mipmap.ad2, R.mipmap.ad1};
        for (int ad : shown) {
            assertEquals(View.VISIBLE, tide.img_ad.getVisibility());
            assertEquals(ad, shadowOf(tide.img_ad.getDrawable()).getCreatedFromResId());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        // closing the screen ends the cycle
        screen.pause().stop().destroy();
        assertFalse(tide.handler.hasMessages(1));
    }

    @Test
    public void promoIsHiddenWhenTheConfigNamesTheInstalledVersion() throws Exception {
        // The version is read from the same file the config server sends, then made the installed
        // version, so the screen counts itself as up to date.
        String latest = new JSONObject(Files.readString(Path.of("stubs/config.json"))).getString("潮汐表TV版");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = latest;
        TideActivity tide = open();
        waitFor(() -> tide.img_ad.getVisibility() == View.GONE);
        assertEquals(View.GONE, tide.img_ad.getVisibility());
    }
}

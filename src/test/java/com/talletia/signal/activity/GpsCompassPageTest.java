/*
 * Drives the compass page of the GPS tab through three inputs: orientation events from a sensor
 * added to the shadow sensor manager, an AMap location handed straight to the page, and a location
 * simulated on the LocationManager. Each compass item is read back as one row, so assertions
 * compare whole rows.
 */
package com.talletia.signal.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.talletia.signal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GpsCompassPageTest {

    private HomeActivity activity;
    private Sensor orientation;
    private ShadowSensorManager sensors;

    @Test
    public void compassShowsHeadingFixAndAddress() throws InterruptedException {
        open();
        // 123.5° shows as 124° and falls in the Southeast sector, which runs from above 112.5
        // through 157.5.
        turn(123.5f);
        assertEquals("Not located|124°|Southeast", item(0));

        // The title joins province, city and district with no separator.
        AMapLocation located = new AMapLocation(LocationManager.GPS_PROVIDER);
        located.setProvince("Zhejiang");
        located.setCity("Hangzhou");
        located.setDistrict("Xihu");
        compassPage().onLocationChanged(located);
        idle();
        assertEquals("ZhejiangHangzhouXihu|124°|Southeast", item(0));

        // PROJECT.md's recipe: the AMap client counts a GPS fix only some 2 s after it registers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // -33.5083 gives S: 0.5083 × 60 = 30.498, so 30 minutes, and 0.498 × 60 = 29.88, cut to 29
        // seconds. -70.25 gives W 70°15'0''.
        fix.setLatitude(-33.5083);
        fix.setLongitude(-70.25);
        // Altitude 512.7 shows as 512, cut rather than rounded.
        fix.setAltitude(512.7);
        fix.setSpeed(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals("S 33°30'29''", text(R.id.gps_compass_latitude));
        assertEquals("W 70°15'0''", text(R.id.gps_compass_longitude));
        assertEquals("Altitude|512|m", item(2));
        // Speed shows only once 5 satellites are used in the fix, which GpsStatus can't report here.
        assertEquals("Speed|0.0|km/h", item(3));
        // AMap's own fix comes back on its threads with no province or city: the title falls back
        // to the city name, empty.
        for (int i = 0; i < 100 && item(0).startsWith("Z"); i++) {
            // Waits 100 ms a round, for at most 100 rounds, while the title still starts with the
            // province's Z. Each round idles the looper so posted updates land.
            Thread.sleep(100);
            idle();
        }
        assertEquals("|124°|Southeast", item(0));
    }

    @Test
    public void eightSectorsAtTheirBounds() {
        open();
        // Each sector's upper bound is inclusive: 22.5 is still North and 22.6 is Northeast. Past
        // 337.5 it wraps back to North, and NaN gives an empty sector.
        float[] degrees = {0, 22.5f, 22.6f, 67.5f, 67.6f, 112.5f, 112.6f, 157.5f, 157.6f, 202.5f,
                202.6f, 247.5f, 247.6f, 292.5f, 292.6f, 337.5f, 337.6f, Float.NaN};
        String[] sectors = {"North", "North", "Northeast", "Northeast", "East", "East", "Southeast",
                "Southeast", "South", "South", "Southwest", "Southwest", "West", "West", "Northwest",
                "Northwest", "North", ""};
        for (int i = 0; i < degrees.length; i++) {
            turn(degrees[i]);
            // The -1 limit keeps a trailing empty field, so the empty NaN sector is still at index
            // 2 and the array does not end early.
            assertEquals(degrees[i] + "°", sectors[i], item(0).split("\\|", -1)[2]);
        }
    }

    private void open() {
        // The sensor is added before setup runs, so any lookup made while the activity starts
        // already finds it.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        sensors = shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE));
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(orientation);
        activity = controller.setup().get();
        idle();
        // Switches to the GPS tab, then to the pager's second page, the compass.
        activity.findViewById(R.id.home_radio_button_gps).performClick();
        ((ViewPager) activity.findViewById(R.id.view_pager_gps)).setCurrentItem(1);
        idle();
    }

    private void turn(float degrees) {
        // The first value is the orientation sensor's azimuth; pitch and roll stay 0.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                .setValues(new float[] {degrees, 0, 0}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        idle();
    }

    /** Title, value and unit of the compass item at the index, joined by "|". */
    private String item(int index) {
        ViewGroup item = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.gps_compass_items_layout)).getChildAt(index);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            texts.append(i == 0 ? "" : "|").append(((TextView) item.getChildAt(i)).getText());
        }
        return texts.toString();
    }

    private GpsCompassFragment compassPage() {
        // Null when no compass fragment is added, which would make the caller throw.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof GpsCompassFragment) {
                return (GpsCompassFragment) fragment;
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs only the tasks already due; unlike idleFor, it does not move the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

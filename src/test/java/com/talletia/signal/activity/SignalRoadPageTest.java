/*
 * Robolectric tests of the road page, the second page of the signal pager. It records a GPS walk
 * on an AMap map, coloured by signal level, and shows distance, time and speed. recordMap wraps
 * the map's IAMap delegate in a proxy, so every marker and polyline the page adds lands in drawn,
 * in order. Fixes go in through ShadowLocationManager.simulateLocation. fix() waits on a Condition
 * over drawn or the map, then advances the looper clock two seconds. Readings come from
 * SignalMobilePageTest.gsm, which makes the current level 4.
 */
package com.talletia.signal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.interfaces.IAMap;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.Polyline;
import com.talletia.signal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalRoadPageTest {

    private HomeActivity activity;
    /**
     * Overlays the page added, in order: a marker for the first fix, then one polyline for each
     * later fix.
     */
    private final List<Object> drawn = new ArrayList<Object>();
    /**
     * Assigned in tracksAWalkColouredBySignal before the first fix; fix() needs it set.
     */
    private ShadowLocationManager locations;

    @Before
    public void startHome() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ((ViewPager) activity.findViewById(R.id.view_pager_signal)).setCurrentItem(1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps what the page adds to the map: AMap gives no way to read its overlays back. */
    private AMap recordMap() throws Exception {
        AMap map = ((MapView) activity.findViewById(R.id.map)).getMap();
        // Every IAMap-typed field of AMap is replaced by reflection, so no field name is relied
        // on. This must run before the page adds anything, or those overlays are missed.
        for (final Field field : AMap.class.getDeclaredFields()) {
            if (field.getType() == IAMap.class) {
                field.setAccessible(true);
                final Object real = field.get(map);
                field.set(map, Proxy.newProxyInstance(IAMap.class.getClassLoader(), new Class<?>[] {IAMap.class},
                        (proxy, method, args) -> {
                            try {
                                // Each call is forwarded to the real delegate, and only the
                                // results of addPolyline and addMarker are recorded.
                                Object result = method.invoke(real, args);
                                if (method.getName().equals("addPolyline") || method.getName().equals("addMarker")) {
                                    drawn.add(result);
                                }
                                return result;
                            } catch (InvocationTargetException e) {
                                // Rethrows the delegate's own exception rather than the reflective
                                // wrapper.
                                throw e.getCause();
                            }
                        }));
            }
        }
        return map;
    }

    private void deliverGoodSignal() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_HSDPA);
        telephony.setSignalStrength(SignalMobilePageTest.gsm(-73));
        idle();
    }

    /** Feeds a GPS fix and waits until the page has taken it (until done holds). */
    private void fix(double latitude, Condition done) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(116.4);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Wall time and elapsed realtime are both set to now, so the fix carries current
        // timestamps.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // Polls every 20 ms for up to 10 s, draining the main looper each round, and fails once
        // the deadline passes.
        for (long end = System.currentTimeMillis() + 10000; !done.holds(); Thread.sleep(20)) {
            assertTrue("the fix did not arrive", System.currentTimeMillis() < end);
            idle();
        }
        // Advances the main looper clock two seconds after each fix, so the elapsed time read from
        // SystemClock grows by that step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private interface Condition {
        boolean holds();
    }

    @Test
    public void tracksAWalkColouredBySignal() throws Exception {
        final AMap map = recordMap();
        deliverGoodSignal();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // The page must already have asked for GPS updates before the walk starts.
        assertTrue(!locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Button start = (Button) activity.findViewById(R.id.road_start_button);
        ViewGroup single = (ViewGroup) activity.findViewById(R.id.road_control_single_layout);
        ViewGroup all = (ViewGroup) activity.findViewById(R.id.road_control_all_layout);
        start.performClick();
        // The start time is read from SystemClock after the click, the same clock that idleFor
        // advances.
        long startedAt = SystemClock.elapsedRealtime();
        idle();
        assertEquals(View.VISIBLE, single.getVisibility());
        assertEquals(activity.getString(R.string.road_start_button_stop), start.getText().toString());

        // The first fix places a marker, and each of the next two adds one polyline.
        fix(39.900, () -> drawn.size() == 1);
        assertTrue(drawn.get(0) instanceof Marker);
        fix(39.901, () -> drawn.size() == 2);
        fix(39.902, () -> drawn.size() == 3);
        Polyline last = (Polyline) drawn.get(2);
        assertEquals(-15604226, last.getColor()); // level 4's colour
        // Segments chain: each new polyline starts where the previous one ended.
        assertEquals(((Polyline) drawn.get(1)).getPoints().get(1), last.getPoints().get(0));
        // 39.900 to 39.902 is 0.002° of latitude, about 222 m, shown as 0.22 km in both the single
        // and the total panels.
        assertEquals("0.22", text(single, 0));
        assertEquals("0.22", text(all, 2));
        // With two seconds added per fix, three fixes give seconds = 6, so the time shows 0:00:06
        // and the speed is 222 × 3.6 / 6 = 133.2 km/h.
        long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
        assertEquals(String.format("0:00:%02d", seconds), text(all, 0));
        assertEquals(new DecimalFormat("0.0").format(222 * 3.6 / seconds), text(single, 2));

        start.performClick();
        idle();
        assertEquals(View.GONE, single.getVisibility());
        assertEquals(activity.getString(R.string.road_start_button_start), start.getText().toString());

        // After stop the fix is awaited through the map's own location, because it must add
        // nothing to drawn.
        fix(39.905, () -> map.getMyLocation() != null && map.getMyLocation().getLatitude() > 39.904);
        assertEquals(3, drawn.size());
        // After stop, row 4 of the single panel reads 0.0, while the total distance keeps 0.22.
        assertEquals("0.0", text(single, 4));
        assertEquals("0.22", text(all, 2));
    }

    @Test
    public void iconsOpenAndCloseTheirTooltips() {
        deliverGoodSignal();
        ViewGroup mapLayout = (ViewGroup) activity.findViewById(R.id.road_map_layout);
        // The icon bar is the map layout's last child; its children 1 and 2 are the GPS and signal
        // icons.
        ViewGroup bar = (ViewGroup) mapLayout.getChildAt(mapLayout.getChildCount() - 1);
        ViewGroup tooltips = (ViewGroup) activity.findViewById(R.id.road_map_tooltip_layout);
        View gpsIcon = bar.getChildAt(1);
        View signalIcon = bar.getChildAt(2);

        gpsIcon.performClick();
        // No fix has been delivered, so the GPS tooltip gives the weak text and the icon uses the
        // bad background. A second click closes the tooltip and drops the selected background.
        assertTooltip(tooltips, R.string.gps_signal_strength_weak);
        assertBackground(R.drawable.map_gps_bad_selected, gpsIcon);
        gpsIcon.performClick();
        assertEquals(0, tooltips.getChildCount());
        assertBackground(R.drawable.map_gps_bad, gpsIcon);

        signalIcon.performClick();
        // Level 4 comes from the -73 dBm reading.
        assertTooltip(tooltips, R.string.signal_strength_4);
        assertBackground(R.drawable.map_signal_4_selected, signalIcon);
        signalIcon.performClick();
        assertEquals(0, tooltips.getChildCount());
        assertBackground(R.drawable.map_signal_4, signalIcon);

        // Opening one tooltip closes the other and unselects its icon.
        gpsIcon.performClick();
        signalIcon.performClick();
        assertTooltip(tooltips, R.string.signal_strength_4);
        assertBackground(R.drawable.map_gps_bad, gpsIcon);
        assertBackground(R.drawable.map_signal_4_selected, signalIcon);
        // GPS switched off: the level changes to 0 and the signal tooltip stays open.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertTooltip(tooltips, R.string.signal_strength_4);
        assertBackground(R.drawable.map_gps_close, gpsIcon);
        assertBackground(R.drawable.map_signal_4_selected, signalIcon);
    }

    private void assertTooltip(ViewGroup tooltips, int text) {
        assertEquals(1, tooltips.getChildCount());
        assertEquals(activity.getString(text), ((TextView) tooltips.getChildAt(0)).getText().toString());
    }

    private static void assertBackground(int drawable, View icon) {
        // Compares the resource id the icon's background was created from.
        assertEquals(drawable, shadowOf(icon.getBackground()).getCreatedFromResId());
    }

    private static String text(ViewGroup panel, int index) {
        // Each panel row holds its value in child 3.
        return ((TextView) ((ViewGroup) panel.getChildAt(index)).getChildAt(3)).getText().toString();
    }
}

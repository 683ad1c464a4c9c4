/*
 * Feeds the satellite page of the GPS tab through its own update method, simulated locations and
 * the GPS provider switch. It then reads what the page shows: the counts, one bar per used
 * satellite, the status and accuracy, and the sky view's icons. The tests pin the SNR bands that
 * set bar heights, colours and icons, and the used counts at which bar labels shrink and turn.
 */
package com.talletia.signal.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talletia.signal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GpsSatellitePageTest {

    private HomeActivity activity;
    /**
     * Found by open() among the activity's fragments; null if the GPS tab does not add it.
     */
    private GpsSatelliteFragment2 page;

    @Test
    public void satellitesShowCountsBarsStatusAndSky() {
        open();
        assertEquals("Connecting", text(R.id.satellite_status));
        // The GIF view shows with no movie decoded (Robolectric decodes none) and still draws.
        View gif = activity.findViewById(R.id.satellite_status_connecting);
        assertEquals(View.VISIBLE, gif.getVisibility());
        // A Canvas with no bitmap only checks that drawing with no decoded movie does not throw.
        gif.draw(new Canvas());
        // PRN 7 at SNR 55 sits low on the east horizon, PRN 12 at SNR 25 overhead, and PRN 30 at
        // SNR 8 halfway up in the south but not used.
        float[][] sats = {{7, 55, 0, 90, 1}, {12, 25, 90, 0, 1}, {30, 8, 45, 180, 0}};
        // Counts come from the first two arguments. Bars are built only for the two used
        // satellites: 7 in the top colour band and 12 in the middle one.
        page.onSatellitesUpdated(3, 2, satellites(sats));
        idle();
        assertEquals("3 satellites", text(R.id.satellite_visible_num));
        assertEquals("2 satellites", text(R.id.satellite_connected_num));
        ViewGroup bars = (ViewGroup) activity.findViewById(R.id.satellite_ll);
        assertEquals(2, bars.getChildCount());
        assertBar(bars, 0, "7", "55", R.color.satellite_bg_5);
        assertBar(bars, 1, "12", "25", R.color.satellite_bg_3);

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Accuracy 12.7 shows as 12, cut rather than rounded, and the status switches to its
        // image.
        shadowOf(manager).simulateLocation(location(31.5, 121.4, 12.7f));
        idle();
        assertEquals("Connected", text(R.id.satellite_status));
        assertEquals("12", text(R.id.satellite_accuracy));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.satellite_status_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.satellite_status_connecting).getVisibility());
        // The monitor asks for a fix at most once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A latitude of exactly 0.0 shows as not connected, with the accuracy replaced by --.
        shadowOf(manager).simulateLocation(location(0.0, 121.4, 12.7f));
        idle();
        assertEquals("Not connected", text(R.id.satellite_status));
        assertEquals("--", text(R.id.satellite_accuracy));

        // Tapping the bar panel swaps it and the counts for the sky view.
        activity.findViewById(R.id.satellite_bar_fl).performClick();
        idle();
        assertShown(R.id.gps_satellite_sky_rl, R.id.satellite_bar_fl, R.id.show_satellite_number_rl);
        // Icons follow SNR bands: 55 draws the 41–99 icon, 25 the 21–30 one and 8 the 00–10 one.
        // PRN 30 is drawn though unused, and icons come in PRN order.
        View sky = activity.findViewById(R.id.gps_satellite_sky);
        // Measured and laid out by hand at 320 × 400, so the sky view has a size to draw at.
        sky.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        sky.layout(0, 0, 320, 400);
        // Centre (160, 200), rim radius 160 - 16 = 144: east on the rim, zenith at the centre,
        // 45° of elevation halfway to the southern rim.
        assertEquals("[" + R.drawable.gps_compass_satellite_snr41_99 + "@304,200, "
                + R.drawable.gps_compass_satellite_snr21_30 + "@160,200, "
                + R.drawable.gps_compass_satellite_snr00_10 + "@160,272]", icons(sky));
        // Tapping the sky returns to the bars and counts. assertShown checks two hidden ids at
        // most, so it runs twice.
        activity.findViewById(R.id.gps_satellite_sky_rl).performClick();
        idle();
        assertShown(R.id.satellite_bar_fl, R.id.gps_satellite_sky_rl, -1);
        assertShown(R.id.show_satellite_number_rl, R.id.gps_satellite_sky_rl, -1);

        // Turning the GPS provider off clears both counts and every bar.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals("0 satellites", text(R.id.satellite_visible_num));
        assertEquals("0 satellites", text(R.id.satellite_connected_num));
        assertEquals(0, bars.getChildCount());
        assertEquals("Not connected", text(R.id.satellite_status));
    }

    @Test
    public void barHeightAndColourBandsAtJoins() {
        open();
        // -1 and 0 both give zero height but different colours. Heights then grow with SNR, with
        // colour steps at 20 and 50, and stop at 143 from 99 up, so 120 matches 99.
        float[] snrs = {-1, 0, 19, 20, 49, 50, 99, 120};
        int[] heights = {0, 0, 48, 51, 95, 97, 143, 143};
        int[] colours = {R.color.satellite_bg_0, R.color.satellite_bg_1, R.color.satellite_bg_1,
                R.color.satellite_bg_3, R.color.satellite_bg_3, R.color.satellite_bg_5,
                R.color.satellite_bg_5, R.color.satellite_bg_5};
        float[][] sats = new float[snrs.length][];
        for (int i = 0; i < snrs.length; i++) {
            // PRN i + 1 keeps the bars distinct; all are used, at the same elevation and azimuth.
            sats[i] = new float[] {i + 1, snrs[i], 30, 30, 1};
        }
        page.onSatellitesUpdated(8, 8, satellites(sats));
        idle();
        ViewGroup bars = (ViewGroup) activity.findViewById(R.id.satellite_ll);
        for (int i = 0; i < snrs.length; i++) {
            TextView bar = (TextView) ((ViewGroup) bars.getChildAt(i)).getChildAt(1);
            assertEquals("snr " + snrs[i], heights[i], bar.getMinHeight());
            assertEquals("snr " + snrs[i], activity.getResources().getColor(colours[i]),
                    ((ColorDrawable) bar.getBackground()).getColor());
        }
    }

    @Test
    public void crowdedSkyTextSizesAndRotationTiers() {
        open();
        // used count, PRN 20 size, PRN 120 size, SNR size, PRN 20 rotation, PRN 120 rotation
        int[][] tiers = {{11, 11, 11, 17, 0, 0}, {12, 11, 11, 13, 0, 0}, {13, 11, 10, 13, 0, 90},
                {14, 11, 10, 13, 0, 90}, {15, 11, 9, 11, 0, 90}, {16, 11, 9, 11, 0, 90},
                {17, 8, 8, 8, 90, 90}, {18, 8, 8, 8, 90, 90}, {19, 6, 6, 6, 90, 90},
                {20, 5, 5, 5, 90, 90}, {22, 5, 5, 5, 90, 90}, {23, 1, 1, 1, 90, 90}};
        // Sizes step down as the used count rises. At 13 the three-digit PRN 120 drops to 10 and
        // turns 90°. The SNR text shrinks from 12, both PRNs turn from 17, and at 23 every label
        // is 1.
        ViewGroup bars = (ViewGroup) activity.findViewById(R.id.satellite_ll);
        for (int[] t : tiers) {
            // Only two satellites are passed while the used count varies, so the tiers follow the
            // count given, not the list length.
            page.onSatellitesUpdated(t[0], t[0], satellites(new float[][] {{20, 30, 30, 30, 1}, {120, 30, 30, 30, 1}}));
            idle();
            for (int i = 0; i < 2; i++) {
                ViewGroup item = (ViewGroup) bars.getChildAt(i);
                TextView prn = (TextView) item.getChildAt(0);
                TextView snr = (TextView) item.getChildAt(2);
                String at = t[0] + " satellites, item " + i;
                // getTextSize is in pixels, compared with a 0.01 tolerance.
                assertEquals(at, t[1 + i], prn.getTextSize(), 0.01f);
                assertEquals(at, t[3], snr.getTextSize(), 0.01f);
                assertEquals(at, t[4 + i], prn.getRotation(), 0.01f);
                // The SNR label turns with the two-digit PRN, so both read t[4].
                assertEquals(at, t[4], snr.getRotation(), 0.01f);
            }
        }
    }

    /**
     * Scans the fragments after the GPS tab click has run, keeping the last satellite page found.
     */
    private void open() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.home_radio_button_gps).performClick();
        idle();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof GpsSatelliteFragment2) {
                page = (GpsSatelliteFragment2) fragment;
            }
        }
    }

    /** Each row: PRN, SNR, elevation, azimuth, used in fix (1 or 0); GpsStatus orders them by PRN. */
    private static ArrayList<GpsSatellite> satellites(float[][] rows) {
        // Ephemeris and almanac flags are set and only the fifth column sets used; the carrier
        // frequency and baseband values are left off.
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (float[] r : rows) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, (int) r[0], r[1], r[2], r[3],
                    true, true, r[4] == 1, false, 0, false, 0);
        }
        ArrayList<GpsSatellite> list = new ArrayList<GpsSatellite>();
        // getSatellites gives an Iterable, so it is copied into a list for the page.
        for (GpsSatellite satellite : GpsStatus.create(builder.build(), 0).getSatellites()) {
            list.add(satellite);
        }
        return list;
    }

    private static Location location(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Both clocks are set to now, so each location carries a current time.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void assertBar(ViewGroup bars, int index, String prn, String snr, int colour) {
        ViewGroup item = (ViewGroup) bars.getChildAt(index);
        assertEquals(prn, ((TextView) item.getChildAt(0)).getText().toString());
        assertEquals(activity.getResources().getColor(colour),
                ((ColorDrawable) item.getChildAt(1).getBackground()).getColor());
        assertEquals(snr, ((TextView) item.getChildAt(2)).getText().toString());
    }

    private void assertShown(int shown, int hidden, int alsoHidden) {
        assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
        assertEquals(View.GONE, activity.findViewById(hidden).getVisibility());
        if (alsoHidden != -1) {
            assertEquals(View.GONE, activity.findViewById(alsoHidden).getVisibility());
        }
    }

    /** The icons the view draws, as resource id @ centre. */
    private static String icons(View view) {
        final ArrayList<String> drawn = new ArrayList<String>();
        // The Canvas subclass records only the drawBitmap overload that takes left and top; other
        // draw calls are not recorded.
        view.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // The shadow bitmap knows the resource it was decoded from. The centre is left or
                // top plus half the bitmap's size, rounded.
                drawn.add(shadowOf(bitmap).getCreatedFromResId() + "@" + Math.round(left + bitmap.getWidth() / 2f)
                        + "," + Math.round(top + bitmap.getHeight() / 2f));
            }
        });
        return drawn.toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Robolectric tests of the mobile signal page, which HomeActivity shows first. A reading goes in
 * by setting a SignalStrength on the shadowed TelephonyManager and draining the main looper. The
 * status rows, the info column and the oscillogram's label are then read back. The label is drawn
 * from samples taken by a separate thread, so label() polls draws into a recording Canvas instead
 * of reading a view field.
 */
package com.talletia.signal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.signal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignalMobilePageTest {

    private HomeActivity activity;
    private ShadowTelephonyManager telephony;

    @Before
    public void startHome() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /** A GSM reading of the given RSSI: -73 dBm is ASU 20. */
    static SignalStrength gsm(int rssiDbm) {
        // Only the RSSI varies between readings; the other two arguments are the same every time.
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                new CellSignalStrengthGsm(rssiDbm, 0, Integer.MAX_VALUE))).build();
    }

    private void deliver(SignalStrength reading) {
        telephony.setSignalStrength(reading);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheReadingAndItsLoss() {
        // HSDPA must show as "3G", and the operator code as the unicom operator string.
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_HSDPA);
        telephony.setNetworkOperator("46001");
        deliver(gsm(-73));

        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.signal_mobile_graph_layout);
        ViewGroup info = (ViewGroup) activity.findViewById(R.id.signal_mobile_info_layout);
        // At -73 dBm the strength row shows level 4, and the radiation row shows the
        // less-radiation text with the call_appropriate icon.
        assertRow(rows.getChildAt(0), R.string.signal_strength_4, R.drawable.signal_4);
        assertRow(rows.getChildAt(1), R.string.radiation_less, R.drawable.call_appropriate);
        // Info rows 0, 2 and 4 hold network type, operator and dBm.
        assertEquals("3G", reading(info, 0));
        assertEquals(activity.getString(R.string.network_opretor_unicom), reading(info, 2));
        assertEquals("-73", reading(info, 4));

        // An empty SignalStrength has no cell readings, so the page falls back to level 0 and
        // shows the type as unknown even though the network type is still HSDPA.
        deliver(new SignalStrength());
        assertRow(rows.getChildAt(0), R.string.signal_strength_0, R.drawable.signal_0);
        assertEquals(activity.getString(R.string.network_type_unknown), reading(info, 0));
    }

    @Test
    public void graphLabelFollowsReadingsUntilAirplaneMode() throws Exception {
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(
                R.id.signal_mobile_oscillogram_layout)).getChildAt(0);
        View graph = row.getChildAt(1);
        deliver(gsm(-73));
        assertEquals("-73dBm", label(graph));
        deliver(gsm(-93));
        assertEquals("-93dBm", label(graph));

        // Airplane mode is written to Settings and announced by broadcast. The label must switch
        // to the airplane text and ignore readings while it is on.
        setAirplaneMode(1);
        assertEquals(activity.getString(R.string.air_plane_mode), label(graph));
        deliver(gsm(-73));
        assertEquals(activity.getString(R.string.air_plane_mode), label(graph));

        // Leaving airplane mode brings back -93, the last reading before it, not the -73 delivered
        // during it.
        setAirplaneMode(0);
        assertEquals("-93dBm", label(graph));
    }

    private void setAirplaneMode(int on) {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on);
        activity.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The label the graph draws, once its sampling thread has taken a first sample. */
    private static String label(View graph) throws InterruptedException {
        final String[] drawn = new String[1];
        // drawText is overridden to keep the last text drawn; the 10x10 bitmap only gives the
        // Canvas something to draw on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn[0] = text;
            }
        };
        // Draws every 50 ms for up to 5 s until some text is drawn, because the sampling thread
        // may not have taken a sample yet.
        for (long end = System.currentTimeMillis() + 5000; drawn[0] == null && System.currentTimeMillis() < end; ) {
            graph.draw(canvas);
            Thread.sleep(50);
        }
        assertTrue("the graph drew no label", drawn[0] != null);
        return drawn[0];
    }

    private void assertRow(View statusRow, int text, int icon) {
        // Each status row wraps an inner row whose child 1 is the icon and child 2 the text. The
        // icon is compared by the resource id it was created from.
        ViewGroup row = (ViewGroup) ((ViewGroup) statusRow).getChildAt(0);
        assertEquals(activity.getString(text), ((TextView) row.getChildAt(2)).getText().toString());
        assertEquals(icon, shadowOf(((ImageView) row.getChildAt(1)).getDrawable()).getCreatedFromResId());
    }

    private static String reading(ViewGroup info, int index) {
        return ((TextView) ((ViewGroup) info.getChildAt(index)).getChildAt(0)).getText().toString();
    }
}

/*
 * Drives the speed-test page of HomeActivity against a local SignalServer. The server is also set
 * as the JVM's HTTP proxy, so the download, the upload and the ranking request all reach it. setUp
 * aligns Robolectric's clock, starts the server, sets the properties and opens the speed section;
 * tearDown clears them. One test runs a full measurement and checks the saved row, the rank and
 * the share intent, and one covers a missing network and a server error. A third calls the
 * fragment's callbacks directly to check gauge angles, speed text and indicator bands at their
 * edges. Background threads finish in real time, so waitFor polls.
 */
package com.talletia.signal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talletia.signal.R;
import com.talletia.signal.component.SpeedShowView;
import com.talletia.signal.db.SpeedHistoryContract.SpeedHistoryColumns;
import com.talletia.signal.server.SignalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestPageTest {

    private SignalServer server;
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        // Robolectric's clock starts in 1970; the saved date is read from it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Port 0 gives a free port, so parallel runs do not collide.
        server = SignalServer.start(0);
        System.setProperty("signal.server", server.getUrl());
        // http.proxyHost and http.proxyPort route every plain-http request in the JVM to the local
        // server. The port is what remains of the URL after its last colon.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", server.getUrl().replaceAll(".*:", ""));
        // Built after the properties are set, so the page reads them from the start.
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ((RadioButton) activity.findViewById(R.id.home_radio_button_speed)).performClick();
        idle();
    }

    @After
    public void tearDown() {
        // The proxy properties are JVM-wide; left set, they would send later tests' requests to a
        // stopped server.
        System.clearProperty("signal.server");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void startMeasuresSavesRanksAndShares() throws Exception {
        activity.findViewById(R.id.measure_speed_net_start).performClick();
        // The rank text starts as "N" and changes only once the ranking reply has been applied,
        // which marks the end of the whole run.
        waitFor(() -> !"N".equals(text(R.id.speed_ranking_num)));

        // A finished run swaps the start layout for the restart layout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.measure_speed_net_restart_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.measure_speed_net_start_layout).getVisibility());
        assertTrue(((SpeedShowView) activity.findViewById(R.id.measure_speed_net_graph)).getAngle() > 0);
        // Exactly one history row is saved by a single run.
        try (Cursor row = activity.getContentResolver().query(SpeedHistoryColumns.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // The date is today's as yyyy/MM/dd, which relies on the clock set in setUp.
            assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), column(row, "date"));
            assertTrue(column(row, "time").matches("\\d\\d:\\d\\d:\\d\\d:\\d\\d\\d"));
            // The stored download is the gauge's value and unit joined with no space.
            String download = text(R.id.measure_speed_net_graph_value) + text(R.id.measure_speed_net_graph_value_unit);
            assertEquals(download, column(row, "download"));
            // originalSpeed keeps the raw kbps with two decimals.
            assertTrue(column(row, "originalSpeed").matches("\\d+\\.\\d\\d"));
            // The first result on a fresh server is the fastest, beating none.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.speed_test_ranking_ll).getVisibility());
            assertEquals("1", text(R.id.speed_ranking_num));
            // The rank, rate and share URL from the reply are written back into the same row.
            assertEquals("1", column(row, "ranking"));
            assertEquals("0.0%", column(row, "rate"));
            // The URL carries the row's id, the rank as pm and the rate as percent.
            assertEquals(server.getUrl() + "/share?id=1&pm=1&percent=0.0", column(row, "url"));

            activity.findViewById(R.id.measure_speed_net_start_share).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the SEND intent, whose text must carry the speed, the rank and the
            // stored URL.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            String shared = send.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(shared, shared.contains(download) && shared.contains("No. 1 ")
                    && shared.contains(column(row, "url")));
        }
    }

    @Test
    public void withoutNetworkStartDoesNothingAndServerErrorsShow() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network is kept so it can be restored for the second half of the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network means the start click is refused with a toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.measure_speed_net_start).performClick();
        idle();
        assertEquals(activity.getString(R.string.speed_test_no_data_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.speed_start), text(R.id.measure_speed_net_start));
        // Real time passes and queued work runs, to show that no delayed measurement was started.
        Thread.sleep(300);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.measure_speed_net_restart_layout).getVisibility());
        assertEquals(0, rowCount());

        // A server answer with a non-zero code: the stub answers 404 for an unknown path.
        shadowOf(cm).setActiveNetworkInfo(network);
        // Appending "/nothing?" sends requests to the /nothing path, with the rest of each URL as
        // a query string.
        System.setProperty("signal.server", server.getUrl() + "/nothing?");
        activity.findViewById(R.id.measure_speed_net_start).performClick();
        String error = activity.getString(R.string.measure_speed_ranking_error_server) + "no such request: /nothing";
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(error));
        // A failed ranking leaves the rank text at "N".
        assertEquals("N", text(R.id.speed_ranking_num));
        try (Cursor row = activity.getContentResolver().query(SpeedHistoryColumns.CONTENT_URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The run's row is still saved, but its ranking column stays null.
            assertNull(column(row, "ranking"));
        }
    }

    /** The tester's reports, handed to the page as DownloadSpeedTester hands them. */
    @Test
    public void gaugeIndicatorAndUnitsMeetAtTheirJoins() {
        SpeedTestFragment page = null;
        // Looks the page up by type. If there were several matches, the last one would win.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof SpeedTestFragment) {
                page = (SpeedTestFragment) fragment;
            }
        }
        SpeedShowView gauge = (SpeedShowView) activity.findViewById(R.id.measure_speed_net_graph);
        // kbps -> degrees: pieces meet at 0.5, 2, 4 and 10 Mbps; from 20 Mbps the pointer is at 270.
        float[][] angles = {{0, 0}, {256, 22.5f}, {512, 45}, {2048, 90}, {3072, 112.5f}, {4096, 135},
                {10240, 180}, {20479, 224.99f}, {20480, 270}, {100000, 270}};
        // Only the third argument, the speed in kbps, varies. Each piece spans 45 degrees, so 256
        // kbps, halfway through the first piece, gives 22.5.
        for (float[] a : angles) {
            page.onProgress(1, 29, a[0]);
            idle();
            // The 0.01-degree tolerance allows 20479 kbps to read as 224.99.
            assertEquals("kbps " + a[0], a[1], gauge.getAngle(), 0.01f);
        }
        // Kbps below 1024, Mbps from 1024, one decimal.
        String[][] texts = {{"800", "800.0", "Kbps"}, {"1023.9", "1023.9", "Kbps"}, {"1024", "1.0", "Mbps"},
                {"1536", "1.5", "Mbps"}};
        // 1023.9 stays in Kbps; 1024 / 1024 = 1.0 and 1536 / 1024 = 1.5.
        for (String[] t : texts) {
            page.onProgress(1, 29, Float.parseFloat(t[0]));
            idle();
            assertEquals(t[1], text(R.id.measure_speed_net_graph_value));
            assertEquals(t[2], text(R.id.measure_speed_net_graph_value_unit));
        }
        // kbps -> icon, left margin in dp (density 1 here) and bar: each band starts where the last ends.
        ImageView indicator = (ImageView) activity.findViewById(R.id.speed_type_indicator);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.speed_progressBar);
        // Icon edges fall at 512/513 (foot to bicycle), between 2048 and 3072, and later bands.
        // Margin and progress match on both sides of the 512/513 edge, and above 25600 both jump
        // to 288 and 100.
        Object[][] bands = {{512f, R.drawable.speedtest_foot, 33, 7}, {513f, R.drawable.speedtest_bicycle, 33, 7},
                {2048f, R.drawable.speedtest_bicycle, 80, 25}, {3072f, R.drawable.speedtest_motorcycle, 104, 34},
                {4096f, R.drawable.speedtest_motorcycle, 128, 42}, {10240f, R.drawable.speedtest_car, 175, 59},
                {20480f, R.drawable.speedtest_plane, 223, 76}, {25600f, R.drawable.speedtest_rockets, 247, 85},
                {25601f, R.drawable.speedtest_rockets, 288, 100}};
        for (Object[] b : bands) {
            // onFinalSpeed also saves a history row on each call, as the last check shows.
            page.onFinalSpeed((Float) b[0]);
            idle();
            String at = "kbps " + b[0];
            // The double cast unboxes the resource id so the long overload of assertEquals is
            // used.
            assertEquals(at, (int) (Integer) b[1], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            assertEquals(at, b[2], ((ViewGroup.MarginLayoutParams) indicator.getLayoutParams()).leftMargin);
            assertEquals(at, b[3], bar.getProgress());
        }
        // 25601 / 1024 ≈ 25.0009, shown as 25.0Mbps.
        assertEquals("25.0Mbps", text(R.id.measure_speed_net_graph_value) + text(R.id.measure_speed_net_graph_value_unit));
        // Sorting by _id puts the newest saved row last.
        try (Cursor row = activity.getContentResolver().query(SpeedHistoryColumns.CONTENT_URI, null, null, null, "_id")) {
            row.moveToLast();
            assertEquals("25601.00", column(row, "originalSpeed"));
        }
    }

    private int rowCount() {
        try (Cursor row = activity.getContentResolver().query(SpeedHistoryColumns.CONTENT_URI, null, null, null, null)) {
            return row.getCount();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String column(Cursor row, String name) {
        // getColumnIndexOrThrow fails loudly on a misspelled column, where getColumnIndex would
        // return -1.
        return row.getString(row.getColumnIndexOrThrow(name));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Waits up to 20 seconds of real time, running the main looper after each 50 ms sleep so
        // results posted by background threads are applied.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }
}

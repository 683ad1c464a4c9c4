/*
 * Robolectric tests of HomeActivity as a whole: the four pages under fragment_container, the radio
 * buttons that switch between them, rotation, recreation and shutdown, and the signal readings the
 * activity receives from a shadowed TelephonyManager. Each test builds the activity with setup()
 * and then drains the main looper with idle(), because page contents, telephony callbacks and
 * server replies are posted there and stay invisible until it runs. Readings go in through
 * sendReading, which swaps the shadow's SignalStrength. Submissions are checked against a local
 * SignalServer whose URL is handed over in the signal.server system property.
 */
package com.talletia.signal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talletia.signal.R;
import com.talletia.signal.db.SpeedHistoryContract.SpeedHistoryColumns;
import com.talletia.signal.server.SignalServer;
import com.talletia.signal.util.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private SignalServer server;

    @After
    public void stopServer() {
        // The property is cleared together with the stop, so the URL of a stopped server does not
        // reach activities built by later tests in the same JVM.
        if (server != null) {
            server.stop();
            System.clearProperty("signal.server");
        }
    }

    @Test
    public void startsWithEveryPage() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        assertEquals("Signal", ((TextView) activity.findViewById(R.id.home_text_title)).getText().toString());
        // Takes one view from each page right after start, so every page must be inflated even
        // though only the signal page is shown.
        int[] firstViews = {R.id.signal_mobile_graph_layout, R.id.measure_speed_net_start, R.id.satellite_ll,
                R.id.option_layout};
        for (int id : firstViews) {
            assertNotNull(activity.findViewById(id));
        }
        assertShown(activity, R.id.view_pager_signal);
    }

    @Test
    public void eachRadioButtonShowsItsPageAlone() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int[] buttons = {R.id.home_radio_button_speed, R.id.home_radio_button_gps,
                R.id.home_radio_button_option, R.id.home_radio_button_signal};
        int[] pages = {R.id.view_pager_speed, R.id.view_pager_gps, R.id.option_layout, R.id.view_pager_signal};
        String[] titles = {"Speed", "GPS", "Options", "Signal"};
        // The clicks end on signal, so the last step also leaves a page shown the step before and
        // returns to the one shown at start.
        for (int i = 0; i < buttons.length; i++) {
            ((RadioButton) activity.findViewById(buttons[i])).performClick();
            idle();
            assertEquals(titles[i], ((TextView) activity.findViewById(R.id.home_text_title)).getText().toString());
            assertShown(activity, pages[i]);
        }
    }

    @Test
    public void turnsAndLeavesWithoutThrowing() throws InterruptedException {
        // Redraw threads already alive from earlier tests are removed from the later snapshot,
        // leaving only those this activity started.
        Set<Thread> earlierLoops = redrawLoops();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        HomeActivity activity = controller.get();
        Set<Thread> loops = redrawLoops();
        loops.removeAll(earlierLoops);
        // The qualifier change plus configurationChange() rotates the device; assertSame then
        // requires the activity to handle the change itself instead of being rebuilt.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        idle();
        assertSame(activity, controller.get());
        ((RadioButton) activity.findViewById(R.id.home_radio_button_gps)).performClick();
        idle();
        assertShown(activity, R.id.view_pager_gps);

        // Back must finish the activity; the lifecycle is then driven through to destroy so the
        // pages release what they hold.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());

        // Nothing that the pages started outlives them.
        assertTrue(shadowOf(activity.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(SpeedHistoryColumns.CONTENT_URI).isEmpty());
        // This activity must have started exactly one redraw thread, and that thread must end
        // within a second of destroy; join returns quietly on timeout, so isAlive decides.
        assertEquals(1, loops.size());
        for (Thread loop : loops) {
            loop.join(1000);
            assertFalse(loop.isAlive());
        }
    }

    @Test
    public void isRebuiltFromItsSavedState() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        ((RadioButton) controller.get().findViewById(R.id.home_radio_button_gps)).performClick();
        idle();
        // recreate() saves instance state and builds a new activity. The GPS choice must survive,
        // and the container must still hold four pages rather than restored pages plus fresh ones.
        controller.recreate();
        idle();
        HomeActivity activity = controller.get();
        assertEquals("GPS", ((TextView) activity.findViewById(R.id.home_text_title)).getText().toString());
        assertShown(activity, R.id.view_pager_gps);
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildCount());
        ((RadioButton) activity.findViewById(R.id.home_radio_button_signal)).performClick();
        idle();
        assertShown(activity, R.id.signal_mobile_graph_layout);
    }

    @Test
    public void speedTabsShowTheirPageEachTime() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ((RadioButton) activity.findViewById(R.id.home_radio_button_speed)).performClick();
        idle();
        View pager = activity.findViewById(R.id.view_pager_speed);
        // The tab strip is found through the pager's grandparent; its first three children are the
        // tabs, matched by index to pageViews.
        ViewGroup tabs = (ViewGroup) ((View) pager.getParent().getParent()).findViewById(R.id.fragment_head_layout);
        int[] pageViews = {R.id.measure_speed_net_start, R.id.speed_history_listview, R.id.speed_ranking};
        // The order 2, 0, 1, 2, 0 revisits pages, so each page must still show its content when
        // returned to, not only the first time.
        for (int tab : new int[] {2, 0, 1, 2, 0}) {
            tabs.getChildAt(tab).performClick();
            idle();
            assertTrue(tab + " is blank", pager.findViewById(pageViews[tab]) != null);
        }
    }

    @Test
    public void intentLogReceiverLogsTheExtras() {
        Context context = RuntimeEnvironment.getApplication();
        // An explicit broadcast carrying one int extra; the receiver must log the extras bundle
        // under the tag xxx.
        context.sendBroadcast(new Intent(context, IntentLogReceiver.class).putExtra("level", 4));
        idle();
        assertEquals("intent=Bundle[{level=4}]", ShadowLog.getLogsForTag("xxx").get(0).msg);
    }

    @Test
    public void submitsReadingsOneAtATime() throws Exception {
        server = SignalServer.start(0);
        // The property is set before the activity is built, so the URL is in place from the first
        // reading on.
        System.setProperty("signal.server", server.getUrl());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // UMTS must come out as "3G" in the wllx field of the payload.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        shadowOf(telephony).setNetworkOperator("46001");

        // Two readings back to back: only -73 may reach the server. The second submission must be
        // -91, so -81, which arrived while the first was pending, is dropped rather than queued.
        // -73 dBm gives level 4 in the payload.
        sendReading(telephony, -73);
        sendReading(telephony, -81);
        waitFor(activity, 1);
        assertEquals(1, server.getSignals().size());
        String sent = server.getSignals().get(0);
        assertTrue(sent, sent.contains("\"dbm\":-73") && sent.contains("\"level\":4") && sent.contains("\"wllx\":\"3G\""));

        sendReading(telephony, -91);
        waitFor(activity, 2);
        assertTrue(server.getSignals().get(1).contains("\"dbm\":-91"));
    }

    @Test
    public void alertsSignalLostAndRegainedWhileTheirTogglesAreOn() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        sendReading(telephony, -73);
        assertNull(ShadowToast.getLatestToast());

        // An rssi of 0 builds a reading with no rssi, which counts as signal lost. With both alert
        // toggles off, a loss followed by a regain shows no toast.
        sendReading(telephony, 0);
        sendReading(telephony, -73);
        assertNull(ShadowToast.getLatestToast());

        // Only the lost alert is on: the loss shows its toast and the regain adds none, so the
        // count stays at one.
        PreferenceStore.setSignalLostAlert(true);
        sendReading(telephony, 0);
        assertEquals("Signal lost alert", ShadowToast.getTextOfLatestToast());
        sendReading(telephony, -73);
        assertEquals(1, ShadowToast.shownToastCount());

        // With both toggles on, the toast shown last after a loss and a regain is the regain one.
        PreferenceStore.setSignalRecoveredAlert(true);
        sendReading(telephony, 0);
        sendReading(telephony, -73);
        assertEquals("Signal regained alert", ShadowToast.getTextOfLatestToast());
    }

    /** A GSM reading of the rssi (0 for none) reaching every listening monitor. */
    private static void sendReading(TelephonyManager telephony, int rssi) {
        // For 0 the GSM builder is left without an rssi; any other value is set as the rssi.
        SignalStrength reading = SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(rssi == 0
                        ? CellSignalStrengthGsmBuilder.newBuilder().build()
                        : CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build()))
                .build();
        shadowOf(telephony).setSignalStrength(reading);
        idle();
    }

    private void waitFor(HomeActivity activity, int signals) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about 5 s, draining the main looper each round
        // so server replies posted there get handled. It stops once the server holds the count and
        // submitIdle is set. Only submitIdle is asserted here; callers check the count.
        for (int i = 0; i < 100 && !(server.getSignals().size() >= signals && activity.submitIdle); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(activity.submitIdle);
    }

    /** The threads that sample a signal graph now running. */
    private static Set<Thread> redrawLoops() {
        Set<Thread> loops = new HashSet<Thread>();
        // getAllStackTraces takes a snapshot of every live thread. A thread counts if any of its
        // frames belongs to RedrawLoop, matched by a suffix of the class name.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().endsWith("SignalOscillogramView$RedrawLoop")) {
                    loops.add(thread.getKey());
                }
            }
        }
        return loops;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page holding the view is the only one of the four that is shown. */
    private static void assertShown(HomeActivity activity, int viewId) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.fragment_container);
        View view = activity.findViewById(viewId);
        // Climbs from the view to its ancestor directly under fragment_container; the view must
        // lie inside the container.
        while (view.getParent() != container) {
            view = (View) view.getParent();
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            View page = container.getChildAt(i);
            // A page must be visible exactly when it is that ancestor, so any other visible page
            // also fails.
            assertEquals(page == view, page.getVisibility() == View.VISIBLE);
        }
    }
}

/*
 * Runs the speed-history page end to end under Robolectric. Rows written straight into the history
 * provider show up in the home screen's list. Tapping a row starts SpeedHistoryDetails with that
 * record, and the details screen edits the remark, deletes the row and picks an icon by speed
 * band. The first test is one ordered scenario: each step depends on the rows left by the step
 * before, and idle() must flush the main looper so the list and dialogs have caught up before
 * views are read. The insert helper always stores the same device and location, so assertDetails
 * can check them as constants.
 */
package com.talletia.signal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.signal.R;
import com.talletia.signal.db.SpeedHistoryContract.SpeedHistoryColumns;
import com.talletia.signal.util.SignalRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeedHistoryPageTest {

    /**
     * This is the app's own application context, so rows inserted here land in the same provider
     * that the activities read.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void listsOpensRemarksAndDeletesResults() {
        // setup() drives create, start and resume, so the view hierarchy exists before
        // findViewById is called.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_radio_button_speed).performClick();
        ((ViewPager) home.findViewById(R.id.view_pager_speed)).setCurrentItem(1);
        // Page 1 of the speed pager is the history list. idle() runs the work that the tab click
        // and the page change queued on the main looper.
        idle();
        View empty = home.findViewById(R.id.speed_history_no);
        ListView list = (ListView) home.findViewById(R.id.speed_history_listview);
        // The provider starts empty in each test, so the "no history" view is shown before any
        // insert.
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Two rows with different network types. Only the second has an operator, so the details
        // label can be checked both with and without one.
        insert("wifi", "2024/05/01", "09:15:30:120", "12.3Mbps", "", "");
        insert("4G", "2024/05/02", "18:40:05:007", "800.0Kbps", "CMCC", "");
        // Lets the provider change reach the list's adapter before its count is read.
        idle();
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // getChildAt returns null until the ListView has laid out its children, so assertRow needs
        // this first.
        layout(list);
        // The row inserted second, which also carries the later date, is listed first. The stored
        // time "18:40:05:007" is shown without its milliseconds field, and a non-wifi type gets
        // the mobile icon.
        assertRow(list, 0, "2024/05/02", "18:40:05", "800.0Kbps", R.drawable.speed_history_mobile);
        assertRow(list, 1, "2024/05/01", "09:15:30", "12.3Mbps", R.drawable.speed_history_wifi);

        // Robolectric only records the started intent, so details() replays it into a fresh
        // activity to open the screen.
        SpeedHistoryDetails mobile = details(tap(home, list, 0));
        // The network label joins the operator column and the type with no space between them.
        // "800.0Kbps" is split into number and unit, the date's slashes become dashes and the
        // milliseconds are dropped, and 800 Kbps falls in the lowest icon band.
        assertDetails(mobile, "Network: CMCC4G", "800.0", "Kbps", "2024-05-02 18:40:05", R.drawable.bicycle);
        // This intent is kept so the same record can be opened again after its row is deleted.
        Intent wifiIntent = tap(home, list, 1);
        SpeedHistoryDetails wifi = details(wifiIntent);
        assertDetails(wifi, "Network: Wifi", "12.3", "Mbps", "2024-05-01 09:15:30", R.drawable.rocket);

        TextView remark = (TextView) wifi.findViewById(R.id.measure_history_test_remark_value);
        // Clicking the remark value opens an edit dialog. idle() lets it be shown before it is
        // fetched.
        remark.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.measure_history_test_remark_content)).setText("office desk");
        // The positive button saves the typed text both to the visible field and to the provider
        // row, as the next checks show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("office desk", remark.getText().toString());
        // The query picks the row by its type, because only one wifi row exists at this point.
        Cursor cursor = resolver.query(SpeedHistoryColumns.CONTENT_URI, null, "type='wifi'", null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("office desk", cursor.getString(cursor.getColumnIndex("remark")));
        cursor.close();

        // Share is clicked only to run its handler; nothing about it is asserted.
        wifi.findViewById(R.id.measure_history_test_share_button).performClick();
        wifi.findViewById(R.id.measure_history_test_delete_button).performClick();
        idle();
        // A successful delete finishes the details screen, and the list's count drops to the one
        // remaining row.
        assertTrue(wifi.isFinishing());
        assertEquals(1, list.getAdapter().getCount());

        // The same record opened again, though its row is gone: the delete fails and stays.
        SpeedHistoryDetails stale = details(wifiIntent);
        stale.findViewById(R.id.measure_history_test_delete_button).performClick();
        idle();
        assertEquals(home.getString(R.string.measure_speed_detail_delete_error), ShadowToast.getTextOfLatestToast());
        assertFalse(stale.isFinishing());

        // Deleting the last row also brings the empty-state view back.
        mobile.findViewById(R.id.measure_history_test_delete_button).performClick();
        idle();
        assertTrue(mobile.isFinishing());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void speedIconBands() {
        // Band edges: 900 Kbps and exactly 2.0 Mbps give the bicycle, 2.1 and exactly 10.0 Mbps
        // give the car, and 10.1 Mbps gives the rocket. Each upper edge therefore belongs to the
        // lower band.
        String[] speeds = {"900.0Kbps", "2.0Mbps", "2.1Mbps", "10.0Mbps", "10.1Mbps"};
        int[] icons = {R.drawable.bicycle, R.drawable.bicycle, R.drawable.car, R.drawable.car, R.drawable.rocket};
        for (int i = 0; i < speeds.length; i++) {
            // The record is built in memory and never stored, so this test needs no provider rows.
            SignalRecord record = new SignalRecord();
            record.setNetworkType("wifi");
            record.setDate("2024/05/01");
            record.setTime("09:15:30:120");
            record.setDownloadSpeed(speeds[i]);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpeedHistoryDetails.class)
                    .putExtra("speedHistory", record);
            // The speed string is the failure message, so a failing case names its band.
            assertEquals(speeds[i], icons[i], iconOf(details(intent)));
        }
    }

    /**
     * Every value is stored as the text the app's own rows carry. Device and location are fixed so
     * assertDetails can hard-code them.
     */
    private void insert(String type, String date, String time, String download, String operator, String remark) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("date", date);
        values.put("time", time);
        values.put("download", download);
        values.put("operator", operator);
        values.put("device", "Pixel 8");
        values.put("location", "Lyon");
        values.put("remark", remark);
        resolver.insert(SpeedHistoryColumns.CONTENT_URI, values);
    }

    /**
     * Reads the child view at a list position, so layout() must have run. Icons are compared by
     * the resource id Robolectric records when a drawable is inflated.
     */
    private static void assertRow(ListView list, int position, String date, String time, String speed, int icon) {
        View row = list.getChildAt(position);
        assertEquals(date, ((TextView) row.findViewById(R.id.speed_history_date)).getText().toString());
        assertEquals(time, ((TextView) row.findViewById(R.id.speed_history_time)).getText().toString());
        assertEquals(speed, ((TextView) row.findViewById(R.id.speed_history_download)).getText().toString());
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.speed_history_network_type)).getDrawable())
                .getCreatedFromResId());
    }

    /**
     * performItemClick calls the list's item listener. getNextStartedActivity then takes the
     * intent it started, and the class check fails fast if the tap opened anything else.
     */
    private static Intent tap(HomeActivity home, ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SpeedHistoryDetails.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Each call builds a new activity, so the same intent used twice gives two independent
     * screens.
     */
    private static SpeedHistoryDetails details(Intent intent) {
        return Robolectric.buildActivity(SpeedHistoryDetails.class, intent).setup().get();
    }

    private static void assertDetails(SpeedHistoryDetails details, String network, String number, String unit,
                                      String time, int icon) {
        assertEquals(network, text(details, R.id.measure_speed_net_type));
        assertEquals(number, text(details, R.id.measure_speed_download_speed));
        assertEquals(unit, text(details, R.id.measure_speed_download_speed_unit));
        assertEquals("Device: Pixel 8", text(details, R.id.measure_speed_device));
        assertEquals("Location: Lyon", text(details, R.id.measure_speed_location));
        assertEquals("Time: " + time, text(details, R.id.measure_speed_time));
        assertEquals(icon, iconOf(details));
    }

    private static int iconOf(SpeedHistoryDetails details) {
        ImageView image = (ImageView) details.findViewById(R.id.measure_speed_type_image);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String text(SpeedHistoryDetails details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    /**
     * A fixed 480 by 800 pixel box with exact specs is tall enough for the rows these tests
     * insert.
     */
    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * Runs every task already due on the paused main looper; it does not wait for background
     * threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

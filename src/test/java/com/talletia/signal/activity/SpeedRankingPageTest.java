/*
 * Checks the ranking page against a local SignalServer. Results are posted to it over HTTP, this
 * device's own result is saved in the history provider, and the page then shows the top ten plus
 * the own row with medals, relative dates and a highlight. Each test starts a fresh server on a
 * free port, points the app at it through the signal.server property, and clears the property
 * afterwards. Replies arrive from a background thread, so openRanking and waitForToast poll with
 * real sleeps between looper idles rather than a single idle. SpeedRankingAdapter's relative-date
 * and array-merge helpers are also tested directly.
 */
package com.talletia.signal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.signal.R;
import com.talletia.signal.db.SpeedHistoryContract.SpeedHistoryColumns;
import com.talletia.signal.server.SignalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SpeedRankingPageTest {

    /**
     * Milliseconds in one day, used by shift().
     */
    private static final long DAY = 86400000L;

    private final Context app = RuntimeEnvironment.getApplication();
    private SignalServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the operating system choose a free port; getUrl() reports the address that
        // was actually bound.
        server = SignalServer.start(0);
        System.setProperty("signal.server", server.getUrl());
    }

    @After
    public void stopServer() {
        // Cleared before stopping so no later test in the same JVM reaches this stopped server.
        System.clearProperty("signal.server");
        server.stop();
    }

    @Test
    public void showsTopTenThenOwnRank() throws Exception {
        // Twelve other results in kbps, falling in value. The own 3000 kbps result sorts between
        // 4000 and 2000.
        double[] speeds = {10240, 9000, 8000, 7000, 6000, 5000, 4000, 2000, 1000, 900, 800, 500};
        for (int i = 0; i < speeds.length; i++) {
            // Even indexes are wifi and odd ones 4G. Upload i is dated i days before today, so
            // upload 0 is today and upload 1 yesterday, as checked below.
            upload("Phone " + i, i % 2 == 0 ? "wifi" : "4G", "City " + i, day(-i) + " 10:00:00:000", speeds[i]);
        }
        // This phone's test, uploaded and saved as the speed test does.
        upload("Pixel 8", "wifi", "Lyon", day(0) + " 18:40:05:007", 3000);
        // An earlier result, deleted from the history since, leaves a gap in the ids.
        saveOwn("1000.00");
        // The provider is empty at the start of each test, so the first saved row has _id 1.
        // Deleting it leaves the newest saved row at _id 2.
        app.getContentResolver().delete(SpeedHistoryColumns.CONTENT_URI, "_id=1", null);
        saveOwn("3000.00");

        // Twelve rows: the top ten, then the own row again, then the result ranked just after it.
        ListView list = openRanking(12);
        // Only the first three places get a medal image, with the number text hidden. From place
        // four on, the number is shown.
        assertRank(list, 0, R.drawable.top_1);
        assertRank(list, 1, R.drawable.top_2);
        assertRank(list, 2, R.drawable.top_3);
        assertEquals("4", text(list, 3, R.id.measure_speed_ranking_num_text));
        // 10240 kbps / 1024 = 10.0, so it is shown in Mbps with one decimal.
        assertEquals("10.0Mbps", text(list, 0, R.id.measure_speed_ranking_download_value));
        assertEquals("Phone 0", text(list, 0, R.id.measure_speed_ranking_device_value));
        assertEquals("wifi", text(list, 0, R.id.measure_speed_ranking_network_value));
        assertEquals("City 0", text(list, 0, R.id.measure_speed_ranking_location));
        assertEquals(app.getString(R.string.measure_speed_ranking_today), text(list, 0, R.id.measure_speed_ranking_time));
        assertEquals(app.getString(R.string.measure_speed_ranking_yestoday), text(list, 1, R.id.measure_speed_ranking_time));
        // The tenth place is 1000 kbps, which is under 1024, so it stays in Kbps.
        assertEquals("1000.0Kbps", text(list, 9, R.id.measure_speed_ranking_download_value));
        for (int i = 0; i < 12; i++) {
            // Only index 10, the repeated own row, shows the own marker and the divider.
            assertEquals(i == 10 ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.speed_ranking_myself).getVisibility());
            assertEquals(i == 10 ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.speed_ranking_dividor).getVisibility());
        }

        View own = list.getChildAt(10);
        assertEquals(app.getResources().getColor(R.color.speed_ranking_myself), ((ColorDrawable) own.getBackground()).getColor());
        // Seven uploads, from 10240 down to 4000 kbps, are faster than 3000, so the own rank is 8.
        assertEquals("8", text(list, 10, R.id.measure_speed_ranking_num_text));
        // 3000 / 1024 ≈ 2.93, shown as 2.9Mbps.
        assertEquals("2.9Mbps", text(list, 10, R.id.measure_speed_ranking_download_value));
        assertEquals("Pixel 8", text(list, 10, R.id.measure_speed_ranking_device_value));
        assertEquals("Lyon", text(list, 10, R.id.measure_speed_ranking_location));
        // The row after the own one is place 9: 2000 / 1024 ≈ 1.95, rounded to 2.0Mbps.
        assertEquals("9", text(list, 11, R.id.measure_speed_ranking_num_text));
        assertEquals("2.0Mbps", text(list, 11, R.id.measure_speed_ranking_download_value));
    }

    @Test
    public void showsServerErrors() throws Exception {
        // A saved result without its measured speed: the server answers a non-zero code.
        saveOwn(null);
        // Zero rows are expected, so openRanking returns at once and only the toast is awaited.
        openRanking(0);
        String toast = waitForToast();
        // The toast is the resource prefix followed by the message from the server's reply.
        assertTrue(toast, toast.startsWith(app.getString(R.string.measure_speed_ranking_error_server) + "bad request"));

        // With the server stopped the connection itself fails, which shows a different message.
        server.stop();
        // Clears the previous toast so waitForToast does not return it again.
        ShadowToast.reset();
        openRanking(0);
        assertEquals(app.getString(R.string.measure_speed_ranking_not_connect_server), waitForToast());
    }

    @Test
    public void relativeDateBands() throws Exception {
        SpeedRankingAdapter adapter = new SpeedRankingAdapter();
        // relativeDate is private, so it is reached by reflection. Its arguments are the reference
        // day, then the result's day.
        Method relative = SpeedRankingAdapter.class.getDeclaredMethod("relativeDate", String.class, String.class);
        relative.setAccessible(true);
        String days = app.getString(R.string.measure_speed_ranking_days);
        String months = app.getString(R.string.measure_speed_ranking_month);
        String years = app.getString(R.string.measure_speed_ranking_year);
        // Bands: 0, 1 and 2 days have their own words; 3 to 29 count days; 30 to 364 count months;
        // 365 and up count years; a date after the reference day gives null. The month and year
        // counts match whole-number division by 30 and 365, for example 75 / 30 = 2 and 800 / 365
        // = 2.
        int[] ago = {0, 1, 2, 3, 29, 30, 75, 364, 365, 800, -1};
        String[] shown = {app.getString(R.string.measure_speed_ranking_today),
                app.getString(R.string.measure_speed_ranking_yestoday),
                app.getString(R.string.measure_speed_ranking_before_yestoday),
                3 + days, 29 + days, 1 + months, 2 + months, 12 + months, 1 + years, 2 + years, null};
        for (int i = 0; i < ago.length; i++) {
            // Each case moves the result's date back ago[i] days from the fixed reference day; the
            // day count is the failure message.
            assertEquals(ago[i] + " days", shown[i], relative.invoke(adapter, "2024-06-30", shift("2024-06-30", -ago[i])));
        }
    }

    @Test
    public void mergeArraysJoinsObjectsInOrder() throws Exception {
        // Objects are appended in order, first array then second.
        JSONArray joined = SpeedRankingAdapter.mergeArrays(new JSONArray("[{\"a\":1},{\"a\":2}]"), new JSONArray("[{\"a\":3}]"));
        assertEquals("[{\"a\":1},{\"a\":2},{\"a\":3}]", joined.toString());
        // An empty second array leaves the first array's contents unchanged.
        assertEquals("[{\"a\":1}]", SpeedRankingAdapter.mergeArrays(new JSONArray("[{\"a\":1}]"), new JSONArray()).toString());
        // A null second array, or any element that is not an object, makes the merge return null.
        assertNull(SpeedRankingAdapter.mergeArrays(new JSONArray("[{\"a\":1}]"), null));
        assertNull(SpeedRankingAdapter.mergeArrays(new JSONArray("[1]"), new JSONArray("[{\"a\":3}]")));
    }

    /** Starts the app, shows the ranking page and waits for its rows; lays them out. */
    private ListView openRanking(int rows) throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_radio_button_speed).performClick();
        ((ViewPager) home.findViewById(R.id.view_pager_speed)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) home.findViewById(R.id.speed_ranking);
        // Up to 200 polls of about 50 ms each, roughly 10 seconds, until the adapter holds the
        // expected number of rows.
        for (int i = 0; i < 200 && list.getAdapter().getCount() < rows; i++) {
            pause();
        }
        // Fails here when the rows never arrived, rather than later on a missing child view.
        assertEquals(rows, list.getAdapter().getCount());
        // 4000 pixels is tall enough for all twelve ranking rows to get child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static String waitForToast() throws InterruptedException {
        // Returns null when no toast appears within about 10 seconds.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            pause();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The first idle runs work already posted. The sleep gives the background request time to
     * finish, and the second idle delivers its result on the main thread.
     */
    private static void pause() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertRank(ListView list, int position, int medal) {
        ImageView image = (ImageView) list.getChildAt(position).findViewById(R.id.measure_speed_ranking_num_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, list.getChildAt(position).findViewById(R.id.measure_speed_ranking_num_text).getVisibility());
        assertEquals(medal, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * The date uses slashes because the history rows are stored that way. A null originalSpeed is
     * the case that draws the server error in showsServerErrors.
     */
    private void saveOwn(String originalSpeed) {
        ContentValues values = new ContentValues();
        values.put("date", day(0).replace('-', '/'));
        values.put("time", "18:40:05:007");
        values.put("type", "wifi");
        values.put("pingTime", "1000");
        values.put("download", "2.9Mbps");
        values.put("originalSpeed", originalSpeed);
        values.put("device", "Pixel 8");
        values.put("location", "Lyon");
        values.put("operator", "CMCC");
        app.getContentResolver().insert(SpeedHistoryColumns.CONTENT_URI, values);
    }

    /** Posts a result the way SpeedTestFragment.uploadRecord builds it. */
    private void upload(String device, String type, String city, String time, double kbps) throws Exception {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is, so 3000
        // is sent as "3000.00".
        JSONObject extend = new JSONObject().put("dd", city).put("jd", "4.8").put("wd", "45.7")
                .put("ws", String.format(java.util.Locale.ROOT, "%.2f", kbps));
        JSONObject body = new JSONObject().put("sbm", device).put("yys", "CMCC").put("wllx", type)
                .put("sj", time).put("extends", extend);
        // setDoOutput with a written body makes HttpURLConnection send a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/speed/upload").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // Reading the response code is what completes the request; anything but 200 fails the
        // test.
        assertEquals(200, connection.getResponseCode());
        connection.getInputStream().close();
    }

    /** Today as the adapter reads it, days away, as yyyy-MM-dd. */
    private static String day(int days) {
        // The year is built from "20" plus Time's two-digit %y to get yyyy-MM-dd; day 0 is today
        // as the adapter sees it.
        Time now = new Time();
        now.setToNow();
        return shift(now.format("20%y-%m-%d"), days);
    }

    private static String shift(String date, int days) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Half a day is added so a daylight-saving hour cannot pull the result back to the
            // previous date.
            return format.format(new Date(format.parse(date).getTime() + days * DAY + DAY / 2));
        } catch (java.text.ParseException e) {
            // A date that cannot be parsed fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }
}

/*
 * Runs a download speed test, animates the live speed on a dial, then stores, uploads and ranks
 * the finished result. A click starts a DownloadSpeedTester, and its callbacks post messages to
 * ResultHandler, which updates the dial, the value text and the result indicator on the thread
 * that built the view. On the final speed, onFinalSpeed fills speedData, saveRecord inserts a
 * history row and keeps its id in recordId, and uploadRecord posts the result as JSON.
 * RankingCallback then writes the returned place, rate and share url back to that row. The AMap
 * location client and GpsMonitor supply the city and coordinates saved with a result, and sharing
 * reloads the saved row.
 */
package com.talletia.signal.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.talletia.signal.R;
import com.talletia.signal.component.SpeedShowView;
import com.talletia.signal.db.SpeedHistoryContract;
import com.talletia.signal.log.Logger;
import com.talletia.signal.monitor.GpsMonitor;
import com.talletia.signal.monitor.SignalMonitor;
import com.talletia.signal.net.HttpCallback;
import com.talletia.signal.net.NetRequest;
import com.talletia.signal.util.DensityUtil;
import com.talletia.signal.util.DownloadSpeedTester;
import com.talletia.signal.util.ShareHelper;
import com.talletia.signal.util.ShkApplication;
import com.talletia.signal.util.SignalRecord;
import com.talletia.signal.util.SpeedTestListener;
import com.talletia.signal.util.Utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedTestFragment extends Fragment implements AMapLocationListener, SpeedTestListener{

    private static final String TAG = "FragmentSpeedTest";
    private SpeedShowView speedView = null;
    private TextView speedValueText = null;
    private TextView speedUnitText = null;
    private ImageView speedIndicator = null;
    private ProgressBar progressBar = null;
    private LinearLayout rankingLayout = null;
    private TextView rankingText = null;
    private RelativeLayout startLayout = null;
    private RelativeLayout restartLayout = null;
    private Button startButton = null;
    private Button startAgainButton = null;
    private Button shareButton = null;
    /**
     * Message codes for ResultHandler. startMsg, sent on every onTick, has no case there and falls
     * to the default branch.
     */
    private final int speedMsg = 1;
    private final int startMsg = 4;
    private final int finishMsg = 5;
    private final int resetMsg = 6;
    /**
     * Created in bindViews with the no-argument constructor, so it is bound to the looper of the
     * thread running onCreateView, and all view changes asked for by tester callbacks run there.
     */
    private ResultHandler handler;
    private StartClickListener startListener;
    private ShareClickListener shareListener;

    private ShareHelper shareHelper;
    private Context context;
    private SignalMonitor networkHelper;
    private GpsMonitor locationHelper;
    /**
     * Holds the finished test's speed as raw kbps text and as display text. onFinalSpeed fills it
     * before saveRecord and uploadRecord read it.
     */
    private SignalRecord speedData;
    /**
     * Set only by onLocationChanged and null until the first location arrives. It is stored and
     * uploaded as it is at that moment.
     */
    private String city;
    /**
     * timeText and time are both set in saveRecord, and uploadRecord later reads them to build the
     * upload timestamp.
     */
    private String timeText;
    private Time time;
    /**
     * Row id of the last saved test. loadRecord reads that row and RankingCallback.updateRecord
     * writes to it. It is zero until the first save.
     */
    private long recordId;
    private NetRequest uploader;
    private static final String DOWNLOAD_URL = "http://gdown.baidu.com/data/wisegame/cbebdfe14611b520/baiduyun_303.apk";
    /**
     * Passed with DOWNLOAD_URL to each new DownloadSpeedTester that startDownload builds.
     */
    private static final int TIMEOUT = 30;
    private DownloadSpeedTester downloader;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;


    public SpeedTestFragment() {
    }

    /**
     * Only this constructor builds speedData and the two monitors that onCreateView starts and
     * onDestroy stops.
     */
    @SuppressLint("ValidFragment")
    public SpeedTestFragment(Context context) {
        this.context = context;
        speedData = new SignalRecord();
        networkHelper = new SignalMonitor(context, null);
        locationHelper = new GpsMonitor(context, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_speed_test, container, false);
        // bindViews also creates the handler, so it must run before any test can start and post to
        // it.
        bindViews(rootView);
        shareHelper = new ShareHelper(getActivity());
        // Both monitors start with each new view. They supply the operator, the network type and
        // the coordinates that saveRecord and uploadRecord read.
        networkHelper.startMonitor();
        locationHelper.startUpdates();
        //启动定位
        // A view built again keeps the running client, which onDestroy releases.
        if (locationClient == null) {
            // Results from this client arrive in onLocationChanged, which sets city for later
            // saves and uploads.
            locationClient = new AMapLocationClient(getActivity());
            locationOption = new AMapLocationClientOption();
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            locationClient.setLocationOption(locationOption);
            locationClient.setLocationListener(this);
            locationClient.startLocation();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopDownload does nothing when no test was ever started, because downloader is then
        // still null.
        stopDownload();
        networkHelper.stopMonitor();

        locationHelper.stopUpdates();
        //客户端定位
        if(locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            // With the field null again, the null check in onCreateView builds a new client.
            locationClient = null;
            locationOption = null;
        }
    }

    /**
     * Looks up every view, wires the buttons to shared listeners, resets the dial and texts, and
     * creates the message handler.
     */
    private void bindViews(View rootView) {
        speedView = rootView.findViewById(R.id.measure_speed_net_graph);
        speedValueText = rootView.findViewById(R.id.measure_speed_net_graph_value);
        speedUnitText = rootView.findViewById(R.id.measure_speed_net_graph_value_unit);
        speedIndicator = rootView.findViewById(R.id.speed_type_indicator);
        progressBar = rootView.findViewById(R.id.speed_progressBar);
        rankingLayout = rootView.findViewById(R.id.speed_test_ranking_ll);
        rankingText = rootView.findViewById(R.id.speed_ranking_num);

        startLayout = rootView.findViewById(R.id.measure_speed_net_start_layout);
        restartLayout = rootView.findViewById(R.id.measure_speed_net_restart_layout);
        startButton = rootView.findViewById(R.id.measure_speed_net_start);
        startAgainButton = rootView.findViewById(R.id.measure_speed_net_start_again);
        shareButton = rootView.findViewById(R.id.measure_speed_net_start_share);

        // The start and start-again buttons share one listener, which tells start from stop only
        // by the clicked button's text.
        startListener = new StartClickListener();
        startButton.setOnClickListener(startListener);
        startAgainButton.setOnClickListener(startListener);
        shareListener = new ShareClickListener();
        shareButton.setOnClickListener(shareListener);
        // resetViews touches only the views looked up above, so it must come after those lookups.
        resetViews();
        handler = new ResultHandler();
    }



    @Override
    public void onProgress(final int curTime, final int lastTime, final float speed) {
        // Only the speed is sent. It is boxed as a Float in msg.obj, and ResultHandler casts it
        // back.
        Message msg = new Message();
        msg.what = speedMsg;
        msg.obj = speed;
        handler.sendMessage(msg);
    }

    @Override
    public void onTick() {
        // ResultHandler has no case for startMsg, so ticks change nothing on screen.
        handler.sendEmptyMessage(startMsg);
    }

    @Override
    public void onFinalSpeed(final float speedKbps) {
        // The raw kbps value is kept as text, and saveRecord and uploadRecord parse it back.
        speedData.setSpeedKbps(String.valueOf(speedKbps));
        // Display form of the speed. For example, 1536 kbps gives "1.5" plus "Mbps", stored as
        // "1.5Mbps".
        speedData.setDownloadSpeed(formatSpeed(speedKbps) + speedUnit(speedKbps));

        Message msg = new Message();
        msg.what = finishMsg;
        msg.obj = speedKbps;
        handler.sendMessage(msg);
        // saveRecord must run before uploadRecord. It sets time, timeText and recordId, which
        // uploadRecord and the ranking callback read.
        saveRecord();
        uploadRecord();
    }

    @Override
    public void onFailed() {
        handler.sendEmptyMessage(resetMsg);
    }



    /**
     * Maps kbps to a dial angle, piecewise linear in Mbps: 0.5 gives 45, 2 gives 90, 4 gives 135
     * and 10 gives 180 degrees, reaching 225 just under 20; 20 Mbps and above is pinned at 270.
     * For example, 3072 kbps is 3 Mbps, giving (3-2)*22.5+90 = 112.5.
     */
    private void updateSpeed(float speed) {
        Logger.error("FragmentSpeedTest", "updateSpeed kbps=" + speed);
        // Divides by 1024 to get Mbps, the same factor that formatSpeed and moveIndicator use.
        float speedMbps = speed / 1024;
        float degree=0;
        if (speedMbps < 0.5) {
            degree = speedMbps * 90.0F;
        } else if (speedMbps < 2) {
            degree = (speedMbps - 0.5F) * 30.0F + 45.0F;
        } else if (speedMbps < 4) {
            degree = (speedMbps - 2.0F) * 22.5F + 90.0F;
        } else if (speedMbps < 10) {
            degree = (speedMbps - 4.0F) * 7.5F + 135.0F;
        } else if (speedMbps < 20) {
            degree = (speedMbps - 10.0F) * 4.5F + 180.0F;
        } else {
            degree = 270;
        }
        speedView.setAngle(degree);
        showSpeedText(speed);
    }

    private void showSpeedText(float speed) {
        speedValueText.setText(formatSpeed(speed));
        speedUnitText.setText(speedUnit(speed));
    }



    /**
     * Switches to Mbps at 1024 kbps and keeps one decimal: 512 gives "512.0" and 1536 gives "1.5".
     * speedUnit tests the same threshold, so the number and the unit always agree.
     */
    private String formatSpeed(float speed) {
        String correctSpeed;
        if (speed >= 1024) {
            correctSpeed = formatNumber(speed / 1024);
        } else {
            correctSpeed = formatNumber(speed);
        }
        return correctSpeed;
    }

    private String speedUnit(float speed) {
        String unit;
        if (speed >= 1024) {
            unit = "Mbps";
        } else {
            unit = "Kbps";
        }
        return unit;
    }

    private String formatNumber(float value) {
        // DecimalFormat rounds half-even by default and uses the default locale's decimal
        // separator, so 0.25 gives "0.2".
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(value);
    }

    /**
     * Swaps the start layout for the restart layout and sets the restart button back to the start
     * label, so its next click begins a new test.
     */
    private void showResult(float speed) {
        startLayout.setVisibility(View.GONE);
        restartLayout.setVisibility(View.VISIBLE);
        startAgainButton.setText(R.string.speed_start);
        moveIndicator(speed);
    }


    /**
     * Builds a 24-hour time with milliseconds. For example, 9:05:03 plus 7 ms gives
     * "09:05:03:007". buildUploadQuery relies on the last colon coming before the milliseconds.
     */
    private void updateTimestamp() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int milli = calendar.get(Calendar.MILLISECOND);

        timeText = String.format("%02d:%02d:%02d:%03d", hour, minute, second, milli);
    }

    /**
     * Inserts one history row through the content resolver and keeps the new row's id in recordId.
     */
    private void saveRecord() {
        time = new Time();
        time.setToNow(); // 取得系统时间。
        updateTimestamp();

        ContentValues values = new ContentValues();
        // %y gives a two-digit year, so the literal 20 in front makes a four-digit year text.
        values.put("date", time.format("20%y/%m/%d"));
        values.put("time", timeText);
        // When Wi-Fi is connected, "wifi" is stored instead of the monitor's cellular network
        // type.
        values.put("type", Utils.isWifiConnected() ? "wifi" : networkHelper.getNetworkType());
        // Ping and upload are not measured here, so fixed texts fill those columns.
        values.put("pingTime", "1000");
        values.put("download", speedData.getDownloadSpeed());
        DecimalFormat df = new DecimalFormat("0.00");
        // Parses the raw kbps text back and keeps two decimals. For example, "2048.0" becomes
        // "2048.00".
        values.put("originalSpeed", df.format(new BigDecimal(speedData.getSpeedKbps()).doubleValue()));
        values.put("upload", "0Mb/s");
        values.put("latitude", String.valueOf(locationHelper.getLatitude()));
        values.put("longitude", String.valueOf(locationHelper.getLongitude()));
        values.put("location",city);
        values.put("operator", networkHelper.getOperatorName());
        values.put("device", Utils.getModel());

        Uri insert = ShkApplication.getInstance().getContentResolver().insert(SpeedHistoryContract.SpeedHistoryColumns.CONTENT_URI, values);
        // parseId reads the numeric id from the last segment of the Uri returned by insert.
        recordId = ContentUris.parseId(insert);  //得到insert成功的记录id
    }

    /**
     * Builds the ranking request JSON from the same values saveRecord stored and posts it.
     * RankingCallback keeps that JSON and handles the reply.
     */
    private void uploadRecord() {
        JSONObject jo = new JSONObject();
        JSONObject extendsObject = new JSONObject();
        try {
            extendsObject.put("dd", city);
            extendsObject.put("jd", String.valueOf(locationHelper.getLongitude()));
            extendsObject.put("wd", String.valueOf(locationHelper.getLatitude()));
            DecimalFormat df = new DecimalFormat("0.00");
            extendsObject.put("ws", df.format(new BigDecimal(speedData.getSpeedKbps()).doubleValue()));
            jo.put("sbm", Utils.getModel());
            jo.put("yys", networkHelper.getOperatorName());
            jo.put("wllx", Utils.isWifiConnected() ? "wifi" : networkHelper.getNetworkType());
            // Uses the Time set in saveRecord with dashes and a trailing space, so sj reads as the
            // date, then timeText.
            String dateText = time.format("20%y-%m-%d ");
            jo.put("sj", dateText + timeText);
            jo.put("extends", extendsObject);
            Logger.error(TAG, jo.toString());
        } catch (JSONException e) {
            Logger.error(TAG, "e.toString=" + e.toString());
            e.printStackTrace();
        }
        RankingCallback callback = new RankingCallback(jo);

        uploader = new NetRequest();
        uploader.post(jo, callback);
    }

    /**
     * Picks an icon for the speed band and sets a left margin and a progress value, each linear
     * inside its band and continuous between bands. At 0.5 Mbps the margin is 33 dp and progress
     * 7; at 2, 80 dp and 25; at 4, 128 dp and 42; at 10, 175 dp and 59; at 20, 223 dp and 76; at
     * 25, 247 dp and 85; above 25, 247+41 dp and 100.
     */
    private void moveIndicator(float kbps) {
        float mbps = kbps / 1024;
        // A negative speed matches no band, so the margin and progress stay 0.
        int distance = 0;
        int barDistance = 0;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        if (mbps >= 0 && mbps <= 0.5) {// 指示器距离左边的距离
            speedIndicator.setImageResource(R.drawable.speedtest_foot);
            int d = (int) Math.round(19.0F * mbps / 0.5);
            distance = DensityUtil.dpToPx(14) + DensityUtil.dpToPx(d);
            barDistance = (int) Math.round(7.0F * mbps / 0.5);
        } else if (mbps > 0.5 && mbps <= 2.0) {
            speedIndicator.setImageResource(R.drawable.speedtest_bicycle);
            int d = (int) Math.round(47 * (mbps - 0.5) / 1.5);
            distance = DensityUtil.dpToPx(33) + DensityUtil.dpToPx(d);
            barDistance = 7 + (int) Math.round(18.0 * (mbps - 0.5) / 1.5);
        } else if (mbps > 2.0 && mbps <= 4.0) {
            speedIndicator.setImageResource(R.drawable.speedtest_motorcycle);
            // For example, 3 Mbps falls in this band: d = round(48*1/2) = 24, the margin is 80+24
            // dp, and progress is 25 + round(8.5) = 34.
            int d = (int) Math.round(48 * (mbps - 2.0) / 2.0);
            distance = DensityUtil.dpToPx(80) + DensityUtil.dpToPx(d);
            barDistance = 25 + (int) Math.round(17.0 * (mbps - 2.0) / 2.0);
        } else if (mbps > 4.0 && mbps <= 10.0) {
            speedIndicator.setImageResource(R.drawable.speedtest_car);
            int d = (int) Math.round(47 * (mbps - 4.0) / 6.0);
            distance = DensityUtil.dpToPx(128) + DensityUtil.dpToPx(d);
            barDistance = 42 + (int) Math.round(17.0 * (mbps - 4.0) / 6.0);
        } else if (mbps > 10.0 && mbps <= 20.0) {
            speedIndicator.setImageResource(R.drawable.speedtest_plane);
            int d = (int) Math.round(48 * (mbps - 10.0) / 10.0);
            distance = DensityUtil.dpToPx(175) + DensityUtil.dpToPx(d);
            barDistance = 59 + (int) Math.round(17.0 * (mbps - 10.0) / 10.0);
        } else if (mbps > 20.0 && mbps <= 25.0) {
            speedIndicator.setImageResource(R.drawable.speedtest_rockets);
            int d = (int) Math.round(24 * (mbps - 20.0) / 5.0);
            distance = DensityUtil.dpToPx(223) + DensityUtil.dpToPx(d);
            barDistance = 76 + (int) Math.round(9.0 * (mbps - 20.0) / 5.0);
        } else if (mbps > 25) {
            speedIndicator.setImageResource(R.drawable.speedtest_rockets);
            distance = DensityUtil.dpToPx(247) + DensityUtil.dpToPx(41);
            barDistance = 100;
        }

        // New LayoutParams replace any earlier margin, so a second run moves the indicator rather
        // than adding to its position.
        params.setMargins(distance, 0, 0, 0);
        speedIndicator.setLayoutParams(params);
        speedIndicator.setVisibility(View.VISIBLE);
        progressBar.setProgress(barDistance);

    }



    private class StartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // With no network, only a centred toast appears, and the views and any running test
            // are left as they are.
            if (!Utils.isNetworkAvailable()) {
                Toast toast = Toast.makeText(context, context.getString(R.string.speed_test_no_data_connected), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                resetViews();
                Button button = (Button) view;// 如果当前内容为“开始测速”
                // The button text is the only start/stop state. The start label starts a test and
                // changes the text to stop; any other text stops the test and changes it back.
                if (getResources().getString(R.string.speed_start).equals(button.getText())) {
                    startDownload();
                    // "N" stays in the ranking text until RankingCallback sets the place returned
                    // by the server.
                    rankingText.setText("N");
                    button.setText(R.string.speed_stop);
                } else {
                    stopDownload();
                    button.setText(R.string.speed_start);
                }
            }
        }
    }

    private class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reloads the last saved row, so the shared data includes any ranking, rate and url
            // the callback has written since. loadRecord gives null when no row matches recordId.
            SignalRecord record = loadRecord();
            shareHelper.registerWechat();
            shareHelper.shareMeasurement(record);
            shareHelper.openShareBoard();
        }
    }

    /**
     * finishMsg moves the dial to the final speed first, then shows the result layout and places
     * the indicator.
     */
    private class ResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case speedMsg:
                    updateSpeed((float) msg.obj);
                    break;
                case finishMsg:
                    updateSpeed((float) msg.obj);
                    showResult((float) msg.obj);
                    break;
                // resetMsg is sent on failure and returns the dial, the texts, the indicator and
                // the progress bar to zero.
                case resetMsg:
                    resetViews();
                default:
                    break;
            }
        }
    }

    /**
     * A new tester is built for each run and replaces the old reference, so stopDownload reaches
     * only the latest one.
     */
    private void startDownload() {
        downloader = new DownloadSpeedTester(DOWNLOAD_URL, this, TIMEOUT);
        downloader.startTest();
    }

    private void stopDownload() {
        if (downloader != null) {
            downloader.stopTest();
        }
    }

    /**
     * Resets only the dial, the value text, the indicator and the progress bar. Button texts and
     * layouts keep their state.
     */
    private void resetViews() {
        speedValueText.setText("0.0");
        speedUnitText.setText("Kbps");
        speedIndicator.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);
        speedView.setAngle(0);
    }

    /**
     * Reads the row whose id is recordId into a new SignalRecord, column by column. It returns
     * null when no row matches.
     */
    private SignalRecord loadRecord() {
        SignalRecord record = null;
        final String sortOrder = "_id desc";
        Cursor cursor = context.getContentResolver().query(
                SpeedHistoryContract.SpeedHistoryColumns.CONTENT_URI, null,
                "_id=?",
                new String[] {
                        String.valueOf(recordId)
                }, sortOrder);
        if (null != cursor && cursor.moveToNext()) {
            record = new SignalRecord();
            record.setId(cursor.getInt(cursor
                    .getColumnIndex("_id")));
            record.setNetworkType(cursor.getString(cursor.getColumnIndex("type")));
            record.setDate(cursor.getString(cursor.getColumnIndex("date")));
            record.setDevice(cursor.getString(cursor.getColumnIndex("device")));
            record.setTime(cursor.getString(cursor.getColumnIndex("time")));
            record.setLocation(cursor.getString(cursor.getColumnIndex("location")));
            record.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
            record.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
            record.setOperator(cursor.getString(cursor.getColumnIndex("operator")));
            record.setProvince(cursor.getString(cursor.getColumnIndex("networktype")));
            record.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
            record.setRanking(cursor.getString(cursor.getColumnIndex("ranking")));
            record.setRate(cursor.getString(cursor.getColumnIndex("rate")));
            record.setShareUrl(cursor.getString(cursor.getColumnIndex("url")));
            record.setPingTime(cursor.getString(cursor.getColumnIndex("pingTime")));
            record.setDownloadSpeed(cursor.getString(cursor.getColumnIndex("download")));
            record.setUpload(cursor.getString(cursor.getColumnIndex("upload")));

        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
        return record;
    }

    /**
     * Handles the reply to one upload. On code 0 it stores the place, rate and share url in row
     * recordId and shows the place; any other code shows the server's msg followed by the raw
     * reply.
     */
    private class RankingCallback extends HttpCallback<String> {
        JSONObject jo;

        public RankingCallback(JSONObject jo) {
            this.jo = jo;
        }

        @Override
        public void onFailure(String t, String errorNo) {
            // A failed request only shows a toast, and the saved row gets no ranking, rate or url.
            Toast.makeText(context,
                    context.getResources().getString(R.string.measure_speed_ranking_not_connect_server), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(String s) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                // Each updateRecord below is a separate write, so a JSONException at a later key
                // leaves the earlier columns saved.
                int code = jsonObject.getInt("code");
                if (code == 0) {
                    Logger.info(TAG, "submit speed ranking:" + jsonObject.toString());
                    long id = jsonObject.getLong("id");
                    long pm = jsonObject.getLong("pm");
                    updateRecord("ranking", String.valueOf(pm));
                    rankingLayout.setVisibility(View.VISIBLE);
                    rankingText.setText(String.valueOf(pm));
                    double percent = jsonObject.getDouble("percent");
                    updateRecord("rate", percent + "%");
                    // For example, id 7, pm 12 and percent 85.5 store rate "85.5%" and the url
                    // base?id=7&pm=12&percent=85.5.
                    String url = String.format("%s?id=%s&pm=%s&percent=%s", jsonObject.getString("url"), String.valueOf(id), String.valueOf(pm), String.valueOf(percent));
                    updateRecord("url", url);
                    Logger.error("FragmentSpeedTest", "percent = " + percent + ";;;url = " + url);
                } else {
                    String info = jsonObject.getString("msg");
                    Toast.makeText(context,
                            context.getResources().getString(R.string.measure_speed_ranking_error_server) + info + s, Toast.LENGTH_LONG)
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes one column of the row whose id is recordId at the moment of the call.
         */
        private void updateRecord(String column, String rankingString) {
            ContentValues values = new ContentValues();
            values.put(column, rankingString);
            ShkApplication.getInstance().getContentResolver().update(SpeedHistoryContract.SpeedHistoryColumns.CONTENT_URI, values,
                    "_id=?", new String[] {
                    String.valueOf(recordId)
            });
        }


        /**
         * Builds a query string from the upload JSON. sj loses its milliseconds, and ws is turned
         * from kbps into one-decimal Mbps. Missing keys come out as empty values through
         * getJsonString.
         */
        private String buildUploadQuery(String pm, String percent, JSONObject jo) {
            String queryString = "";
            queryString += "pm=" + pm;
            queryString += "&percent=" + percent;
            queryString += "&sbm=" + getJsonString(jo, "sbm");
            queryString += "&wllx=" + getJsonString(jo, "wllx");
            queryString += "&yys=" + getJsonString(jo, "yys");

            String sj = getJsonString(jo, "sj");
            if (!sj.isEmpty()) {
                sj = sj.substring(0, sj.lastIndexOf(":"));
            }
            queryString += "&sj=" + sj;
            try {
                JSONObject extendObject = jo.getJSONObject("extends");
                queryString += "&dd=" + getJsonString(extendObject, "dd");

                String speed = getJsonString(extendObject, "ws");
                // For example, "2048.00" divided by 1024 and formatted gives "2.0".
                String speedMbps = formatNumber(Float.valueOf(speed) / 1024);
                queryString += "&ws=" + speedMbps;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return queryString;
        }

    }

    /**
     * Returns the empty string when the key is missing or the read fails, and prints the stack
     * trace.
     */
    private String getJsonString(JSONObject jsonObject,String key){
        String value="";
        try {
            value = jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * city becomes the location's city whenever a province is reported.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location.getProvince() != null){
            city = location.getProvince()+location.getCity()+location.getDistrict();
            city = location.getCity();
        }
        // Without a usable city, falls back to GpsMonitor's district.
        if (city == null || city.equals("")){
            city = locationHelper.getDistrict();
        }
    }
}

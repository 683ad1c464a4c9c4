/*
 * Hosts the four pages and keeps the title in step with the checked radio button, through
 * FragmentPagesManager and HomeRadioMap. It also starts the GPS and signal monitors. Each reading
 * arrives in refreshSignal, which moves to the main thread, toasts when the level falls to 0 or
 * rises from 0, and sends message 10001 to HomeHandler. submitSignal posts the monitors' current
 * values and sets submitIdle back when NetRequest answers, so HomeHandler and the network callback
 * share that flag. onDestroy stops the monitors.
 */
package com.talletia.signal.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.signal.R;
import com.talletia.signal.log.Logger;
import com.talletia.signal.monitor.GpsMonitor;
import com.talletia.signal.monitor.SignalCallback;
import com.talletia.signal.monitor.SignalMonitor;
import com.talletia.signal.net.HttpCallback;
import com.talletia.signal.net.NetRequest;
import com.talletia.signal.util.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen: a title over the four pages, switched by the radio bar at the bottom. It also
 * follows the signal, submits each reading and alerts when the signal is lost or regained.
 */
public class HomeActivity extends Activity implements SignalCallback {

    private static final String TAG = "HomeActivity";

    /**
     * Set while no submission is waiting for its answer; HomeHandler clears it before each one.
     */
    boolean submitIdle = true;

    private TextView titleView;
    private FragmentPagesManager pagesManager;
    private final HomeRadioMap radioMap = new HomeRadioMap();
    private HomeHandler handler;
    private SignalMonitor signalMonitor;
    private GpsMonitor gpsMonitor;
    /**
     * The level of the last reading; -1 before the first, which alerts nothing.
     */
    private int signalLevel = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // attachFragments builds every page with its arguments, so the system does not restore
        // saved fragments through their no-argument constructors.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        titleView = findViewById(R.id.home_text_title);

        pagesManager = new FragmentPagesManager(this, getFragmentManager(), R.id.fragment_container);
        pagesManager.attachFragments();
        final RadioGroup radioGroup = findViewById(R.id.home_radiogroup);
        // Every check goes through showPage, so the page and the title always change together.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showPage(checkedId);
            }
        });
        // The pages stay stacked until the first layout has built each pager's first page; only
        // then is the checked page shown (after a rebuild, the one checked before it).
        radioGroup.post(new Runnable() {
            @Override
            public void run() {
                showPage(radioGroup.getCheckedRadioButtonId());
            }
        });

        // The handler is made before the monitors start, because each reading's callback sends it
        // a message. The GPS monitor starts before the signal monitor, since submitSignal reads
        // both.
        handler = new HomeHandler(this);
        gpsMonitor = new GpsMonitor(this, null);
        gpsMonitor.startUpdates();
        signalMonitor = new SignalMonitor(this, this);
        signalMonitor.startMonitor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the updates started in onCreate, so no more readings call back into this finished
        // activity.
        signalMonitor.stopMonitor();
        gpsMonitor.stopUpdates();
    }

    /**
     * Shows the page for a radio button id and sets the title to what radioMap holds for that same
     * id.
     */
    private void showPage(int radioId) {
        pagesManager.showPage(radioId);
        titleView.setText(radioMap.get(radioId));
    }

    @Override
    public void refreshSignal() {
        // SignalCallback may arrive off the main thread. The alert shows a Toast and reads and
        // writes signalLevel, so the work is moved to the main thread, and every change of that
        // field happens there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertSignalChange(signalMonitor.getSignalLevel());
                handler.sendEmptyMessage(10001);
            }
        });
    }

    @Override
    public void onSignalChanged(int oldLevel, int newLevel) {
    }

    /**
     * Compares the new level with the one kept from the last reading. 3 then 0 toasts the lost
     * alert, and 0 then 2 the regained one, each only if its preference is on. The first reading,
     * while signalLevel is still -1, alerts nothing, and neither does any change between two
     * non-zero levels.
     */
    private void alertSignalChange(int level) {
        if (level == 0 && signalLevel > 0 && PreferenceStore.isSignalLostAlert()) {
            Toast.makeText(this, R.string.options_signal_lost, Toast.LENGTH_LONG).show();
        } else if (level > 0 && signalLevel == 0 && PreferenceStore.isSignalRecoveredAlert()) {
            Toast.makeText(this, R.string.options_signal_reget, Toast.LENGTH_LONG).show();
        }
        // Kept whether or not a toast showed, so turning a preference on later does not alert an
        // old change.
        signalLevel = level;
    }

    /**
     * Posts the current reading; submitIdle is set back when the answer or the failure comes.
     */
    void submitSignal() {
        // Keys are sent as they stand: dbm, level, wllx and yys come from the signal monitor, and
        // jd and wd from the GPS monitor.
        JSONObject body = new JSONObject();
        try {
            body.put("dbm", signalMonitor.getSignalDbm());
            body.put("level", signalMonitor.getSignalLevel());
            body.put("wllx", signalMonitor.getNetworkType());
            body.put("yys", signalMonitor.getOperatorName());
            body.put("jd", gpsMonitor.getLongitude());
            body.put("wd", gpsMonitor.getLatitude());
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
        }
        new NetRequest().postSignal(body, new HttpCallback<String>() {
            @Override
            public void onSuccess(String answer) {
                // HttpCallback delivers both outcomes on the main thread, so the flag is only
                // changed there.
                submitIdle = true;
            }

            @Override
            public void onFailure(String message, String errorNo) {
                Logger.error(TAG, "submitSignal: " + message);
                submitIdle = true;
            }
        });
    }
}

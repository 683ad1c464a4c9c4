/*
 * Shows the mobile signal page: a strength row, a call-quality row, text readings for network
 * type, operator and dBm, and an oscillogram row. onCreateView builds a SignalMonitor with this
 * fragment as its callback, fills the panels from the monitor's current values, creates the update
 * handler and only then starts monitoring. Each refreshSignal callback posts an empty message, and
 * the handler rereads every value from the monitor and writes it to the views. onDestroyView stops
 * the monitor and releases the oscillogram view.
 */
package com.talletia.signal.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talletia.signal.R;
import com.talletia.signal.component.SignalReadingView;
import com.talletia.signal.component.StatusRowView;
import com.talletia.signal.log.Logger;
import com.talletia.signal.monitor.SignalCallback;
import com.talletia.signal.monitor.SignalMonitor;
import com.talletia.signal.util.DensityUtil;

public class SignalMobileFragment extends Fragment implements SignalCallback {

    private static final String TAG = "FragmentSignalMobile";

    /**
     * Indexed together with SIGNAL_TEXTS by signalMonitor.getSignalLevel(), so both arrays hold
     * six entries in matching order and the level must lie in 0 to 5.
     */
    private static final int[] SIGNAL_ICONS = { R.drawable.signal_0,
            R.drawable.signal_1, R.drawable.signal_2, R.drawable.signal_3,
            R.drawable.signal_4, R.drawable.signal_5
    };
    private static final int[] SIGNAL_TEXTS = { R.string.signal_strength_0,
            R.string.signal_strength_1, R.string.signal_strength_2,
            R.string.signal_strength_3, R.string.signal_strength_4,
            R.string.signal_strength_5
    };
    /**
     * Indexed together with RADIATION_TEXTS by signalMonitor.getQualityLevel(), so the quality
     * level must lie in 0 to 2; any other value throws ArrayIndexOutOfBoundsException inside the
     * handler.
     */
    private static final int[] CALL_ICONS = { R.drawable.call_appropriate,
            R.drawable.call_can, R.drawable.call_cautious
    };
    private static final int[] RADIATION_TEXTS = { R.string.radiation_less,
            R.string.radiation_middle, R.string.radiation_more };

    private LinearLayout strengthLayout;
    private StatusRowView strengthView;
    private StatusRowView radiationView;
    private LinearLayout infoLayout;
    private SignalReadingView networkTypeView;
    private SignalReadingView operatorView;
    private SignalReadingView dbmView;
    private LinearLayout oscillogramLayout;
    private StatusRowView oscillogramView;

    private SignalMonitor signalMonitor;
    private SignalUpdateHandler updateHandler;

    public SignalMobileFragment() {
        Logger.info(TAG, "FragmentSignalMobile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_signal_mobile,
                container, false);
        // Created before the panels are built, because initInfoPanel reads its current values.
        signalMonitor = new SignalMonitor(getActivity(), this);

        initStrengthPanel(view);
        initInfoPanel(view);
        initOscillogramPanel(view);
        // Created before startMonitor so that a refreshSignal arriving right after the start finds
        // the handler set; the no-argument Handler binds to the looper of the thread running
        // onCreateView.
        updateHandler = new SignalUpdateHandler();

        signalMonitor.startMonitor();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        signalMonitor.stopMonitor();
        oscillogramView.release();
    }

    private void initStrengthPanel(View view) {
        // declare
        strengthLayout = view
                .findViewById(R.id.signal_mobile_graph_layout);

        // init layout
        strengthView = new StatusRowView(strengthLayout.getContext());
        strengthView.setPadding(DensityUtil.dpToPx(19.0F), 0, 0, 0);
        strengthLayout.addView(strengthView);
        strengthView.setTip(R.drawable.signal_tip);
        // Initial state shown until the first refresh: the highest strength text and icon, index 5
        // of the arrays.
        strengthView.setStatus(R.string.signal_strength_5, R.drawable.signal_5);
        radiationView = new StatusRowView(strengthLayout.getContext());
        radiationView.setPadding(DensityUtil.dpToPx(9.0F), 0, 0, 0);
        strengthLayout.addView(radiationView);
        radiationView.setTip(R.drawable.radiation_tip);
        radiationView.setStatus(R.string.radiation_less, R.drawable.call_appropriate);
    }

    private void initInfoPanel(View view) {
        // declare
        infoLayout = view
                .findViewById(R.id.signal_mobile_info_layout);

        // init layout
        networkTypeView = new SignalReadingView(infoLayout.getContext());
        // The indexes interleave the readings with children already declared in the layout. Index
        // 2 needs at least one such child, or addView throws IndexOutOfBoundsException; dbmView is
        // appended last.
        infoLayout.addView(networkTypeView, 0);
        networkTypeView.setCaption(getActivity().getResources().getString(
                R.string.network_type));
        networkTypeView.setValue(signalMonitor.getNetworkType());
        operatorView = new SignalReadingView(infoLayout.getContext());
        infoLayout.addView(operatorView, 2);
        operatorView.setCaption(getActivity().getResources().getString(
                R.string.network_opretor));
        operatorView.setValue(signalMonitor.getOperatorName());
        dbmView = new SignalReadingView(infoLayout.getContext());
        infoLayout.addView(dbmView);
        dbmView.setCaption(getActivity().getResources().getString(
                R.string.network_dbm));
        dbmView.setValue(String.valueOf(signalMonitor.getSignalDbm()));
    }

    private void initOscillogramPanel(View view) {
        // declare
        oscillogramLayout = view
                .findViewById(R.id.signal_mobile_oscillogram_layout);

        // init layout
        oscillogramView = new StatusRowView(oscillogramLayout.getContext(), true);
        oscillogramLayout.addView(oscillogramView);
        oscillogramView.setTip(R.drawable.oscillogram_tip);
        oscillogramView.setStatus(R.string.oscillogram, R.drawable.oscillogram);
    }

    /**
     * Runs on the handler's looper, so updates triggered by SignalMonitor callbacks reach the
     * views there rather than on the caller's thread. Every message rereads all five values,
     * whatever its content.
     */
    private class SignalUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int level = signalMonitor.getSignalLevel();
            strengthView.setStatus(SIGNAL_TEXTS[level], SIGNAL_ICONS[level]);
            level = signalMonitor.getQualityLevel();
            radiationView.setStatus(RADIATION_TEXTS[level], CALL_ICONS[level]);
            networkTypeView.setValue(signalMonitor.getNetworkType());
            operatorView.setValue(signalMonitor.getOperatorName());
            dbmView.setValue(String.valueOf(signalMonitor.getSignalDbm()));
        }
    }

    @Override
    public void refreshSignal() {
        Logger.error(TAG, "refreshSignal");
        // Message what 0 carries no data; only its arrival matters.
        updateHandler.sendEmptyMessage(0);
    }

    /**
     * Does nothing; the views change only through refreshSignal.
     */
    @Override
    public void onSignalChanged(int oldLevel, int newLevel) {
    }
}

/*
 * Shows the current satellites as up to eight SNR bars, the counts of available and connected
 * satellites, and a sky view; a tap toggles between the sky layout and the SNR panel. Each
 * GpsMonitor satellite update is packed into a Message (counts in arg1 and arg2, list in obj) and
 * posted to SatelliteHandler, which refreshes every view on the thread that created it. When GPS
 * is disabled, a zeroed message clears the display. Updates start in onCreateView after the
 * handler exists and stop in onDestroyView.
 */
package com.talletia.signal.activity;

import android.app.Fragment;
import android.location.GpsSatellite;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talletia.signal.R;
import com.talletia.signal.component.GpsCompassView;
import com.talletia.signal.component.SignalLevelView;
import com.talletia.signal.component.SignalValueView;
import com.talletia.signal.log.Logger;
import com.talletia.signal.monitor.GpsListener;
import com.talletia.signal.monitor.GpsMonitor;

import java.util.ArrayList;

public class GpsSatelliteFragment extends Fragment implements GpsListener {

    private static final String TAG = "FragmentGpsCompass";

    /**
     * Number of SNR bars created; satellites past the eighth get no bar, but the full list still
     * reaches the sky view.
     */
    private static final int MAX_SATELLITES = 8;
    private GpsMonitor gpsHelper;
    private SatelliteHandler satelliteHandler;

    private ArrayList<SignalLevelView> satelliteViews;
    private LinearLayout satelliteSnrLayout;

    private LinearLayout amountLayout;
    private SignalValueView availableAmountView;
    private SignalValueView connectedAmountView;

    private RelativeLayout skyLayout;
    private RelativeLayout snrBackgroundLayout;
    private GpsCompassView skyView;

    public GpsSatelliteFragment() {
        Logger.info(TAG, "FragmentGpsSatellite");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gps_satellite, container, false);
        Logger.info(TAG, "onCreateView");

        initSnrViews(view);
        initAmountViews(view);

        ViewSwitchListener switchListener = new ViewSwitchListener();
        skyLayout = view.findViewById(R.id.gps_satellite_sky_layout);
        snrBackgroundLayout = view.findViewById(R.id.gps_satellite_snr_background_layout);
        skyLayout.setOnClickListener(switchListener);
        snrBackgroundLayout.setOnClickListener(switchListener);

        skyView = view.findViewById(R.id.gps_satellite_sky_big);

        gpsHelper = new GpsMonitor(getActivity(), this);

        // Created before startUpdates so the first satellite callback already has a handler to
        // post to.
        satelliteHandler = new SatelliteHandler();

        gpsHelper.startUpdates();

        return view;
    }


    /**
     * Stopping here pairs with the start in onCreateView, so each view creation gets exactly one
     * matching stop.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        gpsHelper.stopUpdates();
    }
    

    /**
     * init the views which for displaying SNR values
     * @param view : parent view
     */
    private void initSnrViews(View view) {
       
        satelliteSnrLayout = view.findViewById(R.id.gps_satellite_snr_layout);
        
        satelliteViews = new ArrayList<SignalLevelView>();

        // All bars are created once and reused; SatelliteHandler only rewrites their values and
        // toggles their visibility.
        for (int i = 0; i < MAX_SATELLITES; i++) {
            SignalLevelView item = new SignalLevelView(satelliteSnrLayout.getContext());
            satelliteViews.add(item);
            satelliteSnrLayout.addView(item);
        }
    }
    
    /**
     * init the views which for displaying amount of satellites
     * @param view: parent view
     */
    private void initAmountViews(View view) {

        amountLayout = view.findViewById(R.id.gps_satellite_amount_layout);

        availableAmountView = new SignalValueView(amountLayout.getContext());
        // The available count is inserted at index 0, ahead of any children from the XML; the
        // connected count is appended at the end.
        amountLayout.addView(availableAmountView, 0);
        availableAmountView.setCaption(getActivity().getResources().getString(R.string.gps_satellite_available_amount));
        availableAmountView.setValue(String.valueOf(0));

        connectedAmountView = new SignalValueView(amountLayout.getContext());
        amountLayout.addView(connectedAmountView);
        connectedAmountView.setCaption(getActivity().getResources().getString(R.string.gps_satellite_connected_amount));
        connectedAmountView.setValue(String.valueOf(0));
    }
    
    /**
     * get SNR icon Resource ID by a snr value
     * @param snr: snr value
     * @return the resource ID of SNR icon
     */
    private int snrIconRes(float snr) {
        // Checked from the top down: an SNR of 40 gets the first icon, 39.9 the second, 10 the
        // fourth, and anything below 10, including 0 or negative values, the last.
        if (snr >= 40) {
            return R.drawable.gps_status_snr_41_99;
        } else if (snr >= 30) {
            return R.drawable.gps_status_snr_31_40;
        } else if (snr >= 20) {
            return R.drawable.gps_status_snr_21_30;
        } else if (snr >= 10) {
            return  R.drawable.gps_status_snr_11_20;
        } else {
            return  R.drawable.gps_status_snr_01_10;
        }
    }

    private class SatelliteHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            availableAmountView.setValue(String.valueOf(msg.arg1));
            connectedAmountView.setValue(String.valueOf(msg.arg2));

            // obj is null when the GPS-disabled path posts its message, which leaves amount at 0
            // and hides every bar.
            ArrayList<GpsSatellite> satelliteList = (ArrayList<GpsSatellite>) msg.obj;
            int amount = 0;
            int i=0;
            if (satelliteList != null) {
                amount = satelliteList.size();
            }

            // i is shared with the next loop, so that loop hides only the bars left unused: three
            // satellites show bars 0 to 2 and hide 3 to 7, while twelve satellites fill all eight
            // bars and hide none.
            for (i = 0; i < amount && i < MAX_SATELLITES; i++) {
                GpsSatellite satellite = satelliteList.get(i);

                // The SNR shown as a number is truncated to an int, but the icon is chosen from
                // the unrounded float.
                satelliteViews.get(i).setValues(satellite.getPrn(),
                        (int)satellite.getSnr(),
                        snrIconRes(satellite.getSnr()));

                satelliteViews.get(i).setVisibility(View.VISIBLE);
            }

            for (; i < MAX_SATELLITES; i++) {
                satelliteViews.get(i).setVisibility(View.GONE);
            }
            
            // The sky view gets the same counts and the whole list, which may be null or longer
            // than eight.
            skyView.updateSatellites(msg.arg1, msg.arg2, satelliteList);
        }
    }


    @Override
    public void onLocationUpdated(Location location) {

    }

    @Override
    public void onGpsEnabledChanged(boolean enabled) {
        // Only disabling posts a message, with zero counts and no list; re-enabling waits for the
        // next satellite update to fill the views.
        if (!enabled) {
            Message message = new Message();
            message.arg1 = 0;
            message.arg2 = 0;
            message.obj = null;
            satelliteHandler.sendMessage(message);
        }
    }

    @Override
    public void onGpsStatus(int gpsStatus) {

    }

    @Override
    public void onSatellitesUpdated(int availableAmount, int connectedAmount, ArrayList<GpsSatellite> itemList) {
        Message message = new Message();
        message.arg1 = availableAmount;
        message.arg2 = connectedAmount;
        // The list is read only when the handler processes the message, on the handler's thread.
        message.obj = itemList;
        satelliteHandler.sendMessage(message);
    }
    
    /**
     * SNR view and sky view switch listener
     */
    private class ViewSwitchListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            // Only the sky layout and the SNR background carry this listener, so a tap on one
            // hides it and shows the other, and exactly one of the two is visible afterwards.
            if (view.getId() == R.id.gps_satellite_sky_layout) {
                skyLayout.setVisibility(View.GONE);
                snrBackgroundLayout.setVisibility(View.VISIBLE);
            } else {
                skyLayout.setVisibility(View.VISIBLE);
                snrBackgroundLayout.setVisibility(View.GONE);
            }
        }
    }
}

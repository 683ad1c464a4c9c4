/*
 * Records a trip on an AMap map, drawing a track whose segments are coloured by the current signal
 * level and keeping trip and total distance, speed and time. Setting up the map registers this
 * fragment as its location source, and the map then calls activate, which creates an
 * AMapLocationClient and starts it with this fragment as listener. Each fix is posted to
 * LocationHandler. While tracking is on, the first fix becomes the origin marker and later fixes
 * extend the track. The start button toggles tracking, and GpsMonitor callbacks update the GPS
 * overlay and restart location in a mode chosen from the GPS status.
 */
package com.talletia.signal.activity;

import android.app.Fragment;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.PolylineOptions;
import com.talletia.signal.R;
import com.talletia.signal.component.SignalIconBar;
import com.talletia.signal.component.SignalInfoLayout;
import com.talletia.signal.control.WalkRecorderManager;
import com.talletia.signal.log.Logger;
import com.talletia.signal.monitor.GpsListener;
import com.talletia.signal.monitor.GpsMonitor;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SignalRoadFragment extends Fragment
        implements View.OnClickListener, AMapLocationListener,
        LocationSource, GpsListener {

    private static final String TAG = "FragmentSignalRoad";

    // track colour for each signal level of the map overlay
    private static final int[] ROAD_COLORS = {
        -903670, -881398, -8668,
        -4924378, -15604226, -16736023
    };

    private LinearLayout controlSingleLayout;
    private SignalInfoLayout mileageView;
    private SignalInfoLayout aveSpeedView;
    private SignalInfoLayout speedView;
    private LinearLayout controlAllLayout;
    private SignalInfoLayout timeView;
    private SignalInfoLayout allMileageView;

    private RelativeLayout mapLayout;
    private SignalIconBar mapOverlay;

    private Button startButton;
    private AMap aMap;
    private MapView mapView;
    /**
     * Supplied by the map in activate and cleared in deactivate; notifyLocation forwards fixes to
     * it to move the my-location marker.
     */
    private LocationSource.OnLocationChangedListener locationListener;
    /**
     * End point of the last drawn segment: set by the first accepted fix and advanced by
     * drawTrack.
     */
    private LatLng lastLatLng;
    private MarkerOptions originMarker;

    private GpsMonitor gpsMonitor;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption clientOption = null;
    /**
     * locating decides whether fixes extend the track; firstFix makes the next accepted fix the
     * origin instead of a segment.
     */
    private boolean locating = false;
    private boolean firstFix = true;

    private WalkRecorderManager speedTracker;
    private DistanceHandler distanceHandler;
    LocationHandler locationHandler;

    /**
     * The three helpers are built here, before any view exists; both Handlers bind to the looper
     * of the thread that constructs the fragment.
     */
    public SignalRoadFragment() {
        Logger.info(TAG, "FragmentSignalRoad");
        speedTracker = new WalkRecorderManager();
        distanceHandler = new DistanceHandler();
        locationHandler = new LocationHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_signal_road,
                container, false);
        gpsMonitor = new GpsMonitor(getActivity(), this);

        // initMapView comes first because configureMap already starts location. refreshStats comes
        // after both control panels because it writes to their views.
        initMapView(view, savedInstanceState);
        initMapLayout(view);
        initSingleControls(view);
        initAllControls(view);
        refreshStats();

        gpsMonitor.startUpdates();

        return view;
    }

    /**
     * MapView needs these lifecycle calls forwarded from its host to resume, pause, save state and
     * release its resources.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Stops recording, GPS updates, overlay monitoring and the location client before the map view
     * itself is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        speedTracker.stop();
        gpsMonitor.stopUpdates();
        mapOverlay.stopMonitoring();
        stopLocating();
        mapView.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.road_start_button:
                toggleTracking();
                break;
            default:
                break;
        }
    }

    // ------- init UI View start
    private void initMapLayout(View layout) {
        mapLayout = layout
                .findViewById(R.id.road_map_layout);
        mapOverlay = new SignalIconBar(layout);
        mapLayout.addView(mapOverlay);
        // When GPS is off, the overlay keeps its initial level until onGpsEnabledChanged or
        // onGpsStatus sets one.
        if (gpsMonitor.isGpsEnabled()) {
            mapOverlay.setGpsLevel(gpsMonitor.getGpsStatus());
        }
        startButton = layout.findViewById(R.id.road_start_button);
        startButton.setOnClickListener(this);
    }

    private void initSingleControls(View layout) {
        // declare
        controlSingleLayout = layout
                .findViewById(R.id.road_control_single_layout);

        // init layout
        mileageView = new SignalInfoLayout(layout.getContext());
        mileageView.setup(R.drawable.map_single_mileage,
                R.string.road_single_mileage,
                R.string.road_single_mileage_unit);
        controlSingleLayout.addView(mileageView, 0);
        aveSpeedView = new SignalInfoLayout(layout.getContext());
        aveSpeedView.setup(R.drawable.map_ave_speed,
                R.string.road_single_ave_speed,
                R.string.road_single_speed_unit);
        // Index 2 places the average speed among children already declared in the layout;
        // speedView is appended last.
        controlSingleLayout.addView(aveSpeedView, 2);
        speedView = new SignalInfoLayout(layout.getContext());
        speedView.setup(R.drawable.map_speed, R.string.road_single_speed,
                R.string.road_single_speed_unit);
        controlSingleLayout.addView(speedView);
    }

    private void initAllControls(View layout) {
        // declare
        controlAllLayout = layout
                .findViewById(R.id.road_control_all_layout);

        // init layout
        timeView = new SignalInfoLayout(layout.getContext());
        timeView.setup(R.drawable.map_all_time,
                R.string.road_all_time, R.string.road_all_time_unit);
        controlAllLayout.addView(timeView, 0);
        allMileageView = new SignalInfoLayout(layout.getContext());
        allMileageView.setup(R.drawable.map_all_mileage,
                R.string.road_all_mileage, R.string.road_single_mileage_unit);
        controlAllLayout.addView(allMileageView);
    }
    // ------- init UI View stop

    private void refreshStats() {
        aveSpeedView.setValue("0.0");
        speedView.setValue("0.0");
        timeView.setValue(speedTracker.getTotalCounter().getTimeText());
        updateDistance(0);
    }

    /**
     * The visibility of controlSingleLayout serves as the tracking state. Starting shows the trip
     * panel, sets locating and firstFix so the next accepted fix becomes a new origin, and starts
     * speedTracker with distanceHandler for speed and time updates. Stopping hides the panel and
     * clears locating, so later fixes only move the my-location marker and reset the speed text to
     * 0.0.
     */
    private void toggleTracking() {
        if (controlSingleLayout.getVisibility() == View.GONE) {
            controlSingleLayout.setVisibility(View.VISIBLE);
            startButton
                    .setText(R.string.road_start_button_stop);
            setLocating(true);
            setFirstFix(true);
            speedTracker.start(distanceHandler);
            refreshStats();
        } else {
            controlSingleLayout.setVisibility(View.GONE);
            startButton
                    .setText(R.string.road_start_button_start);
            setLocating(false);
            speedTracker.stop();

        }
    }

    // ------- init map & location start
    private void initMapView(View view, Bundle bundle) {
        mapView = view.findViewById(R.id.map);
        mapView.onCreate(bundle);
        // The null check keeps configureMap to one run per fragment instance, even if the view is
        // created again.
        if (aMap == null) {
            aMap = mapView.getMap();
            configureMap();
        }
        // configureMap has the map activate the location source, which creates a client and
        // starts it; that client is kept.
        if (locationClient == null) {
            createLocationClient();
        }
    }

    private void createLocationClient() {
        locationClient = new AMapLocationClient(getActivity());
        clientOption = new AMapLocationClientOption();
    }

    private void configureMap() {
        aMap.moveCamera(CameraUpdateFactory.zoomTo(12)); // config zoom level
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                .fromResource(R.drawable.map_location_current));
        // 设置小蓝点的图标
        myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
        myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
        aMap.setMyLocationStyle(myLocationStyle);

        aMap.setLocationSource(this);// 设置定位资源
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        // setLocationSource must come before this call, because enabling the location layer makes
        // the map call activate on this fragment, which starts the location client.
        aMap.setMyLocationEnabled(true);// 显示定位层并可触发定位
    }

    /**
     * Called by the location client. It only posts a non-null fix as message 1 to LocationHandler,
     * where the track is updated.
     */
    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        Logger.info(TAG, " onLocationChanged: ");

        if (aLocation != null) {
            Message locationMsg = locationHandler.obtainMessage();
            locationMsg.obj = aLocation;
            locationMsg.what = 1;
            locationHandler.sendMessage(locationMsg);
        }
    }

    /**
     * Needs lastLatLng to be set, which the first accepted fix guarantees. It draws one segment
     * from lastLatLng to the new point in the colour for the current signal level, adds the
     * segment's length to the distance counters, then makes the new point the start of the next
     * segment.
     */
    private void drawTrack(AMapLocation aLocation) {
        notifyLocation(aLocation);

        LatLng currentLatLng = new LatLng(aLocation.getLatitude(), aLocation
                .getLongitude());

        aMap.addPolyline(new PolylineOptions()
                .add(lastLatLng, currentLatLng)
                .color(currentTrackColor()));

        float distance = AMapUtils.calculateLineDistance(lastLatLng,
                currentLatLng);
        updateDistance(distance);

        lastLatLng = currentLatLng;
    }

    /**
     * The overlay's signal level indexes the six ROAD_COLORS entries, so it must lie in 0 to 5.
     */
    private int currentTrackColor() {
        int level = mapOverlay.getSignalLevel();
        return ROAD_COLORS[level];
    }

    private void drawOrigin(LatLng origin) {
        originMarker = new MarkerOptions();
        originMarker.position(origin);
        originMarker.icon(BitmapDescriptorFactory
                .fromResource(R.drawable.map_origin));
        aMap.addMarker(originMarker);
    }

    /**
     * The length is rounded to a whole number before it is added, e.g. 12.6 becomes 13. Both
     * counters are then divided by 1000 and shown with two decimals, so a trip distance of 1530
     * displays as "1.53".
     */
    private void updateDistance(float meters) {
        speedTracker.addDistance(Math.round(meters));
        DecimalFormat df = new DecimalFormat("0.00");
        String mtrText = df.format(speedTracker.getTripCounter().getDistance() / 1000.00);
        mileageView.setValue(mtrText);

        String allMtr = df.format(speedTracker.getTotalCounter().getDistance() / 1000.00);
        allMileageView.setValue(allMtr);
    }

    /**
     * Called by the map when the location layer is enabled. It stores the map's listener, then
     * creates a fresh client and option before starting, overwriting any earlier references.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        locationListener = listener;
        createLocationClient();
        startLocating();
    }

    /**
     * Handles message 1 only. Fixes are drawn only while locating and only when the provider is
     * not "lbs". Any other fix just moves the my-location marker and resets the speed text to 0.0.
     */
    private class LocationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                AMapLocation aLocation = (AMapLocation) msg.obj;
                if (aLocation != null) {
                    if (isLocating()
                            && !aLocation.getProvider().equals("lbs")) {
                        // The first accepted fix after starting becomes the origin: it is stored
                        // and marked, but no segment is drawn.
                        if (isFirstFix()) {
                            setFirstFix(false);
                            lastLatLng = new LatLng(aLocation.getLatitude(),
                                    aLocation.getLongitude());
                            drawOrigin(lastLatLng);
                        } else {
                            drawTrack(aLocation);
                        }
                    } else {
                        notifyLocation(aLocation);
                        showSpeed(0.0f);
                    }
                }
            }
        }
    }

    /**
     * Receives messages from speedTracker after start. It shows the average trip speed with one
     * decimal, e.g. 3.46 as "3.5", and updates the total time text.
     */
    private class DistanceHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            DecimalFormat df = new DecimalFormat("0.0");
            String aveValText = df.format(speedTracker.getTripCounter().getAverageSpeed());
            aveSpeedView.setValue(aveValText);
            timeView.setValue(speedTracker.getTotalCounter().getTimeText());
        }
    }

    /**
     * Chooses Device_Sensors mode when GPS reports AVAILABLE and Battery_Saving otherwise, then
     * registers this fragment as the listener and starts the client. locationClient and
     * clientOption must both be set beforehand.
     */
    private void startLocating() {
        if (gpsMonitor.getGpsStatus() == LocationProvider.AVAILABLE) {
            clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        } else {
            clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        }
        locationClient.setLocationListener(this);
        locationClient.startLocation();
    }

    /**
     * Forwards the fix to the map's listener so the my-location marker moves. A
     * NullPointerException from that listener is caught and logged instead of ending the handler's
     * work.
     */
    private void notifyLocation(AMapLocation aLocation) {
        if (locationListener != null && aLocation != null) {
            try {
                locationListener.onLocationChanged(aLocation);// 显示系统小蓝点
            } catch (NullPointerException e) {
                Logger.error(TAG, "mAMapListenerCurrentLoction onLocationChanged NullPointerException ");
                Logger.error(TAG, "e.toString="+e.toString());
            }
        }
    }

    /**
     * Called by the map when the location layer is turned off; clearing the listener makes
     * notifyLocation skip later fixes.
     */
    @Override
    public void deactivate() {
        locationListener = null;
        stopLocating();
    }

    /**
     * Stops and destroys the client and drops both references. Because of the null check, a second
     * call, such as onDestroy after deactivate, does nothing.
     */
    private void stopLocating() {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
            clientOption = null;
        }
    }
    // ------- init map & location stop

    // ------- GPS start
    private void setLocating(boolean locating) {
        this.locating = locating;
    }

    private boolean isLocating() {
        return locating;
    }

    private void setFirstFix(boolean firstFix) {
        this.firstFix = firstFix;
    }

    private boolean isFirstFix() {
        return firstFix;
    }

    /**
     * The speed text here comes from GpsMonitor, whether or not tracking is on.
     */
    @Override
    public void onLocationUpdated(Location location) {
        speedView.setValue(gpsMonitor.getSpeedText());
    }

    private void showSpeed(float speed) {
        DecimalFormat df = new DecimalFormat("0.0");
        String speedText = df.format(speed);
        speedView.setValue(speedText);
    }

    /**
     * Only the disabled case acts: startLocating picks Battery_Saving unless GPS still reports
     * AVAILABLE, and the overlay shows GpsMonitor.STATUS_OFF.
     */
    @Override
    public void onGpsEnabledChanged(boolean enabled) {
        if (!enabled) {
            startLocating();
            mapOverlay.setGpsLevel(GpsMonitor.STATUS_OFF);
        }
    }

    /**
     * Each status change updates the overlay. If a client exists, it is stopped and restarted so
     * that startLocating picks the location mode for the new status.
     */
    @Override
    public void onGpsStatus(int status) {
        mapOverlay.setGpsLevel(status);
        if (locationClient != null) {
            locationClient.stopLocation();
            startLocating();
        }
    }

    /**
     * Satellite details are not used on this page.
     */
    @Override
    public void onSatellitesUpdated(int satelliteCount, int usedSatelliteCount,
            ArrayList<GpsSatellite> satellites) {
    }
    // ------- GPS stop

}

/*
 * Shows a compass heading together with latitude, longitude, altitude, speed and a place name, fed
 * by a SensorMonitor, a GpsMonitor and an AMap location client. None of the callbacks touches a
 * view directly: each posts an empty message to CompassHandler or LocationHandler, and those read
 * the latest values back from the monitors and the cached address when the message is handled. The
 * handlers are built with no looper argument, so they run on the thread that calls onCreateView.
 * onCreateView creates the handlers and starts all three sources, and onDestroy stops them.
 */
package com.talletia.signal.activity;

import android.app.Fragment;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.talletia.signal.R;
import com.talletia.signal.component.CompassItemView;
import com.talletia.signal.log.Logger;
import com.talletia.signal.monitor.GpsListener;
import com.talletia.signal.monitor.GpsMonitor;
import com.talletia.signal.monitor.SensorListener;
import com.talletia.signal.monitor.SensorMonitor;

import java.util.ArrayList;

public class GpsCompassFragment extends Fragment implements AMapLocationListener, GpsListener, SensorListener {

    private static final String TAG = "FragmentGpsCompass";

    /**
     * Set only by the Context constructor; directionText resolves its direction strings through
     * this field, not through the fragment.
     */
    private Context context;
    private CompassHandler compassHandler;
    private LocationHandler locationHandler;

    private GpsMonitor gpsHelper;
    private SensorMonitor compassSensor;

    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Cached place name built from AMap results, or the GpsMonitor city name as a fallback; it
     * stays null until the first location callback, and LocationHandler shows it as the title of
     * notLocatedItem.
     */
    private String address;

    private LinearLayout itemsLayout = null;

    /**
     * Top item: its value shows the heading in degrees, its unit the direction word, and its title
     * is replaced by the address once a location arrives.
     */
    private CompassItemView notLocatedItem;

    private CompassItemView altitudeItem;

    private CompassItemView speedItem;
    private TextView latitudeView = null;
    private TextView longitudeView = null;

    public GpsCompassFragment(Context context) {
        Logger.info(TAG, "FragmentGpsCompass");
        this.context = context;
    }

    /**
     * Android recreates fragments through a public no-argument constructor; context is left unset
     * on this path.
     */
    public GpsCompassFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gps_compass, container, false);
        Logger.info(TAG, "onCreateView");

        compassSensor = new SensorMonitor(getActivity(), this);

        gpsHelper = new GpsMonitor(getActivity(), this);

        initItems(view);
        latitudeView = view.findViewById(R.id.gps_compass_latitude);
        longitudeView = view.findViewById(R.id.gps_compass_longitude);

        // Placeholder text shown until LocationHandler writes the first fix.
        latitudeView.setText(getString(R.string.gps_latitude_N) + " 0");
        longitudeView.setText(getString(R.string.gps_longitude_E) + " 0");

        // The handler is created before the monitor starts, so the first onOrientationChanged
        // callback already has a handler to post to.
        compassHandler = new CompassHandler();
        compassSensor.startMonitor();

        // Likewise created before GPS and AMap updates start, since both onLocationUpdated and
        // onLocationChanged post to it.
        locationHandler = new LocationHandler();
        gpsHelper.startUpdates();

        locationClient = new AMapLocationClient(getActivity());
        locationOption = new AMapLocationClientOption();

        // The mode is set on the option before the option is handed to the client and before
        // startLocation, so the first request already uses it.
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(this);
        locationClient.startLocation();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops every source so no callback posts to a handler after the fragment is destroyed;
        // the client is also destroyed and nulled, and the null check keeps a second pass from
        // touching it.
        compassSensor.stopMonitor();

        gpsHelper.stopUpdates();

        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    /**
     * The XML layout must already hold at least one child: after notLocatedItem goes in at index
     * 0, altitudeItem is inserted at index 2, which addView rejects if fewer than two children
     * exist. speedItem is appended last.
     */
    private void initItems(View view) {
    	itemsLayout = view.findViewById(R.id.gps_compass_items_layout);
    	
        notLocatedItem = new CompassItemView(itemsLayout.getContext());
        notLocatedItem.setTitle(getString(R.string.gps_not_locate));
        itemsLayout.addView(notLocatedItem,0);
  
        altitudeItem = new CompassItemView(itemsLayout.getContext());
        altitudeItem.setTitle(getString(R.string.gps_altitude));
        altitudeItem.setUnit(getString(R.string.gps_altitude_unit));
        altitudeItem.setValue("0");
        itemsLayout.addView(altitudeItem,2);
  
        speedItem = new CompassItemView(itemsLayout.getContext());
        speedItem.setTitle(getString(R.string.gps_speed));
        speedItem.setUnit(getString(R.string.gps_speed_unit));
        speedItem.setValue("0.0");
        itemsLayout.addView(speedItem);
    }
    
    /**
     * get the orientation text
     * @param orientation : orientation value
     * @return the orientation text
     */
    private String directionText(float orientation) {
        int resId = 0;

        // Eight 45-degree sectors centred on the compass points, each upper bound inclusive: 90
        // gives east, 112.5 still gives east, 45 gives northeast, and both 350 and 10 give north.
        if (orientation > 67.5 && orientation <= 112.5) {
            resId = R.string.sensor_orientation_east;
        } else if (orientation > 112.5 && orientation <= 157.5) {
            resId = R.string.sensor_orientation_southeast;
        } else if (orientation > 157.5 && orientation <= 202.5) {
            resId = R.string.sensor_orientation_south;
        } else if (orientation > 202.5 && orientation <= 247.5) {
            resId = R.string.sensor_orientation_southwest;
        } else if (orientation > 247.5 && orientation <= 292.5) {
            resId = R.string.sensor_orientation_west;
        } else if (orientation > 292.5 && orientation <= 337.5) {
            resId = R.string.sensor_orientation_northwest;
        } else if ((orientation > 337.5) || (orientation <= 22.5)) {
            resId = R.string.sensor_orientation_north;
        } else if (orientation > 22.5 && orientation <= 67.5) {
            resId = R.string.sensor_orientation_northeast;
        }

        // Only a value that fails every test, such as NaN, leaves resId at 0 and yields an empty
        // string.
        if (resId != 0) {
            return this.context.getString(resId);
        }
        
        return "";
    }

	/**
	 * Reads both the rounded and the raw orientation from the monitor at handling time, so each
	 * queued message shows the latest reading rather than the one current when it was posted.
	 */
	private class CompassHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            notLocatedItem.setValue(String.valueOf(compassSensor.getOrientationRounded()) + "°");
            notLocatedItem.setUnit(directionText(compassSensor.getOrientation()));
        }
    }
    
	/**
	 * Both GpsMonitor and AMap callbacks post here; every value is pulled from gpsHelper and the
	 * cached address when the message is handled, so the message itself carries nothing.
	 */
	private class LocationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            latitudeView.setText(gpsHelper.getLatitudeText());
            longitudeView.setText(gpsHelper.getLongitudeText());
            altitudeItem.setValue(String.valueOf(gpsHelper.getAltitude()));
            speedItem.setValue(gpsHelper.getSpeedText());
            notLocatedItem.setTitle(address);
        }
    }

    @Override 
    public void onOrientationChanged() {
        compassHandler.sendEmptyMessage(0);
    }

    /**
     * Not used by this screen; the empty bodies exist only to satisfy GpsListener.
     */
    @Override
    public void onGpsEnabledChanged(boolean enabled) {

    }

    @Override
    public void onLocationUpdated(Location location) {
        locationHandler.sendEmptyMessage(0);
    }

    @Override
    public void onGpsStatus(int gpsStatus) {

    }

    @Override
    public void onSatellitesUpdated(int availableAmount, int connectedAmount, ArrayList<GpsSatellite> satelliteList) {

    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Province, city and district are joined with no separator, so the parts "A", "B", "C"
        // become "ABC". If the province is null, the previous address is kept.
        if (aMapLocation.getProvince() != null) {
            address = new StringBuilder().append(aMapLocation.getProvince())
                    .append(aMapLocation.getCity())
                    .append(aMapLocation.getDistrict()).toString();
        }
        // Falls back to the city name from GpsMonitor when no address has been built yet or the
        // built one is empty.
        if (address == null || address.equals("")) {
            address = gpsHelper.getCityName();
        }
        // send location message
        locationHandler.sendEmptyMessage(0);
    }

}

/*
 * Tracks the GPS provider, caching the latest location and satellite counts and pushing changes to
 * one GpsListener. The owner calls startUpdates to replay the last known fix and register for
 * one-second location updates and satellite-status events, and calls stopUpdates to unregister
 * both. Location callbacks store the fix and forward it. Satellite events rebuild the satellite
 * list, then derive a searching or fixed status from how many satellites are used in the fix.
 * Getters read the cached location and format speed, altitude and degree-minute-second
 * coordinates, returning zeros while no fix has been seen.
 */
package com.talletia.signal.monitor;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.talletia.signal.R;
import com.talletia.signal.log.Logger;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class GpsMonitor implements GpsStatus.Listener, LocationListener {

    private static final String TAG = "GpsMonitor";
    /**
     * Status values that updateGpsStatus passes to GpsListener.onGpsStatus and that getGpsStatus
     * returns.
     */
    public static final int STATUS_OFF = 0;
    public static final int STATUS_SEARCHING = 1;
    public static final int STATUS_FIXED = 2;

    private Context context;
    private LocationManager locationManager;
    private GpsListener listener;
    private Criteria criteria;

    /**
     * Last computed status. It starts at STATUS_OFF, and updateGpsStatus only yields searching or
     * fixed, so the first satellite event always reports a change.
     */
    private int gpsStatus;

    private int satelliteCount;
    private int usedSatelliteCount;
    /**
     * This list is cleared and refilled on every satellite event, and this same instance is handed
     * to the listener.
     */
    private ArrayList<GpsSatellite> satellites;
    /**
     * Most recent fix, null until startUpdates finds a last known location or the first update
     * arrives.
     */
    private Location location;

    public GpsMonitor(Context context, GpsListener listener) {
        satelliteCount = 0;
        usedSatelliteCount = 0;
        gpsStatus = STATUS_OFF;

        this.context = context;
        this.listener = listener;
        satellites = new ArrayList<GpsSatellite>();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

        initCriteria();
    }

    /**
     * Any exception from the provider query is printed and treated as disabled, so this returns
     * false rather than throwing.
     */
    public boolean isGpsEnabled() {

        boolean enabled = false;

        try {
            enabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return enabled;
    }

    /**
     * A null last known location leaves any previously stored fix in place, and that fix is
     * re-sent to the listener. Registration asks for updates every 1000 ms with no minimum
     * distance. An exception there is printed and swallowed, which leaves the monitor without
     * updates.
     */
    public void startUpdates() {
        Location lastKnownLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnownLocation != null) {
            location = lastKnownLocation;
        }
        if (location != null) {
            notifyLocationListener();
        }

        try {
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 /* ms */, 0.0F /* m */, this);
            this.locationManager.addGpsStatusListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * removeUpdates sits outside the try, so only a failure removing the status listener is
     * swallowed.
     */
    public void stopUpdates() {
        if (locationManager != null) {
            this.locationManager.removeUpdates(this);
            try {
                this.locationManager.removeGpsStatusListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rounds metres per second to a whole number before converting to km/h: 2.5 m/s becomes 3,
     * then 3 × 3.6 = 10.8, returned as 11.
     */
    public int getSpeed() {
        return location == null ? 0 : Math.round(Math.round(location.getSpeed()) * 3.6f);
    }

    /**
     * Unlike getSpeed, this converts first and keeps one decimal, and it reports speed only while
     * getGpsStatus says fixed. For example, 2.5 m/s gives 9.0 km/h, shown as "9.0"; otherwise the
     * result is "0.0".
     */
    public String getSpeedText() {

        String speedText = "0.0";
        if (location != null && getGpsStatus() == GpsMonitor.STATUS_FIXED) {
            DecimalFormat df = new DecimalFormat("0.0");
            double speed = Math.round(location.getSpeed() * 3.6f * 100) / 100.0;
            speedText = df.format(speed);
        }
        return speedText;
    }

    public int getAltitude() {
        return location == null ? 0 : (int) location.getAltitude();
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0.F;
    }

    /**
     * Zero and positive latitudes get the north label, so no fix reads as north 0°0'0''. Negative
     * latitudes get the south label with the absolute value formatted.
     */
    public String getLatitudeText() {

        double latitude = location != null ? location.getLatitude() : 0.0;
        String latitudeStr = formatCoordinate(latitude);

        return latitude >= 0 ? (this.context.getResources().getString(R.string.gps_latitude_N) + " " + latitudeStr)
                : (this.context.getResources().getString(R.string.gps_latitude_S) + " " + latitudeStr);
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0.F;
    }

    /**
     * Uses the same scheme as the latitude text: longitudes from zero up are labelled east,
     * negative ones west.
     */
    public String getLongitudeText() {

        double longitude = location != null ? location.getLongitude() : 0.0;
        String longitudeStr = formatCoordinate(longitude);

        return longitude >= 0 ? (this.context.getResources().getString(R.string.gps_longitude_E) + " " + longitudeStr)
                : (this.context.getResources().getString(R.string.gps_longitude_W) + " " + longitudeStr);
    }

    public String getCityName() {
        return "";
    }

    public String getDistrict() {
        return "";
    }

    /**
     * Blocks on the geocoder for up to five results and joins the first result's admin area,
     * locality and sub-locality with no separator. It returns null when there is no fix, no
     * geocoder, no result or an IOException.
     */
    private String getFullAddress() {

        String result = null;

        if (location != null && Geocoder.isPresent()) {
            Address address;
            Geocoder geocoder = new Geocoder(this.context);

            try {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);

                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                    result = address.getAdminArea() + address.getLocality() + address.getSubLocality();
                }
            } catch (IOException e) {
                Logger.error(TAG, "getAddress exception");
            }
        }

        return result;
    }

    /**
     * Does the same lookup as getFullAddress but keeps only the locality of the first result.
     */
    private String getLocalityName() {

        String result = null;

        if (location != null && Geocoder.isPresent()) {
            Address address;
            Geocoder geocoder = new Geocoder(this.context);

            try {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);

                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                    result = address.getLocality();
                }
            } catch (IOException e) {
                Logger.error(TAG, "getAddress exception");
            }
        }

        return result;
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public int getUsedSatelliteCount() {
        return usedSatelliteCount;
    }

    /**
     * Recomputes the status from the enabled flag and used-satellite count on each call and writes
     * the shared gpsStatus field. A value computed here therefore counts as already reported when
     * updateGpsStatus next compares against it.
     */
    public int getGpsStatus() {
        if (!isGpsEnabled()) {
            gpsStatus = STATUS_OFF;
        } else {
            // Five or more satellites used in the fix count as fixed; fewer, including zero, count
            // as searching.
            if (usedSatelliteCount < 5) {
                gpsStatus = STATUS_SEARCHING;
            } else {
                gpsStatus = STATUS_FIXED;
            }
        }

        return gpsStatus;
    }

    /**
     * Takes the absolute value, then truncates each part without rounding: -10.25 gives 10
     * degrees, 0.25 × 60 = 15 minutes and 0 seconds, i.e. 10°15'0''. The callers' hemisphere
     * labels carry the sign.
     */
    private String formatCoordinate(double coordinate) {

        coordinate = Math.abs(coordinate);

        double degrees = Math.floor(coordinate);
        double minutes = Math.floor((coordinate - degrees) * 60);
        double seconds = Math.floor((((coordinate - degrees) * 60) - minutes) * 60);

        return (int) degrees + "°" + (int) minutes + "'" + (int) seconds + "''";
    }

    private void initCriteria() {

        this.criteria = new Criteria();

        this.criteria.setAccuracy(Criteria.ACCURACY_FINE);
        this.criteria.setAltitudeRequired(true);
        this.criteria.setBearingRequired(true);
        this.criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);

        this.criteria.setSpeedRequired(true);
        this.criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);

        criteria.setPowerRequirement(Criteria.POWER_LOW);
    }

    /**
     * Does nothing when no listener was supplied.
     */
    private void notifyLocationListener() {

        if (listener != null) {
            listener.onLocationUpdated(location);
        }
    }

    /**
     * Uses the same five-satellite threshold as getGpsStatus but ignores whether the provider is
     * enabled. It calls the listener only when the status differs from the stored one.
     */
    private void updateGpsStatus() {

        int newGpsStatus = STATUS_OFF;
        if (usedSatelliteCount < 5) {
            newGpsStatus = STATUS_SEARCHING;
        } else {
            newGpsStatus = STATUS_FIXED;
        }

        if (newGpsStatus != gpsStatus) {
            gpsStatus = newGpsStatus;

            if (this.listener != null) {
                this.listener.onGpsStatus(gpsStatus);
            }

            Logger.error(TAG, "updateGpsStatus mGpsStatus=" + gpsStatus);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        notifyLocationListener();
        Logger.error(TAG, "onLocationChanged location" + location.toString());
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.error(TAG, "onProviderDisabled " + provider);

        // Counts are zeroed, but the satellite list and gpsStatus are left as they were until the
        // next satellite event recomputes them.
        satelliteCount = 0;
        usedSatelliteCount = 0;

        if (listener != null) {
            this.listener.onGpsEnabledChanged(false);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.error(TAG, "onProviderEnabled " + provider);
        if (listener != null) {
            this.listener.onGpsEnabledChanged(true);
        }
    }

    /**
     * Forwards the provider's own status code to onGpsStatus unchanged, so the listener receives
     * both these codes and the satellite-derived STATUS_* values through one callback.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        Logger.error(TAG, "onStatusChanged " + provider);
        Logger.error(TAG, "onStatusChanged status=" + status);
        Logger.error(TAG, "onStatusChanged extras=" + extras.toString());

        if (this.listener != null) {
            this.listener.onGpsStatus(status);
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {

        Logger.error(TAG, "onGpsStatusChanged event=" + event);

        // Only satellite-status events do work; every other event is just logged.
        switch (event) {
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                updateSatelliteList();
                updateGpsStatus();

                break;
        }

    }

    private void updateSatelliteList() {
        Logger.error(TAG, "updateGpsSatelliteList  begin");

        // Passing null makes the location manager allocate a fresh GpsStatus snapshot to iterate.
        Iterator<GpsSatellite> iterator = this.locationManager.getGpsStatus(null).getSatellites().iterator();

        int count = 0;
        int usedCount = 0;

        satellites.clear();
        while (iterator.hasNext()) {
            count++;
            GpsSatellite satellite = iterator.next();
            if (satellite.usedInFix()) {
                usedCount++;
            }

            satellites.add(satellite);
        }

        // Only a change in the total or used count triggers sorting and a callback. SNR changes
        // alone leave the list in iteration order and the listener unnotified.
        if (count != satelliteCount || usedCount != usedSatelliteCount) {
            satelliteCount = count;
            usedSatelliteCount = usedCount;

            Collections.sort(satellites, new SnrComparator());

            if (this.listener != null) {
                this.listener.onSatellitesUpdated(satelliteCount, usedSatelliteCount, satellites);
            }

            Logger.error(TAG, "updateGpsSatelliteList  end");
        }
    }

    /**
     * Orders satellites strongest first: compare(35.7, 20.2) returns 20 - 35 = -15, which puts the
     * first satellite ahead. SNRs are truncated to ints, so 35.2 and 35.9 tie.
     */
    private class SnrComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareSnr((GpsSatellite) lhs, (GpsSatellite) rhs);
        }

        public int compareSnr(GpsSatellite lhs, GpsSatellite rhs) {
            return (int) rhs.getSnr() - (int) lhs.getSnr();
        }
    }

}

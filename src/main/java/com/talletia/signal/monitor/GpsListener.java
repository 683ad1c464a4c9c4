/*
 * Callbacks a GPS monitor uses to push satellite counts and the satellite list, new locations, fix
 * status and provider on/off changes.
 */
package com.talletia.signal.monitor;

import android.location.GpsSatellite;
import android.location.Location;

import java.util.ArrayList;

public interface GpsListener {

    public void onSatellitesUpdated(int satelliteCount, int usedSatelliteCount, ArrayList<GpsSatellite> satellites);

    public void onLocationUpdated(Location location);

    public void onGpsStatus(int status);

    public void onGpsEnabledChanged(boolean enabled);
}

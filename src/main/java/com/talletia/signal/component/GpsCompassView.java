package com.talletia.signal.component;
// SKELETON: to be written for real
import android.content.Context;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.view.View;
import java.util.ArrayList;
public class GpsCompassView extends View {
    public GpsCompassView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void updateSatellites(int visibleCount, int usedCount, ArrayList<GpsSatellite> satellites) { }
}

/*
 * Shows live GPS satellite state by receiving GpsListener callbacks from a GpsMonitor, packing
 * each one into a Message and posting it to a Handler, so every view change runs on the thread
 * that created the Handler in onCreateView. Message 20000 carries the visible and fixed counts
 * plus the satellite list, 20001 and 20002 switch the status to connecting or unconnected, and
 * 20003 carries a Location that decides the connected state and the accuracy text. Satellites used
 * in the fix are drawn as a row of bars whose width, label size, rotation and margins are all
 * derived from satelliteCount. Updates start at the end of onCreateView and stop in onDestroyView.
 */
package com.talletia.signal.activity;

import android.annotation.SuppressLint;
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
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.signal.R;
import com.talletia.signal.component.ConnectGifView;
import com.talletia.signal.component.GpsCompassView;
import com.talletia.signal.log.Logger;
import com.talletia.signal.monitor.GpsListener;
import com.talletia.signal.monitor.GpsMonitor;
import com.talletia.signal.util.DensityUtil;
import com.talletia.signal.util.ShkApplication;

import java.util.ArrayList;

public class GpsSatelliteFragment2 extends Fragment implements GpsListener {
	private static final String GPS_TAG = "FragmentGpsSatelliteNew"; 
	private Context context = null;
	/**
	 * Built once in setupViews as a space plus the localized unit, then appended to every count
	 * shown.
	 */
	private String unitSuffix = null;
	
	private GpsCompassView satelliteView = null;
	private RelativeLayout skyLayout = null;
	private RelativeLayout numberLayout = null;
	private FrameLayout barLayout = null;
	private LinearLayout satelliteLayout = null;
	private TextView connectedNumText = null;
	private TextView visibleNumText = null;
	
	private TextView statusText = null;
	private TextView accuracyText = null;
	private ImageView statusImage = null;
	private ConnectGifView connectingGif = null;
	
	private GpsMonitor gpsHelper = null;
	private SatelliteHandler handler = null;
	
	/**
	 * Fixed-satellite count from the latest update; every sizing helper below reads it, so it must
	 * be set before bars are built.
	 */
	private int satelliteCount = 0;
	/**
	 * Display width in pixels, read once in onCreateView; it stays 0 if no WindowManager is
	 * returned.
	 */
	private int screenWidth = 0;
	/**
	 * Tracks what the status area shows; onUsedCountChanged only acts when this is CONNECTED.
	 */
	private SatelliteStatus status = SatelliteStatus.UNCONNECT;

	private enum SatelliteStatus {
		UNCONNECT, CONNECTING, CONNECTED
	}
	
	@SuppressLint("HandlerLeak")
	private class SatelliteHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// updateCounts runs before showSatellites so the bar sizing helpers already see the
			// new satelliteCount.
			case 20000:
				onUsedCountChanged(message.arg2);
				updateCounts(message.arg1, message.arg2);
				showSatellites(message.arg1, message.arg2, (ArrayList<GpsSatellite>) message.obj);
				break;
			case 20001:
				showConnecting();
				break;
			case 20002:
				// Besides switching the status, the accuracy text is reset because there is no fix
				// to report.
				showUnconnected();
				accuracyText.setText("--");
				break;
			case 20003:
				handleLocation((Location) message.obj);
				break;
			}
		}
	}

	private class ViewToggleListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The sky view and the count-plus-bars views alternate: clicking whichever is shown
			// hides it and reveals the other.
			if(v.getId() == R.id.gps_satellite_sky_rl ) {
				skyLayout.setVisibility(View.GONE);
				numberLayout.setVisibility(View.VISIBLE);
				barLayout.setVisibility(View.VISIBLE);
			}else if(v.getId() == R.id.satellite_bar_fl) {
				numberLayout.setVisibility(View.GONE);
				barLayout.setVisibility(View.GONE);
				skyLayout.setVisibility(View.VISIBLE);
				
			}
		}
		
	}
	
	public GpsSatelliteFragment2() {
		Logger.info(GPS_TAG, "FragmentGpsSatelliteNew");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gps_satellite_new, container, false);
		
		// Uses the application context, so the created views and resource lookups are not tied to
		// the hosting activity.
		context = ShkApplication.getContext();
		gpsHelper = new GpsMonitor(context, this);
		// A Handler built with no Looper argument binds to the current thread, here the one
		// running onCreateView.
		handler = new SatelliteHandler();
		
		satelliteView = view.findViewById(R.id.gps_satellite_sky);
		skyLayout = view.findViewById(R.id.gps_satellite_sky_rl);
		numberLayout = view.findViewById(R.id.show_satellite_number_rl);
		barLayout = view.findViewById(R.id.satellite_bar_fl);
		connectedNumText = view.findViewById(R.id.satellite_connected_num);
		visibleNumText = view.findViewById(R.id.satellite_visible_num);
		
		statusText = view.findViewById(R.id.satellite_status);
		accuracyText = view.findViewById(R.id.satellite_accuracy);
		statusImage = view.findViewById(R.id.satellite_status_image);
		connectingGif = view.findViewById(R.id.satellite_status_connecting);
		
		// Needs gpsHelper and all status views bound first, since it may call showConnecting or
		// showUnconnected.
		setupViews();
		
		satelliteLayout = view.findViewById(R.id.satellite_ll);
		setupListLayout();
		
		readScreenWidth();
		
		// Started last because callbacks post to the handler, and the handler touches views that
		// must already be found.
		gpsHelper.startUpdates();
		return view;
	}
	
	@Override
    public void onDestroyView() {
       super.onDestroyView();
       // Ends GPS callbacks together with the view, so no new messages are posted for views being
       // torn down.
       gpsHelper.stopUpdates();
    }
	
	private void setupViews() {
		String unit = context.getResources().getString(R.string.satellite_unit);
		unitSuffix = " " + unit;
		
		// The bar and count views start visible; the sky view is shown only after the user taps
		// the bars.
		skyLayout.setVisibility(View.GONE);
		
		skyLayout.setOnClickListener(new ViewToggleListener());
		barLayout.setOnClickListener(new ViewToggleListener());
		
		visibleNumText.setText("0" + unitSuffix);
		connectedNumText.setText("0" + unitSuffix);
		
		String unconnect = context.getResources().getString(R.string.satellite_status_unconnect);
		statusText.setText(unconnect);
		accuracyText.setText("--");
		
		connectingGif.setMovieResource(R.raw.connecting);
		// The initial status depends only on whether GPS is switched on; a real fix later turns it
		// into connected via handleLocation.
		if(gpsHelper.isGpsEnabled()) {
			showConnecting();
		}else {
			showUnconnected();
		}
	}
	
	private void setupListLayout() {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Although named marginRight, the value is applied as the left margin of the bar row.
		int marginRight = DensityUtil.dpToPx(45);
		layoutParams.setMargins(marginRight, 0, 0, 0);
		satelliteLayout.setLayoutParams(layoutParams);
	}
	
	private void onUsedCountChanged(int usedCount) {
		boolean enabled = gpsHelper.isGpsEnabled();
		// With fewer than 4 satellites in the fix, a connected display falls back to connecting;
		// for example a drop from 5 to 3 satellites changes the status and clears the accuracy,
		// while an unconnected or connecting display is left alone.
		if (enabled && usedCount < 4 && status == SatelliteStatus.CONNECTED) {
			showConnecting();
			accuracyText.setText("--");
		}
	}
	
	private void updateCounts(int visibleCount, int fixedCount) {
		satelliteCount = fixedCount;
		visibleNumText.setText(visibleCount + unitSuffix);
		connectedNumText.setText(fixedCount + unitSuffix);
	}
	
	private void updateSatelliteList(ArrayList<GpsSatellite> satellites) {
		int count = satellites.size();
		
		// One params object is shared by every item, giving each bar column a 1 dp gap on its
		// left.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int marginLeft = DensityUtil.dpToPx(1);
        layoutParams.setMargins(marginLeft, 0, 0, 0);
        
		// The row is rebuilt from scratch on each update, so old bars never linger.
		satelliteLayout.removeAllViews();
		for (int i = 0; i < count; ++i) {
			GpsSatellite satellite = satellites.get(i);
			// Only satellites used in the fix get a column; visible-only satellites are counted
			// but not drawn here.
			if (satellite.usedInFix()) {
				RelativeLayout satelliteItem = new RelativeLayout(context);
				satelliteItem.setLayoutParams(layoutParams);
				
				addSatelliteViews(satelliteItem, satellite);
				satelliteLayout.addView(satelliteItem);
			}
		}
	}
    
    /**
     * Fills an item with fixed placeholder values instead of a real satellite.
     */
	private void addSatelliteItem(RelativeLayout satelliteItem, int index) {
		int prn = 56;
		if (index == 10) {
			prn = 207;
		}
		addPrnLabel(satelliteItem, prn);
		addSnrBar(satelliteItem, 50, prn);
		addSnrLabel(satelliteItem, 80);
	}
    
    private void addSatelliteViews(RelativeLayout satelliteItem, GpsSatellite satellite) {
		addPrnLabel(satelliteItem, satellite.getPrn());
		addSnrBar(satelliteItem, satellite.getSnr(), satellite.getPrn());
		addSnrLabel(satelliteItem, satellite.getSnr());
	}
	
    private void addPrnLabel(RelativeLayout satelliteItem, int prn) {
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int bottomMargin = DensityUtil.dpToPx(8.5f);
        params.setMargins(0, 0, 0, bottomMargin);
        
        TextView prnLabel = new TextView(context);
        // Ids 1 and 2 are reused in every item, which works because each item is its own
        // RelativeLayout and the ABOVE rules only resolve within it.
        prnLabel.setId(1);
        prnLabel.setLayoutParams(params);
        prnLabel.setText(String.valueOf(prn));
        prnLabel.setTextSize(getPrnTextSize(prn));
        prnLabel.setTextColor(context.getResources().getColor(R.color.white));
        prnLabel.setRotation(getPrnRotation(prn));
        
        satelliteItem.addView(prnLabel);
	}
    
    private void addSnrBar(RelativeLayout satelliteItem, float snr, int prn) {
    	// The gap under the bar grows with crowding so that rotated PRN labels beneath it have
    	// room.
    	float bottomMargin = getSnrBarMargin(prn);
    	RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
    	barParams.addRule(RelativeLayout.CENTER_HORIZONTAL);  
    	// placed above the PRN label (id 1)
    	barParams.addRule(RelativeLayout.ABOVE, 1);  
		barParams.setMargins(0, 0, 0, DensityUtil.dpToPx(bottomMargin)); 
		
		TextView snrBar = new TextView(context);
		snrBar.setId(2);
		snrBar.setLayoutParams(barParams);
		snrBar.setWidth(getBarWidth());
		// The SNR is truncated to an int before being mapped to a height.
		snrBar.setHeight(getBarHeight((int) snr));
		snrBar.setBackgroundColor(getSnrColor(snr));
		
		satelliteItem.addView(snrBar); 
	}
	
	private void addSnrLabel(RelativeLayout satelliteItem, float snr) {
    	RelativeLayout.LayoutParams dataParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
		dataParams.addRule(RelativeLayout.CENTER_HORIZONTAL); 
        // placed above the SNR bar (id 2)
        dataParams.addRule(RelativeLayout.ABOVE, 2);
		dataParams.setMargins(0, 0, 0, DensityUtil.dpToPx(6));
		
		TextView snrText = new TextView(context);
		snrText.setLayoutParams(dataParams);
		snrText.setText(String.valueOf((int) snr));
		snrText.setTextSize(getSnrTextSize());
		snrText.setTextColor(context.getResources().getColor(R.color.white));
		// The SNR value is passed where a PRN is expected, so this text turns 90 degrees at 17 or
		// more satellites, or at 13 or more when the SNR is 100 or above.
		snrText.setRotation(getPrnRotation((int)snr));
		
		satelliteItem.addView(snrText); 
	}
	
	private int getBarWidth() {
		int scaledWidth = DensityUtil.dpToPx(26);
		// Up to 9 satellites each bar is 26 dp; beyond that the screen width minus 105 dp is split
		// evenly, e.g. 1080 px wide at density 3 with 10 satellites gives (1080 - 315) / 10 = 76
		// px per bar.
		if (satelliteCount > 9) {
			int margins = DensityUtil.dpToPx(105);
			scaledWidth = (screenWidth - margins) / satelliteCount;
		}
		return scaledWidth;
	}
	
	private int getBarHeight(int snr) {
		float height = 0;
	    // Heights follow three linear bands in int arithmetic: 0 to 19 maps to 0 to 48 dp, 20 to
	    // 49 to 51 to 95 dp, and 50 to 99 to 97 to 143 dp; e.g. SNR 35 gives 15 * 46 / 30 + 51 =
	    // 74 dp, and a negative SNR leaves the height at 0.
	    if (snr > 99) { 
	    	snr = 99;
	    }
	    
	    if (snr >= 50) {
	        height = (snr - 50) * 46 / 49 + 97;
	    } else if (snr >= 20) {
	        height = (snr - 20) * 46 / 30 + 51;
	    } else if (snr >= 0) {
	        height = snr * 51 / 20;
	    }
	    
	    return DensityUtil.dpToPx(height);
	}
	
	private int getSnrColor(float snr) {
		int value = (int)snr;
		int color = R.color.satellite_bg_0;
		// Uses the same 20 and 50 thresholds as getBarHeight; a negative value keeps the
		// satellite_bg_0 color.
		if (value >= 50) {
			color = R.color.satellite_bg_5;
		} else if (value >= 20) {
			color = R.color.satellite_bg_3;
		} else if (value >= 0) {
			color = R.color.satellite_bg_1;
		}
		return context.getResources().getColor(color);
	}
	
	private float getSnrBarMargin(int prn) {
		// condition2 implies condition1, so it is tested first; e.g. with 14 satellites and PRN
		// 120 the margin is 11 dp, with 16 it is 12 dp, and a PRN below 100 stays at 10 dp until
		// 17 satellites.
		boolean condition1 = satelliteCount >= 13 && prn >= 100;
		boolean condition2 = satelliteCount >= 15 && prn >= 100;
		
		float marginBottom = 10;
		if (satelliteCount >= 23) {
			marginBottom = 23;
		} else if(satelliteCount >= 20) {
			marginBottom = 18;
		} else if (satelliteCount >= 19) {
			marginBottom = 17;
		} else if (satelliteCount >= 17) {
			marginBottom = 14;
		} else if (condition2) {
			marginBottom = 12;
		} else if (condition1) {
			marginBottom = 11;
		}
		return marginBottom;
	}
	
	private int getPrnTextSize(int prn) {
		boolean condition1 = satelliteCount >= 13 && prn >= 100;
		boolean condition2 = satelliteCount >= 15 && prn >= 100;
		
		int textSize = 11;
		if (satelliteCount >= 23) {
			// Text shrinks as satellites crowd the row, down to 1 sp at 23 or more; sizes are in
			// sp, the default unit of setTextSize(float).
			textSize = 1;
		} else if(satelliteCount >= 20) { 
			textSize = 5;  
		} else if (satelliteCount >= 19) {
			textSize = 6;
		} else if (satelliteCount >= 17) {
			textSize = 8;
		} else if (condition2) {
			textSize = 9;
		} else if (condition1) {
			textSize = 10;
		}
		return textSize;
	}
	
	private int getSnrTextSize() {
		int textSize = 17;
		if (satelliteCount >= 17) {
			// PRN 0 never meets the prn >= 100 tests, so this follows only the count ladder: 8 at
			// 17 to 18 satellites, 6 at 19, 5 at 20 to 22 and 1 at 23 or more.
			int prn = 0;
			textSize = getPrnTextSize(prn);
		} else if(satelliteCount >= 15) { 
			textSize = 11;  
		} else if (satelliteCount >= 12) {
			textSize = 13;
		}
		return textSize;
	}
	
	private float getPrnRotation(int prn) {
		boolean condition = satelliteCount >= 13 && prn >= 100;
		int result = 0;
		// Labels turn vertical when the row is crowded, which is when a three-digit PRN would not
		// fit across a narrow bar.
		if (condition || satelliteCount >= 17) {
		    result = 90;
		}
		return result;
	}
	
	private void readScreenWidth() {
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
        if (manager != null) {  
           // Width in raw pixels, the same unit that getBarWidth divides among the bars.
           screenWidth = manager.getDefaultDisplay().getWidth();
        }
	}
	
	private void updateSkyView(int visibleCount, int fixedCount, ArrayList<GpsSatellite> satellites) {
		// Guards against the sky view being absent from the inflated layout.
		if (satelliteView != null) {
			satelliteView.updateSatellites(visibleCount, fixedCount, satellites);
		}
	}

	@Override
	public void onLocationUpdated(Location location) {
		// Only forwards the location; the handler runs handleLocation on its own thread.
		Message message = new Message();
		message.what = 20003;
		message.obj = location;
		handler.sendMessage(message);
	}

	@Override
	public void onGpsEnabledChanged(boolean enabled) {
		if (!enabled) {
			// Disabling first posts zero counts with a null list, which resets both count texts
			// and clears the bar row, then posts the unconnected state; the handler processes them
			// in that order.
			Message m1 = new Message();
			m1.what = 20000;
			m1.arg1 = 0;
			m1.arg2 = 0;
			m1.obj = null;
			handler.sendMessage(m1);

			Message m2 = new Message();
			m2.what = 20002;
			handler.sendMessage(m2);
		} else {
			Message m3 = new Message();
			m3.what = 20001;
			handler.sendMessage(m3);
		}
	}
	
	private void showUnconnected() {
		status = SatelliteStatus.UNCONNECT;
		setLoadingVisible(false);
		// Each show method records the status first, because onUsedCountChanged decides from it.
		statusImage.setImageResource(R.drawable.unconnect);
		statusText.setText(context.getResources().getString(R.string.satellite_status_unconnect));
	}
	
	private void showConnected() {
		status = SatelliteStatus.CONNECTED;
		setLoadingVisible(false);
		statusImage.setImageResource(R.drawable.connected);
		statusText.setText(context.getResources().getString(R.string.satellite_status_connected));
	}
	
	private void showConnecting() {
		status = SatelliteStatus.CONNECTING;
		setLoadingVisible(true);
		statusText.setText(context.getResources().getString(R.string.satellite_status_connecting));
	}
	
	private void setLoadingVisible(boolean visible) {
		// The connecting animation and the static status image are never visible together.
		connectingGif.setVisibility(visible ? View.VISIBLE :View.GONE);
		statusImage.setVisibility(visible?View.GONE:View.VISIBLE);
	}
	
	private void showSatellites(int visibleCount, int fixedCount, ArrayList<GpsSatellite> satellites){
		// A null list comes from the GPS-disabled path; the bars are cleared but the sky view
		// keeps its last drawing.
		if (satellites != null) {
			updateSatelliteList(satellites);
			updateSkyView(visibleCount, fixedCount, satellites);
		} else {
			satelliteLayout.removeAllViews();
		}
		
	}

	@Override
	public void onGpsStatus(int status) {
		
	}

	@Override
	public void onSatellitesUpdated(int visibleCount, int fixedCount, ArrayList<GpsSatellite> satellites) {
		// arg1 carries the visible count and arg2 the fixed count; the list reference is posted as
		// is and read later on the handler's thread.
		Message message = new Message();
		message.what = 20000;
		message.arg1 = visibleCount;
		message.arg2 = fixedCount;
		message.obj = satellites;
		handler.sendMessage(message);		
	}

	
	
	private void handleLocation(Location location) {
		// Accuracy is in meters, truncated to an int; a value of 0 leaves the previous text
		// unchanged.
		int accuracy = (int)location.getAccuracy();
		if (accuracy != 0) {
			accuracyText.setText(String.valueOf(accuracy));
		}
		
		String lon =String.valueOf(location.getLongitude());
		String lat =String.valueOf(location.getLatitude());
		// A longitude or latitude of exactly zero, which String.valueOf renders as "0.0", is
		// treated as no fix and shown as unconnected.
		if (lon.equals("0.0") || lat.equals("0.0")) {
			showUnconnected();
			accuracyText.setText("--");
		} else {
			showConnected();
		}
	}
}

/*
 * Builds the app's four top-level pages and switches between them in one container.
 * attachFragments first creates three tabbed PagesFragment pagers (signal, speed, GPS) plus an
 * OptionFragment, then adds all four to the same container in a single transaction. showPage later
 * hides all four and shows the one matching a radio button id. attachFragments must run before
 * showPage, because the page fields stay null until createFragments fills them.
 */
package com.talletia.signal.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import com.talletia.signal.R;
import com.talletia.signal.log.Logger;

import java.util.ArrayList;

public class FragmentPagesManager {
	
	private static final String TAG = "FragmentPagesManager";
	
	private Context context;
	private FragmentManager fragmentManager;
	/**
	 * Holds the transaction most recently begun; each public method replaces it with a fresh one
	 * and commits it before returning, so none is reused across calls.
	 */
	private FragmentTransaction transaction;
	private int containerId;
	
	private SignalMobileFragment signalFragment;
	private SignalRoadFragment roadFragment;
	private SpeedTestFragment speedTestFragment;
	private SpeedHistoryFragment speedHistoryFragment;
	private SpeedRankingFragment speedRankingFragment;
	private GpsSatelliteFragment gpsSatelliteFragment;
	private GpsSatelliteFragment2 gpsSatelliteFragment2;
	private GpsCompassFragment gpsCompassFragment;
	private OptionFragment optionFragment;
	
	private PagesFragment signalPager;
	private PagesFragment speedPager;
	private PagesFragment gpsPager;
	
	/**
	 * Only stores its arguments; nothing is created or attached until attachFragments runs.
	 */
	public FragmentPagesManager(Context context,FragmentManager fragmentManager, int containerId) {
		this.context=context;
		this.fragmentManager=fragmentManager;
		this.containerId = containerId;
	}
	
	/**
	 * All four fragments go into the same containerId, so they are stacked on top of each other
	 * and visibility alone decides which one is seen, which is what showPage relies on.
	 */
	public void attachFragments() {
		createFragments();
		transaction = fragmentManager.beginTransaction();
		transaction.add(containerId, signalPager);
		transaction.add(containerId, speedPager);
		transaction.add(containerId, gpsPager);	
		transaction.add(containerId, optionFragment);
		transaction.commit();
	}
	
	private void createFragments() {
		createSignalPage();
		createSpeedPage();
		createGpsPage();
		optionFragment = new OptionFragment(context);
	}
	
	/**
	 * Titles and fragments are paired by list position, so the first title labels signalFragment
	 * and the second labels roadFragment; both lists must keep the same length and order.
	 */
	private void createSignalPage() {
		ArrayList<String> pageTitles=new ArrayList<String>();
		pageTitles.add(context.getResources().getString(R.string.signal_mobile_title));
		pageTitles.add(context.getResources().getString(R.string.signal_road_title));
		signalFragment = new SignalMobileFragment();
		roadFragment = new SignalRoadFragment();
		ArrayList<Fragment> fragments=new ArrayList<Fragment>();
		fragments.add(signalFragment);
		fragments.add(roadFragment);
		signalPager=new PagesFragment(pageTitles,fragments, R.id.view_pager_signal);
	}

	/**
	 * Three titles pair with three fragments in the same order: test, history, ranking.
	 */
	private void createSpeedPage() {
		ArrayList<String> pageTitles=new ArrayList<String>();
		pageTitles.add(context.getResources().getString(R.string.speed_test_title));
		pageTitles.add(context.getResources().getString(R.string.speed_history_title));
		pageTitles.add(context.getResources().getString(R.string.speed_ranking_title));
		speedTestFragment = new SpeedTestFragment(context);
		speedHistoryFragment = new SpeedHistoryFragment();
		speedRankingFragment = new SpeedRankingFragment();
		ArrayList<Fragment> fragments=new ArrayList<Fragment>();
		fragments.add(speedTestFragment);
		fragments.add(speedHistoryFragment);
		fragments.add(speedRankingFragment);
		speedPager=new PagesFragment(pageTitles,fragments,R.id.view_pager_speed);
	}
	
	private void createGpsPage() {
		ArrayList<String> pageTitles=new ArrayList<String>();
		pageTitles.add(context.getResources().getString(R.string.gps_satellite_title));
		pageTitles.add(context.getResources().getString(R.string.gps_compass_title));
		gpsSatelliteFragment = new GpsSatelliteFragment();
		gpsSatelliteFragment2 = new GpsSatelliteFragment2();
		gpsCompassFragment = new GpsCompassFragment(context);
		ArrayList<Fragment> fragments=new ArrayList<Fragment>();
		// Only gpsSatelliteFragment2 enters the pager, paired with the first title;
		// gpsSatelliteFragment is built above but held only in its field.
		fragments.add(gpsSatelliteFragment2);
		fragments.add(gpsCompassFragment);
		gpsPager=new PagesFragment(pageTitles,fragments,R.id.view_pager_gps);
	}
	
	/**
	 * Hides every page, then shows the one matching the radio button id, all in one transaction.
	 * For example, R.id.home_radio_button_gps leaves only gpsPager visible, while an id matching
	 * no case leaves all four pages hidden.
	 */
	public void showPage(int rid) {
	    Logger.info(TAG, "showFragment + id="+rid);
		transaction = fragmentManager.beginTransaction();
		transaction.hide(signalPager);
		transaction.hide(speedPager);
		transaction.hide(gpsPager);
		transaction.hide(optionFragment);
		switch (rid) {
		case R.id.home_radio_button_signal:
			transaction.show(signalPager);
			break;
		case R.id.home_radio_button_speed:
			transaction.show(speedPager);
			break;
		case R.id.home_radio_button_gps:
			transaction.show(gpsPager);
			break;
		case R.id.home_radio_button_option:
			transaction.show(optionFragment);
			break;
		default:
			break;
		}
		transaction.commit();
	}
}

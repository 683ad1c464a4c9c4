/*
 * Shows the speed ranking list: each onCreateView inflates the layout and attaches a newly built
 * SpeedRankingAdapter to the list view, with no other behaviour on this page.
 */
package com.talletia.signal.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talletia.signal.R;

public class SpeedRankingFragment extends Fragment {
	
	private static final String TAG = "FragmentSpeedRanking";

	private ListView rankingList;
	private SpeedRankingAdapter rankingAdapter;
	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_speed_ranking, container, false);
		rankingList=view.findViewById(R.id.speed_ranking);
		// A new adapter is created on every view creation, so a recreated view does not reuse the
		// previous one.
		rankingAdapter=new SpeedRankingAdapter();
		rankingList.setAdapter(rankingAdapter);
		return view;
	}


}

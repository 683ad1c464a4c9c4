/*
 * Lists saved speed test records through SpeedHistoryAdapter and shows an empty-state text when
 * there are none. A DataSetObserver on the adapter and onResume both call updateEmptyView, so the
 * empty text follows the record count. Tapping a row passes that record, as a Serializable under
 * the key "speedHistory", to SpeedHistoryDetails. onDestroyView releases the adapter.
 */
package com.talletia.signal.activity;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talletia.signal.R;
import com.talletia.signal.db.SpeedHistoryContract;
import com.talletia.signal.log.Logger;
import com.talletia.signal.util.ShkApplication;
import com.talletia.signal.util.SignalRecord;

public class SpeedHistoryFragment extends Fragment {

	private static final String TAG = "MeasureSpeedHistory";
	
	private ListView historyList;
	private Context appContext;
	private TextView emptyView;
	private SpeedHistoryAdapter historyAdapter;

	public SpeedHistoryFragment() {
		Logger.info(TAG, "FragmentSpeedHistory");
		// The application instance is taken in the constructor and later used to build the details
		// Intent.
		appContext = ShkApplication.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_speed_history, container,
		                             false);

		emptyView = view.findViewById(R.id.speed_history_no);
		historyList = view.findViewById(R.id.speed_history_listview);
		historyList.setOnItemClickListener(new HistoryItemClickListener());
		historyAdapter = new SpeedHistoryAdapter();
		historyList.setAdapter(historyAdapter);
		// Registered after setAdapter and followed by an immediate updateEmptyView, so the empty
		// text is correct right away and after each data change.
		historyAdapter.registerDataSetObserver(new AdapterChangeObserver());
		updateEmptyView();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		historyAdapter.release();
	}

	private class AdapterChangeObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			updateEmptyView();
		}
	}

	/**
	 * Uses historyAdapter and emptyView from onCreateView, so it must not run before the view
	 * exists.
	 */
	private void updateEmptyView() {
		if (historyAdapter.getRecords().size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	private class HistoryItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes getRecords directly, which assumes the list rows match that list
			// one to one and in the same order.
			SignalRecord record = historyAdapter.getRecords().get(position);
			Intent intent = new Intent();
			intent.setClass(appContext, SpeedHistoryDetails.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("speedHistory", record);
			intent.putExtras(bundle);
			startActivity(intent);
		}

	}

	/**
	 * Deletes through the content resolver on CONTENT_URI, passing no selection and no arguments.
	 */
	private void clearHistory() {
		ContentResolver resolver = ShkApplication.getInstance().getContentResolver();
		resolver.delete(SpeedHistoryContract.SpeedHistoryColumns.CONTENT_URI, null, null);
	}

	/**
	 * Inserts one record with fixed text values; type is Math.round(Math.random()), so it is 0 or
	 * 1 at random.
	 */
	private void insertSampleRecord() {
		ContentValues values = new ContentValues();
		values.put("date", "2015/06/23");
		values.put("time", "16:18:43");
		values.put("type", Long.valueOf(Math.round(Math.random())));
		values.put("pingTime", "3.15ms");
		values.put("download", "1022.37Mb/s");
		values.put("upload", "23.68Mb/s");
		ContentResolver resolver = ShkApplication.getInstance().getContentResolver();
		resolver.insert(SpeedHistoryContract.SpeedHistoryColumns.CONTENT_URI, values);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateEmptyView();
	}

}

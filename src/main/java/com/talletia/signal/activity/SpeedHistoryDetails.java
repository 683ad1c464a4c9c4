/*
 * Shows one saved speed measurement, passed as a serialized SignalRecord under the intent extra
 * "speedHistory", by filling in its ranking, network, speed, device, location, time and a speed
 * icon. The user can share the record, edit its remark through a dialog that writes the row via
 * the content resolver, or delete the row; the activity finishes when the delete succeeds.
 * MobclickAgent is told of every resume and pause. The record must be present, because initViews
 * and every bind method read it directly.
 */
package com.talletia.signal.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.signal.R;
import com.umeng.analytics.MobclickAgent;
import com.talletia.signal.db.SpeedHistoryContract;
import com.talletia.signal.util.ShareHelper;
import com.talletia.signal.util.ShkApplication;
import com.talletia.signal.util.SignalRecord;

public class SpeedHistoryDetails extends FragmentActivity {
	private static final String TAG = "SpeedHistoryDetails";
	private Context context = null;

	private SignalRecord speedHistory = null;

	private TextView rankingNumberView = null;
	private TextView rankingRateView = null;

	private TextView netTypeView = null;
	private TextView downloadSpeedView = null;
	private TextView downloadSpeedUnitView = null;

	private TextView deviceView = null;
	private TextView timeView = null;
	private TextView locationView = null;

	private ImageView typeImage = null;

	TextView remarkView = null;

	private Button shareButton = null;
	private Button deleteButton = null;

	private ShareHelper shareHelper = null;

	/**
	 * Runs before onCreate, so strings and the content resolver come from the application context
	 * held by ShkApplication rather than from this activity.
	 */
	public SpeedHistoryDetails() {
		context = ShkApplication.getContext();
		shareHelper = new ShareHelper(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getActionBar exists only from API 11; the up arrow it enables is handled in
		// onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= 11) {
			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
		setContentView(R.layout.speed_history_details_activity);

		Intent intent = getIntent();
		speedHistory = (SignalRecord) intent.getSerializableExtra("speedHistory");

		// Registration comes before shareMeasurement, and both run before any share button click
		// can open the board.
		shareHelper.registerWechat();
		shareHelper.shareMeasurement(speedHistory);

		// initViews runs first because bindRecord writes into the views it finds, and initViews
		// itself reads speedHistory for the remark, so the record must already be loaded.
		initViews();
		bindRecord(speedHistory);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initViews() {
		rankingNumberView = this.findViewById(R.id.measure_speed_ranking_number);
		rankingRateView = this.findViewById(R.id.measure_speed_ranking_rate);

		netTypeView = this.findViewById(R.id.measure_speed_net_type);
		downloadSpeedView = this.findViewById(R.id.measure_speed_download_speed);
		downloadSpeedUnitView = this.findViewById(R.id.measure_speed_download_speed_unit);

		deviceView = this.findViewById(R.id.measure_speed_device);
		timeView = this.findViewById(R.id.measure_speed_time);
		locationView = this.findViewById(R.id.measure_speed_location);

		typeImage = this.findViewById(R.id.measure_speed_type_image);

		shareButton = this.findViewById(R.id.measure_history_test_share_button);
		shareButton.setOnClickListener(new ShareClickListener());
		
		deleteButton = this.findViewById(R.id.measure_history_test_delete_button);
		deleteButton.setOnClickListener(new DeleteClickListener());

		remarkView = this.findViewById(R.id.measure_history_test_remark_value);
		remarkView.setText(speedHistory.getRemark());
		remarkView.setOnClickListener(new RemarkClickListener(this));
	}

	/**
	 * Updates only the remark column of the row whose _id matches the record; neither speedHistory
	 * nor remarkView is changed here.
	 */
	void saveRemark(String remark) {
		ContentValues values = new ContentValues();
		values.put("remark", remark);
		context.getContentResolver().update(SpeedHistoryContract.SpeedHistoryColumns.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(speedHistory.getId())});
	}

	private void bindRecord(SignalRecord record) {

		bindRanking(record);

		bindNetType(record);

		bindDeviceLocationTime(record);

		bindSpeedIcon(record);
	}

	private void bindRanking(SignalRecord record) {
		String ranking = record.getRanking();
		// A record with no ranking shows fixed placeholders instead of formatting the ranking
		// string.
		if (ranking == null) {
			rankingNumberView.setText("N");
			rankingRateView.setText("0.0%");
		} else {
			String measure_speed_detail_ranking_number = context.getString(R.string.measure_speed_detail_ranking_number);
			rankingNumberView.setText(String.format(measure_speed_detail_ranking_number, ranking));
			rankingRateView.setText(record.getRate());
		}
	}

	private void bindNetType(SignalRecord record) {
		String netTypeText = "";
		// The wifi test ignores case; any other network type is shown as the operator and the type
		// joined with no separator.
		if (record.getNetworkType().equalsIgnoreCase("wifi")) {
			netTypeText = "Wifi";
		} else {
			netTypeText = record.getOperator() + record.getNetworkType();
		}

		String measure_speed_detail_net_type = context.getString(R.string.measure_speed_detail_net_type);
		netTypeView.setText(measure_speed_detail_net_type + netTypeText);

		String downloadSpeed = record.getDownloadSpeed();

		// Keeps one digit after the decimal point as the number and the rest as the unit:
		// "12.3Mbps" splits into "12.3" and "Mbps". Without a point, indexOf returns -1 and the
		// split falls after the first character.
		int pointIndex = downloadSpeed.indexOf(".");

		String downloadSpeedNumber = downloadSpeed.substring(0, pointIndex + 2);
		String downloadSpeedUnit = downloadSpeed.substring(pointIndex + 2);

		downloadSpeedView.setText(downloadSpeedNumber);
		downloadSpeedUnitView.setText(downloadSpeedUnit);
	}

	private void bindDeviceLocationTime(SignalRecord record) {
		String measure_speed_detail_ranking_device = context.getString(R.string.measure_speed_detail_ranking_device);
		deviceView.setText(String.format(measure_speed_detail_ranking_device, record.getDevice()));

		String measure_speed_detail_ranking_location = context.getString(R.string.measure_speed_detail_ranking_location);
		locationView.setText(String.format(measure_speed_detail_ranking_location, record.getLocation()));

		String measure_speed_detail_ranking_time = context.getString(R.string.measure_speed_detail_ranking_time);
		// The date part has '/' turned into '-'; the time part is the first 8 characters of the
		// time, which must be at least that long.
		String dateString = record.getDate().replace('/', '-');
		String timeString = record.getTime().substring(0, 8);
		timeView.setText(String.format(measure_speed_detail_ranking_time, dateString + " " + timeString));
	}

	private void bindSpeedIcon(SignalRecord record) {
		String downloadSpeed = record.getDownloadSpeed();

		int pointIndex = downloadSpeed.indexOf(".");
		// Parsed the same way as in bindNetType, so the string must yield a number there.
		float downloadSpeedNumber = Float.valueOf(downloadSpeed.substring(0, pointIndex + 2));

		// A Kbps speed always gets the bicycle, as does anything up to 2.0: "850.0Kbps" and
		// "2.0Mbps" give the bicycle, "5.5Mbps" and "10.0Mbps" the car, and "10.1Mbps" the rocket.
		if (downloadSpeed.contains("Kbps") || downloadSpeedNumber <= 2.0f) {
			typeImage.setImageResource(R.drawable.bicycle);
		} else if (downloadSpeedNumber > 10.0f) {
			typeImage.setImageResource(R.drawable.rocket);
		} else if (downloadSpeedNumber > 2.0f) {
			typeImage.setImageResource(R.drawable.car);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar up arrow simply closes this screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private class ShareClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			shareHelper.openShareBoard();
		}	
	}
	
	/**
	 * Opens the remark dialog; its OK button runs RenameClickListener.
	 */
	static class RemarkClickListener implements OnClickListener {
		/**
		 * The activity is held explicitly because this nested class is static; it is used to
		 * inflate the dialog and to read the current remark.
		 */
		final SpeedHistoryDetails details;

		RemarkClickListener(SpeedHistoryDetails details) {
			this.details = details;
		}

		@Override
		public void onClick(View v) {
			View content = LayoutInflater.from(details).inflate(R.layout.history_detail_remark, null);
			EditText input = content.findViewById(R.id.measure_history_test_remark_content);
			// The dialog opens prefilled with the remark currently on screen.
			input.setText(details.remarkView.getText());
			new AlertDialog.Builder(details)
					.setTitle(R.string.measure_speed_detail_dialog_remark)
					.setView(content)
					.setPositiveButton(android.R.string.ok, new RenameClickListener(this, input))
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		}
	}

	private class DeleteClickListener implements OnClickListener {
		/**
		 * Holds the row count from the most recent delete attempt.
		 */
		int result = 0;
		
		@Override
		public void onClick(View v) {
			ContentResolver contentResolver = context.getContentResolver();
			result = contentResolver.delete(SpeedHistoryContract.SpeedHistoryColumns.CONTENT_URI, "_id=?", new String[]{String.valueOf(speedHistory.getId())});
			
			// Finishes only when exactly one row was deleted; any other count, including 0, shows
			// the error toast and keeps the screen open.
			if (result == 1) {
				finish();
			} else {
				String error = context.getString(R.string.measure_speed_detail_delete_error);
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			} 
		}	
	}

}

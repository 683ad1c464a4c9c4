package com.talletia.signal.activity;

import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.signal.R;
import com.talletia.signal.db.SpeedHistoryContract;
import com.talletia.signal.util.ShkApplication;
import com.talletia.signal.util.SignalRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the speed history rows from the content provider, highest _id first. It reloads itself
 * whenever the provider reports a change under CONTENT_URI.
 */
public class SpeedHistoryAdapter extends BaseAdapter {
    private Context context = null;
    private LayoutInflater inflater = null;
    private List<SignalRecord> records = null;
    private HistoryObserver historyObserver = null;
    private static final String TAG = "SpeedHistoryAdapter";

    public SpeedHistoryAdapter() {
        super();

        this.context = ShkApplication.getContext();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.records = this.loadRecords();
        // new Handler() binds to the constructing thread, which must have a Looper. onChange, and
        // so reload and notifyDataSetChanged, run on that thread. Passing true also reacts to
        // changes on URIs below CONTENT_URI. release() unregisters it.
        this.historyObserver = new HistoryObserver(new Handler());
        this.context.getContentResolver().registerContentObserver(SpeedHistoryContract.SpeedHistoryColumns.CONTENT_URI, true,
            this.historyObserver);
    }

    /**
     * Stops reloading on provider changes; called when the list's view is destroyed.
     */
    public void release() {
        this.context.getContentResolver().unregisterContentObserver(this.historyObserver);
    }

    /**
     * Reload speed history records and refresh the view.
     */
    public void reload() {
        // The list is replaced, not changed in place, so a list obtained earlier from getRecords
        // keeps the old rows.
        this.records = this.loadRecords();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.records.size();
    }

    @Override
    public Object getItem(int position) {
         return this.records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id does not stay with its record across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SignalRecord rr = null;
        HistoryViewHolder viewHolder = null;
        String strTime = "";

        rr = this.records.get(position);

        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.speed_history_item, null);
            viewHolder = new HistoryViewHolder();
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.speed_history_date);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.speed_history_time);
            viewHolder.networkTypeView = (ImageView) convertView.findViewById(R.id.speed_history_network_type);
            viewHolder.downloadView = (TextView) convertView.findViewById(R.id.speed_history_download);
            viewHolder.detailView = (ImageView) convertView.findViewById(R.id.speed_history_detail);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HistoryViewHolder) convertView.getTag();
        }

        viewHolder.dateView.setText(rr.getDate());

        // Keeps the first 8 characters of the time value. A shorter value throws
        // StringIndexOutOfBoundsException.
        strTime = rr.getTime().substring(0, 8);
        viewHolder.timeView.setText(strTime);

        viewHolder.downloadView.setText(String.valueOf(rr.getDownloadSpeed()));

        // Any type other than "wifi", in any letter case, gets the mobile icon. A null type throws
        // NullPointerException.
        if(rr.getNetworkType().equalsIgnoreCase("wifi")) {
            viewHolder.networkTypeView.setImageResource(R.drawable.speed_history_wifi);
        } else {
            viewHolder.networkTypeView.setImageResource(R.drawable.speed_history_mobile);
        }

        return convertView;
    }

    /**
     * Rounds to the nearest pixel. At density 1.5, 11dp gives 16.5 + 0.5 = 17px.
     */
    public int dpToPx(float dp) {
        Resources r = context.getResources();
        return (int)(r.getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Query database to load speed history records.
     * @return List of all records.
     */
    private List<SignalRecord> loadRecords() {
        List<SignalRecord> retList = new ArrayList<SignalRecord>();
        SignalRecord rr = null;
        // Sorted by _id descending, so position 0 is the highest _id.
        Cursor cursor = this.context.getContentResolver().query(
            SpeedHistoryContract.SpeedHistoryColumns.CONTENT_URI, null, null, null, "_id desc");

        // A null cursor yields an empty list instead of an error.
        if(cursor != null) {
            while(cursor.moveToNext()) {
                rr = new SignalRecord();
                rr.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                rr.setNetworkType(cursor.getString(cursor.getColumnIndex("type")));
                rr.setDate(cursor.getString(cursor.getColumnIndex("date")));
                rr.setDevice(cursor.getString(cursor.getColumnIndex("device")));
                rr.setTime(cursor.getString(cursor.getColumnIndex("time")));
                rr.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                rr.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
                rr.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
                rr.setOperator(cursor.getString(cursor.getColumnIndex("operator")));
                rr.setProvince(cursor.getString(cursor.getColumnIndex("networktype")));
                rr.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
                rr.setRanking(cursor.getString(cursor.getColumnIndex("ranking")));
                rr.setRate(cursor.getString(cursor.getColumnIndex("rate")));
                rr.setShareUrl(cursor.getString(cursor.getColumnIndex("url")));
                rr.setPingTime(cursor.getString(cursor.getColumnIndex("pingTime")));
                rr.setDownloadSpeed(cursor.getString(cursor.getColumnIndex("download")));
                rr.setUpload(cursor.getString(cursor.getColumnIndex("upload")));
                retList.add(rr);
            }
            cursor.close();
        }

        return retList;
    }

    public List<SignalRecord> getRecords() {
        return this.records;
    }

    /**
     * Reloads the records when the speed history data changes.
     */
    private class HistoryObserver extends ContentObserver {

        public HistoryObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    }

    /**
     * Speed history item ViewHolder.
     */
    class HistoryViewHolder {
        TextView dateView;
        TextView timeView;
        ImageView networkTypeView;
        TextView downloadView;
        ImageView detailView;
    }
}

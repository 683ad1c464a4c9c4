/*
 * Shows past speed tests read from the speed history content provider, newest first. The
 * constructor loads every row into SignalRecord objects and registers a content observer. Any
 * change under the provider's URI then calls reload, which queries again and calls
 * notifyDataSetChanged so the list redraws. getView binds one record per row and reuses inflated
 * rows through a view holder kept in the row's tag. getCount, getItem, getView and getRecords all
 * read the one records list, which reload replaces as a whole; release stops the observer.
 */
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
        // The first load runs synchronously here, so the constructor makes a provider query on the
        // calling thread.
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
        this.records = this.loadRecords();
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // loadRecords never returns null, so an empty table gives 0 rows here rather than an
        // exception.
        return this.records.size();
    }

    @Override
    public Object getItem(int position) {
         return this.records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so an item's id changes when a reload puts a newer record above
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SignalRecord record = null;
        HistoryViewHolder viewHolder = null;
        String strTime = "";

        record = this.records.get(position);

        if(convertView == null) {
            // The row is inflated without a parent, so no parent layout params are applied. The
            // holder stored in the tag lets recycled rows skip the findViewById lookups.
            convertView = this.inflater.inflate(R.layout.speed_history_item, null);
            viewHolder = new HistoryViewHolder();
            viewHolder.dateView = convertView.findViewById(R.id.speed_history_date);
            viewHolder.timeView = convertView.findViewById(R.id.speed_history_time);
            viewHolder.networkTypeView = convertView.findViewById(R.id.speed_history_network_type);
            viewHolder.downloadView = convertView.findViewById(R.id.speed_history_download);
            viewHolder.detailView = convertView.findViewById(R.id.speed_history_detail);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HistoryViewHolder) convertView.getTag();
        }

        viewHolder.dateView.setText(record.getDate());

        // Keeps the first eight characters of the stored time, so the stored value needs at least
        // eight characters or substring throws.
        strTime = record.getTime().substring(0, 8);
        viewHolder.timeView.setText(strTime);

        viewHolder.downloadView.setText(String.valueOf(record.getDownloadSpeed()));

        // Only a type equal to wifi, ignoring case, gets the wifi icon; every other value gets the
        // mobile icon.
        if(record.getNetworkType().equalsIgnoreCase("wifi")) {
            viewHolder.networkTypeView.setImageResource(R.drawable.speed_history_wifi);
        } else {
            viewHolder.networkTypeView.setImageResource(R.drawable.speed_history_mobile);
        }

        return convertView;
    }

    /**
     * Adds 0.5 before the int cast truncates, which rounds to the nearest pixel. At density 1.5, 3
     * dp gives 4.5 + 0.5 = 5 px; at density 2, 10.3 dp gives 21.1, cast to 21.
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
        SignalRecord record = null;
        // A null projection returns every column, and sorting by _id descending puts the newest
        // test in row 0 of the list.
        Cursor cursor = this.context.getContentResolver().query(
            SpeedHistoryContract.SpeedHistoryColumns.CONTENT_URI, null, null, null, "_id desc");

        // A null cursor leaves the list empty, so records is never null after a load.
        if(cursor != null) {
            while(cursor.moveToNext()) {
                record = new SignalRecord();
                record.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                record.setNetworkType(cursor.getString(cursor.getColumnIndex("type")));
                record.setDate(cursor.getString(cursor.getColumnIndex("date")));
                record.setDevice(cursor.getString(cursor.getColumnIndex("device")));
                record.setTime(cursor.getString(cursor.getColumnIndex("time")));
                record.setLocation(cursor.getString(cursor.getColumnIndex("location")));
                record.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
                record.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
                record.setOperator(cursor.getString(cursor.getColumnIndex("operator")));
                // The networktype column is stored through setProvince, while the type column read
                // above is the one getView checks for wifi.
                record.setProvince(cursor.getString(cursor.getColumnIndex("networktype")));
                record.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
                record.setRanking(cursor.getString(cursor.getColumnIndex("ranking")));
                record.setRate(cursor.getString(cursor.getColumnIndex("rate")));
                record.setShareUrl(cursor.getString(cursor.getColumnIndex("url")));
                record.setPingTime(cursor.getString(cursor.getColumnIndex("pingTime")));
                record.setDownloadSpeed(cursor.getString(cursor.getColumnIndex("download")));
                record.setUpload(cursor.getString(cursor.getColumnIndex("upload")));
                retList.add(record);
            }
            cursor.close();
        }

        return retList;
    }

    /**
     * Returns the adapter's own list, not a copy. A later reload assigns a new list, so a caller
     * holding this one keeps the old records.
     */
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
            // selfChange is ignored, so every notification costs one full query and one redraw.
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

/*
 * Builds a speed ranking list from two server requests started in the constructor. One asks for
 * the top TOP_COUNT entries; the other, sent only when local history exists, asks where the latest
 * local test ranks. Each callback stores its part in shared fields. Whichever response arrives
 * second joins topNData and specialList into rankingList and calls notifyDataSetChanged, so the
 * list shows the top entries followed by the user's own entry and the entries after it. Without a
 * successful top-N response rankingList stays null and the list stays empty; bindRow fills each
 * row from its JSON fields.
 */
package com.talletia.signal.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.signal.R;
import com.talletia.signal.net.HttpCallback;
import com.talletia.signal.net.NetRequest;
import com.talletia.signal.db.SpeedHistoryContract;
import com.talletia.signal.log.Logger;
import com.talletia.signal.util.ShkApplication;
import com.talletia.signal.util.SignalRecord;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedRankingAdapter extends BaseAdapter {
    private static final String TAG = "SpeedRankingAdapter";

    private Context context = null;
    private LayoutInflater inflater = null;
    private NetRequest request = null;
    /**
     * getCount and bindRow read only rankingList; it stays null, and the list empty, until a top-N
     * response succeeds.
     */
    private JSONArray rankingList = null;
    private JSONArray topNData = null;
    private JSONArray specialList = null;
    private JSONArray bottomList = null;
    private JSONArray frontList = null;
    /**
     * Holds at most the single latest history record, and both the ranking request and
     * buildSelfEntry read element 0.
     */
    private List<SignalRecord> localRecords = null;

    /**
     * TOP_COUNT is both the number of top entries requested and the first position after the top
     * block. numF and numB give how many entries before and after the user's own rank the ranking
     * request asks for.
     */
    private static final long TOP_COUNT = 10;
    private static final long numF = 0;
    private static final long numB = 1;

    public SpeedRankingAdapter() {
        super();

        this.context = ShkApplication.getContext();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both requests start at once, and the adapter reports zero rows until a response fills
        // rankingList.
        this.loadData();
    }

    @Override
    public int getCount() {
        return this.rankingList == null ? 0 : this.rankingList.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RankingViewHolder viewHolder = null;

        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.speed_ranking_item_main, null);
            viewHolder = new RankingViewHolder();
            viewHolder.rankImage = convertView.findViewById(R.id.measure_speed_ranking_num_image);
            viewHolder.rankText = convertView.findViewById(R.id.measure_speed_ranking_num_text);
            viewHolder.downloadIcon = convertView.findViewById(R.id.measure_speed_ranking_download_image);
            viewHolder.downloadText = convertView.findViewById(R.id.measure_speed_ranking_download_value);
            viewHolder.deviceIcon = convertView.findViewById(R.id.measure_speed_ranking_device_image);
            viewHolder.deviceText = convertView.findViewById(R.id.measure_speed_ranking_device_value);
            viewHolder.networkIcon = convertView.findViewById(R.id.measure_speed_ranking_network_image);
            viewHolder.networkText = convertView.findViewById(R.id.measure_speed_ranking_network_value);
            viewHolder.timeText = convertView.findViewById(R.id.measure_speed_ranking_time);
            viewHolder.locationText = convertView.findViewById(R.id.measure_speed_ranking_location);
            viewHolder.selfIcon = convertView.findViewById(R.id.speed_ranking_myself);
            viewHolder.dividerText = convertView.findViewById(R.id.speed_ranking_dividor);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RankingViewHolder) convertView.getTag();
        }

        // All field binding happens in bindRow; the holder lookups above run once per inflated
        // row.
        this.bindRow(convertView, viewHolder, position);
        return convertView;
    }

    private void loadData() {
        this.requestSpecialRanking();
        this.requestTopN();
    }

    private void requestSpecialRanking() {
        this.localRecords = queryLocalRecords();

        // With no local record there is no speed to rank, so no request is sent and specialList
        // stays null. The top-N callback then shows the top list alone.
        if(this.localRecords.size() != 0) {
            SpecialRankingCallback rankingCallback =
                new SpecialRankingCallback();
            JSONObject postBody = new JSONObject();

            try {
                // "ws" is the measured speed in kbps, the originalSpeed column.
                postBody.put("ws", this.localRecords.get(0).getOriginalSpeed());
                postBody.put("wllx", "all");
                // With these values the server is asked for no entries ahead of the user's rank
                // and one behind it.
                postBody.put("numF", numF);
                postBody.put("numB", numB);
                // The date column has '/' turned into '-' and is joined to
                // the time column with a single space.
                String strDate = this.localRecords.get(0).getDate();
                strDate = strDate.replace("/", "-");
                String strTime = this.localRecords.get(0).getTime();
                postBody.put("time", strDate + " " + strTime);

                Logger.info(TAG, "Get special speed ranking:" + postBody.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // request is replaced by requestTopN right after this. Each call carries its own
            // callback, so the two responses are handled independently.
            this.request = new NetRequest();
            this.request.postSpecial(postBody, rankingCallback);
        }
    }

    private void requestTopN() {
        TopNRankingCallback rankingCallback =
            new TopNRankingCallback();
        JSONObject postBody = new JSONObject();

        try {
            // Asks for TOP_COUNT entries starting at index 0.
            postBody.put("index", 0);
            postBody.put("count", TOP_COUNT);
            postBody.put("wllx", "all");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.request = new NetRequest();
        this.request.postTopN(postBody, rankingCallback);
    }

    /**
     * Query the speed history record with the highest id, the latest one.
     * 
     * @return List of records.
     */
    private List<SignalRecord> queryLocalRecords() {
        List<SignalRecord> retList = new ArrayList<SignalRecord>();
        SignalRecord record = null;
        ContentResolver resolver = this.context.getContentResolver();

        Cursor cursor = resolver.query(
                        SpeedHistoryContract.SpeedHistoryColumns.CONTENT_URI, null,
                        null, null, "_id desc");

        // The first row holds the highest _id; an empty table gives 0, which no row matches.
        long latestId = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("_id")) : 0;
        cursor.close();
        // Queries again, filtered to the single id found above, so the list normally holds one
        // record.
        Cursor recordCursor = resolver.query(
                        SpeedHistoryContract.SpeedHistoryColumns.CONTENT_URI, null,
                        "_id=?", new String[] {String.valueOf(latestId)}, "_id desc");
        if(recordCursor != null) {
            while(recordCursor.moveToNext()) {
                record = new SignalRecord();
                record.setId(recordCursor.getInt(recordCursor.getColumnIndex("_id")));
                record.setNetworkType(recordCursor.getString(recordCursor.getColumnIndex("type")));
                record.setDate(recordCursor.getString(recordCursor.getColumnIndex("date")));
                record.setDevice(recordCursor.getString(recordCursor.getColumnIndex("device")));
                record.setTime(recordCursor.getString(recordCursor.getColumnIndex("time")));
                record.setLocation(recordCursor.getString(recordCursor.getColumnIndex("location")));
                record.setLatitude(recordCursor.getString(recordCursor.getColumnIndex("latitude")));
                record.setLongitude(recordCursor.getString(recordCursor.getColumnIndex("longitude")));
                record.setOperator(recordCursor.getString(recordCursor.getColumnIndex("operator")));
                record.setProvince(recordCursor.getString(recordCursor.getColumnIndex("networktype")));
                record.setRemark(recordCursor.getString(recordCursor.getColumnIndex("remark")));
                record.setPingTime(recordCursor.getString(recordCursor.getColumnIndex("pingTime")));
                record.setDownloadSpeed(recordCursor.getString(recordCursor.getColumnIndex("download")));
                // This reads originalSpeed, which requestSpecialRanking sends as ws and
                // buildSelfEntry converts to a double.
                record.setOriginalSpeed(recordCursor.getString(recordCursor.getColumnIndex("originalSpeed")));
                record.setUpload(recordCursor.getString(recordCursor.getColumnIndex("upload")));
                retList.add(record);
            }
            recordCursor.close();
        }

        return retList;
    }

    /**
     * Joins two arrays by writing every element, cast to JSONObject, into one comma-separated
     * string and parsing it back, with arr1's elements first. Any exception inside is caught and
     * null is returned. Example: 10 objects and 2 objects give the text "[o1,…,o10,p1,p2]", which
     * parses to a 12-element array.
     */
    public static JSONArray mergeArrays(JSONArray arr1, JSONArray arr2) {
        JSONArray mergerArray = null;
        StringBuffer sb = new StringBuffer();

        try {
            int len1 = arr1.length();
            for (int i = 0; i < len1; i++) {
                JSONObject obj = (JSONObject) arr1.get(i);
                if (i != len1 - 1) {
                    sb.append(obj.toString()).append(",");
                } else {
                    sb.append(obj.toString());
                }
            }
            int len2 = arr2.length();
            // The separating comma is added only when arr2 has elements, so an empty arr2 leaves
            // arr1's contents as they were.
            if (len2 > 0) {
                sb.append(",");
            }
            for (int i = 0; i < len2; i++) {
                JSONObject obj = (JSONObject) arr2.get(i);
                if (i != len2 - 1) {
                    sb.append(obj.toString()).append(",");
                } else {
                    sb.append(obj.toString());
                }
            }
            sb.insert(0, "[").append("]");
            mergerArray = new JSONArray(sb.toString());
        } catch (Exception e) {
        }
        return mergerArray;
    }

    /**
     * Sets the rank text first and then reads it back, so the trophy images for ranks 1 to 3
     * follow the text just written, not the position. Each field and visibility is set again on
     * every call, because recycled rows keep the state of the row they showed before.
     */
    private void bindRow(View convertView, RankingViewHolder viewHolder, int position) {
        double speed = 0;
        String strSpeed = "";

        if (this.rankingList != null) {
            try {
                viewHolder.rankImage.setVisibility(View.GONE);
                viewHolder.rankText.setVisibility(View.VISIBLE);
                viewHolder.rankText.setText(String.valueOf(position+1));
                /* 如果序号大于TOP_COUNT则为自己的独立排名 */
                if (position > (TOP_COUNT - 1)) {
                    // From position TOP_COUNT on, rows come from the ranking response, so the
                    // number shown is the server's sort value. A user ranked 57 sees 57 there, not
                    // 11.
                    viewHolder.rankText.setText(String.valueOf(this.rankingList.getJSONObject(position).getInt("sort")));
                }

                // Position TOP_COUNT is the user's own entry when the top response has exactly
                // TOP_COUNT entries, because numF is 0. That row gets the divider, the self icon
                // and the highlight colour.
                if (position == TOP_COUNT) {
                    viewHolder.dividerText.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.dividerText.setVisibility(View.GONE);
                }
                if (position == TOP_COUNT) {
                    viewHolder.selfIcon.setVisibility(View.VISIBLE);
                    convertView.setBackgroundColor(this.context
                        .getResources().getColor(R.color.speed_ranking_myself));
                } else {
                    viewHolder.selfIcon.setVisibility(View.GONE);
                    convertView.setBackgroundColor(this.context
                        .getResources().getColor(R.color.speed_ranking_other));
                }

                /*  前三名图片标识 */
                if (viewHolder.rankText.getText().toString().equalsIgnoreCase("1")) {
                    // A self row whose sort is 1, 2 or 3 also gets a trophy image, since the check
                    // reads the displayed text.
                    viewHolder.rankImage.setVisibility(View.VISIBLE);
                    viewHolder.rankImage.setImageResource(R.drawable.top_1);
                    viewHolder.rankText.setVisibility(View.GONE);
                } else if (viewHolder.rankText.getText().toString().equalsIgnoreCase("2")) {
                    viewHolder.rankImage.setVisibility(View.VISIBLE);
                    viewHolder.rankImage.setImageResource(R.drawable.top_2);
                    viewHolder.rankText.setVisibility(View.GONE);
                } else if (viewHolder.rankText.getText().toString().equalsIgnoreCase("3")) {
                    viewHolder.rankImage.setVisibility(View.VISIBLE);
                    viewHolder.rankImage.setImageResource(R.drawable.top_3);
                    viewHolder.rankText.setVisibility(View.GONE);
                }

                // ws is in kbps. For example, 1536 becomes 1536 / 1024 = 1.5 and shows as 1.5Mbps,
                // while 800 shows as 800.0Kbps.
                speed = this.rankingList.getJSONObject(position).getDouble("ws");
                strSpeed = this.formatSpeed((float)speed) + this.speedUnit((float)speed);
                viewHolder.downloadText.setText(strSpeed);

                /* 测试终端型号 */
                viewHolder.deviceText.setText(this.rankingList.getJSONObject(position).getString("sbm"));
                viewHolder.networkText.setText(this.rankingList.getJSONObject(position).getString("wllx"));

                String location = this.rankingList.getJSONObject(position).getString("dd");
                viewHolder.locationText.setText(location);

                String strRange = this.rankingList.getJSONObject(position).getString("sj");
                // sj holds a date and a time separated by a space. Only the date is kept, with '/'
                // turned into '-' so relativeDate can parse it as yyyy-MM-dd.
                strRange = strRange.split(" ")[0];
                strRange = strRange.replace('/', '-');

                Time time = new Time();
                time.setToNow();
                // %y gives a two-digit year, and the 20 prefix turns it into the four-digit
                // yyyy-MM-dd form of the row date.
                String currentDate = time.format("20%y-%m-%d");

                viewHolder.timeText.setText(
                    this.relativeDate(currentDate, strRange));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Values of 1024 or more are divided by 1024, and speedUnit uses the same threshold, so number
     * and unit always agree.
     */
    private String formatSpeed(float speed) {
        String strValue = "";

        if (speed >= 1024) {
            strValue = this.formatOneDecimal(speed / 1024);
        } else {
            strValue = this.formatOneDecimal(speed);
        }

        return strValue;
    }

    private String speedUnit(float speed) {
        String strValue = "";

        if (speed >= 1024) {
            strValue = "Mbps";
        } else {
            strValue = "Kbps";
        }

        return strValue;
    }

    private String formatOneDecimal(float value) {
        // The 0.0 pattern gives exactly one decimal and at least one integer digit, with
        // DecimalFormat's default half-even rounding. For example, 1.25 becomes 1.2 and 12 becomes
        // 12.0.
        DecimalFormat fmt = new DecimalFormat("0.0");
        return fmt.format(value);
    }

    /**
     * Ranking item ViewHolder.
     */
    public class RankingViewHolder {
        ImageView rankImage;
        TextView rankText;
        ImageView downloadIcon;
        TextView downloadText;
        ImageView deviceIcon;
        TextView deviceText;
        ImageView networkIcon;
        TextView networkText;
        TextView timeText;
        TextView locationText;
        ImageView selfIcon;
        TextView dividerText;
    }

    /**
     * Each date's epoch milliseconds are divided by 86400000 and the results subtracted, giving
     * whole days. The label is today, yesterday or the day before for 0 to 2 days, N days below
     * 30, whole 30-day months below 365 and whole 365-day years after that. So 45 days gives 45 /
     * 30 = 1 and the month string, and 400 days gives 1 and the year string.
     */
    private String relativeDate(String currentDate, String queryDate) {
        String numDateStr = null;
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDateTemp = null;
        Date queryDateTemp = null;

        try {
            currentDateTemp = myFormatter.parse(currentDate);
            queryDateTemp = myFormatter.parse(queryDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int numDate = (int) (currentDateTemp.getTime() / 86400000 - queryDateTemp.getTime() / 86400000);
        if (numDate == 0) {
            numDateStr = this.context.getResources()
                .getString(R.string.measure_speed_ranking_today);
        } else if (numDate == 1) {
            numDateStr = this.context.getResources()
                .getString(R.string.measure_speed_ranking_yestoday);
        } else if (numDate == 2) {
            numDateStr = this.context.getResources()
                .getString(R.string.measure_speed_ranking_before_yestoday);
        } else if (numDate > 2 && numDate < 30) {
            numDateStr = numDate
                + this.context.getResources()
                    .getString(R.string.measure_speed_ranking_days);
        } else if (numDate >= 30 && numDate < 365) {
            numDateStr = (numDate / 30)
                + this.context.getResources()
                    .getString(R.string.measure_speed_ranking_month);
        } else if (numDate >= 365) {
            numDateStr = (numDate / 365)
                + this.context.getResources()
                    .getString(R.string.measure_speed_ranking_year);
        }

        return numDateStr;
    }

    /**
     * The position argument is the sort value from the ranking response, so the self row shows the
     * server's rank for the latest local test. The keys match the server's entries so bindRow
     * reads this object like any other row. localRecords is non-empty here, because the ranking
     * request is sent only when it is.
     */
    private JSONObject buildSelfEntry(int position) {
        JSONObject selfObj = new JSONObject();
        try {
            selfObj.put("sort", position);
            selfObj.put("yys", this.localRecords.get(0).getOperator());
            // bindRow shows "dd" as the location and "sbm" as the device.
            selfObj.put("dd", this.localRecords.get(0).getLocation());
            selfObj.put("jd", this.localRecords.get(0).getUpload());
            selfObj.put("wd", this.localRecords.get(0).getWd());
            /* 测试终端型号 */
            selfObj.put("sbm", this.localRecords.get(0).getDevice());
            selfObj.put("wllx", this.localRecords.get(0).getNetworkType());
            // Stored as a number because bindRow reads ws with getDouble.
            selfObj.put("ws", Double.valueOf(this.localRecords.get(0).getOriginalSpeed()));

            // Built the same way as the request's time field, so bindRow finds the date before the
            // space.
            String strDate = this.localRecords.get(0).getDate();
            strDate = strDate.replace("/", "-");
            String strTime = this.localRecords.get(0).getTime();
            selfObj.put("sj", strDate + " " + strTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return selfObj;
    }

    /**
     * A code of 0 means success; any other code shows the server's msg and the raw response in a
     * toast.
     */
    private class SpecialRankingCallback extends HttpCallback<String> {
        @Override
        public void onFailure(String t, String errorNo) {
            Toast.makeText(context,
                context.getResources().getString(R.string.measure_speed_ranking_not_connect_server),
                Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(String t) {
            try {
                JSONObject obj = new JSONObject(t);
                int code = obj.getInt("code");

                if (code == 0) {
                    Logger.info(TAG, "Get special speed ranking ret:" + obj.toString());
                    specialList = new JSONArray();

                    /* 如果numF > 0则前面numF条获取成功 */
                    if (numF > 0) {
                        frontList = obj.getJSONArray("fList");
                        if (frontList != null) {
                            // fList is walked from its last element to its first, so fList[0] ends
                            // up just above the user's own entry.
                            for (int i = frontList.length() - 1; i >= 0; i--) {
                                specialList.put(frontList.get(i));
                            }
                        }
                    }

                    // The server's sort for the user's speed becomes the self entry's rank number.
                    specialList.put(buildSelfEntry(obj.getInt("sort")));

                    /* 如果numB > 0则后面numB条获取成功 */
                    if (numB > 0) {
                        bottomList = obj.getJSONArray("bList");
                        if (bottomList != null) {
                            // bList follows the self entry, so with numB at 1 the list ends with
                            // the one entry the server returns after it.
                            specialList = mergeArrays(specialList, obj.getJSONArray("bList"));
                        }
                    }

                    // Merges only if the top-N response has already arrived; otherwise the top-N
                    // callback finds specialList and merges then.
                    if (topNData != null) {
                        rankingList = mergeArrays(topNData, specialList);

                        notifyDataSetChanged();
                    }
                } else {
                    String msg = obj.getString("msg");
                    Toast.makeText(context,
                        context.getResources().getString(R.string.measure_speed_ranking_error_server) + msg + t,
                        Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();

                Toast.makeText(context, e.toString() , Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the top-N response, which may arrive before or after the ranking response.
     */
    private class TopNRankingCallback extends HttpCallback<String> {
        @Override
        public void onFailure(String t, String errorNo) {
            Toast.makeText(context,
                context.getResources().getString(R.string.measure_speed_ranking_not_connect_server),
                Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(String t) {
            try {
                JSONObject obj = new JSONObject(t);
                int code = obj.getInt("code");

                if (code == 0) {
                    topNData = obj.getJSONArray("data");

                    if (specialList != null) {
                        // If the ranking response came first, its entries are appended now.
                        // Otherwise the top list shows alone until the ranking callback merges
                        // them.
                        rankingList = mergeArrays(topNData, specialList);
                    } else {
                        rankingList = topNData;
                    }

                    notifyDataSetChanged();

                    Logger.info(TAG, "TopN result=" + topNData.toString());
                } else {
                    String msg = obj.getString("msg");
                    Toast.makeText(context,
                        context.getResources().getString(R.string.measure_speed_ranking_error_server) + msg + t,
                        Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Holds the provider authority and the table's name and content URI, built from that authority and
 * table; the provider uses them for its queries and notifications.
 */
package com.talletia.signal.db;

import android.net.Uri;

/**
 * The speed history table, served by SpeedHistoryProvider.
 */
public class SpeedHistoryContract {

    public static final String AUTHORITY = "com.talletia.signal.speedhistory";

    public static final class SpeedHistoryColumns {
        public static final String TABLE = "speed_history";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }
}

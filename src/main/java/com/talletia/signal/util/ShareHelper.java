/*
 * Keeps the prepared text between the two calls, so shareMeasurement must run first. The text
 * stays until the next shareMeasurement, and openShareBoard can be called again with it.
 */
package com.talletia.signal.util;

import android.app.Activity;
import android.content.Intent;

import com.talletia.signal.R;

/**
 * Shares a speed result (download speed, rank, rate and share url) as text through Android's
 * share sheet. shareMeasurement prepares the text; openShareBoard opens the sheet with it.
 */
public class ShareHelper {

    private final Activity activity;
    /**
     * Null until a record is prepared, and null again after a null record.
     */
    private String shareText;

    /**
     * The activity is only used when sharing, so it may be handed over before it is attached.
     */
    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Nothing to register: with no WeChat SDK here, WeChat is reached like any other app, through
     * the share sheet.
     */
    public void registerWechat() {
    }

    /**
     * Prepares the text of a record as loaded from the history: the download text, the rank,
     * the rate beaten and the share url. A null record leaves nothing to share.
     */
    public void shareMeasurement(SignalRecord record) {
        if (record == null) {
            shareText = null;
            return;
        }
        // Fills the content string resource with the download speed as stored, plus the rank and
        // rate, each shown as a dash when missing.
        shareText = activity.getString(R.string.measure_speed_share_wechat_content, record.getDownloadSpeed(),
                orDash(record.getRanking()), orDash(record.getRate()));
        if (record.getShareUrl() != null) {
            // The share url, when present, follows a single space; otherwise the text ends with
            // the formatted content.
            shareText += " " + record.getShareUrl();
        }
    }

    /**
     * Opens the share sheet with the prepared text; does nothing before a record is prepared.
     */
    public void openShareBoard() {
        if (shareText == null) {
            return;
        }
        String title = activity.getString(R.string.measure_speed_share_wechat_title);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, shareText);
        // The chooser carries the same title as the subject and asks each time instead of using a
        // default app.
        activity.startActivity(Intent.createChooser(send, title));
    }

    /** A rank or rate the server never gave shows as a dash. */
    private static String orDash(String value) {
        return value == null ? "-" : value;
    }
}

/*
 * Stand-in for Umeng's app-update service, whose server can't be reached here. A check answers
 * "no update" (status 1) through the listener, on the main thread; only after a test's own call
 * to serveUpdate does it answer that update (status 0). With the auto popup on, an answered
 * update also shows a plain prompt whose "Update" button opens the update's download address.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    public static final int STATUS_UPDATE = 0;
    public static final int STATUS_NO_UPDATE = 1;

    private static boolean autoPopup = true;
    private static UmengUpdateListener listener;
    private static UpdateResponse servedUpdate;

    public static void setUpdateAutoPopup(boolean popup) {
        autoPopup = popup;
    }

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    /** The stand-in serves whole packages only, so there is nothing to switch. */
    public static void setDeltaUpdate(boolean delta) {
    }

    public static void update(Context context) {
        check(context);
    }

    /** The same check as update: the stand-in keeps no versions the user chose to skip. */
    public static void forceUpdate(Context context) {
        check(context);
    }

    /** For tests: later checks answer this update; null goes back to "no update". */
    public static void serveUpdate(UpdateResponse update) {
        servedUpdate = update;
    }

    private static void check(final Context context) {
        final UpdateResponse update = servedUpdate;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdateReturned(update != null ? STATUS_UPDATE : STATUS_NO_UPDATE, update);
                }
                if (update != null && autoPopup) {
                    showPrompt(context, update);
                }
            }
        });
    }

    private static void showPrompt(final Context context, final UpdateResponse update) {
        new AlertDialog.Builder(context)
                .setTitle("New version " + update.version)
                .setMessage(update.updateLog)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(update.path));
                        download.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(download);
                        } catch (ActivityNotFoundException e) {
                            // No app can open the address: the prompt just closes.
                        }
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}

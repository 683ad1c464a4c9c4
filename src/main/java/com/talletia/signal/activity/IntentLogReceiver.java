/*
 * Logs the extras bundle of every broadcast it receives under the tag "xxx", and does nothing
 * else.
 */
package com.talletia.signal.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talletia.signal.log.Logger;

public class IntentLogReceiver extends BroadcastReceiver {
   
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("xxx", "intent=" + intent.getExtras());
    }

}

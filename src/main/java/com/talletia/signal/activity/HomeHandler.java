/*
 * Runs HomeActivity's submitSignal when message 10001 arrives, but only while submitIdle is set.
 * Clearing the flag first means later messages do nothing until something sets it again.
 */
package com.talletia.signal.activity;

import android.os.Handler;
import android.os.Message;

class HomeHandler extends Handler {
    final HomeActivity owner;

    HomeHandler(HomeActivity activity) {
        owner = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 10001:
                if (owner.submitIdle) {
                    owner.submitIdle = false;
                    owner.submitSignal();
                }
                break;
            default:
                break;
        }
    }
}

package com.talletia.signal.util;
// SKELETON: to be written for real
import android.app.Activity;
public class ShareHelper {
    public ShareHelper(Activity activity) { }
    public void registerWechat() { }
    public void shareMeasurement(SignalRecord record) { }
    public void openShareBoard() { }
}

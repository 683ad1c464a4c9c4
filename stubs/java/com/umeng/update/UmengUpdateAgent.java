package com.umeng.update;
// SKELETON: to be written for real
import android.content.Context;
public class UmengUpdateAgent {
    public static void setUpdateAutoPopup(boolean popup) { }
    public static void setUpdateListener(UmengUpdateListener listener) { }
    public static void update(Context context) { }
    public static void setDeltaUpdate(boolean delta) { }
    public static void forceUpdate(Context context) { }
}

package com.talletia.signal.component;
// SKELETON: to be written for real
import android.content.Context;
import android.widget.LinearLayout;
public class StatusRowView extends LinearLayout {
    public StatusRowView(Context context) { super(context); }
    public StatusRowView(Context context, boolean withOscillogram) { super(context); }
    public void setTip(int iconRes) { }
    public void setStatus(int textRes, int iconRes) { }
    public void release() { }
}

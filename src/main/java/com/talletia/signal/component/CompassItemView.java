package com.talletia.signal.component;
// SKELETON: to be written for real
import android.content.Context;
import android.widget.LinearLayout;
public class CompassItemView extends LinearLayout {
    public CompassItemView(Context context) { super(context); }
    public void setTitle(String title) { }
    public void setValue(String value) { }
    public void setUnit(String unit) { }
}

package com.talletia.signal.component;
// SKELETON: to be written for real
import android.content.Context;
import android.widget.LinearLayout;
public class OptionItemView extends LinearLayout {
    public OptionItemView(Context context) { super(context); }
    public void setTitle(String title) { }
    public void setIcon(int iconRes) { }
    public void setVisibilityOfInfo(int visibility) { }
}

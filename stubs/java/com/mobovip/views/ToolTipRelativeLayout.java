package com.mobovip.views;
// SKELETON: to be written for real
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
public class ToolTipRelativeLayout extends RelativeLayout {
    public ToolTipRelativeLayout(Context context, AttributeSet attrs) { super(context, attrs); }
    public b_2 a(a_2 toolTip, View anchor) { return new b_2(); }
}

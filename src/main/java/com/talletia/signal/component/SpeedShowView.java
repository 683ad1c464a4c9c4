package com.talletia.signal.component;
// SKELETON: to be written for real
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
public class SpeedShowView extends View {
    public SpeedShowView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setAngle(float degree) { }
}

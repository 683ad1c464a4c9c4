/*
 * Shows a value above a caption in a centered vertical stack: a 17sp white value and an 11sp light
 * cyan caption, 6dp apart. Both texts start empty and are filled separately through setValue and
 * setCaption.
 */
package com.talletia.signal.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.signal.util.DensityUtil;

public class SignalReadingView extends LinearLayout {

    private Context context;

    private TextView valueText;
    private TextView captionText;

    public SignalReadingView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public SignalReadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public SignalReadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * Only the text changes; the size and color set in initViews stay as they are.
     */
    public void setCaption(String caption) {
        this.captionText.setText(caption);
    }

    public void setValue(String value) {
        this.valueText.setText(value);
    }

    private void initViews() {
        setOrientation(VERTICAL);
        // Weight 1 lets several of these views share a horizontal LinearLayout row equally; every
        // constructor applies the same layout.
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        setGravity(Gravity.CENTER);

        valueText = new TextView(context);
        valueText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        valueText.setTextColor(Color.WHITE);
        valueText.setTextSize(17);
        addView(valueText);


        captionText = new TextView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        // The gap lives on the caption's own LayoutParams, so the value line carries only its
        // weight.
        layoutParams.setMargins(0, DensityUtil.dpToPx(6), 0, 0);
        captionText.setLayoutParams(layoutParams);
        captionText.setTextColor(Color.rgb(127, 255, 255));
        captionText.setTextSize(11);
        addView(captionText);
    }

}

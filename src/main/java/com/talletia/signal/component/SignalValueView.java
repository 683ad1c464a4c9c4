/*
 * Shows a large value over a caption in a centered vertical stack: a 29sp white value above a 17sp
 * white caption, with an 8dp gap between them. setValue and setCaption each replace the text of
 * one line.
 */
package com.talletia.signal.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.signal.util.DensityUtil;

public class SignalValueView extends LinearLayout {

    private Context context;

    private TextView valueText;
    private TextView captionText;

    public SignalValueView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public SignalValueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public SignalValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    public void setCaption(String caption) {
        this.captionText.setText(caption);
    }

    /**
     * Takes ready-formatted text; no unit or number formatting is applied here.
     */
    public void setValue(String value) {
        this.valueText.setText(value);
    }

    private void initViews() {
        setOrientation(VERTICAL);
        // Weight 1 with wrap_content lets sibling views in a horizontal LinearLayout split the
        // leftover width equally.
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        setGravity(Gravity.CENTER);

        valueText = new TextView(context);
        valueText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        valueText.setTextColor(Color.WHITE);
        valueText.setTextSize(29);
        addView(valueText);


        captionText = new TextView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        layoutParams.setMargins(0, DensityUtil.dpToPx(8), 0, 0);
        captionText.setLayoutParams(layoutParams);
        captionText.setTextColor(Color.WHITE);
        captionText.setTextSize(17);
        addView(captionText);
    }

}

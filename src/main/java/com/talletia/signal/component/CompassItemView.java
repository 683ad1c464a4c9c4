/*
 * Builds one compass row in code. initViews, run from the constructor, creates the three text
 * views and adds them left to right, and the setters change their texts afterwards. Only the title
 * grows, so the value and unit stay pressed against the right edge.
 */
package com.talletia.signal.component;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.signal.util.DensityUtil;

/**
 * One compass row: a title on the left, then a 29 sp value and a 17 sp unit on the right, all
 * white.
 */
public class CompassItemView extends LinearLayout {

    /**
     * Kept so initViews can create the child views; it is the context given to the constructor.
     */
    private Context context;

    private TextView titleText;
    private TextView valueText;
    private TextView unitText;

    public CompassItemView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setValue(String value) {
        valueText.setText(value);
    }

    public void setUnit(String unit) {
        unitText.setText(unit);
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // 12 dp on every side, converted to pixels for this screen.
        int padding = DensityUtil.dpToPx(12);
        setPadding(padding, padding, padding, padding);

        titleText = new TextView(context);
        // Zero width with weight 1 gives the title all the space the value and unit leave, which
        // keeps those two at the right.
        titleText.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(17);
        addView(titleText);

        valueText = new TextView(context);
        valueText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        valueText.setTextColor(Color.WHITE);
        valueText.setTextSize(29);
        addView(valueText);

        unitText = new TextView(context);
        LayoutParams unitParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 4 dp between the value and its unit.
        unitParams.setMargins(DensityUtil.dpToPx(4), 0, 0, 0);
        unitText.setLayoutParams(unitParams);
        unitText.setTextColor(Color.WHITE);
        unitText.setTextSize(17);
        addView(unitText);
    }

}

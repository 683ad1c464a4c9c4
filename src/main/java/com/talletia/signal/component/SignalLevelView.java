/*
 * Stacks a 17sp number, an icon and a 10sp number, centered in a vertical LinearLayout; setValues
 * fills all three at once.
 */
package com.talletia.signal.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.signal.util.DensityUtil;

public class SignalLevelView extends LinearLayout {

    private Context context;

    private TextView topText;
    private ImageView iconView;
    private TextView bottomText;


    public SignalLevelView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public SignalLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public SignalLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * The bottom value comes before the top one in the argument list. Both are shown as plain
     * decimal text, and iconId is a drawable resource id.
     */
    public void setValues(int bottomValue, int topValue, int iconId) {
        this.bottomText.setText(String.valueOf(bottomValue));
        topText.setText(String.valueOf(topValue));
        iconView.setBackgroundResource(iconId);
    }

    private void initViews() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        // A 1dp left margin and weight 1 let several of these sit side by side, with a hairline
        // gap, in a horizontal row.
        layoutParams.setMargins(DensityUtil.dpToPx(1), 0, 0, 0);
        setLayoutParams(layoutParams);

        topText = new TextView(context);
        topText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        topText.setTextSize(17);

        addView(topText);

        iconView = new ImageView(context);
        iconView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
        addView(iconView);

        bottomText = new TextView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        // Adds an 8dp gap between the icon and the lower number.
        params.setMargins(0, DensityUtil.dpToPx(8), 0, 0);
        bottomText.setLayoutParams(params);
        bottomText.setTextSize(10);

        addView(bottomText);
    }

}

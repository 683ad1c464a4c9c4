/*
 * Builds the status row in code: a vertical layout holding a horizontal row of tip icon, status
 * icon and text. When the second constructor's flag is set, a SignalOscillogramView goes beneath
 * the row. The owner sets the icons and text through setTip and setStatus, and must call release
 * when done, since only that stops the graph.
 */
package com.talletia.signal.component;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.signal.util.DensityUtil;

/**
 * A row of a tip icon, then a status icon and its text. The (context, true) form puts a live
 * SignalOscillogramView under the row; release() stops it.
 */
public class StatusRowView extends LinearLayout {

    private ImageView tipView;
    private ImageView statusIcon;
    private TextView statusText;
    private SignalOscillogramView oscillogramView;

    public StatusRowView(Context context) {
        // The plain form passes false, so oscillogramView stays null and release does nothing.
        this(context, false);
    }

    public StatusRowView(Context context, boolean withOscillogram) {
        super(context);
        setOrientation(VERTICAL);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tipView = new ImageView(context);
        row.addView(tipView);

        statusIcon = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 10 dp of space from the tip icon, with 8 dp above and below the status icon.
        iconParams.setMargins(DensityUtil.dpToPx(10f), DensityUtil.dpToPx(8f), 0, DensityUtil.dpToPx(8f));
        row.addView(statusIcon, iconParams);

        statusText = new TextView(context);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(15);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.setMargins(DensityUtil.dpToPx(10f), 0, 0, 0);
        row.addView(statusText, textParams);

        if (withOscillogram) {
            // The graph draws up to its 140 dp baseline, so it is given a little more than that.
            oscillogramView = new SignalOscillogramView(context, null);
            addView(oscillogramView, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(160f)));
        }
    }

    public void setTip(int iconRes) {
        tipView.setImageResource(iconRes);
    }

    public void setStatus(int textRes, int iconRes) {
        // Both arguments are resource ids; the text and icon are always changed together.
        statusText.setText(textRes);
        statusIcon.setImageResource(iconRes);
    }

    /**
     * Stops the graph's monitor and airplane-mode receiver; nothing to do for a plain row.
     */
    public void release() {
        if (oscillogramView != null) {
            oscillogramView.stop();
        }
    }
}

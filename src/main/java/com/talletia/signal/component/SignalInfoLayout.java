/*
 * Lays out a card in a RelativeLayout: an icon at the top left, a title and then a unit label to
 * its right sharing the icon's bottom edge, and a large value centered along the bottom. setup
 * fills the icon and both labels from resource ids, and setValue replaces only the bottom value.
 * All three constructors build the same children.
 */
package com.talletia.signal.component;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.signal.util.DensityUtil;

public class SignalInfoLayout extends RelativeLayout {

    private Context context;
    private ImageView iconView;
    private TextView titleView;
    private TextView unitView;
    private TextView footerView;

    public SignalInfoLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public SignalInfoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public SignalInfoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * titleId and unitId go to the setText(int) overload, so they must be string resource ids, not
     * plain numbers to display.
     */
    public void setup(int iconId, int titleId, int unitId) {
        iconView.setBackgroundResource(iconId);
        titleView.setText(titleId);
        unitView.setText(unitId);
    }

    public void setValue(String footer) {
        footerView.setText(footer);
    }

    private void initViews() {
        // These are LinearLayout params with weight 1, so several cards in a LinearLayout row
        // split the width equally.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));

        iconView = new ImageView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(DensityUtil.dpToPx(10f), DensityUtil.dpToPx(5f), 0, 0);
        iconView.setLayoutParams(layoutParams);
        // Ids 1 to 3 exist so the RIGHT_OF and ALIGN_BOTTOM rules below can name siblings; they
        // only need to be unique within this layout.
        iconView.setId(1);
        addView(iconView);


        titleView = new TextView(context);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(DensityUtil.dpToPx(8f), 0, 0, 0);
        titleParams.addRule(RelativeLayout.ALIGN_BOTTOM, iconView.getId());
        titleParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        titleView.setLayoutParams(titleParams);
        titleView.setAlpha(0.8f);
        titleView.setTextColor(Color.rgb(74, 82, 100));
        titleView.setTextSize(12f);
        titleView.setId(2);
        addView(titleView);

        unitView = new TextView(context);
        LayoutParams unitParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        unitParams.setMargins(DensityUtil.dpToPx(5f), 0, 0, 0);
        unitParams.addRule(RelativeLayout.ALIGN_BOTTOM, iconView.getId());
        // The unit is placed right of the title, not the icon, so its position follows the width
        // of the title text.
        unitParams.addRule(RelativeLayout.RIGHT_OF, titleView.getId());
        unitView.setLayoutParams(unitParams);
        unitView.setAlpha(0.8f);
        unitView.setTextColor(Color.rgb(74, 82, 100));
        unitView.setTextSize(10f);
        unitView.setId(3);
        addView(unitView);


        // No id is set because no rule refers to the footer; it is anchored to the parent alone.
        footerView = new TextView(context);

        LayoutParams footerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        footerParams.setMargins(0, 0, 0, DensityUtil.dpToPx(7f));
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        footerView.setLayoutParams(footerParams);
        footerView.setTextColor(Color.rgb(74, 82, 100));
        footerView.setTextSize(25f);

        addView(footerView);

    }


}

/*
 * Stand-in for an outside tooltip library's layout: a RelativeLayout laid over the content that
 * shows tooltips (ToolTipView) just under the view they point at. Written from SignalIconBar's calls.
 */
package com.mobovip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows a tooltip as described by toolTip, centred under anchor, and returns it.
     */
    public ToolTipView showToolTipForView(ToolTip toolTip, View anchor) {
        ToolTipView tooltip = new ToolTipView(getContext(), toolTip.text, toolTip.color, toolTip.shadow);
        tooltip.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        int[] anchorAt = new int[2];
        int[] layoutAt = new int[2];
        anchor.getLocationInWindow(anchorAt);
        getLocationInWindow(layoutAt);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = Math.max(0,
                anchorAt[0] - layoutAt[0] + (anchor.getWidth() - tooltip.getMeasuredWidth()) / 2);
        params.topMargin = anchorAt[1] - layoutAt[1] + anchor.getHeight();
        addView(tooltip, params);
        return tooltip;
    }
}

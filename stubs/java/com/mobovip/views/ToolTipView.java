/*
 * Stand-in for an outside tooltip library (its shown-tooltip view): the tooltip that
 * ToolTipRelativeLayout shows, its text in white on a rounded box of the chosen colour. remove()
 * takes it away. Written from SignalIconBar's calls.
 */
package com.mobovip.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class ToolTipView extends TextView {

    /**
     * Told when the tooltip is tapped.
     */
    public interface OnToolTipViewClickedListener {
        void onToolTipViewClicked(ToolTipView tooltip);
    }

    ToolTipView(Context context, String text, int color, boolean shadow) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        setPadding(padding, padding / 2, padding, padding / 2);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setText(text);
        GradientDrawable box = new GradientDrawable();
        box.setColor(color);
        box.setCornerRadius(4 * density);
        setBackground(box);
        if (shadow) {
            setElevation(4 * density);
        }
    }

    /**
     * Removes the tooltip from its layout.
     */
    public void remove() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}

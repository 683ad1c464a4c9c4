/*
 * Stand-in for an outside tooltip library (its obfuscated shown-tooltip view): the tooltip that
 * ToolTipRelativeLayout shows, its text in white on a rounded box of the chosen colour. a()
 * removes it. Written from SignalIconBar's calls.
 */
package com.mobovip.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class b_2 extends TextView {

    /**
     * Told when the tooltip is tapped.
     */
    public interface a_2 {
        void a(b_2 tooltip);
    }

    b_2(Context context, String text, int color, boolean shadow) {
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
    public void a() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}

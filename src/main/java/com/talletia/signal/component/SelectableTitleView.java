/*
 * Builds a tab-style title: a centered label stacked above a thin colored strip, both full width.
 * setColor switches the pair between the selected and unselected looks. The caller's id is kept
 * only as the view's tag; no view id is set.
 */
package com.talletia.signal.component;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.signal.R;

public class SelectableTitleView extends LinearLayout {

    private TextView titleText;
    private TextView underlineView;

    private int inactiveTextColor = Color.rgb(162, 163, 165);
    private int activeTextColor = Color.rgb(255, 255, 255);
    private int inactiveLineColor = Color.rgb(33, 36, 45);
    private int activeLineColor = Color.rgb(0, 167, 253);


    public SelectableTitleView(Context context, String text, int id) {
        super(context);

        setTag(id);

        setOrientation(VERTICAL);
        // Weight 1 makes sibling titles in a horizontal LinearLayout share the row equally.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));


        titleText = new TextView(context);
        titleText.setTextSize(17);
        titleText.setText(text);
        titleText.setGravity(Gravity.CENTER);
        titleText.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.title_text_height)));

        // An empty TextView serves as the strip; only its background color and the height from
        // title_underline_height are visible.
        underlineView = new TextView(context);
        underlineView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.title_underline_height)));


        addView(titleText);
        addView(underlineView);
    }

    public void setText(String text) {
        titleText.setText(text);
    }

    /**
     * Until the first call, the label keeps the default TextView text color and the strip has no
     * background.
     */
    public void setColor(boolean selected) {
        if (selected) {
            titleText.setTextColor(activeTextColor);
            underlineView.setBackgroundColor(activeLineColor);
        } else {
            titleText.setTextColor(inactiveTextColor);
            underlineView.setBackgroundColor(inactiveLineColor);
        }
    }

}

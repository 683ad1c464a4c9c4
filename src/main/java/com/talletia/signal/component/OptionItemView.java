/*
 * Builds a fixed-height options row in code, with the title, info icon and arrow side by side. The
 * owner fills it through setTitle, setIcon and setVisibilityOfInfo and listens for clicks. The
 * title takes the spare width, so the icon and arrow sit at the right.
 */
package com.talletia.signal.component;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.signal.R;
import com.talletia.signal.util.DensityUtil;

/**
 * One row of the options page: a title, an info icon that can be shown or hidden, and a right
 * arrow. The row is clickable; its owner sets the click listener.
 */
public class OptionItemView extends LinearLayout {

    private TextView titleText;
    private ImageView infoIcon;
    private TextView arrowText;

    public OptionItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        int padding = DensityUtil.dpToPx(16);
        setPadding(padding, 0, padding, 0);
        // Every row is 48 dp high, with 16 dp padding at the sides, none above or below, and its
        // children centred vertically.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(48)));

        titleText = new TextView(context);
        titleText.setTextColor(getResources().getColor(R.color.options_item));
        titleText.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        infoIcon = new ImageView(context);
        int iconSize = DensityUtil.dpToPx(24);
        // The icon box is 24 dp square. It is empty until setIcon is called, though it is visible
        // by default.
        infoIcon.setLayoutParams(new LayoutParams(iconSize, iconSize));

        arrowText = new TextView(context);
        // The single right-pointing angle quotation mark, at 20 sp, serves as the arrow.
        arrowText.setText("\u203A");
        arrowText.setTextSize(20);
        arrowText.setTextColor(getResources().getColor(R.color.options_item));
        arrowText.setPadding(DensityUtil.dpToPx(8), 0, 0, 0);

        addView(titleText);
        addView(infoIcon);
        addView(arrowText);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setIcon(int iconRes) {
        infoIcon.setImageResource(iconRes);
    }

    /** Takes View.VISIBLE, View.INVISIBLE or View.GONE for the info icon. */
    public void setVisibilityOfInfo(int visibility) {
        infoIcon.setVisibility(visibility);
    }
}

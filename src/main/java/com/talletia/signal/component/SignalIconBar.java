/*
 * Shows a horizontal row of three icons for network type, GPS level and cell signal level, fed by
 * a SignalMonitor that only the single-argument constructor creates and starts. The monitor's
 * refreshSignal callback posts to a Handler, whose handleMessage reads the monitor's level and,
 * when it has changed, redraws the signal and network icons. Tapping the GPS or signal icon
 * toggles a tooltip in the parent's ToolTipRelativeLayout. Opening one tooltip first dismisses the
 * other, and while a tooltip is open its icon uses the selected drawable. stopMonitoring stops the
 * monitor.
 */
package com.talletia.signal.component;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mobovip.views.ToolTip;
import com.mobovip.views.ToolTipRelativeLayout;
import com.mobovip.views.ToolTipView;
import com.talletia.signal.R;
import com.talletia.signal.monitor.SignalCallback;
import com.talletia.signal.monitor.SignalMonitor;
import com.talletia.signal.util.DensityUtil;

/**
 * 信号图标栏
 */
public class SignalIconBar extends LinearLayout implements View.OnClickListener, ToolTipView.OnToolTipViewClickedListener, SignalCallback {

    /**
     * Indexes 0, 1 and 2 stand for 2G, 3G and 4G, as mapped in updateNetworkIcon; each selected
     * array matches its plain one index for index.
     */
    private static final int[] networkIcons = {
            R.drawable.map_2g,
            R.drawable.map_3g,
            R.drawable.map_4g
    };

    private static final int[] networkIconsSelected = {
            R.drawable.map_2g_selected,
            R.drawable.map_3g_selected,
            R.drawable.map_4g_selected,
    };

    /**
     * Indexed by gpsLevel, so setGpsLevel must get 0 to 2; any other value throws
     * ArrayIndexOutOfBoundsException when the icon is redrawn.
     */
    private static final int[] gpsIcons = {
            R.drawable.map_gps_close,
            R.drawable.map_gps_bad,
            R.drawable.map_gps_good
    };

    private static final int[] gpsIconsSelected = {
            R.drawable.map_gps_close_selected,
            R.drawable.map_gps_bad_selected,
            R.drawable.map_gps_good_selected
    };

    /**
     * Indexed by the monitor's signal level, which must lie in 0 to 5 for both the icon and the
     * tooltip text lookups.
     */
    private static final int[] signalIcons = {
            R.drawable.map_signal_0,
            R.drawable.map_signal_1,
            R.drawable.map_signal_2,
            R.drawable.map_signal_3,
            R.drawable.map_signal_4,
            R.drawable.map_signal_5
    };

    private static final int[] signalIconsSelected = {
            R.drawable.map_signal_0_selected,
            R.drawable.map_signal_1_selected,
            R.drawable.map_signal_2_selected,
            R.drawable.map_signal_3_selected,
            R.drawable.map_signal_4_selected,
            R.drawable.map_signal_5_selected
    };

    private static final int[] gpsTexts = {
            R.string.gps_signal_strength_close,
            R.string.gps_signal_strength_weak,
            R.string.gps_signal_strength_strong
    };

    private static final int[] signalTexts = {
            R.string.signal_strength_0,
            R.string.signal_strength_1,
            R.string.signal_strength_2,
            R.string.signal_strength_3,
            R.string.signal_strength_4,
            R.string.signal_strength_5
    };

    private SignalMonitor signalMonitor;
    private SignalHandler handler;

    /**
     * These constructors only call super: no icons, monitor or handler are created, so every
     * member they would set stays null.
     */
    public SignalIconBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignalIconBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private ImageView networkIcon;
    private ImageView gpsIcon;
    private ImageView signalIcon;

    private int gpsLevel = 0;
    private boolean gpsTooltipShown = false;

    /**
     * Starts at 0 while initViews shows the level-5 drawable. The handler redraws only when a
     * reading differs from the stored level, so a first reading of 0 leaves that drawable in
     * place.
     */
    private int signalLevel = 0;
    private boolean signalTooltipShown = false;

    private ToolTipView gpsTooltip;
    private ToolTipView signalTooltip;

    private Context context;
    private ToolTipRelativeLayout tooltipLayout;

    /**
     * The parent must contain road_map_tooltip_layout. The handler is created before startMonitor,
     * so a callback that arrives at once finds it. new Handler() binds to the current thread's
     * Looper, so this must run on a thread that has one, such as the UI thread.
     */
    public SignalIconBar(View parent) {
        super(parent.getContext());
        this.context = parent.getContext();
        this.tooltipLayout = parent.findViewById(R.id.road_map_tooltip_layout);
        initViews();

        signalMonitor = new SignalMonitor(context, this);
        handler = new SignalHandler();

        signalMonitor.startMonitor();
    }

    public void stopMonitoring() {
        signalMonitor.stopMonitor();
    }

    @Override
    public void onToolTipViewClicked(ToolTipView tooltip) {

    }

    public void setGpsLevel(int gpsLevel) {
        this.gpsLevel = gpsLevel;
        updateGpsIcon();

        // Closing and reopening rebuilds the open tooltip so its text follows the new level. The
        // first toggle clears the flag and the second sets it again.
        if (gpsTooltipShown) {
            toggleGpsTooltip();
            toggleGpsTooltip();
        }
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    @Override
    public void onClick(View view) {
        // Matches ids 2 and 3 set in initViews. The network icon (id 1) also has this listener but
        // matches neither, so tapping it does nothing.
        if (view.getId() == gpsIcon.getId()) {
            toggleGpsTooltip();
        } else if (view.getId() == signalIcon.getId()) {
            toggleSignalTooltip();
        }
    }

    private void updateGpsIcon() {

        if (gpsTooltipShown) {
            gpsIcon.setBackgroundResource(gpsIconsSelected[gpsLevel]);
        } else {
            gpsIcon.setBackgroundResource(gpsIcons[gpsLevel]);
        }
    }

    private void updateSignalIcon() {

        if (signalTooltipShown) {
            signalIcon.setBackgroundResource(signalIconsSelected[signalLevel]);
        } else {
            signalIcon.setBackgroundResource(signalIcons[signalLevel]);
        }
    }

    private void updateNetworkIcon() {
        // Any type other than 2G or 3G, including 4G, keeps index 2. A null type would throw in
        // equalsIgnoreCase.
        String networkType = signalMonitor.getNetworkType();
        int networkIndex = 2;

        if (networkType.equalsIgnoreCase("2G")) {
            networkIndex = 0;
        } else if (networkType.equalsIgnoreCase("3G")) {
            networkIndex = 1;
        } else if (networkType.equalsIgnoreCase("4G")) {
            networkIndex = 2;
        }

        networkIcon.setBackgroundResource(networkIcons[networkIndex]);
    }

    private void toggleGpsTooltip() {
        if (gpsTooltip == null) {
            // Setting the flag before dismissTooltips holds, because that method only touches a
            // tooltip that is non-null. gpsTooltip is null here, so only the signal tooltip is
            // closed.
            gpsTooltipShown = true;
            dismissTooltips();

            String tooltipText = context.getResources().getString(gpsTexts[gpsLevel]);

            gpsTooltip = tooltipLayout.showToolTipForView(new ToolTip()
                    .withText(tooltipText)
                    .withColor(Color.rgb(43, 55, 67))
                    .withShadow(true), gpsIcon);

        } else {
            gpsTooltipShown = false;

            gpsTooltip.remove();
            gpsTooltip = null;
        }

        updateGpsIcon();
    }

    private void toggleSignalTooltip() {
        if (signalTooltip == null) {
            signalTooltipShown = true;
            dismissTooltips();

            String tooltipText = context.getResources().getString(signalTexts[signalLevel]);

            signalTooltip = tooltipLayout.showToolTipForView(new ToolTip()
                    .withText(tooltipText)
                    .withColor(Color.rgb(43, 55, 67))
                    .withShadow(true), signalIcon);

        } else {
            signalTooltipShown = false;

            signalTooltip.remove();
            signalTooltip = null;
        }

        updateSignalIcon();
    }

    /**
     * Removes each open tooltip, drops the reference and clears its flag, so its icon
     * shows unselected and the next toggle opens a new one.
     */
    private void dismissTooltips() {

        if (signalTooltip != null) {
            signalTooltip.remove();
            signalTooltip = null;
            signalTooltipShown = false;
            updateSignalIcon();
        }

        if (gpsTooltip != null) {
            gpsTooltip.remove();
            gpsTooltip = null;
            gpsTooltipShown = false;
            updateGpsIcon();
        }
    }

    /**
     * Ids 1 to 3 are set by hand and are what onClick compares against.
     */
    private void initViews() {
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));

        this.networkIcon = new ImageView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        layoutParams.setMargins(DensityUtil.dpToPx(10f), DensityUtil.dpToPx(9f), 0, 0);

        networkIcon.setLayoutParams(layoutParams);
        networkIcon.setBackgroundResource(R.drawable.map_4g);
        networkIcon.setId(1);
        networkIcon.setOnClickListener(this);
        addView(networkIcon);

        gpsIcon = new ImageView(context);
        LayoutParams paramsGpsIcon = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        paramsGpsIcon.setMargins(DensityUtil.dpToPx(5f), DensityUtil.dpToPx(9f), 0, 0);

        gpsIcon.setLayoutParams(paramsGpsIcon);
        gpsIcon.setBackgroundResource(R.drawable.map_gps_close);
        gpsIcon.setId(2);
        gpsIcon.setOnClickListener(this);
        addView(gpsIcon);

        signalIcon = new ImageView(context);
        // The signal icon reuses the GPS icon's LayoutParams object, so both share the 5dp left
        // and 9dp top margins, and a change to one changes both.
        signalIcon.setLayoutParams(paramsGpsIcon);
        signalIcon.setBackgroundResource(R.drawable.map_signal_5);
        signalIcon.setOnClickListener(this);
        signalIcon.setId(3);
        addView(signalIcon);

    }

    /**
     * Left empty; the icons change only through refreshSignal.
     */
    @Override
    public void onSignalChanged(int oldLevel, int newLevel) {

    }

    @Override
    public void refreshSignal() {
        // The message is handled on the Handler's thread, so the icons change there whatever
        // thread the monitor calls from.
        handler.sendEmptyMessage(0);
    }

    private class SignalHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // This local shadows the field, which is reached through SignalIconBar.this. The
            // network icon is refreshed only when the signal level changes.
            int signalLevel = signalMonitor.getSignalLevel();

            if (SignalIconBar.this.signalLevel != signalLevel) {
                SignalIconBar.this.signalLevel = signalLevel;

                updateSignalIcon();
                updateNetworkIcon();

                // As in setGpsLevel, closing and reopening refreshes the open tooltip's text for
                // the new level.
                if (signalTooltipShown) {
                    toggleSignalTooltip();
                    toggleSignalTooltip();
                }
            }
        }
    }
}

/*
 * Draws satellites on a sky dial. updateSatellites copies each satellite's azimuth, elevation and
 * SNR band into three parallel arrays and redraws. onDraw then draws the dial, the count text and
 * one icon per array entry. The five icons are decoded once in the constructor and picked by SNR
 * band.
 */
package com.talletia.signal.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.GpsSatellite;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.talletia.signal.R;
import com.talletia.signal.util.DensityUtil;

import java.util.ArrayList;

/**
 * Sky view: a dial whose rim is the horizon and whose centre is the zenith, north up and east to
 * the right, with rings at 30° and 60° of elevation. Each satellite is drawn centred at its
 * azimuth and elevation with an icon chosen by its SNR; the visible and used counts are written
 * in the top left corner.
 */
public class GpsCompassView extends View {

    /** Icons by SNR band: under 10, 10..19, 20..29, 30..39, 40 and up. */
    private static final int[] SNR_ICONS = {R.drawable.gps_compass_satellite_snr00_10,
            R.drawable.gps_compass_satellite_snr11_20, R.drawable.gps_compass_satellite_snr21_30,
            R.drawable.gps_compass_satellite_snr31_40, R.drawable.gps_compass_satellite_snr41_99};

    private Bitmap[] icons;
    private Paint dialPaint;
    private Paint textPaint;

    private int visibleCount;
    private int usedCount;
    /**
     * Copies of the satellites' values: the monitor refills the list it passes on each update.
     */
    private float[] azimuths = new float[0];
    private float[] elevations = new float[0];
    private int[] iconIndexes = new int[0];

    public GpsCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // There is one bitmap per SNR_ICONS entry, so every index iconIndex returns has a bitmap.
        icons = new Bitmap[SNR_ICONS.length];
        for (int i = 0; i < SNR_ICONS.length; i++) {
            icons[i] = BitmapFactory.decodeResource(getResources(), SNR_ICONS[i]);
        }

        dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dialPaint.setStyle(Paint.Style.STROKE);
        dialPaint.setColor(Color.WHITE);
        dialPaint.setStrokeWidth(DensityUtil.dpToPx(1));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    /**
     * A null list, as sent when GPS is turned off, clears the sky.
     */
    public void updateSatellites(int visibleCount, int usedCount, ArrayList<GpsSatellite> satellites) {
        // The counts are shown as given and need not match the size of the list.
        this.visibleCount = visibleCount;
        this.usedCount = usedCount;

        // All three arrays are replaced together with the same length, which is why onDraw can
        // loop on azimuths.length for all of them.
        int count = satellites == null ? 0 : satellites.size();
        azimuths = new float[count];
        elevations = new float[count];
        iconIndexes = new int[count];
        for (int i = 0; i < count; i++) {
            GpsSatellite satellite = satellites.get(i);
            azimuths[i] = satellite.getAzimuth();
            elevations[i] = satellite.getElevation();
            iconIndexes[i] = iconIndex(satellite.getSnr());
        }
        invalidate();
    }

    /**
     * Lower bounds are inclusive: 40 picks the 41_99 icon and 9.9 the 00_10 one, as do negatives.
     */
    private static int iconIndex(float snr) {
        if (snr >= 40) {
            return 4;
        } else if (snr >= 30) {
            return 3;
        } else if (snr >= 20) {
            return 2;
        } else if (snr >= 10) {
            return 1;
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The rim is inset by half an icon so that satellites on the horizon stay inside the view.
        float radius = Math.min(centerX, centerY) - DensityUtil.dpToPx(16);
        // When the view is too small for the inset, nothing is drawn, not even the counts.
        if (radius <= 0) {
            return;
        }

        canvas.drawCircle(centerX, centerY, radius, dialPaint);
        // The rings sit at two thirds and one third of the radius. A satellite's distance from the
        // centre is radius times (90 - elevation) / 90, so elevation 30 lands on the outer ring
        // and elevation 60 on the inner one.
        canvas.drawCircle(centerX, centerY, radius * 2 / 3, dialPaint);
        canvas.drawCircle(centerX, centerY, radius / 3, dialPaint);
        // The horizontal and vertical diameters mark the east-west and north-south lines.
        canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, dialPaint);
        canvas.drawLine(centerX, centerY - radius, centerX, centerY + radius, dialPaint);

        String counts = getResources().getString(R.string.gps_satellite_available_amount) + " " + visibleCount
                + "  " + getResources().getString(R.string.gps_satellite_connected_amount) + " " + usedCount;
        // ascent is negative, so subtracting it puts the top of the text, not its baseline, at the
        // top padding.
        canvas.drawText(counts, getPaddingLeft(), getPaddingTop() - textPaint.ascent(), textPaint);

        for (int i = 0; i < azimuths.length; i++) {
            // Elevation 90 is the centre and 0 the rim; values outside 0..90 are held to it.
            float elevation = Math.max(0, Math.min(90, elevations[i]));
            // For example, elevation 45 gives half the radius.
            float distance = radius * (90 - elevation) / 90;
            double azimuth = Math.toRadians(azimuths[i]);
            // Adding the sine to x and subtracting the cosine from y puts azimuth 0 straight up
            // and 90 to the right. Azimuth 90 at elevation 45 therefore lands half a radius right
            // of the centre, on the horizontal line.
            float x = centerX + (float) (distance * Math.sin(azimuth));
            float y = centerY - (float) (distance * Math.cos(azimuth));

            Bitmap icon = icons[iconIndexes[i]];
            // Shifting by half the icon's width and height centres it on the point.
            canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
        }
    }
}

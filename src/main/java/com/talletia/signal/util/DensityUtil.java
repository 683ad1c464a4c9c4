/*
 * Multiplies dp by the display density and adds 0.5 before truncating, which rounds: 10 dp at
 * density 1.5 gives 15 px.
 */
package com.talletia.signal.util;

/**
 * Converts density-independent pixels to pixels for the screen's density.
 */
public class DensityUtil {

    public static int dpToPx(float dp) {
        float density = ShkApplication.getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}

/*
 * Stand-in for an outside tooltip library (its tooltip description): what a tooltip
 * shows, the text, its background colour and whether it casts a shadow. Written from
 * SignalIconBar's calls; each setter returns this so the calls chain.
 */
package com.mobovip.views;

public class ToolTip {

    String text = "";
    int color;
    boolean shadow;

    /** The text shown. */
    public ToolTip withText(String text) {
        this.text = text;
        return this;
    }

    /** The tooltip's background colour. */
    public ToolTip withColor(int color) {
        this.color = color;
        return this;
    }

    /** Whether the tooltip casts a shadow. */
    public ToolTip withShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }
}

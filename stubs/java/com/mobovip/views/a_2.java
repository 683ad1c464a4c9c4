/*
 * Stand-in for an outside tooltip library (its obfuscated tooltip description): what a tooltip
 * shows, the text, its background colour and whether it casts a shadow. Written from
 * SignalIconBar's calls; each setter returns this so the calls chain.
 */
package com.mobovip.views;

public class a_2 {

    String text = "";
    int color;
    boolean shadow;

    /** The text shown. */
    public a_2 a(String text) {
        this.text = text;
        return this;
    }

    /** The tooltip's background colour. */
    public a_2 b(int color) {
        this.color = color;
        return this;
    }

    /** Whether the tooltip casts a shadow. */
    public a_2 a(boolean shadow) {
        this.shadow = shadow;
        return this;
    }
}

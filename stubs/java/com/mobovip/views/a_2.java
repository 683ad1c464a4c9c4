package com.mobovip.views;
// SKELETON: to be written for real
public class a_2 {
    public a_2 a(String text) { return this; }
    public a_2 b(int color) { return this; }
    public a_2 a(boolean shadow) { return this; }
}

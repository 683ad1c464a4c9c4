package com.mobovip.views;
// SKELETON: to be written for real
public class b_2 {
    public void a() { }
    public interface a_2 { void a(b_2 tooltip); }
}

package com.umeng.update;
// SKELETON: to be written for real
public interface UmengUpdateListener { void onUpdateReturned(int updateStatus, UpdateResponse updateInfo); }

/*
 * Stand-in for Umeng's update-check callback (Umeng's app-update service is served nowhere).
 * updateStatus is 0 when an update is available (updateInfo describes it) and 1 when there is
 * none (updateInfo is null).
 */
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}

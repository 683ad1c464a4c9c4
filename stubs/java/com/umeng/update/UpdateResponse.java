/*
 * Stand-in for Umeng's update answer (Umeng's app-update service is served nowhere): the new
 * version's name, its change notes and the address to download it from.
 */
package com.umeng.update;

public class UpdateResponse {

    public final String version;
    public final String updateLog;
    public final String path;

    public UpdateResponse(String version, String updateLog, String path) {
        this.version = version;
        this.updateLog = updateLog;
        this.path = path;
    }
}

/*
 * A plain serializable holder with no logic: setters store values as given, unchecked, and every
 * field but id is text, so callers format speeds, coordinates and times. ShareHelper reads the
 * download speed, ranking, rate and share url from it.
 */
package com.talletia.signal.util;

import java.io.Serializable;

/**
 * One speed test result: a history row, or the result being measured.
 */
public class SignalRecord implements Serializable {

    /**
     * Fixed, so Java serialization keeps reading stored records as long as field changes stay
     * compatible; changing it makes records serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 0 until set, as int fields default to zero.
     */
    private int id;
    /**
     * Each text field stays null until set, and its getter returns it as is.
     */
    private String networkType;
    private String date;
    private String device;
    private String time;
    /**
     * Kept apart from latitude and longitude; nothing here keeps them consistent.
     */
    private String location;
    private String latitude;
    private String longitude;
    private String operator;
    private String province;
    private String remark;
    /**
     * ShareHelper shows a null ranking or rate as a dash.
     */
    private String ranking;
    private String rate;
    /**
     * When not null, appended after a space to the shared text.
     */
    private String shareUrl;
    private String pingTime;
    /**
     * Held as text alongside downloadSpeed and originalSpeed; nothing here converts between them.
     */
    private String speedKbps;
    /**
     * Passed unchanged into the share text's format.
     */
    private String downloadSpeed;
    private String originalSpeed;
    private String upload;
    private String wd;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRanking() {
        return ranking;
    }

    public void setRanking(String ranking) {
        this.ranking = ranking;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setPingTime(String pingTime) {
        this.pingTime = pingTime;
    }

    public String getSpeedKbps() {
        return speedKbps;
    }

    public void setSpeedKbps(String speedKbps) {
        this.speedKbps = speedKbps;
    }

    public String getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(String downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public String getOriginalSpeed() {
        return originalSpeed;
    }

    public void setOriginalSpeed(String originalSpeed) {
        this.originalSpeed = originalSpeed;
    }

    public String getUpload() {
        return upload;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public String getWd() {
        return wd;
    }

}

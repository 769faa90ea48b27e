/*
 * A plain serializable holder of one push message's fields. Each field has a getter and setter
 * that store and return the value unchanged, and toString lists all eighteen fields. Nothing is
 * validated or parsed: the version code and resource size stay strings, and the ext map is held by
 * reference. Fields that are never set keep Java's defaults, 0 for the numbers and null for the
 * strings and the map.
 */
package com.unicom.push.shell.model;

import java.io.Serializable;
import java.util.Map;

/**
 * What a push message carries: its ids, display and push types, texts, the app or file it offers
 * and extra key/value pairs.
 */
public class UnipushInfo implements Serializable {

    /**
     * Serialization compares this value, and a stream written with a different value fails to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    private long pushId;
    /**
     * The byte fields hold only -128 to 127, so a larger number narrowed into them wraps around.
     */
    private byte displayType;
    private byte pushType;
    private String title;
    private String desc;
    private String packageName;
    private String versionCode;
    private String versionName;
    private String resSize;
    private String name;
    private String iconUrl;
    private String resType;
    /**
     * A long id of 0 is indistinguishable from one that was never set.
     */
    private long linkId;
    private String downloadUrl;
    private String pushUrl;
    private byte showType;
    private byte downloadControl;
    /**
     * Map itself is not Serializable, so serializing this object throws NotSerializableException
     * unless the map actually stored here is serializable.
     */
    private Map<String, String> ext;

    public long getPushId() {
        return pushId;
    }

    public void setPushId(long pushId) {
        this.pushId = pushId;
    }

    public byte getDisplayType() {
        return displayType;
    }

    public void setDisplayType(byte displayType) {
        this.displayType = displayType;
    }

    public byte getPushType() {
        return pushType;
    }

    public void setPushType(byte pushType) {
        this.pushType = pushType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getResSize() {
        return resSize;
    }

    public void setResSize(String resSize) {
        this.resSize = resSize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getResType() {
        return resType;
    }

    public void setResType(String resType) {
        this.resType = resType;
    }

    public long getLinkId() {
        return linkId;
    }

    public void setLinkId(long linkId) {
        this.linkId = linkId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public void setPushUrl(String pushUrl) {
        this.pushUrl = pushUrl;
    }

    public byte getShowType() {
        return showType;
    }

    public void setShowType(byte showType) {
        this.showType = showType;
    }

    public byte getDownloadControl() {
        return downloadControl;
    }

    public void setDownloadControl(byte downloadControl) {
        this.downloadControl = downloadControl;
    }

    public Map<String, String> getExt() {
        return ext;
    }

    /**
     * Stores the same map object, so later changes to it show through getExt.
     */
    public void setExt(Map<String, String> ext) {
        this.ext = ext;
    }

    @Override
    public String toString() {
        // Null fields print as "null", and ext prints through the map's own toString.
        return "UnipushInfo(pushId=" + pushId + ", displayType=" + displayType + ", pushType=" + pushType + ", title=" + title + ", desc=" + desc + ", packageName=" + packageName + ", versionCode=" + versionCode + ", versionName=" + versionName + ", resSize=" + resSize + ", name=" + name + ", iconUrl=" + iconUrl + ", resType=" + resType + ", linkId=" + linkId + ", downloadUrl=" + downloadUrl + ", pushUrl=" + pushUrl + ", showType=" + showType + ", downloadControl=" + downloadControl + ", ext=" + ext + ")";
    }
}

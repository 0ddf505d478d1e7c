/*
 * Holds one camera's settings as plain mutable fields: connection address, credentials, HTTP,
 * HTTPS, RTSP and SD ports, a custom URL with its flag, stream and mount type, group and index,
 * texture scale, 360/180 and enabled flags, and a list of VCam key-value maps. Setters store
 * values as given with no validation or copying, and getters return the stored references, so any
 * collection handed in or out stays shared with the caller.
 */
package com.quabera.onvu360.model;

import java.util.ArrayList;
import java.util.Map;

/**
 * A simple POJO container class holding camera details.
 */
public class EvoCameraDetails {

    public static final String TAG = "EvoCameraDetails";

    private String name;
    private String address;
    private String user;
    private String pass;
    private String customURL;
    /**
     * No range is enforced here; any int is kept, and the value is 0 until set.
     */
    private int streamType;
    private String group;

    private String snapshot;
    private String mp4;

    /**
     * Ports start at 0 until set; no port is checked against the 1-65535 range.
     */
    private int httpPort;
    private int httpsPort;
    private int rtspPort;
    private int sdPort;
    private int mountType;
    private int groupIndex;
    /**
     * Defaults to 0.0 when never set; no scaling rule is applied in this class.
     */
    private double textureScale;
    private boolean ssl;
    private boolean cam360;
    private boolean cam180;
    /**
     * Stored independently of customURL; nothing here checks that a URL is present when this flag
     * is true.
     */
    private boolean useCustomURL;
    private boolean enabled;
    /**
     * Starts as an empty list, so getVCams returns non-null unless setVCams was given null.
     */
    private ArrayList<Map<String, Object>> VCams = new ArrayList<>(); // Array of key-value map for VCams

    /**
     * Leaves every String null, every int 0, textureScale 0.0, every boolean false and VCams
     * empty.
     */
    public EvoCameraDetails() { }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getCustomURL() {
        return customURL;
    }

    public void setCustomURL(String customURL) {
        this.customURL = customURL;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    public String getMp4() {
        return mp4;
    }

    public void setMp4(String mp4) {
        this.mp4 = mp4;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public int getRtspPort() {
        return rtspPort;
    }

    public void setRtspPort(int rtspPort) {
        this.rtspPort = rtspPort;
    }

    public int getSdPort() {
        return sdPort;
    }

    public void setSdPort(int sdPort) {
        this.sdPort = sdPort;
    }

    public int getMountType() {
        return mountType;
    }

    public void setMountType(int mountType) {
        this.mountType = mountType;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public double getTextureScale() {
        return textureScale;
    }

    public void setTextureScale(double textureScale) {
        this.textureScale = textureScale;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isCam360() {
        return cam360;
    }

    public void setCam360(boolean cam360) {
        this.cam360 = cam360;
    }

    public boolean isCam180() {
        return cam180;
    }

    public void setCam180(boolean cam180) {
        this.cam180 = cam180;
    }

    public boolean isUseCustomURL() {
        return useCustomURL;
    }

    public void setUseCustomURL(boolean useCustomURL) {
        this.useCustomURL = useCustomURL;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the live list, so adding or removing maps through it changes this object.
     */
    public ArrayList<Map<String, Object>> getVCams() {
        return VCams;
    }

    /**
     * Keeps the caller's list reference; later changes the caller makes to it appear here, and
     * null replaces the empty default.
     */
    public void setVCams(ArrayList<Map<String, Object>> VCams) {
        this.VCams = VCams;
    }
}

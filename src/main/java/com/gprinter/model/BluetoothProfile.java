/*
 * Holds a custom Bluetooth configuration as a plain mutable bean with one getter and setter per
 * field. Gson's SerializedName gives several fields snake_case JSON keys. The unannotated fields
 * use their Java field names under Gson's default naming.
 */
package com.gprinter.model;

import com.google.gson.annotations.SerializedName;

/**
 * 自定义蓝牙配置
 */
public class BluetoothProfile {


    /**
     * 设备名称
     */
    @SerializedName("device_name")
    private String deviceName;
    /**
     * 连接密码
     */
    @SerializedName("pair_code")
    private String pairCode;
    /**
     * 设备名称是否带后缀
     */
    private boolean suffix;
    /**
     * 固件名称
     */
    private String fireware;
    /**
     * 固件版本号
     */
    private String version;
    /**
     * Has neither annotation nor doc comment, so Gson reads and writes it under the key name.
     */
    private String name;
    /**
     * 蓝牙型号
     */
    private int type;
    /**
     * 蓝牙工作模式
     */
    @SerializedName("work_mode")
    private int workMode;
    /**
     * 蓝牙多连接模式
     */
    @SerializedName("multi_connect")
    private int multiConnect;
    /**
     * 蓝牙速度模式
     */
    @SerializedName("speed_mode")
    private int speedMode;
    /**
     * 蓝牙安全连接方式
     */
    @SerializedName("security_connect")
    private int securityConnect;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getPairCode() {
        return pairCode;
    }

    public void setPairCode(String pairCode) {
        this.pairCode = pairCode;
    }

    /**
     * The boolean getter uses the get prefix rather than is; Gson works on fields, so this naming
     * does not affect the JSON key suffix.
     */
    public boolean getSuffix() {
        return suffix;
    }

    public void setSuffix(boolean suffix) {
        this.suffix = suffix;
    }

    public String getFireware() {
        return fireware;
    }

    public void setFireware(String fireware) {
        this.fireware = fireware;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stored as an int although described as the model; the encoding of model values into this
     * number is not defined in this class.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWorkMode() {
        return workMode;
    }

    public void setWorkMode(int workMode) {
        this.workMode = workMode;
    }

    public int getMultiConnect() {
        return multiConnect;
    }

    public void setMultiConnect(int multiConnect) {
        this.multiConnect = multiConnect;
    }

    public int getSpeedMode() {
        return speedMode;
    }

    public void setSpeedMode(int speedMode) {
        this.speedMode = speedMode;
    }

    public int getSecurityConnect() {
        return securityConnect;
    }

    public void setSecurityConnect(int securityConnect) {
        this.securityConnect = securityConnect;
    }
}

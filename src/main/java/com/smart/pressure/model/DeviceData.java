/*
 * A plain mutable holder whose setters store any value without range checks. The frame test fills
 * one from type 7 payload bytes in this order: battery, warning flag, temperature, threshold,
 * charging flag.
 */
package com.smart.pressure.model;

/**
 * Battery and temperature state the device reports in its type 7 frame.
 */
public class DeviceData {

    /**
     * Percent, as the example prints it; a reading of 0 makes the SDK raise its low-battery error.
     */
    private int battery; //电量
    private boolean temperatureWarning; //温度报警
    private int temperature; //温度
    private int highTemperature; //高温阈值
    private boolean isCharging; //是否充电

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public boolean isTemperatureWarning() {
        return temperatureWarning;
    }

    public void setTemperatureWarning(boolean temperatureWarning) {
        this.temperatureWarning = temperatureWarning;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getHighTemperature() {
        return highTemperature;
    }

    public void setHighTemperature(int highTemperature) {
        this.highTemperature = highTemperature;
    }

    public boolean isCharging() {
        return isCharging;
    }

    public void setCharging(boolean charging) {
        isCharging = charging;
    }

}

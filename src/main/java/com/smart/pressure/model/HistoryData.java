/*
 * A plain holder with no checks; the history test reads minute 2 with value 4.0 from payload bytes
 * 2, 0x01, 0x90, which is 400 hundredths.
 */
package com.smart.pressure.model;

/**
 * One history point from a type 5 frame: the minute and the pressure then.
 */
public class HistoryData {

    private int min; //分钟
    private float value; //压力值

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

}

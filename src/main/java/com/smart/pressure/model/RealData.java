/*
 * Carries one snapshot of a pressure test: start, end and current pressure as floats, set and
 * elapsed time, mode, test count, group, a testing flag and a Status. It has no logic of its own;
 * every field has a plain getter and setter, and it is the value DataCallback.onData delivers.
 */
package com.smart.pressure.model;

import com.smart.pressure.config.Group;
import com.smart.pressure.config.Mode;
import com.smart.pressure.config.Status;

public class RealData {

    private float pressure_start; //起始压力值
    private float pressure_end; //结束压力值
    private float pressure_real; //当前压力值
    private int totalTime; //设置时间
    private int realTime; //已测试时间
    /**
     * Mode, group and status start as null rather than NONE or IDLE, so readers should check for
     * null before a setter runs.
     */
    private Mode mode;
    /**
     * The only field with a non-zero default, so a fresh snapshot counts one test.
     */
    private int times = 1; //测试次数
    private Group group; //测试组别
    /**
     * This flag and Status.TESTING are set separately; nothing here keeps them in step.
     */
    private boolean isTesting; //是否测试
    private Status status;  //测试状态

    public float getPressure_start() {
        return pressure_start;
    }

    public void setPressure_start(float pressure_start) {
        this.pressure_start = pressure_start;
    }

    public float getPressure_end() {
        return pressure_end;
    }

    public void setPressure_end(float pressure_end) {
        this.pressure_end = pressure_end;
    }

    public float getPressure_real() {
        return pressure_real;
    }

    public void setPressure_real(float pressure_real) {
        this.pressure_real = pressure_real;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getRealTime() {
        return realTime;
    }

    public void setRealTime(int realTime) {
        this.realTime = realTime;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public boolean isTesting() {
        return isTesting;
    }

    public void setTesting(boolean testing) {
        isTesting = testing;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

}

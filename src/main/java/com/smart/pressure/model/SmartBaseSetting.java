/*
 * Holds the smart-mode settings, one pressure k1 and five stages that each have a time t, a
 * threshold d and a jump j, and turns them into a 16-byte array. As in the normal settings, maxK
 * comes from the "config" preferences with a default of 16, and the other bounds are fixed. Stage
 * 3 to 5 accessors are protected, so outside this package only subclasses, such as the colour
 * presets, can change them. The bound getters only expose limits; no setter enforces them.
 */
package com.smart.pressure.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.smart.pressure.ContextProvider;

public class SmartBaseSetting {

    /**
     * Only stage 1 has a pressure; the later stages carry just time, threshold and jump.
     */
    private int k1 = 8; //保压阶段打压压力
    private int t1 = 30; //保压阶段保压时间
    private int d1 = 10; //保压阶段容积阈值
    /**
     * Every j field defaults to 0; the presets change only j2, to 1.
     */
    private int j1 = 0; //保压阶段阶段转换

    private int t2 = 30; //对漏阶段对漏时间
    private int d2 = 10; //对漏阶段容积阈值
    private int j2 = 0; //对漏阶段跳转阶段

    private int t3 = 30; //放气阶段放气时间
    private int d3 = 10; //放气阶段容积阈值
    private int j3 = 0; //放气阶段跳转阶段

    private int t4 = 30; //空闲阶段空闲时间
    private int d4 = 10; //空闲阶段容积阈值
    private int j4 = 0; //空闲阶段跳转阶段

    /**
     * The fifth stage, written last in the byte array.
     */
    private int t5 = 30; //空闲阶段空闲时间
    private int d5 = 10; //空闲阶段容积阈值
    private int j5 = 0; //空闲阶段跳转阶段

    /**
     * Transient, so serialization that honours the keyword writes only the sixteen settings.
     */
    private final transient int minT = 0;
    private final transient int minK = 0;
    /**
     * Thresholds run from 1 to 20, while time and pressure may go down to 0.
     */
    private final transient int minD = 1;
    private transient int maxK = 16;
    /**
     * Time ceiling is 90 here, against 30 in the normal settings.
     */
    private final transient int maxT = 90;
    private final transient int maxD = 20;

    public SmartBaseSetting() {
        // ContextProvider must already hold a context; this runs before any preset constructor, so
        // each preset reads maxK the same way.
        SharedPreferences sp = ContextProvider.get().getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
        maxK = sp.getInt("maxK", 16);
        System.out.println("maxK:" + maxK);
    }

    public int getK1() {
        return k1;
    }

    public void setK1(int k1) {
        this.k1 = k1;
    }

    public int getT1() {
        return t1;
    }

    public void setT1(int t1) {
        this.t1 = t1;
    }

    public int getD1() {
        return d1;
    }

    public void setD1(int d1) {
        this.d1 = d1;
    }

    public int getJ1() {
        return j1;
    }

    public void setJ1(int j1) {
        this.j1 = j1;
    }

    public int getT2() {
        return t2;
    }

    public void setT2(int t2) {
        this.t2 = t2;
    }

    public int getD2() {
        return d2;
    }

    public void setD2(int d2) {
        this.d2 = d2;
    }

    public int getJ2() {
        return j2;
    }

    public void setJ2(int j2) {
        this.j2 = j2;
    }

    /**
     * From here on the accessors are protected, unlike the public stage 1 and 2 ones.
     */
    protected int getT3() {
        return t3;
    }

    protected void setT3(int t3) {
        this.t3 = t3;
    }

    protected int getD3() {
        return d3;
    }

    protected void setD3(int d3) {
        this.d3 = d3;
    }

    protected int getJ3() {
        return j3;
    }

    protected void setJ3(int j3) {
        this.j3 = j3;
    }

    protected int getT4() {
        return t4;
    }

    protected void setT4(int t4) {
        this.t4 = t4;
    }

    protected int getD4() {
        return d4;
    }

    protected void setD4(int d4) {
        this.d4 = d4;
    }

    protected int getJ4() {
        return j4;
    }

    protected void setJ4(int j4) {
        this.j4 = j4;
    }

    protected int getT5() {
        return t5;
    }

    protected void setT5(int t5) {
        this.t5 = t5;
    }

    protected int getD5() {
        return d5;
    }

    protected void setD5(int d5) {
        this.d5 = d5;
    }

    protected int getJ5() {
        return j5;
    }

    protected void setJ5(int j5) {
        this.j5 = j5;
    }

    public int getMinT() {
        return minT;
    }

    public int getMinK() {
        return minK;
    }

    public int getMinD() {
        return minD;
    }

    public int getMaxK() {
        return maxK;
    }

    public int getMaxT() {
        return maxT;
    }

    public int getMaxD() {
        return maxD;
    }

    /**
     * Order is k1, then t, d and j for stages 1 to 5; each int keeps only its low 8 bits, so 256
     * would be sent as 0.
     */
    public byte[] getBytes() {
        return new byte[]{
                (byte) k1,
                (byte) t1,
                (byte) d1,
                (byte) j1,
                (byte) t2,
                (byte) d2,
                (byte) j2,
                (byte) t3,
                (byte) d3,
                (byte) j3,
                (byte) t4,
                (byte) d4,
                (byte) j4,
                (byte) t5,
                (byte) d5,
                (byte) j5
        };
    }

}

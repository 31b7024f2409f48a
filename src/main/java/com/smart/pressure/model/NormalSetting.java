/*
 * Holds six normal-mode settings, three pressure and time pairs, and turns them into a six-byte
 * array in k1, t1, k2, t2, k3, t3 order. The constructor reads the pressure ceiling maxK from the
 * "config" preferences, defaulting to 16, while the other bounds are fixed. The setters don't
 * check values against these bounds; callers read them through the getters.
 */
package com.smart.pressure.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.smart.pressure.ContextProvider;

public class NormalSetting {

    private int k1 = 8; //保压打压压力
    private int t1 = 30; //保压时间
    private int k2 = 10; //对漏打压压力
    private int t2 = 30; //对漏时间
    private int k3 = 12; //放气打压压力
    private int t3 = 30; //放气时间

    /**
     * The bounds are transient, so serialization that honours the keyword writes only the six
     * settings.
     */
    private final transient int minT = 0; //分钟
    private final transient int minK = 0; //kPa

    private transient int maxK = 16; //kPa
    private final transient int maxT = 30; //分钟

    public NormalSetting() {
        // ContextProvider must already hold a context; each new instance reads the preference
        // again.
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

    public int getK2() {
        return k2;
    }

    public void setK2(int k2) {
        this.k2 = k2;
    }

    public int getT2() {
        return t2;
    }

    public void setT2(int t2) {
        this.t2 = t2;
    }

    public int getK3() {
        return k3;
    }

    public void setK3(int k3) {
        this.k3 = k3;
    }

    public int getT3() {
        return t3;
    }

    public void setT3(int t3) {
        this.t3 = t3;
    }

    public int getMinT() {
        return minT;
    }

    public int getMinK() {
        return minK;
    }

    public int getMaxK() {
        return maxK;
    }

    public int getMaxT() {
        return maxT;
    }

    /**
     * Each int keeps only its low 8 bits, so 30 stays 30 but 300 would be sent as 44.
     */
    public byte[] getBytes() {
        return new byte[]{
                (byte) k1,
                (byte) t1,
                (byte) k2,
                (byte) t2,
                (byte) k3,
                (byte) t3
        };
    }

}

/*
 * Preset: k1 10, t1 5, t2 15, stages 3 to 5 at time 0, j2 1.
 */
package com.smart.pressure.model;

public class SmartSettingBlue extends SmartBaseSetting {

    public SmartSettingBlue() {
        setK1(10);
        setT1(5);
        setT2(15);
        setT3(0);
        setT4(0);
        setT5(0);
        setJ2(1);
    }

}

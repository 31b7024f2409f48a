package com.smart.pressure.config;

/**
 * 设备类型
 */
public enum Mode {
    /**
     * Placeholder for no mode, next to the normal and smart modes.
     */
    NONE, //无
    NORMAL, //常规模式
    SMART, //智能模式
}

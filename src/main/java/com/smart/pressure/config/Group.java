package com.smart.pressure.config;

/**
 * Test group carried by RealData; NONE precedes the three named groups.
 */
public enum Group {
    NONE,
    GROUP1, //电芯
    GROUP2, //模组
    GROUP3, //其他
}

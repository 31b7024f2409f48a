package com.smart.pressure.config;

/**
 * Run state of a test: idle, in progress, or a final verdict.
 */
public enum Status {
    IDLE, //空闲
    TESTING, //测试中
    RESULT_UNQUALIFIED, //结果不合格
    RESULT_QUALIFIED //结果合格
}

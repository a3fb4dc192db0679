/*
 * A single callback with no arguments, so neither a result nor an error reaches it.
 */
package com.ralbelio.gdevice;

/**
 * 初始化完成回调，异步初始化结束后在调用线程上执行
 */
public interface InitCallback {
    void initFinish();
}

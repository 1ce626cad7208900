package com.telvonix.lbq01.zxing;

import android.os.Bundle;

import com.google.zxing.Result;

/**
 * Receives a decoded result or an error from the scan.
 */
public interface ScanListener {

    /**
     * 回调二维码相关结果
     * @param rawResult 扫描二维码得到的结果
     * @param bundle
     */
    void scanResult(Result rawResult, Bundle bundle);

    /**
     * 回调扫描中出现的异常
     * @param e
     */
    void scanError(Exception e);

}

// Stand-in for the status enum of the closed ID-card OCR engine com.idcard (device engine with native code).
package com.idcard;

public enum TStatus {
    TR_OK,
    TR_FAIL,
    TR_TIME_OUT,
    TR_BUILD_ERR,
    TR_ENGINE_ERROR,
    ERR_HTTP_RECEIVE_400
}

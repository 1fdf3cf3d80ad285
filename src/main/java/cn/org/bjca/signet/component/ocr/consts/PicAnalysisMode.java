/*
 * Chooses how the picture is got: one photo taken by the user, or frames scanned continuously.
 */
package cn.org.bjca.signet.component.ocr.consts;

/**
 * 照片获取方式: 拍照识别、扫描识别
 */
public enum PicAnalysisMode {
    MODE_TAKE,
    MODE_SCAN
}

// Stand-in for the field ids of the closed ID-card OCR engine com.idcard (device engine with native code).
package com.idcard;

public enum TFieldID {
    NUM(1),
    NAME(2),
    BIRTHDAY(3),
    ADDRESS(4),
    FOLK(5),
    SEX(6),
    IDC_PASS_NUM(7),
    PERIOD(8),
    ISSUE(9),
    TR_FULL_IMAGE(100);

    /** The engine's number for the field; callers may write it (the full image takes a resolution here). */
    public int nValue;

    TFieldID(int nValue) {
        this.nValue = nValue;
    }
}

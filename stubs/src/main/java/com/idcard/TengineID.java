// Stand-in for the engine ids of the closed ID-card OCR engine com.idcard (device engine with native code).
package com.idcard;

public enum TengineID {
    TIDCARD2,
    TIDCARDBACK,
    TIDBANK,
    TIDBQLABLE,
    TIDLPR,
    TIDJSZCARD,
    TIDXSZCARD,
    TIDBIZLIC,
    TIDTICKET,
    TIDSSCCARD,
    TIDPASSPORT,
    TIDEEPHK,
    TIDDOCUMENT
}

/*
 * Keeps two lookup tables keyed by the same result code, both filled by the static block through
 * add, so each listed code has a message and a what value.
 */
package cn.org.bjca.signet.component.ocr.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * OCR result codes: their messages, and the Message.what each one is reported with (1 success).
 */
public class OcrConsts {

    public static final Map<String, String> errInfoMap = new HashMap<String, String>();

    /** A code not listed here gives what 0, a failure. */
    public static final Map<String, Integer> errMsgWhatMap = new HashMap<String, Integer>() {
        @Override
        public Integer get(Object key) {
            Integer what = super.get(key);
            // Callers get a plain int-safe value: an unlisted code gives 0 rather than null, so
            // unboxing never throws.
            return what == null ? 0 : what;
        }
    };

    /**
     * Adding through this one method keeps the two maps in step; a code put in only one map would
     * lose either its message or its what.
     */
    private static void add(String code, String message, int what) {
        errInfoMap.put(code, message);
        errMsgWhatMap.put(code, what);
    }

    static {
        add("0x00000000", "识别成功", 1);
        add("0x11000001", "用户取消操作", 2);
        add("0x14200000", "OCR引擎为试用版", 3);
        add("0x14200001", "OCR引擎初始化失败，请检查assets配置文件", 4);
        add("0x14200002", "OCR引擎时间过期", 5);
        add("0x14200003", "OCR引擎初始化失败", 6);
        add("0x14200004", "OCR包名绑定不一致", 7);
    }
}

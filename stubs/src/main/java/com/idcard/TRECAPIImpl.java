// Stand-in for com.idcard.TRECAPIImpl, the closed ID-card OCR engine (native code, licensed per application).
// This copy stands for an unlicensed one: TR_GetUseTimeString never names the licensed version, and start-up
// reports TR_TIME_OUT once the trial days, counted from the first start on the device, have run out.
// Recognition reads the card's printed text from the QR code on the card picture (ZXing), one "label:value"
// line per field; the card's place, its edges, head photo and colour are found in the picture's pixels.
package com.idcard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.RGBLuminanceSource;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class TRECAPIImpl implements TRECAPI, Serializable {

    private static final String TIME_KEY = "TR-OCR-2.3.02";
    private static final long TRIAL_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private static final int EDGE_STEP = 48;
    private static final Map<String, TFieldID> LABELS = new HashMap<String, TFieldID>();
    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

    static {
        LABELS.put("姓名", TFieldID.NAME);
        LABELS.put("性别", TFieldID.SEX);
        LABELS.put("民族", TFieldID.FOLK);
        LABELS.put("出生", TFieldID.BIRTHDAY);
        LABELS.put("住址", TFieldID.ADDRESS);
        LABELS.put("公民身份号码", TFieldID.NUM);
        LABELS.put("签发机关", TFieldID.ISSUE);
        LABELS.put("有效期限", TFieldID.PERIOD);
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }

    // Engine state is process-wide, as the native engine's is, so a copy carried in an Intent works on.
    private static long trialEnd;
    private static TengineID supported;
    private static final Map<TParam, Integer> params = new EnumMap<TParam, Integer>(TParam.class);
    private static final Map<TParam, Integer> results = new EnumMap<TParam, Integer>(TParam.class);
    private static final Map<TFieldID, String> fields = new EnumMap<TFieldID, String>(TFieldID.class);
    private static int[] pixels;
    private static int width;
    private static int height;
    private static String text;
    private static TengineID cardType;
    private static byte[] headImage;
    private static byte[] fieldImage;

    @Override
    public String TR_GetEngineTimeKey() {
        return TIME_KEY;
    }

    @Override
    public TStatus TR_StartUP(Context context, String timeKey) {
        if (context == null) {
            return null;
        }
        if (!TIME_KEY.equals(timeKey)) {
            return TStatus.TR_FAIL;
        }
        SharedPreferences prefs = context.getSharedPreferences("idcard_engine", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long firstStart = prefs.getLong("first_start", 0);
        if (firstStart == 0) {
            firstStart = now;
            prefs.edit().putLong("first_start", now).apply();
        }
        trialEnd = firstStart + TRIAL_MILLIS;
        return now < trialEnd ? TStatus.TR_OK : TStatus.TR_TIME_OUT;
    }

    @Override
    public String TR_GetUseTimeString() {
        return "试用版，有效期至" + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(trialEnd));
    }

    @Override
    public TStatus TR_SetSupportEngine(TengineID engineId) {
        supported = engineId;
        return engineId == TengineID.TIDCARD2 ? TStatus.TR_OK : TStatus.TR_FAIL;
    }

    @Override
    public TStatus TR_SetParam(TParam param, int value) {
        params.put(param, value);
        return TStatus.TR_OK;
    }

    /** After recognition the copy check's finding (1 copy, 0 original) answers for T_SET_CHECKCOPY_MODE. */
    @Override
    public int TR_GetParam(TParam param) {
        Integer value = results.containsKey(param) ? results.get(param) : params.get(param);
        return value == null ? 0 : value;
    }

    @Override
    public TStatus TR_LoadMemBitMap(Bitmap bitmap) {
        if (bitmap == null) {
            return TStatus.TR_FAIL;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        clearResults();
        return TStatus.TR_OK;
    }

    @Override
    public TStatus TR_FreeImage() {
        pixels = null;
        return TStatus.TR_OK;
    }

    @Override
    public TStatus TR_SaveImage(String path) {
        if (pixels == null) {
            return TStatus.TR_FAIL;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(jpeg(new Rect(0, 0, width, height)));
            return TStatus.TR_OK;
        } catch (IOException e) {
            return TStatus.TR_FAIL;
        }
    }

    @Override
    public TStatus TR_RECOCR() {
        clearResults();
        if (pixels == null || supported != TengineID.TIDCARD2) {
            return TStatus.TR_FAIL;
        }
        Result qr;
        try {
            // The text here is read from a QR code in the picture. The real engine recognises the
            // printed characters on the card by OCR. So a card picture without such a QR code
            // always fails recognition in this stub.
            qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))), HINTS);
        } catch (ReaderException e) {
            return TStatus.TR_FAIL;
        }
        for (String line : qr.getText().split("\n")) {
            int colon = line.indexOf(':');
            TFieldID field = colon > 0 ? LABELS.get(line.substring(0, colon).trim()) : null;
            if (field != null) {
                fields.put(field, line.substring(colon + 1).trim());
            }
        }
        if (fields.containsKey(TFieldID.NUM)) {
            cardType = TengineID.TIDCARD2;
        } else if (fields.containsKey(TFieldID.PERIOD) || fields.containsKey(TFieldID.ISSUE)) {
            cardType = TengineID.TIDCARDBACK;
        } else {
            fields.clear();
            return TStatus.TR_FAIL;
        }
        text = qr.getText();
        Rect card = findCard();
        // the head photo sits in the right part of the portrait side
        if (cardType == TengineID.TIDCARD2 && TR_GetParam(TParam.T_SET_HEADIMG) == 1) {
            headImage = jpeg(new Rect(card.left + card.width() * 62 / 100, card.top + card.height() * 12 / 100,
                    card.left + card.width() * 95 / 100, card.top + card.height() * 80 / 100));
        }
        fieldImage = jpeg(card);
        if (TR_GetParam(TParam.T_SET_CHECKCOPY_MODE) == 1) {
            results.put(TParam.T_SET_CHECKCOPY_MODE, isColourless(card) ? 1 : 0);
        }
        return TStatus.TR_OK;
    }

    @Override
    public TStatus TR_GetCardNumState() {
        if (cardType == null) {
            return TStatus.TR_FAIL;
        }
        String num = fields.get(TFieldID.NUM);
        return num == null || isValidIdNumber(num) ? TStatus.TR_OK : TStatus.TR_FAIL;
    }

    @Override
    public TengineID TR_GetCardType() {
        return cardType;
    }

    @Override
    public String TR_GetOCRFieldStringBuf(TFieldID field) {
        String value = fields.get(field);
        return value == null ? "" : value;
    }

    @Override
    public String TR_GetOCRStringBuf() {
        return text == null ? "" : text;
    }

    @Override
    public String TR_GetJsonStringBuffer() {
        Map<String, String> json = new LinkedHashMap<String, String>();
        for (Map.Entry<TFieldID, String> entry : fields.entrySet()) {
            json.put(entry.getKey().name(), entry.getValue());
        }
        return new JSONObject(json).toString();
    }

    @Override
    public byte[] TR_GetHeadImgBuf() {
        return headImage;
    }

    @Override
    public int TR_GetHeadImgBufSize() {
        return headImage == null ? 0 : headImage.length;
    }

    /** Only the full card image is kept; its bytes are a JPEG of the card cut out of the picture. */
    @Override
    public byte[] TR_GetFieldImage(TFieldID field) {
        return field == TFieldID.TR_FULL_IMAGE ? fieldImage : null;
    }

    @Override
    public int TR_GetFieldImageSize() {
        return fieldImage == null ? 0 : fieldImage.length;
    }

    /**
     * Looks for the card's edges near the sides of the given rectangle: bit 0x1 left, 0x2 top, 0x4 right,
     * 0x8 bottom, and 0x10 when all four are there. An edge is a step in brightness across a band around the
     * side, measured along the middle half of that side.
     */
    @Override
    public int TR_BankJudgeExist4Margin(int left, int top, int right, int bottom) {
        if (pixels == null) {
            return 0;
        }
        int band = Math.max(4, Math.min(right - left, bottom - top) / 10);
        int quarterW = (right - left) / 4;
        int quarterH = (bottom - top) / 4;
        int found = 0;
        if (hasEdge(left, true, top + quarterH, bottom - quarterH, band)) found |= 0x1;
        if (hasEdge(top, false, left + quarterW, right - quarterW, band)) found |= 0x2;
        if (hasEdge(right, true, top + quarterH, bottom - quarterH, band)) found |= 0x4;
        if (hasEdge(bottom, false, left + quarterW, right - quarterW, band)) found |= 0x8;
        return found == 0xF ? 0x1F : found;
    }

    private static void clearResults() {
        results.clear();
        fields.clear();
        text = null;
        cardType = null;
        headImage = null;
        fieldImage = null;
    }

    private static int luminance(int argb) {
        return (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114) / 1000;
    }

    private static boolean hasEdge(int pos, boolean vertical, int from, int to, int band) {
        int[] profile = new int[2 * band + 1];
        for (int i = 0; i < profile.length; i++) {
            int p = pos - band + i;
            long sum = 0;
            int count = 0;
            for (int q = from; q < to; q += 2) {
                int x = vertical ? p : q;
                int y = vertical ? q : p;
                if (x >= 0 && y >= 0 && x < width && y < height) {
                    sum += luminance(pixels[y * width + x]);
                    count++;
                }
            }
            profile[i] = count == 0 ? -1 : (int) (sum / count);
        }
        for (int i = 2; i < profile.length - 2; i++) {
            if (profile[i - 2] >= 0 && profile[i + 2] >= 0 && Math.abs(profile[i + 2] - profile[i - 2]) >= EDGE_STEP) {
                return true;
            }
        }
        return false;
    }

    /** The card is the bright part of the picture: rows and columns with enough pixels above mid-grey. */
    private static Rect findCard() {
        int min = 255;
        int max = 0;
        for (int argb : pixels) {
            int l = luminance(argb);
            min = Math.min(min, l);
            max = Math.max(max, l);
        }
        int threshold = (min + max) / 2;
        int[] rows = new int[height];
        int[] cols = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (luminance(pixels[y * width + x]) > threshold) {
                    rows[y]++;
                    cols[x]++;
                }
            }
        }
        Rect card = new Rect(0, 0, width, height);
        int top = first(rows, width / 8, 1);
        int left = first(cols, height / 8, 1);
        if (top >= 0 && left >= 0) {
            card.set(left, top, first(cols, height / 8, -1) + 1, first(rows, width / 8, -1) + 1);
        }
        return card;
    }

    private static int first(int[] counts, int least, int direction) {
        for (int i = direction > 0 ? 0 : counts.length - 1; i >= 0 && i < counts.length; i += direction) {
            if (counts[i] >= least) {
                return i;
            }
        }
        return -1;
    }

    /** A photocopy has no colour: the spread between the channels stays small all over the card. */
    private static boolean isColourless(Rect card) {
        long spread = 0;
        int count = 0;
        for (int y = card.top; y < card.bottom; y += 2) {
            for (int x = card.left; x < card.right; x += 2) {
                int argb = pixels[y * width + x];
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                spread += Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
                count++;
            }
        }
        return count == 0 || spread / count < 10;
    }

    /** GB 11643: 17 digits and a check character from their weighted sum. */
    private static boolean isValidIdNumber(String num) {
        if (!num.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (num.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(num.charAt(17));
    }

    private static byte[] jpeg(Rect r) {
        Bitmap part = Bitmap.createBitmap(pixels, r.top * width + r.left, width, r.width(), r.height(),
                Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.compress(Bitmap.CompressFormat.JPEG, 90, out);
        part.recycle();
        return out.toByteArray();
    }
}

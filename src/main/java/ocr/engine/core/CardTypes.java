/*
 * Collects recognition output as mutable state that the engine side fills in through setters and
 * the scanner reads back. Being Serializable lets the whole object ride in an Intent extra.
 */
package ocr.engine.core;

import com.idcard.TFieldID;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * What a recognition found: a code (200 done, 400 check failed, 0 failed, 700 engine missing) with its
 * message, the card's fields, text and side, where the card was and what the engine said about it.
 * Travels as the "info" extra of the scanner's result.
 */
public class CardTypes implements Serializable {

    public enum CardSide {
        IDFRONT, IDBACK, IDNONE
    }

    private int code;
    private String message;
    /**
     * The EnumMap holds one value per TFieldID and iterates in the enum's order. Setting a field
     * again replaces the earlier value.
     */
    private final Map<TFieldID, String> fields = new EnumMap<TFieldID, String>(TFieldID.class);
    private String ocrText;
    private String json;
    /**
     * Stays IDNONE until a side is set.
     */
    private CardSide cardSide = CardSide.IDNONE;
    private int[] cardRect;
    private int checkCopyStatus;
    private int rotateAngle;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getField(TFieldID field) {
        // Returns null for a field that was never set.
        return fields.get(field);
    }

    public void setField(TFieldID field, String value) {
        fields.put(field, value);
    }

    public void setOcrText(String ocrText) {
        this.ocrText = ocrText;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public CardSide getCardSide() {
        return cardSide;
    }

    public void setCardSide(CardSide cardSide) {
        this.cardSide = cardSide;
    }

    /**
     * The array is stored as given, not copied.
     */
    public void setCardRect(int[] cardRect) {
        this.cardRect = cardRect;
    }

    public int getCheckCopyStatus() {
        return checkCopyStatus;
    }

    public void setCheckCopyStatus(int checkCopyStatus) {
        this.checkCopyStatus = checkCopyStatus;
    }

    public void setRotateAngle(int rotateAngle) {
        this.rotateAngle = rotateAngle;
    }
}

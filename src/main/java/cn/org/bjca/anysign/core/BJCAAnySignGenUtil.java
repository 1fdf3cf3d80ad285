/*
 * Stateless text filter used to tell handwritten characters from printed ones.
 */
package cn.org.bjca.anysign.core;

public class BJCAAnySignGenUtil {

    /**
     * Keeps only the letters and digits of text, the characters that are written by hand. An empty
     * result means the text is punctuation or space, which is printed instead.
     */
    public static String format(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Uses the Unicode letter-or-digit test, so Chinese characters count: "Ab, 1" gives
            // "Ab1", while a full-width comma gives an empty string.
            if (Character.isLetterOrDigit(text.charAt(i))) {
                sb.append(text.charAt(i));
            }
        }
        return sb.toString();
    }
}

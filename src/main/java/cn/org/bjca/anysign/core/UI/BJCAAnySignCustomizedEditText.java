/*
 * Keeps written words as bitmaps in a list and rebuilds the whole edit text from that list after
 * every change. insertWord, deleteWords and moveCursorTo turn a text position into a word index by
 * dropping line breaks and dividing by WORD's length, change the list or the cursor, and then call
 * rebuild. rebuild lays the words out as image spans, places the cursor after word cursorWord and
 * tells the text change listener. The list, not the text, decides what is shown.
 */
package cn.org.bjca.anysign.core.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * The edit bar of written words. Each word is an image over WORD, four positions of the text, and
 * a line break follows every wordsInSingleLine words. The "WithoutLineBreak" members count
 * positions as if the breaks were not there.
 */
public class BJCAAnySignCustomizedEditText extends EditText {

    public interface MyTextChangeListener {
        void onTextChanged();
    }

    static final String WORD = "\uFFFC\uFFFC\uFFFC\uFFFC";

    private final List<Bitmap> words = new ArrayList<>();
    private int wordsInSingleLine = 1;
    private MyTextChangeListener textChangeListener;

    public BJCAAnySignCustomizedEditText(Context context) {
        super(context);
    }

    public void setWordsInSingleLine(int count) {
        // Zero or negative counts become 1, so rebuild's modulo never divides by zero.
        wordsInSingleLine = Math.max(count, 1);
    }

    public void setMyTextChangeListener(MyTextChangeListener listener) {
        textChangeListener = listener;
    }

    public int getSelectionStartWithoutLineBreak() {
        int start = Math.max(getSelectionStart(), 0);
        // Example: with one word per line the text is 4 characters, a break, then 4 more; a cursor
        // at 9 has one break before it and maps to 8, the end of the second word.
        return start - lineBreaksBefore(start);
    }

    public CharSequence getEditableWithoutLineBreak() {
        return getText().toString().replace("\n", "");
    }

    /**
     * Puts a word's image in at the cursor and moves the cursor past it.
     */
    public void insertWord(Bitmap bitmap) {
        // Integer division snaps a cursor that sits inside a word to that word's start.
        int index = getSelectionStartWithoutLineBreak() / WORD.length();
        words.add(index, bitmap);
        rebuild(index + 1);
    }

    /**
     * Takes out the count words before the cursor.
     */
    public void deleteWords(int count) {
        int index = getSelectionStartWithoutLineBreak() / WORD.length();
        for (int i = 0; i < count; i++) {
            words.remove(index - 1 - i);
        }
        rebuild(index - count);
    }

    /**
     * Moves the cursor to the word boundary nearest to a touch at (x, y).
     */
    public void moveCursorTo(float x, float y) {
        int offset = getOffsetForPosition(x, y);
        // Rounding picks the nearer boundary: 3 positions into a word moves past it, 1 position in
        // stays before it; min keeps the index at most the word count.
        int index = Math.round((float) (offset - lineBreaksBefore(offset)) / WORD.length());
        rebuild(Math.min(index, words.size()));
    }

    private int lineBreaksBefore(int position) {
        int count = 0;
        CharSequence text = getText();
        for (int i = 0; i < position && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    private void rebuild(int cursorWord) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        int cursor = 0;
        // Each image is scaled to the text height and keeps its aspect ratio: a 200x100 word at 40
        // px text becomes 80x40. The Math.max guards keep the bounds at least 1 and avoid dividing
        // by zero.
        int size = (int) getTextSize();
        for (int i = 0; i < words.size(); i++) {
            // A break goes before word i when i is a multiple of wordsInSingleLine, so breaks fall
            // only between lines, never at the start or the end.
            if (i > 0 && i % wordsInSingleLine == 0) {
                text.append('\n');
            }
            Bitmap word = words.get(i);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), word);
            drawable.setBounds(0, 0, Math.max(1, size * word.getWidth() / Math.max(1, word.getHeight())), size);
            text.append(WORD);
            text.setSpan(new ImageSpan(drawable), text.length() - WORD.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // When cursorWord is 0 the cursor stays at 0, the very start; otherwise it lands right
            // after word cursorWord, before any break that follows.
            if (i == cursorWord - 1) {
                cursor = text.length();
            }
        }
        setText(text);
        setSelection(cursor);
        if (textChangeListener != null) {
            textChangeListener.onTextChanged();
        }
    }
}

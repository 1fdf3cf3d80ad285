/*
 * Holds the MassWordParams value type, which SignPanelView reads to fit a WhiteBoard result; its
 * fields are public and mutable.
 */
package cn.org.bjca.anysign.android.api.core.UI.Interface;

public interface SignCallbacks {

    /**
     * Size of one written word (or, for WhiteBoard, of the whole result) and the words in a line.
     */
    class MassWordParams {
        public int width;
        public int height;
        public int wordsInSingleLine;

        public MassWordParams(int width, int height, int wordsInSingleLine) {
            this.width = width;
            this.height = height;
            this.wordsInSingleLine = wordsInSingleLine;
        }
    }
}

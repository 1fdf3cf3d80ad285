/*
 * One instance is created eagerly and shared by the whole process. PAD_DIS is a public field, so
 * any code can change it, and readers reach it through getSingleton.
 */
package cn.org.bjca.anysign.core;

/**
 * Global switches of handwriting recognition. No recognition engine is built in, so PAD_DIS stays
 * off and the pads never check what was written.
 */
public class BJCAAnySignOCRObj {

    private static final BJCAAnySignOCRObj singleton = new BJCAAnySignOCRObj();

    public boolean PAD_DIS = false;

    public static BJCAAnySignOCRObj getSingleton() {
        return singleton;
    }
}

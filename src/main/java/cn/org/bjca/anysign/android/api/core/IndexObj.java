/*
 * Immutable; nothing here checks that start comes before end or that both lie inside the
 * commitment.
 */
package cn.org.bjca.anysign.android.api.core;

/**
 * A range of commitment characters, start to end inclusive.
 */
public class IndexObj {
    private final int start;
    private final int end;

    public IndexObj(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}

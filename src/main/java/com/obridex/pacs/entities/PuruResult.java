package com.obridex.pacs.entities;

/**
 * Small result holder returned by many endpoints: a success flag (b), an int (i), a long (l) and a
 * message or value (s). The single-letter names are the JSON keys the web app reads.
 */
public class PuruResult {
    private boolean b;
    private int i;
    private long l;
    private String s;

    /**
     * Fields that a constructor does not set keep Java defaults: false, 0, 0L and null.
     */
    public PuruResult() {
    }

    public PuruResult(boolean b) {
        this.b = b;
    }

    public PuruResult(int i) {
        this.i = i;
    }

    public PuruResult(String s) {
        this.s = s;
    }

    /**
     * Named getB, not isB; bean tools still map it to the key b.
     */
    public boolean getB() {
        return b;
    }

    public void setB(boolean b) {
        this.b = b;
    }

    public int getI() {
        return i;
    }

    public void setI(int i) {
        this.i = i;
    }

    public long getL() {
        return l;
    }

    public void setL(long l) {
        this.l = l;
    }

    public String getS() {
        return s;
    }

    public void setS(String s) {
        this.s = s;
    }
}

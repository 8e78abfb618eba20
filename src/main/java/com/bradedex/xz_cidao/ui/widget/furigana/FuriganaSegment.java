package com.bradedex.xz_cidao.ui.widget.furigana;

/** One part of ruby markup: its base text and, for a "{base;reading}" part, its reading (else null). */
public class FuriganaSegment {
    public final String base;
    public final String reading;

    public FuriganaSegment(String base, String reading) {
        this.base = base;
        this.reading = reading;
    }
}

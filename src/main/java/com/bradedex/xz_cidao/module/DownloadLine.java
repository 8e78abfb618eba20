package com.bradedex.xz_cidao.module;

/** One video download line: its id, the name shown in the line chooser, and its host. */
public class DownloadLine {
    public final int id;
    public final String name;
    public final String host;

    public DownloadLine(int id, String name, String host) {
        this.id = id;
        this.name = name;
        this.host = host;
    }
}

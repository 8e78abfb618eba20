package com.bradedex.xz_cidao.module;

/**
 * The speech-rating setting that get_group_msgs returns: asr_tag, asr_text and asr_level.
 */
public class AsrConfig {
    public String tag;
    public String text;
    public String level;
}

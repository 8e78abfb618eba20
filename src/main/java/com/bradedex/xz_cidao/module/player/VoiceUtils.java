/*
 * Text helpers for playable items: reducing explanation text to plain semicolon-separated parts,
 * adding and removing the language tag, and building the download request for an item's voice
 * file.
 */
package com.bradedex.xz_cidao.module.player;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import com.bradedex.xz_cidao.tool.AppPreferences;

final class VoiceUtils {
    public static String cleanExplain(String explain) {
        // Full-width brackets become ASCII parentheses first. For example, "a（b）；c" becomes
        // "a(b);c", then "a;;c", and finally "a;c".
        explain = explain.replaceAll("\\[|（|〔|【|［", "(");
        explain = explain.replaceAll("\\]|）|〕|】|］", ")");
        explain = explain.replaceAll("；", ";");

        // Run twice so one level of nesting goes: "x(a(b)c)y" becomes "x(a;c)y", then "x;y".
        explain = explain.replaceAll("\\([^\\(\\)]*\\)", ";");
        explain = explain.replaceAll("\\([^\\(\\)]*\\)", ";");

        explain = explain.replaceAll("(^[; ]+)|([; ]+$)", "");
        explain = explain.replaceAll(";{2,}", ";");
        return explain;
    }

    static String getChsTag() {
        return "<" + CHS_LANGUAGE + ">";
    }

    /**
     * Strips the tag only when the item starts with it.
     */
    static String stripChsTag(String item) {
        if (item.startsWith(getChsTag())) {
            item = item.replaceFirst(getChsTag(), "");
        }
        return item;
    }

    /**
     * An empty item gives an empty URL. A tagged item uses CHS_LANGUAGE; anything else uses the
     * practice book's NoteType. The word's hash path and the encoded display name complete the
     * URL.
     */
    static Pair<String, String> buildVoiceRequest(String item) {
        if (TextUtils.isEmpty(item)) {
            return Pair.create("", item);
        }

        String language;

        if (item.startsWith(getChsTag())) {
            language = CHS_LANGUAGE;
        } else {
            language = PracticeHolder.getNoteBook().NoteType();
        }
        String word = stripChsTag(item);

        String strUrl = AppPreferences.toHostUrl("http://voice.vendor.example/basic/") + language + "/"
                + PracticeHolder.getNoteBook().WordToHashPath(word)
                + "v.mp3?tool=vp&display_id="
                + Uri.encode(SyncManagerHolder.getInstance().getDisplayName());

        return Pair.create(strUrl, word);
    }

    private static final String CHS_LANGUAGE = "chs";
}

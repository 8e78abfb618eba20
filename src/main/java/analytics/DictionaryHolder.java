/*
 * Holds one Libary, initialised and opened on the sentence library path at first use.
 * lookupExplanation queries it and splits the answer. release disposes it, so a later call reopens
 * it.
 */
package analytics;

import com.bradedex.voltmemomobile.PackCore.Libary;
import com.bradedex.xz_cidao.tool.AppUtils;

public class DictionaryHolder
{
    private static Libary dictionary;

    public static Libary getDictionary() {
        if (dictionary == null) {
            dictionary = new Libary();
            dictionary.Initial();
            dictionary.OpenDict(AppUtils.getSentenceLibPath());
        }
        return dictionary;
    }

    /**
     * 从例句库取单词的例句和译文，按换行拆成两段并去除首尾空白；结果不是两段时返回 null。
     */
    public static String[] lookupExplanation(String word) {
        String raw = getDictionary().GetExplainBasic(word);
        if (raw.length() > 0) {
            // split drops trailing empty strings, so "a\nb\n" still gives two parts, while "a\n"
            // gives one part and leads to null.
            String[] parts = raw.split("\n");
            if (parts.length == 2) {
                return new String[] { parts[0].trim(), parts[1].trim() };
            }
        }
        return null;
    }

    public static void release() {
        if (dictionary != null) {
            dictionary.Dispose();
            dictionary = null;
        }
    }
}

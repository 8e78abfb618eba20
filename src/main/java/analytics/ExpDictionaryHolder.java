/*
 * Holds one initialised ExpEncodeLibary, created on first use. lookupExpression strips brackets
 * before querying it, and release disposes it so the next call creates a new one.
 */
package analytics;

import com.bradedex.voltmemomobile.PackCore.ExpEncodeLibary;

public class ExpDictionaryHolder
{
    private static ExpEncodeLibary expDictionary;

    public static ExpEncodeLibary getExpDictionary() {
        if (expDictionary == null) {
            expDictionary = new ExpEncodeLibary();
            expDictionary.Initial();
        }
        return expDictionary;
    }

    /**
     * 查表达式释义（去掉其中所有的 [ 和 ] 后再查询）。
     */
    public static String lookupExpression(String expression) {
        // String.replace is literal rather than regex, so "[run] away" becomes "run away" with no
        // escaping needed.
        String cleaned = expression.replace("[", "").replace("]", "");
        return getExpDictionary().GetExplainBasic(cleaned);
    }

    public static void release() {
        if (expDictionary != null) {
            expDictionary.Dispose();
            expDictionary = null;
        }
    }
}

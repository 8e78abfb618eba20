/*
 * Lazily creates one shared AnalyticsReporter on the first getInstance call. clear drops the
 * reference, so the next call builds a new one.
 */
package analytics;

import com.bradedex.xz_cidao.tool.AnalyticsReporter;

public class AnalyticsReporterHolder
{
    private static AnalyticsReporter instance;

    public static AnalyticsReporter getInstance() {
        if (instance == null) {
            instance = new AnalyticsReporter();
        }
        return instance;
    }

    public static void clear() {
        if (instance != null) {
            instance = null;
        }
    }
}

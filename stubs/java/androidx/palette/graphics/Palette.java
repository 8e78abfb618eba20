// Stand-in for androidx.palette.graphics.Palette (AndroidX Palette library): the bitmap's colours are counted in
// 5-bit-per-channel buckets; the most common buckets become swatches, from which the vibrant swatch is chosen.
package androidx.palette.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike AndroidX, which quantises a scaled-down copy of the bitmap with median cut and drops
 * near-black, near-white and similar colours through its default filter, this stub samples pixels
 * on a grid, averages 5-bit buckets and filters nothing. Its swatches and vibrant pick can
 * therefore differ from the library's.
 */
public final class Palette {
    private static final int MAX_SWATCHES = 16;

    public static final class Swatch {
        private final int mRgb;
        private final int mPopulation;
        private final float[] mHsl = new float[3];

        Swatch(int rgb, int population) {
            mRgb = rgb;
            mPopulation = population;
            float r = Color.red(rgb) / 255f, g = Color.green(rgb) / 255f, b = Color.blue(rgb) / 255f;
            float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
            mHsl[2] = (max + min) / 2f;
            mHsl[1] = max == min ? 0f : (max - min) / (1f - Math.abs(2f * mHsl[2] - 1f));
        }

        public int getRgb() {
            return mRgb;
        }
    }

    public static final class Builder {
        private final Bitmap mBitmap;

        Builder(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public Palette generate() {
            int w = mBitmap.getWidth(), h = mBitmap.getHeight();
            int step = Math.max(1, (int) Math.sqrt((double) w * h / 12544));
            Map<Integer, int[]> buckets = new HashMap<>();
            for (int y = 0; y < h; y += step) {
                for (int x = 0; x < w; x += step) {
                    int c = mBitmap.getPixel(x, y);
                    if (Color.alpha(c) < 128) continue;
                    int key = ((Color.red(c) >> 3) << 10) | ((Color.green(c) >> 3) << 5) | (Color.blue(c) >> 3);
                    int[] sum = buckets.get(key);
                    if (sum == null) buckets.put(key, sum = new int[4]);
                    sum[0] += Color.red(c);
                    sum[1] += Color.green(c);
                    sum[2] += Color.blue(c);
                    sum[3]++;
                }
            }
            List<int[]> sums = new ArrayList<>(buckets.values());
            Collections.sort(sums, (a, b) -> b[3] - a[3]);
            List<Swatch> swatches = new ArrayList<>();
            for (int i = 0; i < Math.min(MAX_SWATCHES, sums.size()); i++) {
                int[] s = sums.get(i);
                swatches.add(new Swatch(Color.rgb(s[0] / s[3], s[1] / s[3], s[2] / s[3]), s[3]));
            }
            return new Palette(swatches);
        }
    }

    private final List<Swatch> mSwatches;
    private final Swatch mVibrant;

    private Palette(List<Swatch> swatches) {
        mSwatches = swatches;
        int maxPopulation = swatches.isEmpty() ? 1 : swatches.get(0).mPopulation;
        Swatch best = null;
        float bestScore = 0;
        for (Swatch s : swatches) {
            float sat = s.mHsl[1], lum = s.mHsl[2];
            if (sat < 0.35f || lum < 0.3f || lum > 0.7f) continue;
            float score = 0.24f * sat + 0.52f * (1f - Math.abs(lum - 0.5f)) + 0.24f * s.mPopulation / maxPopulation;
            if (best == null || score > bestScore) {
                best = s;
                bestScore = score;
            }
        }
        mVibrant = best;
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    public Swatch getVibrantSwatch() {
        return mVibrant;
    }

    public int getDominantColor(int defaultColor) {
        return mSwatches.isEmpty() ? defaultColor : mSwatches.get(0).getRgb();
    }
}

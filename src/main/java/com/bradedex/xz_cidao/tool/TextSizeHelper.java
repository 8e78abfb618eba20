/*
 * Looks up text sizes in sp from SIZE_TABLE by a size setting (the row) and a text role (the
 * column), then applies them to TextViews, icon bounds and paddings. Row 0 is empty, so setting 0
 * yields -1 from every lookup and callers keep the layout's own size or a theme padding.
 * setTextSizeByKey and getSizeValue map keys to columns with the same switch. Both getTableValue
 * and getSizeValue return -1 for rows past the table, unknown keys and columns past the end of a
 * row.
 */
package com.bradedex.xz_cidao.tool;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TextSizeHelper {

    /**
     * Rows 1 to 3 grow by 4 sp per step in most columns (words 20, 24, 28); the furigana columns
     * are half of that, and the title columns are 14, 18, 22.
     */
    private static final int[][] SIZE_TABLE = new int[][] {
        // columns: words, words furigana, tone, explanation title, explanation, sentence title,
        // sentence, sentence furigana, sentence translation, small above text, word text, sentence text
        new int[]{},
        new int[]{20,    10,   20,   14,      20,     14,       20,   10,     20,     20,      20,      20},
        new int[]{24,    12,   24,   18,      24,     18,       24,   12,     24,     24,      24,      24},
        new int[]{28,    14,   28,   22,      28,     22,       28,   14,     28,     28,      28,      28},
    };

    public static void setTextSizeByKey(Context mContext, int settedTextSize, TextView textView, String key) {
        int keyPosition = -1;
        // A switch on a String throws NullPointerException for a null key; an unknown key leaves
        // keyPosition at -1.
        switch (key) {
            case "words_size":
                keyPosition = 0;
                break;
            case "words_furigana_size":
                keyPosition = 1;
                break;
            case "tone_size":
                keyPosition = 2;
                break;
            case "explanation_title_size":
                keyPosition = 3;
                break;
            case "explanation_size":
                keyPosition = 4;
                break;
            case "sentence_title_size":
                keyPosition = 5;
                break;
            case "sentence_size":
                keyPosition = 6;
                break;
            case "sentence_furigana_size":
                keyPosition = 7;
                break;
            case "sentence_translation_size":
                keyPosition = 8;
                break;
            case "small_above_text_size":
                keyPosition = 9;
                break;
            case "word_text":
                keyPosition = 10;
                break;
            case "sentence_text_size":
                keyPosition = 11;
                break;
        }

        int textSize = -1;
        if (keyPosition != -1) {
            textSize = getTableValue(settedTextSize, keyPosition);
        }
        // On -1 the view keeps its current size. Example: setting 3 with "sentence_furigana_size"
        // gives column 7, which is 14 sp.
        if (textSize != -1) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    public static void setIconSize(Context mContext, int settedTextSize, ImageView imageView) {
        // Column 2 holds the tone size, used here as the icon's square edge in dp: setting 1 gives
        // an icon 20 dp wide and 20 dp high.
        int keyPosition = 2;
        int textSize = getTableValue(settedTextSize, keyPosition);
        // Setting 0, or a setting above 3, leaves the layout params untouched.
        if (textSize != -1) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            params.width = AppUtils.dpToPx(mContext, textSize);
            params.height = AppUtils.dpToPx(mContext, textSize);
            imageView.setLayoutParams(params);
        }
    }

    public static int getSizeValue(int settedTextSize, String key) {

        int keyPosition = -1;
        switch (key) {
            case "words_size":
                keyPosition = 0;
                break;
            case "words_furigana_size":
                keyPosition = 1;
                break;
            case "tone_size":
                keyPosition = 2;
                break;
            case "explanation_title_size":
                keyPosition = 3;
                break;
            case "explanation_size":
                keyPosition = 4;
                break;
            case "sentence_title_size":
                keyPosition = 5;
                break;
            case "sentence_size":
                keyPosition = 6;
                break;
            case "sentence_furigana_size":
                keyPosition = 7;
                break;
            case "sentence_translation_size":
                keyPosition = 8;
                break;
            case "small_above_text_size":
                keyPosition = 9;
                break;
            case "word_text":
                keyPosition = 10;
                break;
            case "sentence_text_size":
                keyPosition = 11;
                break;
        }

        int textSize = -1;
        // Negative settings also return -1 here; row 0 has length 0, so any column fails the last
        // test. Example: setting 2 with "tone_size" returns 24.
        if (settedTextSize < 0 || settedTextSize >= SIZE_TABLE.length || keyPosition == -1 || keyPosition >= SIZE_TABLE[settedTextSize].length) {
            return textSize;
        }
        textSize = SIZE_TABLE[settedTextSize][keyPosition];

        return textSize;
    }

    public static int getSmallPadding(Context ctx, int texiSizeSet, TypedArray array, int texiSizeSmall) {
        int padding = 0;
        // Setting 0 uses the caller's texiSizeSmall as sp, or, when that is -1, the theme's
        // paddingSmall, which defaults to 8 dp.
        if (texiSizeSet == 0) {
            if (texiSizeSmall != -1) {
                padding = AppUtils.spToPx(ctx, texiSizeSmall);
            } else {
                padding = array.getDimensionPixelSize(com.bradedex.xz_cidao.R.styleable.WordDetailAppearanceTheme_paddingSmall,
                        AppUtils.dpToPx(ctx, 8.0F));
            }
        } else {
            // Other settings take column 1 as sp, so setting 2 gives 12 sp; a setting above 3
            // falls back to the theme value.
            int smallSize = getTableValue(texiSizeSet, 1);
            if (smallSize != -1) {
                padding = AppUtils.spToPx(ctx, smallSize);
            } else {
                padding = array.getDimensionPixelSize(com.bradedex.xz_cidao.R.styleable.WordDetailAppearanceTheme_paddingSmall,
                        AppUtils.dpToPx(ctx, 8.0F));
            }
        }
        return padding;
    }

    public static int getLargePadding(Context ctx, int texiSizeSet, TypedArray array, int texiSizeLarge) {
        int padding = 0;
        // Works like getSmallPadding but uses texiSizeLarge, paddingLarge with a 16 dp default,
        // and column 0, so setting 3 gives 28 sp.
        if (texiSizeSet == 0) {
            if (texiSizeLarge != -1) {
                padding = AppUtils.spToPx(ctx, texiSizeLarge);
            } else {
                padding = array.getDimensionPixelSize(com.bradedex.xz_cidao.R.styleable.WordDetailAppearanceTheme_paddingLarge,
                        AppUtils.dpToPx(ctx, 16.0F));
            }
        } else {
            int largeSize = getTableValue(texiSizeSet, 0);
            if (largeSize != -1) {
                padding = AppUtils.spToPx(ctx, largeSize);
            } else {
                padding = array.getDimensionPixelSize(com.bradedex.xz_cidao.R.styleable.WordDetailAppearanceTheme_paddingLarge,
                        AppUtils.dpToPx(ctx, 16.0F));
            }
        }
        return padding;
    }

    private static int getTableValue(int row, int column) {
        // -1 means there is no table value; row 0 has no entries, so it always gives -1.
        if (row == 0 || row >= SIZE_TABLE.length || column >= SIZE_TABLE[row].length) {
            return -1;
        }
        return SIZE_TABLE[row][column];
    }



}

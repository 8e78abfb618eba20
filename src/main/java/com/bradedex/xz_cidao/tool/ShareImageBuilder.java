/*
 * Builds shareable bitmaps by decoding a background drawable and stamping a QR code of a URL near
 * its bottom-left corner. For most kinds it also adds a title drawable near the top-left corner.
 * The public create methods only pick a pair of drawable ids, from category codes, offset
 * constants or level and position, and pass them to drawBanner, which does the drawing;
 * createTitledBitmap draws its own QR code onto a frame looked up by name. All placement scales
 * with the background's height divided by 1087. One instance is shared through getInstance, and
 * its context supplies the resources for every decode.
 */
package com.bradedex.xz_cidao.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.bradedex.xz_cidao.R;

public class ShareImageBuilder {
    /**
     * Offset codes accepted by the title and background lookups: BEGIN and D2 are 0 and 1, then W1
     * to W8 run from 6 in steps of 7; any other value falls to each lookup's default.
     */
    public static final int OFFSET_BEGIN = 0;
    public static final int OFFSET_D2 = 1;
    public static final int OFFSET_W1 = 6;
    public static final int OFFSET_W2 = 13;
    public static final int OFFSET_W3 = 20;
    public static final int OFFSET_W4 = 27;
    public static final int OFFSET_W5 = 34;
    public static final int OFFSET_W6 = 41;
    public static final int OFFSET_W7 = 48;
    public static final int OFFSET_W8 = 55;

    /**
     * Shared instance, created lazily by getInstance; being public and static, it outlives any
     * single caller.
     */
    public static ShareImageBuilder instance = null;

    /**
     * Context from the first getInstance call; used only to reach resources for decoding
     * drawables.
     */
    private Context context = null;

    private ShareImageBuilder(Context ctx) {
        context = ctx;
    }

    /**
     * Creates the instance on the first call only; later calls return that instance and ignore
     * their ctx argument.
     */
    public static ShareImageBuilder getInstance(Context ctx) {
        if (instance == null) {
            instance = new ShareImageBuilder(ctx);
        }
        return instance;
    }

    /**
     * Picks the end-stage background and title for a category: 5013, 5023 and 5053 give the b
     * pair, and 5016, 5026 and 5056 the c pair. Every other code gets the a background; the title
     * is the a one only for 5010, 5020, 5030, 5050 and 5060, and the default title otherwise.
     */
    public Bitmap createShareBitmap(int category, String url) {
        int titleRes = getWordTitleEndRes(category);
        return drawBanner(getShareBgEndRes(category), titleRes, url);
    }

    /**
     * Category 5000 always yields the a_begin background with the default title, whatever
     * offsetIndex is. Other categories go through the grouped lookups, where an unknown category
     * also ends at a_begin with the default title.
     */
    public Bitmap createQuestBitmap(int category, int offsetIndex, String url) {
        int titleRes;
        int bgRes;
        if (category == 5000) {
            titleRes = getWordTitleDefaultRes(offsetIndex);
            bgRes = getShareBgBeginRes(offsetIndex);
        } else {
            titleRes = getWordTitleRes(category, offsetIndex);
            bgRes = getShareBgRes(category, offsetIndex);
        }
        return drawBanner(bgRes, titleRes, url);
    }

    /**
     * Draws only a QR code, with no title bar, onto a drawable found by name through AppUtils, at
     * the same scaled size and bottom-left position as drawBanner.
     */
    public Bitmap createTitledBitmap(String url, String iconName) {
        int frameResId = AppUtils.getDrawableId(iconName);
        // The decoded resource is copied to a mutable ARGB_8888 bitmap because Canvas can only
        // draw into a mutable one.
        Bitmap bgBm =
                BitmapFactory.decodeResource(context.getResources(), frameResId)
                        .copy(Bitmap.Config.ARGB_8888, true);
        int height = bgBm.getHeight();
        double scale = (double) height / 1087;
        // Square QR code with a side of 126 on the 1087 scale, placed 72 in from the left and 201
        // up from the bottom.
        Bitmap codeBm = QrCodeUtils.createQrCode(url, (int) Math.floor(126.0 * scale));
        Canvas bgCanvas = new Canvas(bgBm);

        int codeLefaOffset = (int) Math.floor(72.0 * scale);
        int codeTopOffset = height - (int) Math.floor(201.0 * scale);
        bgCanvas.drawBitmap(codeBm, codeLefaOffset, codeTopOffset, null);

        // The QR bitmap is only needed until it has been drawn, so it is recycled here and only
        // the frame copy is returned.
        if (codeBm != null && !codeBm.isRecycled()) {
            codeBm.recycle();
        }
        return bgBm;
    }

    /**
     * Maps a level and position to a book background and title. The background comes straight from
     * position, and the title index is position plus a fixed offset for the level. For example,
     * level 4 at position 3 gives index 19, the l20 title, over bgids[3], the a_w3 background.
     */
    public Bitmap createLevelBitmap(int level, int position, String url) {
        // the background follows the position, the title is shifted by a per-level offset
        int titleIndex = position;
        // Level 28 keeps the position unchanged; 29 adds 25, the same as level 2.
        if (level==28) ;
        else if (level==29) titleIndex+=25;
        else {
            switch (level) {
                case 2:
                    titleIndex+=25;
                    break;
                case 1:
                case 3:
                case 5:
                    titleIndex+=0;
                    break;
                case 4:
                    titleIndex+=16;
                    break;
                case 6:
                    titleIndex+=24;
                    break;
                case 20:
                    titleIndex+=4;
                    break;
                case 21:
                    titleIndex+=15;
                    break;
                case 22:
                case 24:
                    titleIndex+=0;
                    break;
                case 23:
                    titleIndex+=10;
                    break;
                case 25:
                    titleIndex+=22;
                    break;
                default:
                    // Any level outside 1 to 6, 20 to 25, 28 and 29 gives null instead of a
                    // bitmap, so callers must handle null.
                    return null;
            }
        }

        // Four groups of seven backgrounds, a to d, each running begin, d2, w1, w3, w5, w7, end,
        // so positions 0 to 27 index it directly.
        final int[] bgids = {
                R.drawable.quest_share_bg_a_begin,
                R.drawable.quest_share_bg_a_d2,
                R.drawable.quest_share_bg_a_w1,
                R.drawable.quest_share_bg_a_w3,
                R.drawable.quest_share_bg_a_w5,
                R.drawable.quest_share_bg_a_w7,
                R.drawable.quest_share_bg_a_end,

                R.drawable.quest_share_bg_b_begin,
                R.drawable.quest_share_bg_b_d2,
                R.drawable.quest_share_bg_b_w1,
                R.drawable.quest_share_bg_b_w3,
                R.drawable.quest_share_bg_b_w5,
                R.drawable.quest_share_bg_b_w7,
                R.drawable.quest_share_bg_b_end,

                R.drawable.quest_share_bg_c_begin,
                R.drawable.quest_share_bg_c_d2,
                R.drawable.quest_share_bg_c_w1,
                R.drawable.quest_share_bg_c_w3,
                R.drawable.quest_share_bg_c_w5,
                R.drawable.quest_share_bg_c_w7,
                R.drawable.quest_share_bg_c_end,

                R.drawable.quest_share_bg_d_begin,
                R.drawable.quest_share_bg_d_d2,
                R.drawable.quest_share_bg_d_w1,
                R.drawable.quest_share_bg_d_w3,
                R.drawable.quest_share_bg_d_w5,
                R.drawable.quest_share_bg_d_w7,
                R.drawable.quest_share_bg_d_end,
        };
        // Fifty titles, l1 at index 0 through l50 at index 49.
        final int[] ids = {
                R.drawable.quest_book_title_l1,
                R.drawable.quest_book_title_l2,
                R.drawable.quest_book_title_l3,
                R.drawable.quest_book_title_l4,
                R.drawable.quest_book_title_l5,
                R.drawable.quest_book_title_l6,
                R.drawable.quest_book_title_l7,
                R.drawable.quest_book_title_l8,
                R.drawable.quest_book_title_l9,
                R.drawable.quest_book_title_l10,
                R.drawable.quest_book_title_l11,
                R.drawable.quest_book_title_l12,
                R.drawable.quest_book_title_l13,
                R.drawable.quest_book_title_l14,
                R.drawable.quest_book_title_l15,
                R.drawable.quest_book_title_l16,
                R.drawable.quest_book_title_l17,
                R.drawable.quest_book_title_l18,
                R.drawable.quest_book_title_l19,
                R.drawable.quest_book_title_l20,
                R.drawable.quest_book_title_l21,
                R.drawable.quest_book_title_l22,
                R.drawable.quest_book_title_l23,
                R.drawable.quest_book_title_l24,
                R.drawable.quest_book_title_l25,
                R.drawable.quest_book_title_l26,
                R.drawable.quest_book_title_l27,
                R.drawable.quest_book_title_l28,
                R.drawable.quest_book_title_l29,
                R.drawable.quest_book_title_l30,
                R.drawable.quest_book_title_l31,
                R.drawable.quest_book_title_l32,
                R.drawable.quest_book_title_l33,
                R.drawable.quest_book_title_l34,
                R.drawable.quest_book_title_l35,
                R.drawable.quest_book_title_l36,
                R.drawable.quest_book_title_l37,
                R.drawable.quest_book_title_l38,
                R.drawable.quest_book_title_l39,
                R.drawable.quest_book_title_l40,
                R.drawable.quest_book_title_l41,
                R.drawable.quest_book_title_l42,
                R.drawable.quest_book_title_l43,
                R.drawable.quest_book_title_l44,
                R.drawable.quest_book_title_l45,
                R.drawable.quest_book_title_l46,
                R.drawable.quest_book_title_l47,
                R.drawable.quest_book_title_l48,
                R.drawable.quest_book_title_l49,
                R.drawable.quest_book_title_l50
        };
        // Positions from 28 up share the e background, and title indexes from 50 up share the lx
        // title; for example, level 29 at position 30 gives index 55, so e and lx.
        int bg = position<28? bgids[position] : R.drawable.quest_share_bg_e;
        int title = titleIndex<50? ids[titleIndex] : R.drawable.quest_book_title_lx;
        return drawBanner(bg, title, url);
    }

    /**
     * Does the composing for the banner methods: decode and copy the background, draw the QR code,
     * then draw the title bitmap on top. The title is drawn at its decoded size; only its position
     * scales.
     */
    private Bitmap drawBanner(int bgResId, int titleResId, String url) {
        Bitmap bgBm =
                BitmapFactory.decodeResource(context.getResources(), bgResId)
                        .copy(Bitmap.Config.ARGB_8888, true);
        int height = bgBm.getHeight();
        // Scale relative to a 1087-pixel-tall background: a 2174-pixel background gives 2.0, so
        // the QR code is 252 pixels, placed at x 144 and y 2174 - 402 = 1772.
        double scale = (double) height / 1087;
        Bitmap codeBm = QrCodeUtils.createQrCode(url, (int) Math.floor(126.0 * scale));
        // Decoded without copying, since it is only drawn from and never drawn into.
        Bitmap barBm = BitmapFactory.decodeResource(context.getResources(), titleResId);
        Canvas bgCanvas = new Canvas(bgBm);

        int codeLefaOffset = (int) Math.floor(72.0 * scale);
        int codeTopOffset = height - (int) Math.floor(201.0 * scale);
        // The QR code is drawn only when createQrCode returned a usable bitmap; otherwise the
        // banner comes back with the title alone.
        if (codeBm != null && !codeBm.isRecycled()) {
            bgCanvas.drawBitmap(codeBm, codeLefaOffset, codeTopOffset, null);
            codeBm.recycle();
        }

        // Title bar anchored at (56, 80) on the 1087 scale, so it sits near the top-left corner
        // while the QR code sits near the bottom-left.
        int barLeftOffset = (int) Math.floor(56.0 * scale);
        int barTopOffset = (int) Math.floor(80.0 * scale);
        bgCanvas.drawBitmap(barBm, barLeftOffset, barTopOffset, null);

        // Both temporary bitmaps are released once drawn; the caller owns only the returned
        // background copy.
        if (!barBm.isRecycled()) {
            barBm.recycle();
        }
        return bgBm;
    }

    /**
     * Ignores offsetIndex and always returns the a_begin background; used only for category 5000.
     */
    private int getShareBgBeginRes(int offsetIndex) {
        return R.drawable.quest_share_bg_a_begin;
    }

    /**
     * Only the b and c groups have their own end backgrounds here; 5010, 5020, 5030, 5050, 5060
     * and unknown codes all reach the a end through default.
     */
    private int getShareBgEndRes(int category) {
        int bgRes;
        switch (category) {
            case 5013:
            case 5023:
            case 5053:
                bgRes = R.drawable.quest_share_bg_b_end;
                break;
            case 5016:
            case 5026:
            case 5056:
                bgRes = R.drawable.quest_share_bg_c_end;
                break;
            default:
                bgRes = R.drawable.quest_share_bg_a_end;
                break;
        }

        return bgRes;
    }

    /**
     * Returns the default title regardless of offsetIndex.
     */
    private int getWordTitleDefaultRes(int offsetIndex) {
        return R.drawable.quest_word_title_default;
    }


    /**
     * Unlike the end background lookup, unknown categories here get the default title rather than
     * the a one.
     */
    private int getWordTitleEndRes(int category) {
        int bgRes;
        switch (category) {
            case 5010:
            case 5020:
            case 5030:
            case 5050:
            case 5060:
                bgRes = R.drawable.quest_word_title_a_end;
                break;
            case 5013:
            case 5023:
            case 5053:
                bgRes = R.drawable.quest_word_title_b_end;
                break;
            case 5016:
            case 5026:
            case 5056:
                bgRes = R.drawable.quest_word_title_c_end;
                break;
            default:
                bgRes = R.drawable.quest_word_title_default;
                break;
        }

        return bgRes;
    }

    /**
     * Category groups: 5010, 5020, 5030, 5050 and 5060 use set a, 5013, 5023 and 5053 set b, and
     * 5016, 5026 and 5056 set c; any other code gets the a_begin background.
     */
    private int getShareBgRes(int category, int offsetIndex) {
        int bgRes;
        switch (category) {
            case 5010:
            case 5020:
            case 5030:
            case 5050:
            case 5060:
                bgRes = getShareBgARes(offsetIndex);
                break;
            case 5013:
            case 5023:
            case 5053:
                bgRes = getShareBgBRes(offsetIndex);
                break;
            case 5016:
            case 5026:
            case 5056:
                bgRes = getShareBgCRes(offsetIndex);
                break;
            default:
                bgRes = R.drawable.quest_share_bg_a_begin;
                break;
        }

        return bgRes;
    }

    /**
     * Only six backgrounds exist per set. W2 maps to the w3 image and W3 to w5, while W4, W5 to W8
     * and any unknown offset share w7, since default falls into the W4 case.
     */
    private int getShareBgARes(int offsetIndex) {
        int bgRes;
        switch (offsetIndex) {
            case OFFSET_BEGIN:
                bgRes = R.drawable.quest_share_bg_a_begin;
                break;
            case OFFSET_D2:
                bgRes = R.drawable.quest_share_bg_a_d2;
                break;
            case OFFSET_W1:
                bgRes = R.drawable.quest_share_bg_a_w1;
                break;
            case OFFSET_W2:
                bgRes = R.drawable.quest_share_bg_a_w3;
                break;
            case OFFSET_W3:
                bgRes = R.drawable.quest_share_bg_a_w5;
                break;
            default:
            case OFFSET_W4:
                bgRes = R.drawable.quest_share_bg_a_w7;
                break;
        }

        return bgRes;
    }

    /**
     * Same offset-to-image mapping as set a, over the b images.
     */
    private int getShareBgBRes(int offsetIndex) {
        int bgRes;
        switch (offsetIndex) {
            case OFFSET_BEGIN:
                bgRes = R.drawable.quest_share_bg_b_begin;
                break;
            case OFFSET_D2:
                bgRes = R.drawable.quest_share_bg_b_d2;
                break;
            case OFFSET_W1:
                bgRes = R.drawable.quest_share_bg_b_w1;
                break;
            case OFFSET_W2:
                bgRes = R.drawable.quest_share_bg_b_w3;
                break;
            case OFFSET_W3:
                bgRes = R.drawable.quest_share_bg_b_w5;
                break;
            default:
            case OFFSET_W4:
                bgRes = R.drawable.quest_share_bg_b_w7;
                break;
        }

        return bgRes;
    }

    /**
     * Same offset-to-image mapping as set a, over the c images.
     */
    private int getShareBgCRes(int offsetIndex) {
        int bgRes;
        switch (offsetIndex) {
            case OFFSET_BEGIN:
                bgRes = R.drawable.quest_share_bg_c_begin;
                break;
            case OFFSET_D2:
                bgRes = R.drawable.quest_share_bg_c_d2;
                break;
            case OFFSET_W1:
                bgRes = R.drawable.quest_share_bg_c_w1;
                break;
            case OFFSET_W2:
                bgRes = R.drawable.quest_share_bg_c_w3;
                break;
            case OFFSET_W3:
                bgRes = R.drawable.quest_share_bg_c_w5;
                break;
            default:
            case OFFSET_W4:
                bgRes = R.drawable.quest_share_bg_c_w7;
                break;
        }

        return bgRes;
    }

    /**
     * Same category grouping as getShareBgRes, but unknown categories get the default title.
     */
    private int getWordTitleRes(int category, int offsetIndex) {
        int bgRes;
        switch (category) {
            case 5010:
            case 5020:
            case 5030:
            case 5050:
            case 5060:
                bgRes = getWordTitleARes(offsetIndex);
                break;
            case 5013:
            case 5023:
            case 5053:
                bgRes = getWordTitleBRes(offsetIndex);
                break;
            case 5016:
            case 5026:
            case 5056:
                bgRes = getWordTitleCRes(offsetIndex);
                break;
            default:
                bgRes = R.drawable.quest_word_title_default;
                break;
        }

        return bgRes;
    }

    /**
     * Titles, unlike backgrounds, have one image per offset constant, with W1 to W8 each matching
     * its own w image; any other offset gives the default title.
     */
    private int getWordTitleARes(int offsetIndex) {
        int bgRes;
        switch (offsetIndex) {
            case OFFSET_BEGIN:
                bgRes = R.drawable.quest_word_title_a_begin;
                break;
            case OFFSET_D2:
                bgRes = R.drawable.quest_word_title_a_d2;
                break;
            case OFFSET_W1:
                bgRes = R.drawable.quest_word_title_a_w1;
                break;
            case OFFSET_W2:
                bgRes = R.drawable.quest_word_title_a_w2;
                break;
            case OFFSET_W3:
                bgRes = R.drawable.quest_word_title_a_w3;
                break;
            case OFFSET_W4:
                bgRes = R.drawable.quest_word_title_a_w4;
                break;
            case OFFSET_W5:
                bgRes = R.drawable.quest_word_title_a_w5;
                break;
            case OFFSET_W6:
                bgRes = R.drawable.quest_word_title_a_w6;
                break;
            case OFFSET_W7:
                bgRes = R.drawable.quest_word_title_a_w7;
                break;
            case OFFSET_W8:
                bgRes = R.drawable.quest_word_title_a_w8;
                break;
            default:
                bgRes = R.drawable.quest_word_title_default;
                break;
        }

        return bgRes;
    }

    /**
     * Same per-offset mapping as set a, over the b titles.
     */
    private int getWordTitleBRes(int offsetIndex) {
        int bgRes;
        switch (offsetIndex) {
            case OFFSET_BEGIN:
                bgRes = R.drawable.quest_word_title_b_begin;
                break;
            case OFFSET_D2:
                bgRes = R.drawable.quest_word_title_b_d2;
                break;
            case OFFSET_W1:
                bgRes = R.drawable.quest_word_title_b_w1;
                break;
            case OFFSET_W2:
                bgRes = R.drawable.quest_word_title_b_w2;
                break;
            case OFFSET_W3:
                bgRes = R.drawable.quest_word_title_b_w3;
                break;
            case OFFSET_W4:
                bgRes = R.drawable.quest_word_title_b_w4;
                break;
            case OFFSET_W5:
                bgRes = R.drawable.quest_word_title_b_w5;
                break;
            case OFFSET_W6:
                bgRes = R.drawable.quest_word_title_b_w6;
                break;
            case OFFSET_W7:
                bgRes = R.drawable.quest_word_title_b_w7;
                break;
            case OFFSET_W8:
                bgRes = R.drawable.quest_word_title_b_w8;
                break;
            default:
                bgRes = R.drawable.quest_word_title_default;
                break;
        }

        return bgRes;
    }

    /**
     * Same per-offset mapping as set a, over the c titles.
     */
    private int getWordTitleCRes(int offsetIndex) {
        int bgRes;
        switch (offsetIndex) {
            case OFFSET_BEGIN:
                bgRes = R.drawable.quest_word_title_c_begin;
                break;
            case OFFSET_D2:
                bgRes = R.drawable.quest_word_title_c_d2;
                break;
            case OFFSET_W1:
                bgRes = R.drawable.quest_word_title_c_w1;
                break;
            case OFFSET_W2:
                bgRes = R.drawable.quest_word_title_c_w2;
                break;
            case OFFSET_W3:
                bgRes = R.drawable.quest_word_title_c_w3;
                break;
            case OFFSET_W4:
                bgRes = R.drawable.quest_word_title_c_w4;
                break;
            case OFFSET_W5:
                bgRes = R.drawable.quest_word_title_c_w5;
                break;
            case OFFSET_W6:
                bgRes = R.drawable.quest_word_title_c_w6;
                break;
            case OFFSET_W7:
                bgRes = R.drawable.quest_word_title_c_w7;
                break;
            case OFFSET_W8:
                bgRes = R.drawable.quest_word_title_c_w8;
                break;
            default:
                bgRes = R.drawable.quest_word_title_default;
                break;
        }

        return bgRes;
    }
}

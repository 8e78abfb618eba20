/*
 * Provides a Japanese kana keyboard view built on the platform KeyboardView, where each key holds
 * up to five codes (center, left, top, right, bottom) and a touch picks one of them by the way the
 * finger moves. onTouchEvent tracks the gesture and sets swipeDirection, and KeyboardView's
 * onPress callback records pressedCode. On release, commitPendingKey turns that pair into one
 * InputCallback call, and only then does resetTouchState clear them. A candidate mode builds a
 * list of key/direction steps from the listener's spelling text, highlights one step at a time,
 * masks the rest of the keyboard and accepts touches only on the highlighted key. createKeyboards
 * must run before any key lookup or keyboard switch.
 */
package com.bradedex.xz_cidao.module.JpKeyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bradedex.xz_cidao.R;

import java.util.ArrayList;

final class JpKeyboardView extends KeyboardView {

    /***************************************************************************
     *  常 量
     **************************************************************************/
    private static final String TAG = "JpKeyboardView";
    /**
     * ARGB fill that drawKeyCutout paints over the whole view in candidate mode before clearing
     * the highlighted key's rectangle out of it.
     */
    static final int OVERLAY_COLOR = 0x7F404040;
    /**
     * Moves that arrive less than this long after ACTION_DOWN are dropped by onTouchEvent, which
     * returns false without updating swipeDirection.
     */
    private static final long MIN_SWIPE_MS = 50L;
    /**
     * 两次有效提交操作之间允许的最小间隔（毫秒）。
     */
    private static final long TAP_DEBOUNCE_MS = 40L;
    /**
     * 按压超过该时长后，滑动方向按触点在按键区域中的位置判定；否则按滑动角度判定。
     */
    private static final long LONG_PRESS_MS = 550L;
    /**
     * Sentinel for no pressed or highlighted key; findKeyInKeyboard returns null for it without
     * scanning, and codeForDirection returns it when a key has fewer than five codes.
     */
    private static final int NO_KEY = -1;
    /**
     * A key's codes array uses this value for an empty direction; onTouchEvent falls back to
     * CENTER when the chosen direction holds it, and codesToCharacters drops it.
     */
    private static final int KEY_SKIP = -10; // 该方向无字符
    private static final int CODE_AUX = -100;
    private static final int CODE_COMMIT = -103;
    /**
     * Code of the modifier key; candidate steps that need a modifier press use it with direction
     * CENTER, which a plain tap on that key matches.
     */
    private static final int CODE_MODIFIER = -1000;
    /**
     * Backspace long-press delay used by handlePress; it is separate from LONG_PRESS_MS, which
     * only switches swipe detection to positional mode.
     */
    private static final int LONG_PRESS_DELAY_MS = 500; // 长按判定时长
    // 依次检查的发音类型
    static final int[] CODE_OFFSETS = {
            2, 16, 4, 8
    };

    /***************************************************************************
     *  内部类定义
     **************************************************************************/
    enum KeyboardType {
        HIRAGANA,
        KATAKANA
    };

    /**
     * 键盘事件回调接口
     */
    interface InputCallback {
        boolean onBackspace(boolean isLongPress);
        void onModifier(ModifierType type);
        void onCommitCandidate();
        void onCommitAux();
        void onConfirm();
        /** 返回候选模式下需要逐个提示的文本 */
        String getSpelling();
        /**
         * 候选循环结束。
         */
        void onCandidatesDone(boolean playFeedback);
        /**
         * Receives the character for the swiped direction, the first non-skip character of the key
         * as the base, and every non-skip character on the key in codes order.
         */
        void onCharacterCommit(Character kanaCharacter, Character baseCharacter, ArrayList<Character> candidates);
    }

    /**
     * 基本方向
     */
    private enum MotionDirection {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        CENTER,
    }

    /**
     * 模式类型，即方向键指向 {@link MotionDirection} 代表的方向。
     */
    enum ModifierType {
        VOICED_SOUND, // 浊化
        SEMI_VOICED_SOUND, // 半浊化
        PROMOTED_SOUND, // 拗音
        VOICELESS_SOUND, // 清化
        /**
         * Sent by commitPendingKey for a tap with no swipe on the modifier key; a bottom swipe
         * falls through to VOICELESS_SOUND.
         */
        AUTO
    }

    private enum SwipeDirection {
        up, down, left, right;

        /**
         * Half-open range, so a boundary angle belongs to exactly one bucket: 45 is up, 135 is
         * left, 225 is down, 315 is right.
         */
        private static boolean inRange(double value, float left, float right) {
            return value >= left && value < right;
        }

        /**
         * Expects an angle in [0, 360) measured counter-clockwise from the positive x axis, with
         * up being positive, as angleBetween produces; for example 100 is up, 200 is left, 300 is
         * down and 10 is right.
         */
        static SwipeDirection get(double angle) {
            if (inRange(angle, 45, 135)) {
                return SwipeDirection.up;
            } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return SwipeDirection.right;
            } else if (inRange(angle, 225, 315)) {
                return SwipeDirection.down;
            } else {
                return left;
            }
        }
    }

    /***************************************************************************
     *  成员变量
     **************************************************************************/
    private boolean enabled = true;
    /**
     * Read by onDraw, onTouchEvent and commitPendingKey; it is set true before a CandidateCycle is
     * built, and the constructor or finishCandidates may set it back to false.
     */
    private boolean candidateActive = false; //是否激活候选模式
    private Keyboard hiraganaKeyboard;
    private Keyboard katakanaKeyboard;
    /**
     * Set by handlePress when KeyboardView reports a press, and cleared by resetTouchState on
     * release or by the backspace long-press runnable.
     */
    private int pressedCode = NO_KEY; // 当前正在按下的键
    /**
     * Updated only during ACTION_MOVE and read on release by commitPendingKey and
     * CandidateCycle.isCurrentHighlighted, so both must run before resetTouchState sets it back to
     * CENTER.
     */
    private MotionDirection swipeDirection = MotionDirection.CENTER;
    /**
     * Together with highlightCode, names the key and direction the current candidate step expects;
     * onDraw uses both for the highlight bitmap and the mask cutout.
     */
    private MotionDirection highlightDirection = MotionDirection.CENTER;
    private int highlightCode = NO_KEY;
    private Context context;
    private Paint paint;
    private InputCallback listener;
    /**
     * A new Handler is created on every backspace press; cancelBackspaceLongPress uses whichever
     * one was created last to remove the pending runnable.
     */
    private Handler handler; //用于判定长按退格

    //是否已触发长按退格
    private boolean longPressFired = false;
    //长按退格时执行
    private Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // In candidate mode the long press is ignored entirely, so longPressFired stays false
            // and the release is handled as a short backspace.
            if (isCandidateActive()) return; // 候选模式下不处理长按退格
            longPressFired = true; // 标记已有效触发
            if (listener != null) {
                listener.onBackspace(true);
                // Removing the callback here also sets longPressFired back to false; clearing
                // pressedCode on the next line is what keeps the later release from matching the
                // short-backspace branch, because NO_KEY matches no function key.
                cancelBackspaceLongPress();
                pressedCode = NO_KEY;
                invalidate(); // 清除键盘上按下的背景色
            }
        }
    };

    /**
     * Position of ACTION_DOWN; it is nulled on release, and distance() then returns 0 for it, so a
     * stray move after release cannot pass the movement threshold.
     */
    private PointF downPoint;
    private long touchDownTime;
    /**
     * Once a move passes the distance threshold this stays true until release, so later moves keep
     * updating the direction even if the finger comes back close to the start point.
     */
    private boolean moved;

    private CandidateCycle candidateCycle;
    private boolean extendedMode = false; // 是否处于扩展候选模式

    /**
     * 上次有效提交操作的时刻（System.currentTimeMillis()）。
     * 两次提交之间距离小于 {@link #TAP_DEBOUNCE_MS} 时跳过第二次。
     * -1 表示从未提交过。
     */
    private long lastActionTime = -1;

    /***************************************************************************
     *  构造函数
     **************************************************************************/
    public JpKeyboardView(Context context, AttributeSet attributeSet) {
        // Both constructors share the same setup: a reusable Paint for every custom drawing step,
        // and hooking onPress so that pressedCode gets recorded.
        super(context, attributeSet);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        initListener();
    }

    public JpKeyboardView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        initListener();
    }

    /***************************************************************************
     *  内部类实现
     **************************************************************************/
    /**
     * 候选模式的逻辑处理：查找相关按键、提示候选项
     */
    private class CandidateCycle {
        /**
         * One guided step: the key to press, found by its first code, and the direction the swipe
         * must end in.
         */
        private class Candidate {
            int code;
            MotionDirection direction;
            Candidate(int _code, MotionDirection _direction) {
                code = _code;
                direction = _direction;
            }
        }

        private ArrayList<Candidate> candidates;
        /**
         * Position of the step currently shown; it only moves forward, in nextCandidate.
         */
        private int index;
        private String text;

        /**
         * 候选循环结束，统一处理清理和回调。
         */
        private void finishCandidates() {
            // finishCandidates leaves extendedMode as it is; only clearExtendedMode resets that
            // flag.
            candidateActive = false;
            if (listener != null) listener.onCandidatesDone(true);
            candidateCycle = null;
            invalidate();
        }

        /**
         * Turns each character of the spelling into a center-code step on the right keyboard,
         * followed by zero or more modifier taps; a null text switches candidate mode off with no
         * steps.
         */
        CandidateCycle(String sourceText) {
            text = sourceText;
            candidates = new ArrayList<>();
            index = 0;

            if (text == null) {
                candidateActive = false;
                return;
            }
            char[] chars = text.toCharArray();
            Keyboard keyboard;
            Keyboard.Key c;
            for (char character : chars) {
                // KanaTool is asked for the base character, kana type and sound type of each
                // character; a kana type of 2 picks the hiragana keyboard and any other value
                // picks the katakana one.
                KanaTool.KanaCharacter character1 = KanaTool.of(character).withContext(context);
                // 获取基础字符在键盘中的键值和位置
                int baseCode = toCode(character1.getBaseCharacter());
                keyboard = (character1.getKanaType() != 2)
                        ? katakanaKeyboard
                        : hiraganaKeyboard;
                // The base character may sit in any direction of a key, so primaryCodeOf maps it
                // to that key's first code, which is what findKeyInKeyboard and the highlight
                // lookups match on.
                int primaryCode = primaryCodeOf(keyboard, baseCode); // 中心位置字符
                c = findKeyInKeyboard(keyboard, primaryCode);

                // 如果无法定位该字符，则结束构建
                if (c == null) {
                    // 扩展模式下保持候选状态
                    if (extendedMode) {
                        candidateActive = true;
                    } else {
                        candidateActive = false;
                    }
                    return;
                }
                // 添加主位候选项
                MotionDirection direction = directionForCode(c, baseCode);
                candidates.add(new Candidate(primaryCode, direction));
                // 添加修饰键候选项
                if (character1.getKanaType() != 0 &&
                        character1.getSoundType() != 2){
                    int num = 0;
                    int sound = character1.getSoundType();
                    // Counts modifier taps by walking CODE_OFFSETS from index 1 (16, 4, 8). Each
                    // offset the character has a sound form for adds one, and the offset equal to
                    // its own sound type adds one and stops the walk. For example, sound type 4
                    // with a form for 16 gives two taps. A sound type not found after index 0
                    // counts every offset that has a form.
                    for (int i = 1; i < CODE_OFFSETS.length; i++) {
                        int code = CODE_OFFSETS[i];
                        if (code == sound) num += 1;
                        else if (character1.getSoundCharacter(code) != null) {
                            num += 1;
                        }
                        if (CODE_OFFSETS[i] == sound) break;
                    }
                    for (int i = 0; i < num; i++) {
                        // 每一步修饰各按一次修饰键
                        candidates.add(new Candidate(CODE_MODIFIER, MotionDirection.CENTER));
                    }
                }
            }
        }

        /**
         * Without bounds checks, the caller must keep the index inside candidates; an empty list
         * leaves the old highlight in place.
         */
        private void selectCandidate(int index) {
            if (candidates.isEmpty()) return;

            Candidate c = candidates.get(index);
            //更新高亮键
            highlightCode = c.code;
            highlightDirection = c.direction;
            invalidate();
        }

        /**
         * Shown after a wrong input, so the next expected action is a tap on the delete key in its
         * center.
         */
        void highlightBackspace() {
            highlightCode = Keyboard.KEYCODE_DELETE;
            highlightDirection = MotionDirection.CENTER;
            invalidate();
        }

        /**
         * Compares the key and swipe that are about to be committed with the expected step; it is
         * only correct while pressedCode and swipeDirection still hold the released gesture.
         */
        boolean isCurrentHighlighted() {
            return ((pressedCode == highlightCode) && (swipeDirection == highlightDirection));
        }

        void nextCandidate() {
            if (!candidateActive) {
                return;
            }

            // Moving past the last step ends the cycle, which switches candidate mode off, tells
            // the listener with feedback enabled and drops this cycle object.
            index = index + 1;
            if (index >= candidates.size()) { // 终止候选
                finishCandidates();
            } else { // 继续下一候选项
                selectCandidate(index);
            }
        }

        void refreshCandidate() {
            // After a backspace the same step is shown again; this also replaces a backspace
            // highlight set by highlightBackspace.
            selectCandidate(this.index); // 刷新该候选项
        }

        void showFirstCandidate() {
            // Does nothing when the constructor turned candidate mode off or produced no steps, so
            // the highlight fields keep their earlier values.
            if (!candidateActive || candidates == null || candidates.size() == 0) {
                return;
            }
            // 显示第一个候选项
            selectCandidate(0);
        }
    }

    /***************************************************************************
     *  方 法
     **************************************************************************/
    public void createKeyboards(int screenWidth, int keyboardHeight) {
        // Both layouts are built at the same width and height, so switching between them keeps the
        // key geometry.
        hiraganaKeyboard = new Keyboard(context, R.xml.keyboard_jp_hiragana, 0,
                screenWidth, keyboardHeight);
        katakanaKeyboard = new Keyboard(context, R.xml.keyboard_jp_katakana, 0,
                screenWidth, keyboardHeight);
    }

    boolean isCandidateActive() {
        return candidateActive;
    }
    boolean isInputEnabled() {
        return enabled;
    }

    /**
     * candidateActive is set before the cycle is built because the constructor may turn it back
     * off, for example when the spelling is null or holds a character with no key.
     */
    void startCandidateCycle() {
        if (listener == null) return;
        candidateActive = true;
        // 通过回调获取要提示的文本
        String spelling = listener.getSpelling();
        candidateCycle = new CandidateCycle(spelling);
        candidateCycle.showFirstCandidate();
    }

    /**
     * 以扩展模式启动候选循环：提交键与 AUX 键在候选模式下也可点击。
     */
    void startExtendedCandidates() {
        if (listener == null) return;
        candidateActive = true;
        // extendedMode has to be set before the CandidateCycle is constructed, because the
        // constructor reads it to decide whether a missing key keeps candidate mode on.
        extendedMode = true;
        String spelling = listener.getSpelling();
        candidateCycle = new CandidateCycle(spelling);
        candidateCycle.showFirstCandidate();
    }

    void clearExtendedMode() {
        extendedMode = false;
    }

    void setInputEnabled(boolean enabled_) {
        enabled = enabled_;
    }

    void setListener(InputCallback callback) {
        listener = callback;
    }

    /**
     * Relies on createKeyboards having built both layouts; setKeyboard is skipped when the
     * requested layout is already the current one.
     */
    void setKeyboardType(KeyboardType type) {
        if (type == null) return;
        Keyboard keyboard = this.getKeyboard();
        switch (type) {
            case HIRAGANA:
                if (keyboard != hiraganaKeyboard) {
                    this.setKeyboard(hiraganaKeyboard);
                }
                break;
            case KATAKANA:
                if (keyboard != katakanaKeyboard) {
                    this.setKeyboard(katakanaKeyboard);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draw order matters: the highlight bitmap and the pressed background go under the keys that
     * super.onDraw paints, and the candidate mask is drawn last so that it darkens everything
     * except the cut-out keys.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // 候选模式下先绘制 highlightCode 的高亮
        if (isCandidateActive()) {
           drawDirectionHighlight(canvas, highlightCode, highlightDirection);
        }

        // 按下一个按键时，显示对应的背景
        if (pressedCode != NO_KEY) {
            drawKeyBackground(canvas, pressedCode);
        }

        // 如果有方向按钮按下，显示二级方向按钮
        if ((pressedCode > 0) || (pressedCode == CODE_MODIFIER)) {
            if ((swipeDirection != null) && (swipeDirection != MotionDirection.CENTER)) {
                drawDirectionArrow(canvas, pressedCode, swipeDirection);
            }
        }

        // 绘制按键
        super.onDraw(canvas);

        // 绘制分隔线：AUX 键右侧与确认键左侧各一条竖线
        int lineTop = 0;
        int lineBottom = 0;
        int leftLineX = 0;
        int rightLineX = 0;
        // Finds the separator positions from the layout: the left line sits at the AUX key's
        // width, the right line sits one DONE-key width from the right edge, and the vertical span
        // runs from half the delete key's height down to half the DONE key's height above the
        // bottom. A code not present leaves its value at 0.
        for (Keyboard.Key key : this.getKeyboard().getKeys()) {
            // Keys are identified by their first code only, the same rule findKeyInKeyboard uses.
            int code = key.codes.length > 0 ? key.codes[0] : 0;
            switch (code) {
                case CODE_AUX:
                    leftLineX = key.width;
                    break;
                case Keyboard.KEYCODE_DELETE:
                    lineTop = key.height / 2;
                    break;
                case Keyboard.KEYCODE_DONE:
                    rightLineX = getWidth() - key.width;
                    lineBottom = getHeight() - key.height / 2;
                    break;
            }
        }

        paint.setColor(Color.parseColor("#E0E0E0"));
        // Extends each line by 2 px at both ends; for example, a delete key 100 px high gives a
        // top of 50, then 48.
        lineTop -= 2;
        lineBottom += 2;
        canvas.drawLine(leftLineX, lineTop, leftLineX, lineBottom, paint);
        canvas.drawLine(rightLineX, lineTop, rightLineX, lineBottom, paint);

        // 候选模式下绘制遮罩，只露出高亮的按键
        if (isCandidateActive()) {
            drawKeyCutout(canvas, highlightCode);
        }
    }

    /**
     *  根据键码在当前键盘中查找按键
     */
    private Keyboard.Key findKey(int code) {
        return findKeyInKeyboard(getKeyboard(), code);
    }

    /**
     * Fills the pressed key's full rectangle; code 0 or an unknown code draws nothing, because
     * findKey returns null.
     */
    private void drawKeyBackground(Canvas canvas, int code) {
        if (code == NO_KEY) return;
        Keyboard.Key targetKey = findKey(code);
        if (targetKey != null) {
            Rect rect = new Rect(targetKey.x, targetKey.y,
                    targetKey.x + targetKey.width,
                    targetKey.y + targetKey.height);
            paint.setColor(0xFFDBE1E1);
            canvas.drawRect(rect, paint);
        }
    }

    /**
     * Draws a filled triangle from the key center to the two corners of the chosen edge; for TOP
     * on a key at (0,0) sized 100 by 80, that gives (50,40), (0,0) and (100,0).
     */
    private void drawDirectionArrow(Canvas canvas, int code, MotionDirection direction) {
        if (code == NO_KEY || direction == MotionDirection.CENTER) return;
        Keyboard.Key targetKey = findKey(code);
        if (targetKey == null) return;
        // Integer division happens before the float conversion, so an odd width drops the half
        // pixel.
        float centerX = targetKey.x + targetKey.width / 2;
        float centerY = targetKey.y + targetKey.height / 2;
        PointF point1 = new PointF(), point2 = new PointF(), point3 = new PointF();

        int left = targetKey.x, top = targetKey.y, right = left + targetKey.width,
                bottom = top + targetKey.height;

        point3.x = centerX;
        point3.y = centerY;
        switch (direction) {
            case LEFT:
                point1.x = point2.x = left;
                point1.y = top;
                point2.y = bottom;
                break;
            case TOP:
                point1.x = left;
                point1.y = top;
                point2.x = right;
                point2.y = top;
                break;
            case RIGHT:
                point1.x = right;
                point1.y = top;
                point2.x = right;
                point2.y = bottom;
                break;
            case BOTTOM:
                point1.x = left;
                point1.y = bottom;
                point2.x = right;
                point2.y = bottom;
                break;
            default:
                break;
        }

        paint.setColor(0xF24FB6AC);
        paint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        path.moveTo(point3.x, point3.y);
        path.lineTo(point1.x, point1.y);
        path.lineTo(point2.x, point2.y);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Picks a direction-specific bitmap for the expected step and draws it centered on the key at
     * the bitmap's own size, not stretched to the key.
     */
    private void drawDirectionHighlight(Canvas canvas, int code, MotionDirection direction) {
        // 查找要高亮的按键
        if (code == NO_KEY) return;
        Keyboard.Key key = findKey(code);
        if (key == null) return;
        // 按方向选择高亮图片
        Resources res = getResources();
        Bitmap bitmap;
        // Bitmaps are decoded from resources on every draw call.
        switch (direction) {
            case LEFT:
                bitmap = BitmapFactory.decodeResource(res,
                        R.drawable.keyboard_jp_highlight_left);
                break;
            case TOP:
                bitmap = BitmapFactory.decodeResource(res,
                        R.drawable.keyboard_jp_highlight_top);
                break;
            case RIGHT:
                bitmap = BitmapFactory.decodeResource(res,
                        R.drawable.keyboard_jp_highlight_right);
                break;
            case BOTTOM:
                bitmap = BitmapFactory.decodeResource(res,
                        R.drawable.keyboard_jp_highlight_bottom);
                break;
            default:
                bitmap = BitmapFactory.decodeResource(res,
                        R.drawable.keyboard_jp_highlight_center);
        }

        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dst = new Rect(key.x, key.y, key.x + key.width, key.y + key.height);
        // Centers the bitmap rectangle on the key, shifted 1 px left and 1 px down; for a key at
        // (0,0) sized 100 by 80 and a 60 by 40 bitmap, the offset is (50-30-1, 40-20+1) = (19,
        // 21), giving (19,21)-(79,61).
        src.offset(dst.centerX() - src.centerX() - 1, dst.centerY() - src.centerY() + 1);

        canvas.drawBitmap(bitmap, null, src, paint);
    }

    /**
     * 绘制区域覆盖物
     *
     */
    private void drawKeyCutout(Canvas canvas, final int code) {
        if (code == NO_KEY) return;
        Keyboard.Key key = findKey(code);
        if (key == null) return;
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // An offscreen layer is needed because CLEAR would otherwise erase the keys already drawn
        // to the canvas; inside the layer it only removes the overlay, and restoreToCount
        // composites the result back.
        int layerId = canvas.saveLayer(0, 0, (float) width, (float) height,
                paint, Canvas.ALL_SAVE_FLAG);
        // 开始绘制遮罩层
        paint.setColor(OVERLAY_COLOR);
        canvas.drawRect(0, 0, width, height, paint);
        // 矩形镂空效果
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(new RectF(key.x, key.y,
                key.x + key.width, key.y + key.height), paint);
        // 扩展模式下同时镂空提交键所在列（从顶部到提交键底部）
        if (extendedMode) {
            Keyboard.Key commit = findKey(CODE_COMMIT);
            canvas.drawRect(new RectF(commit.x, 0,
                    commit.x + commit.width, commit.y + commit.height), paint);
        }
        // The shared paint must lose its CLEAR mode before any later drawing, or the next draw
        // with it would erase pixels.
        paint.setXfermode(null);
        canvas.restoreToCount(layerId);
    }

    /**
     * Key previews are turned off and only onPress is used; committing happens from onTouchEvent
     * on release instead of onKey, so that the swipe direction is known.
     */
    private void initListener() {
        setPreviewEnabled(false);
        setOnKeyboardActionListener(new OnKeyboardActionListener() {
            @Override
            public void onKey(int key, int[] keyCodes) {
            }

            @Override
            public void onPress(int key) {
                handlePress(key);
            }

            @Override
            public void onRelease(int key) {
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeUp() {
            }

            @Override
            public void swipeDown() {
            }
        });
    }

    /**
     * 提交在按下、抬起之间未完成的修改：
     * 悬空字符提交 or 模式切换 or 退格 or 候选轮换
     */
    private void commitPendingKey() {
        //防止多次提交
        if (!isInputEnabled()) return;
        long now = System.currentTimeMillis();
        // The lastActionTime > 0 check lets the very first commit through, because the field
        // starts at -1.
        if (lastActionTime > 0 && now - lastActionTime < TAP_DEBOUNCE_MS) return;
        lastActionTime = now;

        // doCommit turns false only when DONE reaches a listener, and swipeEnabled turns false
        // only for a modifier swipe in candidate mode; either one skips the candidate update
        // below.
        boolean doCommit = true;
        boolean swipeEnabled = true;
        // Negative codes are function keys; NO_KEY (-1) also lands here and matches no branch,
        // which is the case after a backspace long press has cleared pressedCode.
        if (pressedCode < 0) {
            // 功能键
            if (!longPressFired && pressedCode == Keyboard.KEYCODE_DELETE) {
                // 退格键短按
                if (listener != null) listener.onBackspace(false);
            } else if (pressedCode == Keyboard.KEYCODE_DONE) {
                if (listener != null) {
                    listener.onConfirm();
                    doCommit = false;
                }
            } else if (pressedCode == CODE_AUX) {
                if (listener != null) listener.onCommitCandidate();
            } else if (pressedCode == CODE_COMMIT) {
                if (listener != null) listener.onCommitAux();
            } else if (pressedCode == CODE_MODIFIER) {
                if (listener != null) {
                    if (isCandidateActive() && (swipeDirection != MotionDirection.CENTER)) {
                        Toast.makeText(context, "帮助模式下该键不可滑动", Toast.LENGTH_SHORT).show();
                        swipeEnabled = false;
                    } else {
                        // Maps the swipe to a modifier: left gives voiced, top gives promoted,
                        // right gives semi-voiced, a tap gives AUTO, and bottom keeps this
                        // default.
                        ModifierType actionType = ModifierType.VOICELESS_SOUND;
                        switch (swipeDirection) {
                            case LEFT:
                                actionType = ModifierType.VOICED_SOUND;
                                break;
                            case TOP:
                                actionType = ModifierType.PROMOTED_SOUND;
                                break;
                            case RIGHT:
                                actionType = ModifierType.SEMI_VOICED_SOUND;
                                break;
                            case CENTER:
                                actionType = ModifierType.AUTO;
                                break;
                            default:
                                break;
                        }
                        listener.onModifier(actionType);
                    }
                }
            }
        } else {
            Keyboard.Key targetKey = findKey(pressedCode);
            if (targetKey == null) return;
            // Uses the code for the current swipe direction; onTouchEvent has already turned
            // directions holding KEY_SKIP into CENTER.
            Character kanaCharacter = toCharacter(codeForDirection(targetKey, swipeDirection));
            if (listener != null) {
                ArrayList<Character> candidateCharacters = codesToCharacters(targetKey.codes);
                // A key whose codes are all KEY_SKIP commits nothing and also skips the candidate
                // update.
                if (candidateCharacters.isEmpty()) return;
                listener.onCharacterCommit(kanaCharacter, candidateCharacters.get(0),
                        candidateCharacters);
            }
        }

        // 如果处于候选模式，根据本次输入更新提示
        if (isCandidateActive() && swipeEnabled && doCommit) {
            if (candidateCycle == null) return;
            // 扩展模式下按 AUX 键不更新提示
            if (extendedMode && pressedCode == CODE_AUX) {
                return;
            }
            if (pressedCode == Keyboard.KEYCODE_DELETE) {
                // 退格后：仅刷新当前位显示，不推进候选
                candidateCycle.refreshCandidate();
            } else if (candidateCycle.isCurrentHighlighted()) { //输入与提示一致，更新到下一候选
                candidateCycle.nextCandidate();
            } else { // 输入与提示不一致，提示退格
                candidateCycle.highlightBackspace();
            }
        }
        // Some early returns above skip this reset, but the release path always calls
        // resetTouchState right afterwards, and that clears the direction as well.
        swipeDirection = MotionDirection.CENTER;
    }

    //按下事件：按下退格键时启动长按检测
    private void handlePress(int key) {
        if (!isInputEnabled()) return;
        pressedCode = key;
        if (pressedCode == Keyboard.KEYCODE_DELETE) {
            handler = new Handler();
            handler.postDelayed(longPressRunnable, LONG_PRESS_DELAY_MS);
        }
    }

    /**
     * When input is disabled this returns without clearing anything, so pressedCode and
     * swipeDirection keep their last values.
     */
    private void resetTouchState() {
        if (!isInputEnabled()) return;
        if (pressedCode == Keyboard.KEYCODE_DELETE) cancelBackspaceLongPress();
        pressedCode = NO_KEY;
        swipeDirection = MotionDirection.CENTER;
    }

    /**
     * Expects handler to have been created by an earlier backspace press.
     */
    private void cancelBackspaceLongPress() {
        longPressFired = false;
        handler.removeCallbacks(longPressRunnable);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
     public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning false from ACTION_DOWN means the view does not take the gesture, so Android
        // does not deliver its later move and up events here.
        if (!isInputEnabled()) return false;
        // 候选模式：只允许高亮键区域内的触摸
        if (isCandidateActive() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            Keyboard.Key key = findKey(highlightCode);
            if (key != null) {
                RectF rect = new RectF(key.x, key.y, key.x + key.width, key.y + key.height);
                PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
                // In extended mode the commit and AUX keys also accept touches, in addition to the
                // highlighted key.
                if (extendedMode) {
                    Keyboard.Key commitKey = findKey(CODE_COMMIT);
                    Keyboard.Key auxKey = findKey(CODE_AUX);
                    RectF commitRect = new RectF(commitKey.x, commitKey.y, commitKey.x + commitKey.width, commitKey.y + commitKey.height);
                    RectF auxRect = new RectF(auxKey.x, auxKey.y, auxKey.x + auxKey.width, auxKey.y + auxKey.height);
                    if(! rect.contains(point.x, point.y)
                            && ! commitRect.contains(point.x, point.y)
                            && ! auxRect.contains(point.x, point.y)) {
                        return false;
                    }
                }else if(!rect.contains(point.x, point.y)) {
                    return false;
                }
            }
        }

        switch (motionEvent.getAction()) {
            // Every action other than DOWN and MOVE, such as UP or CANCEL, ends the gesture;
            // commitPendingKey must run before resetTouchState because it reads pressedCode and
            // swipeDirection.
            default:
                downPoint = null;
                moved = false;
                touchDownTime = 0;
                commitPendingKey();
                resetTouchState();
                break;
            case MotionEvent.ACTION_DOWN:
                downPoint = new PointF(motionEvent.getX(), motionEvent.getY());
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                PointF currLoc = new PointF(motionEvent.getX(), motionEvent.getY());
                float dist = distance(downPoint, currLoc);

                Keyboard.Key targetKey = findKey(pressedCode);
                if (targetKey == null) return true;
                RectF rect = keyRect(targetKey);
                // The threshold is 30% of the key's larger side; for a key 120 by 90 px the finger
                // must move more than 36 px from the down point.
                float keyboardHeight = Math.max(rect.width(), rect.height());
                // 需要离按下点距离超过按键尺寸的0.3
                float minDistance = keyboardHeight * 0.3f;
                if (moved || (dist > minDistance)) {
                    moved = true;
                    // 靠近按键中心时视为无方向
                    float centerX = targetKey.x + targetKey.width/2;
                    float centerY = targetKey.y + targetKey.height/2;
                    PointF center = new PointF(centerX, centerY);
                    // The dead zone is 10% of the smaller side around the key center; for a 120 by
                    // 90 px key, a point within 9 px of the center counts as CENTER.
                    float vicinity = Math.min(rect.width(), rect.height());
                    if (distance(currLoc, center) < vicinity * 0.1f) {
                        swipeDirection = MotionDirection.CENTER;
                    } else {
                        // A press held longer than LONG_PRESS_MS picks the direction by which
                        // diagonal triangle of the key the finger is in; a shorter one uses the
                        // angle from the down point; one under MIN_SWIPE_MS is ignored.
                        long duration = System.currentTimeMillis() - touchDownTime;
                        if (duration > LONG_PRESS_MS) {
                            swipeDirection = directionInRect(rect, currLoc);
                        } else if (duration >= MIN_SWIPE_MS) {
                            swipeDirection = directionBetween(downPoint.x, downPoint.y, currLoc.x, currLoc.y);
                        } else {
                            return false;
                        }
                        // codeForDirection returns NO_KEY, not KEY_SKIP, for keys with fewer than
                        // five codes, so such keys keep the detected direction.
                        if (codeForDirection(targetKey, swipeDirection) == KEY_SKIP) {
                            swipeDirection = MotionDirection.CENTER;
                        }
                    }
                    invalidate();
                }
                break;
        }
        return super.onTouchEvent(motionEvent);
    }

    private int toCode(Character character) {
        return (int)character;
    }

    private Character toCharacter(int code) {
        // The cast keeps only the low 16 bits; for example, -1 becomes the char 0xFFFF.
        return (char)code;
    }

    /**
     * 返回按键码列表对应的字符（跳过无字符的方向）
     * @param codes  按键的键码列表
     * @return  对应字符列表
     */
    private ArrayList<Character> codesToCharacters(final int[] codes) {
        ArrayList<Character> arrayList = new ArrayList<>();
        for (int code : codes) {
            if (code != JpKeyboardView.KEY_SKIP) {
                arrayList.add(toCharacter(code));
            }
        }
        return arrayList;
    }

    /**
     * Splits the plane by the key's two diagonals. For a key from (0,0) to (100,100) and the point
     * (50,10), the anti-diagonal gives x = 90 and the main diagonal gives x = 10 at that y. Since
     * 50 is left of 90 and right of 10, the result is TOP. The point may lie outside the key, and
     * a point exactly on a diagonal returns CENTER.
     */
    private MotionDirection directionInRect(final RectF frame, final PointF target) {
        PointF topLeft = new PointF(frame.left, frame.top);
        PointF topRight = new PointF(frame.right, frame.top);
        PointF bottomLeft = new PointF(frame.left, frame.bottom);
        PointF bottomRight = new PointF(frame.right, frame.bottom);
        EdgeLine line1 = new EdgeLine(topRight, bottomLeft), line2 = new EdgeLine(topLeft, bottomRight);
        float leftX = line1.xAtY(target.y), rightX = line2.xAtY(target.y);
        boolean leftOuter = ((target.x < leftX)), leftInner = ((target.x > leftX));
        boolean rightInner = ((target.x > rightX)), rightOuter = ((target.x < rightX));

        if (leftOuter && rightOuter) {
            return MotionDirection.LEFT;
        } else if (leftOuter && rightInner) {
            return MotionDirection.TOP;
        } else if (leftInner && rightInner) {
            return MotionDirection.RIGHT;
        } else if (leftInner && rightOuter) {
            return MotionDirection.BOTTOM;
        } else {
            return MotionDirection.CENTER;
        }
    }

    private double angleBetween(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        // Screen y grows downward, so the y difference is taken as start minus end to make up
        // positive; the two 180 additions plus mod 360 move atan2's (-180, 180] into [0, 360). For
        // example, a move from (100,100) to (100,50) gives 90 (up), and a move to (100,150) gives
        // -90, which becomes 270 (down).
        return ((Math.atan2(y, -x) + Math.PI) * 180 / Math.PI + 180) % 360;
    }

    private MotionDirection directionBetween(float fromX, float fromY, float toX, float toY) {
        double angle = angleBetween(fromX, fromY, toX, toY);
        switch (SwipeDirection.get(angle)) {
            case up:
                return MotionDirection.TOP;
            case down:
                return MotionDirection.BOTTOM;
            case left:
                return MotionDirection.LEFT;
            case right:
                return MotionDirection.RIGHT;
        }
        // Unreachable for the four enum values; it is only there to satisfy the compiler.
        return MotionDirection.CENTER;
    }

    private float distance(PointF p1, PointF p2) {
        // A null point gives a distance of 0, so the movement threshold check in onTouchEvent
        // fails.
        if( (p1 == null) || (p2 == null) ) return 0;
        return (float)Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * 从指定键盘中查找指定键控码对应的键对象
     * @param keyboard  键盘
     * @param code  键控码
     * @return  指定键控码对应的键对象
     */
    @Nullable
    private Keyboard.Key findKeyInKeyboard(Keyboard keyboard, int code) {
        if (code == NO_KEY) return null;
        for (Keyboard.Key key : keyboard.getKeys()) {
            // Only the first code identifies a key, so a code that appears only in a direction
            // slot is not found here; primaryCodeOf handles that case.
            if (key.codes.length > 0 && key.codes[0] == code) {
                return key;
            }
        }
        return null;
    }

    /**
     * 查询指定按键在某方向滑动提交的键码
     * @param key  按键对象
     * @param direction  滑动的方向
     * @return  对应的键码
     */
    private int codeForDirection(final Keyboard.Key key,
                                 final MotionDirection direction){
        // Codes are laid out as center, left, top, right, bottom at indexes 0 to 4.
        int[] codes = key.codes;
        if (codes.length < 5) return NO_KEY;
        switch (direction) {
            case LEFT:
                return codes[1];
            case TOP:
                return codes[2];
            case RIGHT:
                return codes[3];
            case BOTTOM:
                return codes[4];
            case CENTER:
                return codes[0];
        }
        return NO_KEY;
    }

    /**
     * @param key  按键对象
     * @param code  键码
     * @return  键码在按键中所处的方向
     * */
    private MotionDirection directionForCode(final Keyboard.Key key,
                                             final int code) {
        // The inverse of codeForDirection; the first matching index wins, and a match at index 5
        // or above, or no match, gives CENTER.
        int[] codes = key.codes;
        for (int index = 0; index < codes.length; index++) {
            if (codes[index] == code){
                if (index == 0) return MotionDirection.CENTER;
                if (index == 1) return MotionDirection.LEFT;
                if (index == 2) return MotionDirection.TOP;
                if (index == 3) return MotionDirection.RIGHT;
                if (index == 4) return MotionDirection.BOTTOM;
            }
        }
        return MotionDirection.CENTER;
    }

    /**
     * 获取按键区域
     * @param key  按键对象
     * @return  按键的区域
     */
    private RectF keyRect(final Keyboard.Key key) {
        return new RectF(key.x, key.y, key.x + key.width, key.y + key.height);
    }

    private class EdgeLine {
        private PointF start, end;
        EdgeLine(final PointF startPoint, final PointF endPoint) {
            start = startPoint;
            end = endPoint;
        }
        float xAtY(float yCoordinate){
            // Linear interpolation along the line through start and end; for the line from (100,0)
            // to (0,100), y = 10 gives 10/100 × -100 + 100 = 90.
            return (yCoordinate - start.y) / (end.y - start.y) * (end.x - start.x) + start.x;
        }
    }

    private class CoreRect extends RectF {
        CoreRect(final RectF outerRect){
            // The inset is negative, -0.75 of the size, so the rectangle grows to 2.5 times the
            // original around the same center; for a width of 100 each side moves out by 75,
            // giving 250.
            float xInset = (outerRect.width() - outerRect.width() * 2.5f) / 2;
            float yInset = (outerRect.height() - outerRect.height() * 2.5f) / 2;
            left = outerRect.left + xInset;
            top = outerRect.top + yInset;
            right = outerRect.right - xInset;
            bottom = outerRect.bottom - yInset;
        }
    }

    /**
     * Scans every code of every key and returns the first code of the first key that contains it;
     * for example, a character stored in the TOP slot maps to that key's center code. A null
     * keyboard or no match gives NO_KEY.
     */
    private int primaryCodeOf(Keyboard kb, int code) {
        if (kb == null) return NO_KEY;
        for (Keyboard.Key key : kb.getKeys()) {
            for (int c : key.codes) {
                if (c == code) return key.codes[0];
            }
        }
        return NO_KEY;
    }
}

/*
 * Draws finger strokes as variable-width ink on an offscreen bitmap and, while recognition is on,
 * records each stroke's points so the writing can be classified against an expected kana. Touch
 * events feed appendPoint, which turns a sliding window of points into cubic Bezier segments whose
 * width falls as the pen speeds up, and drawSegment stamps the pen bitmap along each one.
 * Alongside, addCharacterPoint stores integer points in the strokes list and in the native
 * character behind CharacterRecognizerHolder. When finished strokes reach the limit set through
 * setCurrentKana or setCharacterStrokes, the strokes are classified and the verdict goes out
 * through EventBus or, in keyboard mode, the KeyboardListener; clearCanvas resets everything for a
 * new attempt.
 */
package com.bradedex.xz_cidao.module.handwriting;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.bradedex.voltmemomobile.PackCore.MethodCore;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.JpKanaClassifier.KanaClassifier;
import com.bradedex.xz_cidao.module.JpKanaClassifier.KanaClassifier.ClassifyResult;
import com.bradedex.xz_cidao.module.JpKanaClassifier.classifier.CandidateRanker.Candidate;
import com.bradedex.xz_cidao.tool.AnalyticsReporter;
import com.bradedex.xz_cidao.tool.AppUtils;
import analytics.CharacterRecognizerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.util.ArrayList;
import java.util.List;

public class HandWritingView extends View {
    private Paint paint = new Paint();
    private Bitmap strokeBitmap = null;
    private Canvas strokeCanvas = null;
    private Bitmap penBitmap;
    private Resources resources;
    private Rect dirtyRect = new Rect();
    /**
     * prevWidth holds the smoothed velocity of the previous segment, not a width; currentWidth is
     * the width reached at the end of the last drawn segment and becomes the start width of the
     * next.
     */
    private float prevWidth= 0f, currentWidth= 0f;
    private int minStrokeWidth, maxStrokeWidth;
    /**
     * Multiplies every stamped width; setCurrentKana sets 0.8 for multi-character targets and 1
     * otherwise.
     */
    private float strokeScale = 1.0f;
    /**
     * Weight of the newest segment length in the velocity average computed in appendPoint; the
     * previous velocity gets 1 - smoothing.
     */
    private float smoothing;
    /**
     * Point of the latest ACTION_DOWN; expandDirtyRect builds the repaint box from it.
     */
    private float downX, downY;
    private boolean recognizeOpen = true;
    /**
     * Stays 0 until openRecognizer succeeds; touch points reach the native recognizer, and strokes
     * are counted, only while it equals 1.
     */
    private int recognizerHandle = 0;
    /**
     * Number of strokes finished with the recognizer active; it is also the stroke index that
     * addCharacterPoint writes to.
     */
    private int handWriteCount = 0;
    private int candidateCount = 10;
    /**
     * With recognition open the default of 0 makes onTouchEvent reject every touch until a
     * positive limit is set.
     */
    private int strokeLimit = 0;

    private int kanaLottieViewId = 0;
    private boolean animationAnswerMode = false;
    private boolean keyBoardMode = false;
    private boolean writeAllKana = false;


    private int kanaImageId;

    /**
     * One list per stroke, each point an {x, y} pair; a new list is appended on every ACTION_DOWN.
     */
    private ArrayList<ArrayList<int[]>> strokes = new ArrayList<>();
    /**
     * Sliding window used by appendPoint; between calls it holds at most three points.
     */
    private List<Point2> strokePoints;
    /**
     * Area touched by the current gesture, padded by maxStrokeWidth when onTouchEvent invalidates.
     */
    private RectF dirtyArea;
    private KeyboardListener keyboardListener;

    private KanaClassifier kanaClassifier;
    private HandwritingDictionary.HandwritingCharInfo currentKana;

    public HandWritingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index within the styleable: 0 max width (default 45dp), 1 min
        // width (3dp), 2 ink colour (black), 3 smoothing (0.9).
        final TypedArray styledAttributes =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.HandWritingView, 0, 0);
        try {
            minStrokeWidth = styledAttributes.getDimensionPixelSize(1,
                    dpToPx(3f));
            maxStrokeWidth = styledAttributes.getDimensionPixelSize(0,
                    dpToPx(45f));
            smoothing = styledAttributes.getFloat(3, .9f);
            paint.setColor(styledAttributes.getColor(2, Color.BLACK));
        } finally {
            styledAttributes.recycle();
        }

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setFilterBitmap(true);
        paint.setDither(true);


        dirtyArea = new RectF();
        loadPenBitmap();
        resetStroke();

        // The classifier is built here so getRecognizeResult, getKeyBoardRecognizeResult and
        // pickCandidate can use it directly; classifyCharacter recreates it if it is null.
        kanaClassifier = new KanaClassifier(getContext());
    }


    public boolean hasStrokeBitmap() {
        return strokeBitmap != null;
    }

    /**
     * Scales the whole stroke bitmap into a width × height image over backgroundColor; returns
     * null before the first stroke creates the bitmap or after release recycles it.
     */
    public Bitmap exportBitmap(int width, int height, int backgroundColor) {
        if (strokeBitmap == null || strokeBitmap.isRecycled())
            return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backgroundColor);
        Rect src = new Rect(0, 0, strokeBitmap.getWidth(), strokeBitmap.getHeight());
        Rect dst = new Rect(0, 0, width, height);
        canvas.drawBitmap(strokeBitmap, src, dst, null);
        return bitmap;
    }

    /**
     * Falls back to exportBitmap when there is no stroke bitmap or shadowRadius is not positive.
     * Otherwise the margin on each side is twice the radius, so with radius 5, a 300×200 request
     * yields a 320×220 image: the canvas is filled with a colour resource, a shadowed rectangle in
     * backgroundColor is drawn at the inset, and the strokes are scaled into that inset.
     */
    public Bitmap exportShadowBitmap(int width, int height, int backgroundColor, float shadowRadius, float shadowDx, float shadowDy) {
        if (strokeBitmap == null || strokeBitmap.isRecycled() || shadowRadius <= 0) {
            return exportBitmap(width, height, backgroundColor);
        }
        // 为阴影预留空间，使用2倍阴影半径作为边距
        float paddingSize = shadowRadius * 2;
        // 创建具有阴影空间的图片
        Bitmap bitmap = Bitmap.createBitmap((int) (width + paddingSize * 2), (int) (height + paddingSize * 2), Bitmap.Config.ARGB_8888);
        // 创建阴影画笔
        Paint bitmapShadowPaint = new Paint();
        bitmapShadowPaint.setColor(backgroundColor);
        bitmapShadowPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, Color.GRAY);
        // 创建画布
        Canvas canvas = new Canvas(bitmap);
        // 填充背景色
        canvas.drawColor(getResources().getColor(R.color.wechat_circle_bg_color));
        // 绘制阴影
        canvas.drawRect(paddingSize, paddingSize, width + paddingSize, height + paddingSize, bitmapShadowPaint);
        // 绘制实际图片
        Rect src = new Rect(0, 0, strokeBitmap.getWidth(), strokeBitmap.getHeight());
        Rect dst = new Rect((int) paddingSize, (int) paddingSize, (int) (width + paddingSize), (int) (height + paddingSize));
        canvas.drawBitmap(strokeBitmap, src, dst, null);
        return bitmap;
    }


    /**
     * Resets the stroke counter, recorded strokes, point window and widths, and erases the stroke
     * bitmap with CLEAR so it stays allocated at its size; this is what lets onTouchEvent accept
     * strokes again after the limit was reached.
     */
    public void clearCanvas() {
        handWriteCount = 0;
        strokes.clear();
        strokePoints.clear();
        strokePoints = null;
        strokePoints = new ArrayList<>();
        prevWidth = 0f;
        currentWidth = (minStrokeWidth + maxStrokeWidth) / 2;
        if (strokeCanvas != null)
            strokeCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        resources = null;
        System.gc();
        invalidate();
    }


    /**
     * Clears the canvas, then drops the paint and canvas and recycles both bitmaps; the view
     * should not draw or take touches afterwards, since those paths use the paint and pen bitmap.
     */
    public void release() {
        clearCanvas();
        paint = null;
        strokeCanvas = null;

        if (strokeBitmap != null) {
            strokeBitmap.recycle();
            strokeBitmap = null;
        }

        if (penBitmap != null) {
            penBitmap.recycle();
            penBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeBitmap != null)
            canvas.drawBitmap(strokeBitmap, 0, 0, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (recognizeOpen)
            initRecognizer();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        final Point2 point = new Point2(x, y);

        if(recognizeOpen){
            // 限制最多笔画总数
            if(handWriteCount >= strokeLimit){
                return false;
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                strokePoints.clear();
                // Keeps a scrolling parent from taking over the gesture while the user writes.
                getParent().requestDisallowInterceptTouchEvent(true);
                prevWidth = 0f;
                // Each stroke starts at the mid width; e.g. min 6 and max 90 give 48 (integer
                // division, so min 6 and max 91 also give 48).
                currentWidth = (minStrokeWidth + maxStrokeWidth) / 2;
                downX = x;
                downY = y;
                appendPoint(point);
                // Added before any point is recorded, so the stroke's points land in this new list
                // through addStrokePoint.
                strokes.add(new ArrayList<int[]>());
                if (recognizeOpen && recognizerHandle == 1) {
                    addCharacterPoint((int) x, (int) y);
                }
                // 落笔时发送开始书写的动画消息
                if(hasKanaLottieView() && animationAnswerMode && handWriteCount <= strokeLimit){
                        EventBus.getDefault().post(new AppEvents.WriteStartEvent());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Resets the repaint box to the rectangle spanned by the down point and the
                // current point; drawing then widens it through extendDirtyArea.
                expandDirtyRect(x, y);
                appendPoint(point);
                if (recognizeOpen && recognizerHandle == 1) {
                    addCharacterPoint((int) x, (int) y);
                }
                break;

            case MotionEvent.ACTION_UP:
                // 键盘模式下已写完全部假名时，抬笔即提交
                if(keyBoardMode && writeAllKana){
                    submitAllKana();
                    break;
                }

                if (recognizeOpen && recognizerHandle == 1) {
                    // Counted on lift, so during a stroke handWriteCount equals the index of the
                    // stroke being written.
                    handWriteCount++;
                    if (hasKanaLottieView() && animationAnswerMode && handWriteCount < strokeLimit) {
                        EventBus.getDefault().post(new AppEvents.WriteProgressEvent());
                    }
                }
                expandDirtyRect(x, y);
                // Decided on the window before the lift point is added; a dot gets a single round
                // stamp instead of a curve.
                boolean isDot = isDotStroke(strokePoints);
                if (isDot) {
                    drawDot(point);
                } else {
                    appendPoint(point);
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                // Recognition runs only on the lift that brings the count exactly to the limit.
                if (recognizeOpen && recognizerHandle == 1 && handWriteCount == strokeLimit) {
                    if(!keyBoardMode){
                        getRecognizeResult();
                    }else{
                        getKeyBoardRecognizeResult();
                    }
                }
                // Empties the window so the next ACTION_DOWN starts fresh; drawDot's added point
                // is discarded here too.
                strokePoints.clear();
                break;

            default:
                return false;
        }

        // Repaints only the gesture area, padded by the widest possible stamp on each side.
        invalidate((int) (dirtyArea.left - maxStrokeWidth),
                (int) (dirtyArea.top - maxStrokeWidth),
                (int) (dirtyArea.right + maxStrokeWidth),
                (int) (dirtyArea.bottom + maxStrokeWidth));
        return true;
    }

    /**
     * A window of one point, or two points at the same integer position, is a dot. With three
     * points the window is padded to four and the curve between points 1 and 2 is measured; a
     * length below 1 counts as a dot. An empty window is not a dot.
     */
    private boolean isDotStroke(List<Point2> strokePoints) {
        final int pc = strokePoints.size();
        if (pc > 0) {
            if (strokePoints.size() == 1) {
                return true;
            }
            if (strokePoints.size() == 2) {
                int startX = (int) strokePoints.get(0).x;
                int endX = (int) strokePoints.get(1).x;
                int startY = (int) strokePoints.get(0).y;
                int endY = (int) strokePoints.get(1).y;
                if (startX == endX && startY == endY) {
                    return true;
                }
                return false;
            }
            if (strokePoints.size() == 3) {
                // The first point is repeated in a copy, so the caller's window keeps its three
                // points for the final appendPoint.
                strokePoints = new ArrayList<>(strokePoints);
                strokePoints.add(0, strokePoints.get(0));
            }
            Point2 startPoint = strokePoints.get(1);
            Point2 endPoint = strokePoints.get(2);
            ControlPoints startControls = computeControlPoints(strokePoints.get(0), startPoint, endPoint);
            Point2 controlPoint1 = startControls.second;
            ControlPoints endControls = computeControlPoints(startPoint, endPoint, strokePoints.get(3));
            Point2 controlPoint2 = endControls.first;
            BezierCurve curve = new BezierCurve(startPoint, controlPoint1, controlPoint2, endPoint);
            float widthTo = (float) curve.approximateLength();
            if ((int) Math.floor(widthTo) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stamps once at the mid width, then restores the paint width so drawSegment's width-jump
     * check still compares against the previous stamp.
     */
    private void drawDot(Point2 point) {
        strokePoints.add(point);
        ensureStrokeBitmap();
        float originalWidth = paint.getStrokeWidth();
        paint.setStrokeWidth((minStrokeWidth + maxStrokeWidth) / 2);
        drawPenStamp(point.x, point.y);
        extendDirtyArea(point.x, point.y);
        paint.setStrokeWidth(originalWidth);
    }

    /**
     * Skips a point equal to the last one stored for the same stroke; otherwise it goes into the
     * strokes list and into the native character under the same stroke index.
     */
    private boolean addCharacterPoint(int x, int y) {
        if (!isDuplicatePoint(handWriteCount, x, y)) {
            addStrokePoint(handWriteCount, x, y);
            MethodCore.characterAdd(CharacterRecognizerHolder.getCharacterHandle(), handWriteCount, x, y);
            return true;
        }
        return false;
    }

    private void expandDirtyRect(final float historicalX, final float historicalY) {
        dirtyArea.left = Math.min(downX, historicalX);
        dirtyArea.right = Math.max(downX, historicalX);
        dirtyArea.top = Math.min(downY, historicalY);
        dirtyArea.bottom = Math.max(downY, historicalY);
    }

    /**
     * Builds the two tangent control points around currentPoint. The chord midpoints are joined, a
     * point on that line is picked with the ratio of neighbouring chord lengths, and both
     * midpoints are shifted so that point lands on currentPoint. For example, with previous (0,0),
     * current (10,0) and next (10,10), the midpoints are (5,0) and (10,5); the scale is 0.5, the
     * blended point is (7.5,2.5), the offset is (2.5,-2.5), giving controls (7.5,-2.5) and
     * (12.5,2.5). Equal previous, current and next points make the scale 0/0.
     */
    private ControlPoints computeControlPoints(Point2 previousPoint, Point2 currentPoint, Point2 nextPoint) {
        final Point2 diffPreviousPoint = new Point2(previousPoint.x - currentPoint.x, previousPoint.y - currentPoint.y);
        final Point2 midPoint1 = new Point2((previousPoint.x + currentPoint.x) / 2.0f, (previousPoint.y + currentPoint.y) / 2.0f);

        final Point2 diffNextPoint = new Point2(currentPoint.x - nextPoint.x, currentPoint.y - nextPoint.y);
        final Point2 midPoint2 = new Point2((currentPoint.x + nextPoint.x) / 2.0f, (currentPoint.y + nextPoint.y) / 2.0f);

        final float diffPrevious = (float) Math.sqrt((diffPreviousPoint.x * diffPreviousPoint.x + diffPreviousPoint.y * diffPreviousPoint.y));
        final float diffNext = (float) Math.sqrt((diffNextPoint.x * diffNextPoint.x + diffNextPoint.y * diffNextPoint.y));

        final float scalePrevious = diffNext / (diffPrevious + diffNext);

        Point2 midPoint = new Point2(midPoint2.x + (midPoint1.x - midPoint2.x) * scalePrevious, midPoint2.y + (midPoint1.y - midPoint2.y) * scalePrevious);
        final float offsetX = currentPoint.x - midPoint.x;
        final float offsetY = currentPoint.y - midPoint.y;

        final Point2 controlPoint1 = new Point2(midPoint1.x + offsetX, midPoint1.y + offsetY);
        final Point2 controlPoint2 = new Point2(midPoint2.x + offsetX, midPoint2.y + offsetY);

        return new ControlPoints(controlPoint1, controlPoint2);
    }

    /**
     * Faster strokes get thinner ink: with max 90 and min 6, a velocity of 9 gives 90/10 = 9,
     * while a velocity of 20 gives 90/21 ≈ 4.3, which is clamped to 6.
     */
    private float computeStrokeWidth(float velocity) {
        return Math.max(maxStrokeWidth / (velocity + 1), minStrokeWidth);
    }

    /**
     * Stamps the pen bitmap at floor(length) evenly spaced parameters from t = 0 up to but not
     * including t = 1, so a length of 12.7 gives 12 stamps and the endpoint is left for the next
     * segment; a length under 1 draws nothing. Width moves from startWidth toward endWidth along t
     * cubed, scaled by strokeScale.
     */
    private void drawSegment(BezierCurve curve, float startWidth, float endWidth) {
        ensureStrokeBitmap();

        // Paint width left by the previous stamp; each stamp here is compared against it.
        float originWidth = paint.getStrokeWidth();
        final float widthDelta = endWidth - startWidth;

        float drawSteps = (float) Math.floor(curve.approximateLength());
        for (int i = 0; i < drawSteps; i++) {
            final float t = (float) i / drawSteps;
            final float tt = t * t;
            final float uu = (1.0f - t) * (1.0f - t);
            final float ttt = tt * t;
            final float uuu = uu * (1.0f - t);

            float x = uuu * curve.startPoint.x;
            x += 3 * uu * t * curve.controlPoint1.x;
            x += 3 * (1.0f - t) * tt * curve.controlPoint2.x;
            x += ttt * curve.endPoint.x;

            float y = uuu * curve.startPoint.y;
            y += 3 * uu * t * curve.controlPoint1.y;
            y += 3 * (1.0f - t) * tt * curve.controlPoint2.y;
            y += ttt * curve.endPoint.y;


            final float newWidth = (startWidth + ttt * widthDelta) * strokeScale;
            paint.setStrokeWidth(newWidth);
            // 笔宽比起始宽度增加过多时跳过该点
            if ((paint.getStrokeWidth() - originWidth) < (1.0f * 4)) {
                drawPenStamp(x, y);
                extendDirtyArea(x, y);
            }
        }
    }


    /**
     * Compares only with the last point of the given stroke; returns false for an unknown stroke
     * index, an empty stroke or a point that is not an {x, y} pair.
     */
    public boolean isDuplicatePoint(int strokeIndex, int x, int y) {
        if (strokeIndex >= strokes.size())
            return false;
        ArrayList<int[]> points = strokes.get(strokeIndex);
        if (points.size() == 0)
            return false;
        int[] lastPoint = points.get(points.size() - 1);
        if (lastPoint.length != 2)
            return false;
        return lastPoint[0] == x && lastPoint[1] == y;
    }

    /**
     * The pen image is scaled into a square of side twice the current stroke width centred on the
     * point, with the paint's colour applied to the alpha-only bitmap.
     */
    private void drawPenStamp(float x, float y) {
        dirtyRect.left = (int) (x - paint.getStrokeWidth());
        dirtyRect.top = (int) (y - paint.getStrokeWidth());
        dirtyRect.right = (int) (x + paint.getStrokeWidth());
        dirtyRect.bottom = (int) (y + paint.getStrokeWidth());
        strokeCanvas.drawBitmap(penBitmap, null, dirtyRect, paint);
    }

    /**
     * Grows the box to include the point; a single point can widen only one side per axis, since
     * it cannot lie beyond both.
     */
    private void extendDirtyArea(float newX, float newY) {
        if (newX < dirtyArea.left) {
            dirtyArea.left = newX;
        } else if (newX > dirtyArea.right) {
            dirtyArea.right = newX;
        }

        if (newY < dirtyArea.top) {
            dirtyArea.top = newY;
        } else if (newY > dirtyArea.bottom) {
            dirtyArea.bottom = newY;
        }
    }

    private int dpToPx(float dp) {
        // Converts using the horizontal physical dpi over 160, so on a 320 dpi screen 3dp gives
        // 6px.
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Keeps a window of recent points and draws the segment between its middle two. At three
     * points the first is duplicated, e.g. [p0,p0,p1,p2], so the first curve runs p0→p1; after
     * drawing, the oldest point is removed and three remain, so each new point draws the segment
     * one point behind it. The first two points of a stroke draw nothing.
     */
    private void appendPoint(Point2 point) {
        strokePoints.add(point);

        if (strokePoints.size() > 2) {
            if (strokePoints.size() == 3)
                strokePoints.add(0, strokePoints.get(0)); // to ensure a 4th point

            ControlPoints c = computeControlPoints(strokePoints.get(0), strokePoints.get(1), strokePoints.get(2));
            Point2 controlPoint1 = c.second;
            c = computeControlPoints(strokePoints.get(1), strokePoints.get(2), strokePoints.get(3));
            Point2 controlPoint2 = c.first;
            BezierCurve curve = new BezierCurve(strokePoints.get(1), controlPoint1, controlPoint2, strokePoints.get(2));

            // Chord length of the new segment stands in for speed; NaN is treated as 0.
            float width = curve.endPoint.distanceTo(curve.startPoint);
            if (Float.isNaN(width)) width = 0;

            // Exponential average: with smoothing 0.9, a chord of 10 and a previous value of 20
            // give 0.9·10 + 0.1·20 = 11.
            float velocity = smoothing * width + (1 - smoothing) * prevWidth;
            float widthTo = computeStrokeWidth(velocity);

            drawSegment(curve, currentWidth, widthTo);

            prevWidth = velocity;
            currentWidth = widthTo;

            strokePoints.remove(0);
        }
    }

    /**
     * Created lazily at the view's current size on the first stamp, so the view must already have
     * a non-zero size by then.
     */
    private void ensureStrokeBitmap() {
        if (strokeBitmap == null) {
            strokeBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            strokeCanvas = null;
            strokeCanvas = new Canvas(strokeBitmap);
        }
    }

    /**
     * Starts an empty point window at the mid width; an existing bitmap is replaced by a blank one
     * at the current view size.
     */
    public void resetStroke() {
        strokePoints = new ArrayList<>();
        prevWidth = 0f;
        currentWidth = (minStrokeWidth + maxStrokeWidth) / 2;
        if (strokeBitmap != null) {
            strokeBitmap = null;
            ensureStrokeBitmap();
        }
        invalidate();
    }

    /**
     * Points for a stroke index with no list yet are ignored.
     */
    public void addStrokePoint(int strokeIndex, int x, int y) {
        if (strokeIndex >= strokes.size())
            return;
        strokes.get(strokeIndex).add(new int[]{x, y});
    }

    public void setRecognizeOpen(boolean isOpen) {
        if (!recognizeOpen) {
            initRecognizer();
        }
        recognizeOpen = isOpen;
    }

    public void setWriteAllKana(boolean writeAllKana){
        this.writeAllKana = writeAllKana;
    }

    /**
     * Returns false, leaving the current kana, image and stroke limit unchanged, when no drawable
     * is found; the animation resource id is stored before that check. On success the stroke limit
     * becomes the character's stroke count.
     */
    public boolean setCurrentKana(HandwritingDictionary.HandwritingCharInfo handwritingCharInfo){
        if(handwritingCharInfo.character.length() > 1){
            strokeScale = 0.8f;
        }else{
            strokeScale = 1f;
        }

        this.kanaLottieViewId = lookupKanaLottieId(handwritingCharInfo.character, handwritingCharInfo.imageName);
        int kanaImageId = lookupKanaImageId(handwritingCharInfo.character, handwritingCharInfo.imageName);
        if(kanaImageId == 0){
            return false;
        }
        this.currentKana = handwritingCharInfo;
        this.kanaImageId = kanaImageId;
        setCharacterStrokes(handwritingCharInfo.strokeCount);
        return true;
    }


    public boolean hasKanaLottieView(){
        return this.kanaLottieViewId != 0;
    }

    /**
     * Only the first character decides the prefix: hiragana gives "hiragana_", anything else
     * "katakana_", followed by imageName; an empty character yields 0.
     */
    private int lookupKanaLottieId(String kanaCharacter, String imageName){
        if (TextUtils.isEmpty(kanaCharacter)) {
            return 0;
        }
        String resourceName;
        if(AppUtils.isHiragana(kanaCharacter.charAt(0))){
            resourceName = "hiragana_"+imageName;
        }else{
            // is katakana
            resourceName = "katakana_"+imageName;
        }
        return AppUtils.getRawResourceId(resourceName);
    }


    /**
     * Same naming rule as lookupKanaLottieId, resolved as a drawable rather than a raw resource.
     */
    private int lookupKanaImageId(String kanaCharacter, String imageName){
        if (TextUtils.isEmpty(kanaCharacter)) {
            return 0;
        }
        String resourceName;
        if(AppUtils.isHiragana(kanaCharacter.charAt(0))){
            resourceName = "hiragana_"+imageName;
        }else{
            // is katakana
            resourceName = "katakana_"+imageName;
        }
        return AppUtils.getDrawableId(resourceName);
    }


    public void setAnimationAnswerMode(boolean animationAnswerMode){
        this.animationAnswerMode = animationAnswerMode;
    }

    public int getKanaLottieViewIdId(){
        return this.kanaLottieViewId;
    }

    public boolean getAnimationAnswerMode(){
        return this.animationAnswerMode;
    }

    public int getKanaImageId() {
        return kanaImageId;
    }

    /**
     * Counts stroke lists currently held, which drops to 0 after a recognition pass or
     * pickCandidate clears them.
     */
    public int getStrokeCount() {
        ArrayList<ArrayList<int[]>> strokes = this.strokes;
        if (strokes == null) {
            return 0;
        }
        return strokes.size();
    }

    /**
     * 识别结果
     */
    public void getRecognizeResult() {
        // Posts the verdict with a copy of the strokes, since the list is cleared right after
        // posting.
        ClassifyResult result = classifyCharacter(currentKana.character, strokes);
        final boolean checkResult = kanaClassifier.isAcceptedResult(result.code);
        EventBus.getDefault().post(new AppEvents.HandwritingResultEvent(checkResult,
                "", currentKana.character, copyStrokes(strokes)));
        strokes.clear();
    }

    /**
     * Deep copy in which every point becomes a new {x, y} array; coordinates missing from a
     * shorter source array are filled with 0.
     */
    private ArrayList<ArrayList<int[]>> copyStrokes(ArrayList<ArrayList<int[]>> data) {
        if (data == null)
            return null;

        ArrayList<ArrayList<int[]>> results = new ArrayList<>();
        for (ArrayList<int[]> d : data) {
            ArrayList<int[]> stroke = new ArrayList<>();
            for (int[] pt : d) {
                int[] newPt = new int[]{0, 0};
                for (int k = 0; k < 2; k++) {
                    if (k < pt.length) {
                        if (k == 0) {
                            newPt[0] = pt[k];
                        } else if (k == 1) {
                            newPt[1] = pt[k];
                        }
                    }
                }
                stroke.add(newPt);
            }
            results.add(stroke);
        }
        return results;
    }

    /**
     * 键盘模式下的识别
     */
    public void getKeyBoardRecognizeResult() {
        // Classifies the strokes and passes the top label to the listener, or "-" when there are
        // no candidates; empty stroke data produces no callback.
        String target = AnalyticsReporter.buildStrokeData(currentKana.character, strokes);
        if (TextUtils.isEmpty(target)) {
            return;
        }

        List<Candidate> kanaCandidateList = kanaClassifier.classifyBlack(target);
        String candidate = "-";
        if(kanaCandidateList != null && kanaCandidateList.size() > 0){
            candidate = kanaCandidateList.get(0).getLabel();
        }
        keyboardListener.onResult(candidate);
    }

    public void setKeyBoardView(boolean isKeyBoard) {
        this.keyBoardMode = isKeyBoard;
    }

    public interface KeyboardListener {
        void onResult(String result);
    }

    public void setHandwritingKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }

    public void submitAllKana(){
        // A listener must be set before keyboard mode is used, as both this and
        // getKeyBoardRecognizeResult call it directly.
        keyboardListener.onResult("write_all_kana");
    }

    public void setCharacterStrokes(int strokeLimit) {
        this.strokeLimit = strokeLimit;
    }

    public void loadPenBitmap() {
        resources = getContext().getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ALPHA_8;
        // Decoded as alpha only, so drawPenStamp tints it with the paint colour.
        penBitmap = BitmapFactory.decodeResource(resources, R.drawable.pen_bg, options);
    }

    /**
     * 初始化识别引擎，设置识别模型
     */
    public void initRecognizer() {
        // Passes the measured size each time; the model file under the app data directory is
        // opened only while no handle is held.
        CharacterRecognizerHolder.setSize(getMeasuredWidth(), getMeasuredHeight());
        if(recognizerHandle == 0){
            openRecognizer(AppUtils.getDataDir() + "zz_model_v7.dat");
        }
    }

    /**
     * 打开识别引擎，已打开时先关闭
     */
    private void openRecognizer(String filePath) {
        // Closes the existing recognizer before reopening, then stores whatever handle
        // recognizerOpen returns; touch points flow only if that value is 1.
        if (recognizerHandle != 0) {
            MethodCore.recognizerClose(CharacterRecognizerHolder.getRecognizerHandle());
            recognizerHandle = 0;
        }
        recognizerHandle = MethodCore.recognizerOpen(CharacterRecognizerHolder.getRecognizerHandle(), filePath);
    }


    public int getHandWriteCount() {
        return handWriteCount;
    }


    public boolean hasWritten() {
        return handWriteCount > 0;
    }

    /**
     * Expects "values;scores" with comma-separated parts on each side, as built by
     * recognizeWithEngine; anything else is a non-match.
     */
    private boolean matchesResult(String result) {
        if (TextUtils.isEmpty(result)) {
            return false;
        }
        String[] split = result.split(";");
        if (split.length != 2)
            return false;
        String[] outline = split[0].split(",");
        String[] scale = split[1].split(",");
        return ResultMatcher.matches(outline, scale, currentKana.character, 1);
    }

    // 使用识别引擎对已录入的笔画分类，并与期望字符比对
    private Boolean recognizeWithEngine(String expectedCharacter, ArrayList<ArrayList<int[]>> strokes) {
        long classifyResult;
        // The native character is cleared after classifying, so its points are consumed by one
        // call; with no points the result handle stays 0 and the method returns false.
        if ((int) MethodCore.characterStrokesSize(CharacterRecognizerHolder.getCharacterHandle()) > 0) {
            classifyResult = MethodCore.recognizerClassify(CharacterRecognizerHolder.getRecognizerHandle(),
                    CharacterRecognizerHolder.getCharacterHandle(), candidateCount);
            MethodCore.characterClear(CharacterRecognizerHolder.getCharacterHandle());
        } else {
            classifyResult = 0L;
        }
        StringBuilder values = new StringBuilder();
        StringBuilder scores = new StringBuilder();
        boolean matched = false;
        if (classifyResult != 0L && expectedCharacter != null) {
            for (long index = 0; index < MethodCore.resultSize(classifyResult); index++) {
                values.append(MethodCore.resultValue(classifyResult, index));
                values.append(",");
                scores.append(MethodCore.resultScore(classifyResult, index));
                scores.append(",");
            }
            values.deleteCharAt(values.length() - 1);
            scores.deleteCharAt(scores.length() - 1);
            // Candidate values and scores are joined into one string for matchesResult, and the
            // native result is freed afterwards.
            matched = matchesResult(values.toString() + ";" + scores.toString());
            MethodCore.resultDestroy(classifyResult);
        }
        return matched;
    }


    /**
     * 识别笔迹并按假名规则给出判定结果
     *
     * @param expectedCharacter
     * @param strokes
     * @return
     */
    private ClassifyResult classifyCharacter(String expectedCharacter, ArrayList<ArrayList<int[]>> strokes) {
        // 构造识别数据
        String target = AnalyticsReporter.buildStrokeData(expectedCharacter, strokes);
        // Empty stroke data returns a result with code 7 without calling the classifier.
        if (TextUtils.isEmpty(target)) {
            return new ClassifyResult(7);
        }


        if (kanaClassifier == null) {
            kanaClassifier = new KanaClassifier(getContext());
        }

        List<Candidate> blackResult = kanaClassifier.classifyBlack(target);
        ClassifyResult classifyResult = kanaClassifier.judge(expectedCharacter, blackResult);
        // 只针对假名，引入彩色模型的结果作为补充
        if(AppUtils.isKanaBookSelected() && AppUtils.isSingleKana(expectedCharacter)) {
            if (3 == classifyResult.code) {
                AppUtils.showShortCenteredToast("不够规范");
                return new ClassifyResult(3);
            } else if (8 == classifyResult.code) {
                AppUtils.showShortCenteredToast("过于潦草");
                return new ClassifyResult(8);
            }else if(4 == classifyResult.code && ("え".equals(expectedCharacter) && (
                    "う".equals(classifyResult.text) || "ラ".equals(classifyResult.text)))){
                AppUtils.showShortCenteredToast("“え”必须【两笔】写完");
                return new ClassifyResult(4);
            }
            List<Candidate> colorResult = kanaClassifier.classifyColor(target);
            ClassifyResult colorClassifyResult = kanaClassifier.judgeWithXPrefix(
                    expectedCharacter,
                    colorResult);
            // 黑色识别通过而彩色结果为笔顺错误时，返回笔顺错误提示
            if(kanaClassifier.isAcceptedResult(classifyResult.code) && 5 == colorClassifyResult.code) {
                AppUtils.showShortCenteredToast("请注意下笔顺序");
                return new ClassifyResult(5);
            }
        }


        return classifyResult;
    }

    /**
     * 单笔笔画识别，优先返回过滤列表中的候选
     */
    public String pickCandidate(List<String> filter) {
        // Builds the stroke data with "一" as the expected character, classifies it, and clears the
        // strokes whichever candidate is chosen.
        String target = AnalyticsReporter.buildStrokeData("一", strokes);
        if (TextUtils.isEmpty(target)) {
            return "";
        }

        List<Candidate> kanaCandidateList = kanaClassifier.classifyBlack(target);
        // 取第一个在过滤列表中且分数不低于0.01的候选
        String candidate = "";
        if(kanaCandidateList != null && kanaCandidateList.size() > 0){

            if(filter != null && filter.size() != 0) {
                for (Candidate r : kanaCandidateList) {
                    // Picks the first candidate, in the classifier's order, that is in the filter
                    // and scores at least 0.01; if none qualifies or the filter is empty, the
                    // first candidate overall is used, and an empty list gives "".
                    if (filter.contains(r.getLabel()) && r.getScore().floatValue() >= 0.01) {
                        candidate = r.getLabel();
                        break;
                    }
                }

                // 没有匹配到时
                if(candidate.length() == 0){
                    // 选择最大值
                    candidate = kanaCandidateList.get(0).getLabel();
                }
            }else{
                // 选择最大值
                candidate = kanaCandidateList.get(0).getLabel();
            }
        }

        strokes.clear();
        return candidate;
    }

}

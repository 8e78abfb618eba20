/*
 * Chains one modal dialog per writing turn, with words.size() × repeat turns in all, where turn t
 * writes word t / repeat. Each dialog holds a fresh WritingPad. Its confirm button saves the pad
 * as a PNG image at a path built from the word, then opens the next turn; after the last turn it
 * posts LessonProgressEvent with the quest and step indices instead. The cancel button just closes
 * the dialog, which ends the chain without the event. show() needs at least one word and a
 * positive repeat.
 */
package com.bradedex.xz_cidao.module.handwriting;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * Follow writing (mode 0: the word is shown) or listen writing (mode 1: it is not) of a step's
 * words, each written `repeat` times on a pad. Each word's last writing is saved as
 * zz-writing-&lt;word&gt;.dat in the vcache dir; after the last word the step is reported done.
 */
public class HandwritingActionBuilder {

    /**
     * Collects the settings through chained setters; show() starts the turns, and each dialog
     * reads the Builder's fields as shared state.
     */
    public static class Builder {
        private final Context context;
        private int mode;
        private int repeat = 1;
        private List<HandwritingWordList.WordItem> words;
        private int questIdx, stepIdx;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMode(int mode, int repeat) {
            this.mode = mode;
            this.repeat = repeat;
            return this;
        }

        public Builder setWords(List<HandwritingWordList.WordItem> words) {
            this.words = words;
            return this;
        }

        public Builder setPosition(int questIdx, int dayCount, int stepIdx) {
            this.questIdx = questIdx;
            this.stepIdx = stepIdx;
            return this;
        }

        public void show() {
            showTurn(0);
        }

        /**
         * With 3 words and repeat 2 there are 6 turns; turn 3 writes word 3 / 2 = 1 and is titled
         * 4/6.
         */
        private void showTurn(final int turn) {
            final String word = words.get(turn / repeat).text;
            final WritingPad pad = new WritingPad(context);
            pad.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
            // Only mode 0 puts the word in the title; any other mode is treated as listen writing.
            String title = String.format("%s %d/%d", mode == 0 ? "描写：" + word : "听写", turn + 1, words.size() * repeat);
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(pad)
                    .setCancelable(false)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("写好了", (dialog, which) -> {
                        // Every turn of the same word writes the same file, so the pad from the
                        // last turn is what remains.
                        pad.save(new File(AppUtils.getVcacheDir(), String.format("zz-writing-%s.dat", word)));
                        if (turn + 1 < words.size() * repeat) {
                            showTurn(turn + 1);
                        } else {
                            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIdx, stepIdx));
                        }
                    })
                    .show();
        }
    }

    private static class WritingPad extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        WritingPad(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(12f);
            paint.setColor(Color.BLACK);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A down event starts a new subpath; every other action, up and cancel included,
            // extends the path to the touch point.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        void save(File file) {
            // createBitmap rejects a zero size, so a pad that has not been laid out yet still gets
            // a 1 by 1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            file.getParentFile().mkdirs();
            // A write failure is only printed; the dialog flow still moves on to the next turn.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

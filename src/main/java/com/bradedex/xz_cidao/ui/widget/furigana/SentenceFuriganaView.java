/*
 * Renders a sentence as wrapped rows of base text, puts smaller reading text centred above marked
 * words, and turns taps on tagged words into selection events. Each setText call first rebuilds
 * the paints. It then parses "{base;reading}" markup into SentenceRun objects, each cut into
 * TextSegment pieces that carry style, emphasis and tag attributes. requestLayout leads onMeasure
 * into layoutLines, which breaks runs into SentenceLine rows and collects each row's readings into
 * a FuriganaLine whose positions are solved so neighbours don't collide. onDraw walks those rows,
 * and onTouchEvent maps a press to a segment's first attribute and posts it on the EventBus on
 * release. Flags such as furiganaEnabled, underlineEnabled and strikeEnabled are read while paints
 * and runs are built, so set them before the setText call they should shape.
 */
package com.bradedex.xz_cidao.ui.widget.furigana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.TextSizeHelper;
import com.bradedex.xz_cidao.tool.AppUtils;

import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The inner classes are non-static and read this view's paints, colours and contentWidth directly,
 * so segments and readings must be built after initPaints has set the paints for the current text.
 */
public class SentenceFuriganaView extends View {
   /**
    * When true, segments are drawn in the paint chosen by their styleType and readings in the
    * colour of their colorIndex; when false both use the plain colours. It is read at draw time.
    */
   private boolean breakColorEnabled;
   /**
    * Attribute value picked on the latest press, or -1 when nothing was hit; it is posted and
    * copied into highlightIndex on release.
    */
   int selectedIndex;
   /**
    * Passed unchanged in each SpanTapEvent so the receiver can tell which sentence was tapped.
    */
   private int sentenceIndex;
   /**
    * Attribute value whose segments layoutLines marks as highlighted; -1 marks none.
    */
   private int highlightIndex;
   /**
    * Paint for reading text, sized to furiganaTextSize (or 1 px when furigana is off) and
    * recoloured for each entry while drawing.
    */
   private TextPaint mainPaint;
   /**
    * Paint for plain base text at textSize; it also measures base characters for line breaking and
    * underline placement.
    */
   private TextPaint furiganaPaint;
   /**
    * Paint for emphasised segments and styleType 4, in emphasisColor and fake bold when
    * boldEmphasis is set.
    */
   private TextPaint boldPaint;
   private TextPaint breakPaint1;
   private TextPaint breakPaint2;
   private TextPaint breakPaint3;
   private TextPaint highlightPaint;
   private TextPaint underlinePaint;
   private TextPaint strikePaint;
   /**
    * Vertical distance between successive rows; it is also the divisor that maps a touch y to a
    * row.
    */
   private float lineHeight;
   /**
    * Ascent-to-descent height of furiganaPaint, the base-text paint; used to place readings above
    * the base and to size the tap band.
    */
   private float furiganaLineHeight;
   private float mainLineHeight;
   /**
    * Widest laid-out row in pixels; in width-limited layout it includes leftPadding. FuriganaLine
    * uses it as the right limit for readings, and onMeasure uses it as the width of a one-row
    * view.
    */
   private float contentWidth;
   /**
    * Parsed pieces of the sentence in text order, rebuilt by every setText call; layoutLines may
    * append a placeholder when the list is empty.
    */
   private Vector<SentenceFuriganaView.SentenceRun> runs;
   /**
    * Rows built by layoutLines; when furiganaEnabled is on, furiganaLines holds one FuriganaLine
    * per row at the same index.
    */
   private Vector<SentenceFuriganaView.SentenceLine> lines;
   private Vector<SentenceFuriganaView.FuriganaLine> furiganaLines;
   private boolean furiganaEnabled;
   private boolean furiganaSpaceEnabled;
   private boolean boldEmphasis;
   private boolean fontPrefsEnabled;
   private int furiganaColor;
   private int mainColor;
   private int emphasisColor;
   private int breakColor1;
   private int breakColor2;
   private int breakColor3;
   private int highlightColor;
   private float textSize;
   private float furiganaTextSize;
   private float furiganaGap;
   private float leftPadding;
   private boolean underlineEnabled;
   private boolean strikeEnabled;
   private int underlineColor;
   private int strikeColor;
   public ArrayList<int[]> furiganaRanges;
   /**
    * Cap on the measured width in pixels; zero or less means no cap.
    */
   private int maxWidth;
   /**
    * Text, plus {start, length} pairs into it, that drawUnderlines measures with the base-text
    * paint.
    */
   private String text;
   private List<int[]> textRanges;

   /**
    * Draws a line under each textRanges span, treating text as one paragraph that wraps every
    * (width - leftPadding) pixels. Start and end x come from measuring the prefix and the span
    * with furiganaPaint. split counts how many whole row widths end lies past.
    */
   private void drawUnderlines(Canvas canvas) {
      int width = this.getMeasuredWidth();
      this.getMeasuredHeight();
      float startX = this.leftPadding;
      float singleWidth = (float)width - startX;
      float singleHeight = this.lineHeight;

      for(int i = 0; i < this.textRanges.size(); ++i) {
         Vector<RectF> rectArray = new Vector<>();
         int[] range = this.textRanges.get(i);
         String strFromStart = this.text.substring(0, range[0]);
         String underlineText = this.text.substring(range[0], range[0] + range[1]);
         float start = this.furiganaPaint.measureText(strFromStart) + startX;
         float end = this.furiganaPaint.measureText(underlineText) + start;
         // Example: width 300, leftPadding 0, prefix 250 px and span 100 px give start 250, end
         // 350 and split 1. Row 0 gets 250..300 and row 1 gets 0..70, because the last piece is
         // 350 % 300 = 50 plus 20.
         int split = (int)((end - startX) / singleWidth);
         if(split + 1 >= 1) {
            // A span on a single row gets one rectangle straight from start to end.
            if(split + 1 == 1) {
               rectArray.add(new RectF(start, 0.0F, end, singleHeight));
            } else {
               for(int y = 0; y < split + 1; ++y) {
                  float lineHeight = (float)y * singleHeight;
                  float lineBottom = lineHeight + singleHeight;
                  // The first row runs from start to the view's right edge, middle rows span the
                  // full row, and the last row ends 20 px past the wrapped remainder of end.
                  if(y == 0) {
                     rectArray.add(new RectF(start, lineHeight, (float)width, lineBottom));
                  } else if(y == split) {
                     float lineEnd = (end - startX) % singleWidth + startX + 20.0F;
                     if(lineEnd > startX) {
                        rectArray.add(new RectF(startX, lineHeight, lineEnd, lineBottom));
                     }
                  } else {
                     rectArray.add(new RectF(startX, lineHeight, (float)width, lineBottom));
                  }
               }
            }

            Iterator<RectF> iterator = rectArray.iterator();

            while(iterator.hasNext()) {
               RectF lineRect = iterator.next();
               // Each line sits 4 px below its row's centre, and 16 px lower still when readings
               // take the top of the row; strikePaint supplies colour and stroke width.
               float lineY = lineRect.centerY() + 4.0F;
               if(this.furiganaEnabled) {
                  lineY += 16.0F;
               }

               canvas.drawLine(lineRect.left, lineY, lineRect.right, lineY, this.strikePaint);
            }
         }
      }

   }

   /**
    * Characters that layoutLines lets hang past the right edge instead of starting a new row:
    * ASCII and ideographic spaces, closing brackets and quotes, and marks such as commas, stops,
    * ellipsis, dashes and the middle dot.
    */
   private boolean isPunctuation(char ch) {
      switch(ch) {
      case ' ':
      case '、':
      case '。':
      case '」':
      case '』':
      case '！':
      case '）':
      case '，':
      case '．':
      case '：':
      case '；':
      case '？':
      case '］':
      case '｝':
      case '～':
      case '\u3000':
      case '…':
      case '’':
      case '—':
      case '・':
         return true;
      default:
         return false;
      }
   }

   // True unless the device is made by Coolpad.
   private boolean isCoolpadDevice() {
      return !Build.MANUFACTURER.equalsIgnoreCase("Coolpad");
   }

   /**
    * Rebuilds every paint from defaultPaint so all share its typeface and flags, then sizes them.
    * Base and styled paints get textSize; the reading paint gets furiganaTextSize, or 1 px when
    * furigana is off so readings take no space. It also empties runs, so each setText call starts
    * from a clean list.
    */
   private void initPaints(TextPaint defaultPaint) {
      this.furiganaPaint = new TextPaint(defaultPaint);
      this.furiganaPaint.setTextSize(this.textSize);
      this.furiganaPaint.setColor(this.furiganaColor);
      this.boldPaint = new TextPaint(defaultPaint);
      this.boldPaint.setTextSize(this.textSize);
      if(this.boldEmphasis) {
         this.boldPaint.setFakeBoldText(true);
      }

      this.boldPaint.setColor(this.emphasisColor);
      this.breakPaint1 = new TextPaint(defaultPaint);
      this.breakPaint1.setTextSize(this.textSize);
      this.breakPaint1.setColor(this.breakColor1);
      this.breakPaint2 = new TextPaint(defaultPaint);
      this.breakPaint2.setTextSize(this.textSize);
      this.breakPaint2.setColor(this.breakColor2);
      this.breakPaint3 = new TextPaint(defaultPaint);
      this.breakPaint3.setTextSize(this.textSize);
      this.breakPaint3.setColor(this.breakColor3);
      this.highlightPaint = new TextPaint(defaultPaint);
      this.highlightPaint.setTextSize(this.textSize);
      this.highlightPaint.setColor(this.highlightColor);
      // The underline and strike paints are replaced only when their flag is on; otherwise the
      // default TextPaint from the constructor stays.
      if(this.underlineEnabled) {
         this.underlinePaint = new TextPaint(defaultPaint);
         this.underlinePaint.setColor(this.underlineColor);
         this.underlinePaint.setStrokeWidth((float)AppUtils.dpToPx(this.getContext(), 1.5F));
      }

      if(this.strikeEnabled) {
         this.strikePaint = new TextPaint(defaultPaint);
         this.strikePaint.setColor(this.strikeColor);
         this.strikePaint.setStrokeWidth((float)AppUtils.dpToPx(this.getContext(), 2.0F));
      }

      this.mainPaint = new TextPaint(defaultPaint);
      if(this.furiganaEnabled) {
         this.mainPaint.setTextSize(this.furiganaTextSize);
      } else {
         this.mainPaint.setTextSize(1.0F);
      }

      this.mainPaint.setColor(this.mainColor);
      this.mainPaint.setTypeface(Typeface.SANS_SERIF);
      // The Japanese text locale goes on the seven text paints on every maker but Coolpad; the
      // underline and strike paints only draw lines and are left alone.
      if(this.isCoolpadDevice()) {
         this.furiganaPaint.setTextLocale(Locale.JAPANESE);
         this.boldPaint.setTextLocale(Locale.JAPANESE);
         this.breakPaint1.setTextLocale(Locale.JAPANESE);
         this.breakPaint2.setTextLocale(Locale.JAPANESE);
         this.breakPaint3.setTextLocale(Locale.JAPANESE);
         this.highlightPaint.setTextLocale(Locale.JAPANESE);
         this.mainPaint.setTextLocale(Locale.JAPANESE);
      }

      // furiganaLineHeight is kept for drawing and touch handling; the lineHeight set from ascent
      // and descent here is replaced by the font-spacing formula below.
      this.furiganaLineHeight = this.furiganaPaint.descent() - this.furiganaPaint.ascent();
      this.mainLineHeight = this.mainPaint.descent() - this.mainPaint.ascent();
      if(this.furiganaEnabled) {
         this.lineHeight = this.furiganaLineHeight + this.mainLineHeight;
      } else {
         this.lineHeight = this.furiganaLineHeight;
      }

      this.runs.clear();
      if(this.furiganaEnabled) {
         // Row height is the gap, plus the reading line spacing, plus the larger of plain and bold
         // base spacing. Example: gap 4, reading spacing 14 and base spacings 28 and 29 give 47
         // px; without furigana the reading term drops out, giving 33.
         this.lineHeight = this.furiganaGap + this.mainPaint.getFontSpacing() + Math.max(this.furiganaPaint.getFontSpacing(), this.boldPaint.getFontSpacing());
      } else {
         this.lineHeight = this.furiganaGap + Math.max(this.furiganaPaint.getFontSpacing(), this.boldPaint.getFontSpacing());
      }

   }

   /**
    * Breaks runs into rows no wider than maxWidth, pairs each row with its readings, places those
    * readings and refreshes segment highlight flags. A negative maxWidth puts everything on one
    * row. It is called from onMeasure, so it runs on every measure pass and clears lines and
    * contentWidth first.
    */
   private void layoutLines(float maxWidth) {
      this.lines.clear();
      if(this.furiganaEnabled) {
         this.furiganaLines.clear();
      }

      this.contentWidth = 0.0F;
      if(maxWidth < 0.0D) {
         // no width limit: everything goes on one line
         SentenceFuriganaView.SentenceLine sentenceRange = new SentenceFuriganaView.SentenceLine();
         SentenceFuriganaView.FuriganaLine furiganaRange = new SentenceFuriganaView.FuriganaLine();

         // Readings are centred using contentWidth as the run's start x before it grows by the
         // run's widths, so contentWidth in this branch excludes leftPadding.
         for(SentenceFuriganaView.SentenceRun currentRun : this.runs) {
            sentenceRange.addSegments(currentRun.getSegments());
            furiganaRange.addFurigana(currentRun.layoutFurigana(this.contentWidth));

            for(Float labelWidth : currentRun.getWidths()) {
               this.contentWidth += labelWidth.floatValue();
            }
         }

         this.lines.add(sentenceRange);
         if(this.furiganaEnabled) {
            this.furiganaLines.add(furiganaRange);
         }
      } else {
         // Keeps runs non-empty so runs.get(0) below succeeds; the placeholder has one empty
         // segment and no widths.
         if(this.runs.isEmpty()) {
            this.runs.add(new SentenceFuriganaView.SentenceRun("", "", -1, -1));
         }

         float currentX = this.leftPadding;
         SentenceFuriganaView.SentenceLine sentenceRange1 = new SentenceFuriganaView.SentenceLine();
         SentenceFuriganaView.FuriganaLine furiganaRange1 = new SentenceFuriganaView.FuriganaLine();
         // currentIndex1 is the index in runs of the run being placed; lineStartIndex is the index
         // of the run that began the current row and decides start alignment.
         int currentIndex1 = 0;
         int lineStartIndex = 0;
         SentenceFuriganaView.SentenceRun run = this.runs.get(0);

         // Each pass either places a whole run, or fills the row and flushes it; after a flush the
         // same run, or its remainder, is tried again on a fresh row. A run with a reading has a
         // single width entry, so pos ends at 0 or 1 and such a run is never split. A plain run
         // has one entry per character and may be split anywhere.
         while(run != null) {
            Vector<Float> widths = run.getWidths();
            float runEndX = currentX;
            int pos = 0;

            // take characters while they fit; punctuation may hang past the edge
            while(pos < widths.size()) {
               float width = widths.get(pos).floatValue();
               // A character goes on the line if it fits, if it is the first one on an empty line,
               // or if it is punctuation in an unspanned run, so that punctuation hangs past the
               // edge instead of starting the next line.
               // The check reads run.getText(), which is "" for a remainder run made by a split,
               // so hanging only applies on a run's first line.
               if(width + runEndX <= maxWidth || pos == 0 && sentenceRange1.getSegmentCount() == 0 || !run.isSpanned() && !TextUtils.isEmpty(run.getText()) && pos < run.getText().length() && this.isPunctuation(run.getText().charAt(pos))) {
                  runEndX += width;
                  ++pos;
               } else {
                  break;
               }
            }

            // pos short of the run's end means the row is full. Example: maxWidth 100, currentX 0,
            // an empty row and a plain run with widths 40, 40, 40. pos stops at 2 with runEndX 80,
            // so two characters stay on this row and the third becomes a new remainder run.
            if(pos >= 0 && pos < widths.size()) {
               // pos 0 means nothing fit, so the whole run waits for the next row; only a row that
               // already holds segments can reach this case.
               if(pos > 0) {
                  Vector<SentenceFuriganaView.TextSegment> segments = new Vector<>();
                  Vector<SentenceFuriganaView.TextSegment> remaining = new Vector<>();
                  // Splitting by character count matches widths only because split runs have one
                  // width per character.
                  run.splitSegments(pos, segments, remaining);
                  sentenceRange1.addSegments(segments);
                  run = new SentenceFuriganaView.SentenceRun(remaining);
               }

               // Flushes the row and keeps the widest row so far in contentWidth.
               if(sentenceRange1.getSegmentCount() != 0) {
                  if(this.contentWidth > runEndX) {
                     runEndX = this.contentWidth;
                  }

                  this.contentWidth = runEndX;
                  this.lines.add(sentenceRange1);
                  if(this.furiganaEnabled) {
                     this.furiganaLines.add(furiganaRange1);
                  }

                  // The next row restarts at leftPadding, and the run being retried counts as that
                  // row's first run.
                  sentenceRange1 = new SentenceFuriganaView.SentenceLine();
                  furiganaRange1 = new SentenceFuriganaView.FuriganaLine();
                  currentX = this.leftPadding;
                  lineStartIndex = currentIndex1;
                  // lay out the rest of this run on the new line
                  continue;
               }
            } else {
               // The first run of the sentence or of a row is start-aligned, with any extra
               // reading width as right padding; later runs are centred under their reading.
               if(currentIndex1 != 0 && currentIndex1 != lineStartIndex) {
                  sentenceRange1.addSegments(run.getSegments(false));
               } else {
                  sentenceRange1.addSegments(run.getSegments(true));
               }

               // The reading's centre is fixed at currentX plus half the run's width, before
               // currentX advances.
               furiganaRange1.addFurigana(run.layoutFurigana(currentX));
            }

            ++currentIndex1;
            if(currentIndex1 < this.runs.size()) {
               run = this.runs.get(currentIndex1);
            } else {
               run = null;
            }

            currentX = runEndX;
         }

         // The last row is flushed here because the loop only flushes rows that overflow.
         if(sentenceRange1.getSegmentCount() != 0) {
            this.contentWidth = this.contentWidth > currentX?this.contentWidth:currentX;
            this.lines.add(sentenceRange1);
            if(this.furiganaEnabled) {
               this.furiganaLines.add(furiganaRange1);
            }
         }
      }

      // Reading positions depend on the final contentWidth, so they are solved only after every
      // row is known.
      if(this.furiganaEnabled) {
         for(SentenceFuriganaView.FuriganaLine furiganaLine : this.furiganaLines) {
            furiganaLine.layoutFurigana();
         }
      }

      // Segments survive across layouts, so old highlight flags are cleared before the current
      // highlightIndex is applied. A split keeps attributes on both halves, so a tag broken across
      // rows lights up on each row.
      for(int lineIndex = 0; lineIndex < this.lines.size(); ++lineIndex) {
         SentenceFuriganaView.SentenceLine line = this.lines.get(lineIndex);

         for(int segmentIndex = 0; segmentIndex < line.getSegmentCount(); ++segmentIndex) {
            TextSegment segment = line.segments.get(segmentIndex);
            segment.highlighted = false;
         }
      }

      if(this.highlightIndex != -1) {
         for(int lineIndex = 0; lineIndex < this.lines.size(); ++lineIndex) {
            SentenceFuriganaView.SentenceLine line = this.lines.get(lineIndex);

            for(int segmentIndex = 0; segmentIndex < line.getSegmentCount(); ++segmentIndex) {
               TextSegment segment = line.segments.get(segmentIndex);
               if(segment.containsIndex(this.highlightIndex)) {
                  segment.highlighted = true;
               }
            }
         }
      }

   }

   /**
    * Parses with tag ranges and no underlines: it passes an empty text and an empty range list.
    */
   public void setTextWithRanges(TextPaint defaultPaint, String sentence, ArrayList<int[]> ranges, ArrayList<int[]> furiganaRanges, int sentenceIndex, int highlightIndex) {
      this.setTextWithFurigana(defaultPaint, sentence, ranges, furiganaRanges, sentenceIndex, highlightIndex, "", new ArrayList<int[]>());
   }

   /**
    * Parses sentence markup into runs and cuts each run's segments by ranges. Each range is
    * {start, end, styleType, attribute...}, in offsets of the text with braces and readings
    * removed. The ranges are copied first because the loop below shifts them in place as text is
    * consumed, which leaves the caller's arrays unchanged.
    */
   public void setTextWithFurigana(TextPaint defaultPaint, String sentence, ArrayList<int[]> ranges, ArrayList<int[]> furiganaRanges, int sentenceIndex, int highlightIndex, String text, List<int[]> textRanges) {
      ArrayList<int[]> newRanges = new ArrayList<>();

      for(int index = 0; index < ranges.size(); ++index) {
         int[] range = ranges.get(index);
         int[] tags = new int[range.length];

         for(int k = 0; k < range.length; ++k) {
            tags[k] = range[k];
         }

         newRanges.add(tags);
      }

      this.sentenceIndex = sentenceIndex;
      this.highlightIndex = highlightIndex;
      this.furiganaRanges = furiganaRanges;
      this.text = text;
      this.textRanges = textRanges;
      // The runs built below measure with these paints, so the paints must be rebuilt first.
      this.initPaints(defaultPaint);
      String remaining = sentence;

      // markup: "{base;reading}" gives a run with furigana
      while(remaining.length() > 0) {
         int startIdx = remaining.indexOf(123);
         if(startIdx < 0) {
            this.runs.add(new SentenceFuriganaView.SentenceRun("", remaining, newRanges));
            break;
         }

         // Plain text before a brace becomes its own run, then every range shifts left by its
         // length so offsets stay relative to the next run. Example: for "私は{猫;ねこ}" a range {2, 3,
         // ...} becomes {0, 1, ...}, which covers the base 猫.
         if(startIdx > 0) {
            this.runs.add(new SentenceFuriganaView.SentenceRun("", remaining.substring(0, startIdx), newRanges));
            remaining = remaining.substring(startIdx);

            for(int[] range : newRanges) {
               range[0] = range[0] - startIdx;
               range[1] = range[1] - startIdx;
            }
         }

         int endIdx = remaining.indexOf(125);
         if(endIdx < 1) {
            // unmatched brace: fall back to the plain sentence
            this.runs.clear();
            break;
         }

         // Empty braces "{}" add nothing and are skipped.
         if(endIdx == 1) {
            remaining = remaining.substring(2);
         } else {
            // Text before the first ';' is the base and the next piece is the reading, which is
            // kept only while furigana is enabled. Ranges then shift by the base length alone,
            // since reading characters are not counted in range offsets.
            String[] parts = remaining.substring(1, endIdx).split(";");
            if(this.furiganaEnabled) {
               String reading = "";
               if(parts.length > 1) {
                  reading = parts[1];
               }

               this.runs.add(new SentenceFuriganaView.SentenceRun(reading, parts[0], newRanges));
            } else {
               this.runs.add(new SentenceFuriganaView.SentenceRun("", parts[0], newRanges));
            }

            remaining = remaining.substring(endIdx + 1);

            for(int[] range : newRanges) {
               range[0] = range[0] - parts[0].length();
               range[1] = range[1] - parts[0].length();
            }
         }
      }

      // A parse that produced no runs, including an empty sentence, shows the raw sentence, braces
      // and all, as one untagged run.
      if(this.runs.size() == 0) {
         this.runs.clear();
         this.runs.add(new SentenceFuriganaView.SentenceRun("", sentence, -1, -1));
      }

      // invalidate redraws, but requestLayout is what reaches onMeasure and so layoutLines for the
      // new runs.
      this.invalidate();
      this.requestLayout();
   }

   /**
    * Returns the space above the base text taken by readings: the reading paint's ascent plus
    * furiganaGap, or just the gap when furigana is off.
    */
   public float getFuriganaHeight() {
      return this.furiganaEnabled?Math.abs(this.mainPaint.ascent()) + this.furiganaGap:this.furiganaGap;
   }

   /**
    * Draws rows top to bottom, each lineHeight tall. The base baseline sits at the row's bottom
    * minus the base paint's descent, and readings are drawn against a line furiganaLineHeight
    * higher. It relies on furiganaLines having an entry for every row, which holds while
    * furiganaEnabled is unchanged since the last layoutLines.
    */
   @Override
   public void onDraw(Canvas canvas) {
      float lineTop = this.lineHeight;

      for(int i = 0; i < this.lines.size(); ++i) {
         ((SentenceFuriganaView.SentenceLine)this.lines.get(i)).drawSegments(canvas, lineTop);
         if(this.furiganaEnabled) {
            ((SentenceFuriganaView.FuriganaLine)this.furiganaLines.get(i)).drawFurigana(canvas, lineTop - this.furiganaLineHeight);
         }

         lineTop += this.lineHeight;
      }

   }

   /**
    * Caps width at maxWidth and lays out rows against it. An EXACTLY (1073741824) width, or a
    * positive AT_MOST (Integer.MIN_VALUE) width, wraps at that width. Other cases wrap only when
    * maxWidth is set, and otherwise lay out one unbounded row.
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
      int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      if(this.maxWidth > 0) {
         width = Math.min(width, this.maxWidth);
      }

      if(modeWidth != 1073741824 && (modeWidth != Integer.MIN_VALUE || width <= 0)) {
         if(this.maxWidth > 0) {
            this.layoutLines((float)width);
         } else {
            this.layoutLines(-1.0F);
         }
      } else {
         this.layoutLines((float)width);
      }

      // Height is rows times lineHeight rounded up; for example, 3 rows of 47.5 px give 143.
      float newHeight = (float)this.lines.size() * this.lineHeight;
      newHeight = (float)((int)Math.round(Math.ceil((double)newHeight)));
      // A view whose width isn't exact and that holds at most one row shrinks to its content
      // width.
      if(modeWidth != 1073741824 && this.lines.size() <= 1) {
         width = (int)Math.round(Math.ceil((double)this.contentWidth));
      }

      // Unless the height spec is UNSPECIFIED (0), a spec smaller than the content adds
      // MEASURED_STATE_TOO_SMALL (16777216); the reported height is the full content height either
      // way.
      if(modeHeight != 0 && (float)height < newHeight) {
         height = (int)newHeight | 16777216;
      } else {
         height = (int)newHeight;
      }

      this.setMeasuredDimension(width, height);
   }

   /**
    * ACTION_DOWN (0) stores the tapped segment's first attribute in selectedIndex and returns true
    * only when one is found, which lets ACTION_UP (1) reach this view. The release then highlights
    * that tag and posts a SpanTapEvent.
    */
   @Override
   public boolean onTouchEvent(MotionEvent event) {
      float x = event.getX();
      float y = event.getY();
      switch(event.getAction()) {
      case 0:
         // Rows are lineHeight tall starting at y 0, so y / lineHeight gives the row; touches
         // outside every row are ignored.
         int lineIndex = (int)(y / this.lineHeight);
         if(lineIndex >= this.lines.size() || lineIndex < 0) {
            return false;
         }

         SentenceFuriganaView.SentenceLine line = (SentenceFuriganaView.SentenceLine)this.lines.get(lineIndex);
         float segmentX = this.leftPadding;

         int segmentIndex;
         int hitIndex = 0;
         // Walks the segments with the same advance drawSegments uses. Example: leftPadding 0 and
         // advances 30, 40, 50. x 55 passes 0 and 30 but not 70, so hitIndex is 1. x 130 passes
         // all three and lies past 120, so the touch misses.
         for(segmentIndex = 0; segmentIndex < line.getSegmentCount(); ++segmentIndex) {
            if(x < segmentX) {
               break;
            }

            SentenceFuriganaView.TextSegment segment = (SentenceFuriganaView.TextSegment)line.segments.get(segmentIndex);
            segmentX = segmentX + segment.getOffsetX() + segment.getTextWidth() + segment.getPaddingRight();
            hitIndex = segmentIndex;
         }

         if(segmentIndex == line.getSegmentCount() && x > segmentX) {
            return false;
         } else {
            SentenceFuriganaView.TextSegment segment1 = (SentenceFuriganaView.TextSegment)line.segments.get(hitIndex);
            // Only the first attribute of a segment is reported, even when it carries several.
            this.selectedIndex = -1;
            int styleType = segment1.styleType;
            if(segment1.hasAttributes()) {
               this.selectedIndex = segment1.attributes[0];
               return true;
            }

            // an untagged segment selects the nearest tagged segment before it
            for(segment1 = null; hitIndex >= 0; --hitIndex) {
               segment1 = (SentenceFuriganaView.TextSegment)line.segments.get(hitIndex);
               if(segment1.hasAttributes()) {
                  break;
               }

               segment1 = null;
            }

            if(segment1 == null) {
               return false;
            }

            this.selectedIndex = segment1.attributes[0];
            return true;
         }
      // The tap band is reported in screen coordinates: rawY - y is the view's top on screen,
      // added to the row's top. With readings the band starts furiganaLineHeight - 7 px into the
      // row and is half furiganaLineHeight tall; without readings it starts 6 px in and is 12 px
      // taller.
      case 1:
         if(event.getAction() == 1) {
            float touchX = event.getRawX();
            float touchY = event.getRawY();
            float lineY = (float)((int)(y / this.lineHeight)) * this.lineHeight;
            lineY = touchY - y + lineY;
            float bottom;
            float top;
            if(this.furiganaEnabled) {
               top = lineY + (this.furiganaLineHeight - 7.0F);
               bottom = top + this.furiganaLineHeight / 2.0F;
            } else {
               top = lineY + 6.0F;
               bottom = top + this.furiganaLineHeight / 2.0F + 12.0F;
            }

            // Highlights are applied in layoutLines, so requestLayout is needed before the new
            // highlightIndex shows.
            this.highlightIndex = this.selectedIndex;
            EventBus.getDefault().post(new AppEvents.SpanTapEvent(this.sentenceIndex, this.selectedIndex, touchX, touchY, top, bottom));
            this.invalidate();
            this.requestLayout();
            return true;
         }
      default:
         return false;
      }
   }

   /**
    * Read at draw time by drawSegment and FuriganaEntry.drawText, so it takes effect on the next
    * invalidate.
    */
   public void setBreakColorEnable(boolean breakColor) {
      this.breakColorEnabled = breakColor;
   }

   /**
    * Read by the setTextWithFurigana parser, initPaints, layoutLines and onDraw, so change it
    * before a setText call; setTextWithSpan overwrites it.
    */
   public void setFuriganaEnable(boolean enabled) {
      this.furiganaEnabled = enabled;
   }

   /**
    * Makes setTextWithSpan reserve reading space even for sentences without braces.
    */
   public void setFuriganaSpaceEnable(boolean enabled) {
      this.furiganaSpaceEnabled = enabled;
   }

   /**
    * Takes effect when the next setText call runs initPaints.
    */
   public void setFuriganaTextSize(float furiganaSize) {
      this.furiganaTextSize = furiganaSize;
   }

   /**
    * Used by onMeasure on the next measure pass; zero or less removes the cap.
    */
   public void setMaxWidth(int width) {
      this.maxWidth = width;
   }

   /**
    * Read by initPaints to create the strike paint and by drawSegment for emphasised segments.
    */
   public void setStrikeThruText(boolean enabled) {
      this.strikeEnabled = enabled;
   }

   /**
    * Read by initPaints to create the underline paint and by drawSegment for emphasised segments.
    */
   public void setUnderlineText(boolean enabled) {
      this.underlineEnabled = enabled;
   }

   /**
    * Parses markup like setTextWithFurigana, but with one emphasised span [start, end) instead of
    * tag ranges. It sets furiganaEnabled itself: on when furiganaSpaceEnabled is set or the
    * sentence has a '{', off otherwise. Readings are always kept, and start and end shift left by
    * each plain chunk and base length so they stay relative to the next run.
    */
   public void setTextWithSpan(TextPaint defaultPaint, String sentence, int start, int end) {
      if(!this.furiganaSpaceEnabled) {
         if(!sentence.contains("{")) {
            this.furiganaEnabled = false;
         } else {
            this.furiganaEnabled = true;
         }
      } else {
         this.furiganaEnabled = true;
      }

      this.initPaints(defaultPaint);
      String remaining = sentence;

      while(remaining.length() > 0) {
         int braceStart = remaining.indexOf(123);
         if(braceStart < 0) {
            this.runs.add(new SentenceFuriganaView.SentenceRun("", remaining, start, end));
            break;
         }

         if(braceStart > 0) {
            this.runs.add(new SentenceFuriganaView.SentenceRun("", remaining.substring(0, braceStart), start, end));
            remaining = remaining.substring(braceStart);
            start -= braceStart;
            end -= braceStart;
         }

         int braceEnd = remaining.indexOf(125);
         if(braceEnd < 1) {
            // unmatched brace: fall back to the plain sentence
            this.runs.clear();
            break;
         }

         if(braceEnd == 1) {
            remaining = remaining.substring(2);
         } else {
            String[] parts = remaining.substring(1, braceEnd).split(";");
            String hintText = "";
            if(parts.length > 1) {
               hintText = parts[1];
            }

            this.runs.add(new SentenceFuriganaView.SentenceRun(hintText, parts[0], start, end));
            remaining = remaining.substring(braceEnd + 1);
            start -= parts[0].length();
            end -= parts[0].length();
         }
      }

      if(this.runs.size() == 0) {
         this.runs.clear();
         this.runs.add(new SentenceFuriganaView.SentenceRun("", sentence, -1, -1));
      }

      this.invalidate();
      this.requestLayout();
   }

   /**
    * Without attributes, textSize, furiganaTextSize, furiganaGap and every colour keep Java's zero
    * default.
    */
   public SentenceFuriganaView(Context context) {
      super(context);
      this.mainPaint = new TextPaint();
      this.furiganaPaint = new TextPaint();
      this.boldPaint = new TextPaint();
      this.breakPaint1 = new TextPaint();
      this.breakPaint2 = new TextPaint();
      this.breakPaint3 = new TextPaint();
      this.highlightPaint = new TextPaint();
      this.underlinePaint = new TextPaint();
      this.strikePaint = new TextPaint();
      this.lineHeight = 0.0F;
      this.furiganaLineHeight = 0.0F;
      this.mainLineHeight = 0.0F;
      this.contentWidth = 0.0F;
      this.runs = new Vector<>();
      this.lines = new Vector<>();
      this.furiganaLines = new Vector<>();
      this.furiganaEnabled = true;
      this.furiganaSpaceEnabled = false;
      this.boldEmphasis = true;
      this.fontPrefsEnabled = false;
      this.leftPadding = 0.0F;
      this.underlineEnabled = false;
      this.strikeEnabled = false;
      this.highlightIndex = -1;
      this.furiganaRanges = new ArrayList<>();
      this.maxWidth = -1;
      this.text = "";
      this.textRanges = new ArrayList<>();
      this.selectedIndex = -1;
   }

   public SentenceFuriganaView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.mainPaint = new TextPaint();
      this.furiganaPaint = new TextPaint();
      this.boldPaint = new TextPaint();
      this.breakPaint1 = new TextPaint();
      this.breakPaint2 = new TextPaint();
      this.breakPaint3 = new TextPaint();
      this.highlightPaint = new TextPaint();
      this.underlinePaint = new TextPaint();
      this.strikePaint = new TextPaint();
      this.lineHeight = 0.0F;
      this.furiganaLineHeight = 0.0F;
      this.mainLineHeight = 0.0F;
      this.contentWidth = 0.0F;
      this.runs = new Vector<>();
      this.lines = new Vector<>();
      this.furiganaLines = new Vector<>();
      this.furiganaEnabled = true;
      this.furiganaSpaceEnabled = false;
      this.boldEmphasis = true;
      this.fontPrefsEnabled = false;
      this.leftPadding = 0.0F;
      this.underlineEnabled = false;
      this.strikeEnabled = false;
      this.highlightIndex = -1;
      this.furiganaRanges = new ArrayList<>();
      this.maxWidth = -1;
      this.text = "";
      this.textRanges = new ArrayList<>();
      this.selectedIndex = -1;
      // Attributes are read by index from the FuriganaView styleable. When fontPrefsEnabled is
      // off, size level 0 is used instead of the app's font-size preference.
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FuriganaView, 0, 0);
      this.fontPrefsEnabled = a.getBoolean(16, false);
      int textSizeLevel = AppPreferences.getFontSizeMode();
      if(!this.fontPrefsEnabled) {
         textSizeLevel = 0;
      }

      int textSize = TextSizeHelper.getSizeValue(textSizeLevel, "sentence_size");
      int furiganaTextSize = TextSizeHelper.getSizeValue(textSizeLevel, "sentence_furigana_size");
      this.textSize = TextSizeHelper.getLargePadding(context, textSizeLevel, a, textSize);
      this.furiganaColor = a.getColor(9, this.getResources().getColor(R.color.word_list_text_color));
      this.furiganaTextSize = TextSizeHelper.getSmallPadding(context, textSizeLevel, a, furiganaTextSize);
      this.mainColor = a.getColor(5, this.getResources().getColor(R.color.word_list_text_color));
      this.emphasisColor = a.getColor(8, this.getResources().getColor(R.color.zz_main_color));
      this.breakColor1 = a.getColor(1, this.getResources().getColor(R.color.break_color_1));
      this.breakColor2 = a.getColor(2, this.getResources().getColor(R.color.break_color_2));
      this.breakColor3 = a.getColor(3, this.getResources().getColor(R.color.break_color_3));
      this.highlightColor = a.getColor(4, this.getResources().getColor(R.color.transparent));
      this.boldEmphasis = a.getBoolean(0, true);
      this.leftPadding = (float)a.getDimensionPixelSize(11, AppUtils.dpToPx(context, 0.0F));
      this.underlineEnabled = a.getBoolean(14, false);
      this.strikeEnabled = a.getBoolean(12, false);
      this.underlineColor = a.getColor(15, this.getResources().getColor(R.color.white));
      this.strikeColor = a.getColor(13, this.getResources().getColor(R.color.white));
      this.furiganaGap = (float)a.getDimensionPixelSize(7, AppUtils.dpToPx(context, 2.0F));
      // Every attribute has been copied into a field, so the TypedArray can be recycled.
      a.recycle();
   }

   /**
    * Same setup as the two-argument constructor.
    */
   public SentenceFuriganaView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.mainPaint = new TextPaint();
      this.furiganaPaint = new TextPaint();
      this.boldPaint = new TextPaint();
      this.breakPaint1 = new TextPaint();
      this.breakPaint2 = new TextPaint();
      this.breakPaint3 = new TextPaint();
      this.highlightPaint = new TextPaint();
      this.underlinePaint = new TextPaint();
      this.strikePaint = new TextPaint();
      this.lineHeight = 0.0F;
      this.furiganaLineHeight = 0.0F;
      this.mainLineHeight = 0.0F;
      this.contentWidth = 0.0F;
      this.runs = new Vector<>();
      this.lines = new Vector<>();
      this.furiganaLines = new Vector<>();
      this.furiganaEnabled = true;
      this.furiganaSpaceEnabled = false;
      this.boldEmphasis = true;
      this.fontPrefsEnabled = false;
      this.leftPadding = 0.0F;
      this.underlineEnabled = false;
      this.strikeEnabled = false;
      this.highlightIndex = -1;
      this.furiganaRanges = new ArrayList<>();
      this.maxWidth = -1;
      this.text = "";
      this.textRanges = new ArrayList<>();
      this.selectedIndex = -1;
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FuriganaView, 0, 0);
      this.fontPrefsEnabled = a.getBoolean(16, false);
      int textSizeLevel = AppPreferences.getFontSizeMode();
      if(!this.fontPrefsEnabled) {
         textSizeLevel = 0;
      }

      int textSize = TextSizeHelper.getSizeValue(textSizeLevel, "sentence_size");
      int furiganaTextSize = TextSizeHelper.getSizeValue(textSizeLevel, "sentence_furigana_size");
      this.textSize = TextSizeHelper.getLargePadding(context, textSizeLevel, a, textSize);
      this.furiganaColor = a.getColor(9, this.getResources().getColor(R.color.word_list_text_color));
      this.furiganaTextSize = TextSizeHelper.getSmallPadding(context, textSizeLevel, a, furiganaTextSize);
      this.mainColor = a.getColor(5, this.getResources().getColor(R.color.word_list_text_color));
      this.emphasisColor = a.getColor(8, this.getResources().getColor(R.color.zz_main_color));
      this.breakColor1 = a.getColor(1, this.getResources().getColor(R.color.break_color_1));
      this.breakColor2 = a.getColor(2, this.getResources().getColor(R.color.break_color_2));
      this.breakColor3 = a.getColor(3, this.getResources().getColor(R.color.break_color_3));
      this.highlightColor = a.getColor(4, this.getResources().getColor(R.color.transparent));
      this.boldEmphasis = a.getBoolean(0, true);
      this.leftPadding = (float)a.getDimensionPixelSize(11, AppUtils.dpToPx(context, 0.0F));
      this.underlineEnabled = a.getBoolean(14, false);
      this.strikeEnabled = a.getBoolean(12, false);
      this.underlineColor = a.getColor(15, this.getResources().getColor(R.color.white));
      this.strikeColor = a.getColor(13, this.getResources().getColor(R.color.white));
      this.furiganaGap = (float)a.getDimensionPixelSize(7, AppUtils.dpToPx(context, 2.0F));
      a.recycle();
   }

   /**
    * One reading drawn centred on x. width is measured with mainPaint at construction, so the
    * entry must be created after initPaints has sized that paint.
    */
   private class FuriganaEntry {
      /**
       * Chooses the reading colour: 0 is main, 1 to 3 are the break colours, 4 is emphasis.
       */
      public int colorIndex;
      float x;
      float width;
      private String text;

      public FuriganaEntry(String text, int colorIndex) {
         this.x = 0.0F;
         this.width = 0.0F;
         this.text = text;
         this.colorIndex = colorIndex;
         this.width = SentenceFuriganaView.this.mainPaint.measureText(text);
      }

      /**
       * mainPaint is shared, so its colour is set on every draw; a colorIndex outside 0 to 4 keeps
       * whatever colour the previous reading left. The x passed in is the centre, shifted left by
       * half the width to get the drawing start.
       */
      public void drawText(Canvas canvas, float x, float y) {
         if(this.colorIndex == 0) {
            SentenceFuriganaView.this.mainPaint.setColor(SentenceFuriganaView.this.mainColor);
         } else if(this.colorIndex == 1) {
            SentenceFuriganaView.this.mainPaint.setColor(SentenceFuriganaView.this.breakColor1);
         } else if(this.colorIndex == 2) {
            SentenceFuriganaView.this.mainPaint.setColor(SentenceFuriganaView.this.breakColor2);
         } else if(this.colorIndex == 3) {
            SentenceFuriganaView.this.mainPaint.setColor(SentenceFuriganaView.this.breakColor3);
         } else if(this.colorIndex == 4) {
            SentenceFuriganaView.this.mainPaint.setColor(SentenceFuriganaView.this.emphasisColor);
         }

         if(!SentenceFuriganaView.this.breakColorEnabled) {
            SentenceFuriganaView.this.mainPaint.setColor(SentenceFuriganaView.this.mainColor);
         }

         x -= this.width / 2.0F;
         canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.mainPaint);
      }

      public float getX() {
         return this.x;
      }

      public void setX(float x) {
         this.x = x;
      }

      public float getWidth() {
         return this.width;
      }
   }

   /**
    * Readings of one row in left-to-right order, with their solved centre x positions.
    */
   private class FuriganaLine {
      private Vector<SentenceFuriganaView.FuriganaEntry> entries;
      private Vector<Float> positions;

      private FuriganaLine() {
         this.entries = new Vector<>();
         this.positions = new Vector<>();
      }

      public void addFurigana(SentenceFuriganaView.FuriganaEntry f) {
         if(f != null) {
            this.entries.add(f);
         }

      }

      /**
       * Builds a system with one unknown per reading, the shift of its centre from the centre of
       * its base, and passes it to MatrixSolver. Final centres are the base centres plus those
       * shifts. Each row pairs a combination of shifts with the constant at which two edges meet.
       */
      public void layoutFurigana() {
         if(this.entries.size() != 0) {
            int furiganaNum = this.entries.size();
            float[] mainPos = new float[furiganaNum];

            for(int i = 0; i < this.entries.size(); ++i) {
               mainPos[i] = ((SentenceFuriganaView.FuriganaEntry)this.entries.get(i)).getX();
            }

            float[][] matrix = new float[this.entries.size() + 1][this.entries.size()];

            for(int row = 0; row < matrix.length; ++row) {
               for(int col = 0; col < matrix[0].length; ++col) {
                  matrix[row][col] = 0.0F;
               }
            }

            // Row 0 relates the first shift to the value that puts the first reading's left edge
            // at x 0. Example: centre 10 and width 30 give 5, since 10 + 5 - 15 = 0.
            matrix[0][0] = 1.0F;

            // Inner rows relate the difference of neighbouring shifts to the value at which two
            // readings just touch: half their widths combined, minus the distance between their
            // base centres.
            for(int row = 1; row < matrix.length - 2; ++row) {
               matrix[row][row - 1] = -1.0F;
               matrix[row][row] = 1.0F;
            }

            // The last row relates minus the last shift to the value that puts the last reading's
            // right edge at contentWidth.
            matrix[matrix.length - 1][matrix[0].length - 1] = -1.0F;
            float[] constants = new float[furiganaNum + 1];
            constants[0] = -mainPos[0] + ((SentenceFuriganaView.FuriganaEntry)this.entries.get(0)).getWidth() * 0.5F;

            for(int i = 1; i < furiganaNum - 1; ++i) {
               constants[i] = (((SentenceFuriganaView.FuriganaEntry)this.entries.get(i)).getWidth() + ((SentenceFuriganaView.FuriganaEntry)this.entries.get(i - 1)).getWidth()) * 0.5F + (mainPos[i - 1] - mainPos[i]);
            }

            constants[furiganaNum] = -SentenceFuriganaView.this.contentWidth + mainPos[furiganaNum - 1] + ((SentenceFuriganaView.FuriganaEntry)this.entries.get(this.entries.size() - 1)).getWidth() * 0.5F;
            float[] offsets = new float[furiganaNum];

            for(int i = 0; i < furiganaNum; ++i) {
               offsets[i] = 0.0F;
            }

            // solve for each reading's offset from the centre of its base text
            (new MatrixSolver(matrix, constants)).solve(offsets);

            // positions is only appended to, so each FuriganaLine is laid out once; layoutLines
            // creates new ones on each pass.
            for(int i = 0; i < furiganaNum; ++i) {
               this.positions.add(Float.valueOf(offsets[i] + mainPos[i]));
            }

         }
      }

      /**
       * Falls back to the unsolved centres when positions doesn't have one entry per reading, as
       * happens before layoutFurigana has run.
       */
      public void drawFurigana(Canvas canvas, float lineTop) {
         float y = lineTop - SentenceFuriganaView.this.mainPaint.descent();
         int i;
         if(this.positions.size() == this.entries.size()) {
            for(i = 0; i < this.positions.size(); ++i) {
               ((SentenceFuriganaView.FuriganaEntry)this.entries.get(i)).drawText(canvas, ((Float)this.positions.get(i)).floatValue(), y);
            }

         } else {
            for(i = 0; i < this.entries.size(); ++i) {
               SentenceFuriganaView.FuriganaEntry f = (SentenceFuriganaView.FuriganaEntry)this.entries.get(i);
               float x = f.getX();
               f.drawText(canvas, x, y);
            }

         }
      }
   }

   /**
    * Segments of one row in drawing order; the row's x positions are recomputed at draw time from
    * each segment's offsetX and paddingRight.
    */
   private class SentenceLine {
      private Vector<SentenceFuriganaView.TextSegment> segments;

      private SentenceLine() {
         this.segments = new Vector<>();
      }

      public void addSegments(Vector<SentenceFuriganaView.TextSegment> seg) {
         this.segments.addAll(seg);
      }

      /**
       * Each segment advances x by offsetX, its textWidth and paddingRight, the same sum
       * onTouchEvent uses to find the tapped segment. offsetX is also passed in so the highlight
       * and lines extend back over that gap.
       */
      public void drawSegments(Canvas canvas, float lineTop) {
         float y = lineTop - SentenceFuriganaView.this.furiganaPaint.descent();
         float x = SentenceFuriganaView.this.leftPadding;

         for(SentenceFuriganaView.TextSegment seg : this.segments) {
            x += seg.getOffsetX();
            x = x + seg.drawSegment(canvas, x, y, seg.getOffsetX(), seg.getPaddingRight()) + seg.getPaddingRight();
         }

      }

      public int getSegmentCount() {
         return this.segments.size();
      }
   }

   /**
    * A stretch of sentence text with at most one reading over it, held as styled segments plus the
    * widths layoutLines breaks on. Plain runs have one width per character, and runs with a
    * reading have a single block width.
    */
   private class SentenceRun {
      private FuriganaEntry furigana;
      private Vector<SentenceFuriganaView.TextSegment> segments;
      private Vector<Float> widths;
      private float totalWidth;
      private float furiganaWidth;
      private String text;
      private boolean spanned;

      /**
       * Splits text into up to three segments around the emphasised span [startIdx, endIdx).
       * Example: "abcdef" with 2 and 4 gives "ab", bold "cd" and "ef". An empty span, or one
       * outside the text, leaves one plain segment; this is the case for runs the shifted span has
       * already passed.
       */
      public SentenceRun(String furiganaText, String text, int startIdx, int endIdx) {
         this.furigana = null;
         this.segments = new Vector<>();
         this.widths = new Vector<>();
         this.totalWidth = 0.0F;
         this.furiganaWidth = 0.0F;
         this.text = "";
         this.spanned = false;
         if(furiganaText.length() > 0) {
            this.furigana = SentenceFuriganaView.this.new FuriganaEntry(furiganaText, 0);
            this.furiganaWidth = this.furigana.width;
         }

         if(startIdx >= text.length() || endIdx <= 0 || startIdx >= endIdx) {
            this.segments.add(SentenceFuriganaView.this.new TextSegment(text, false));
         } else {
            // A span that began in an earlier run starts at 0 here, and one running past this run
            // ends at its length.
            startIdx = Math.max(0, startIdx);
            endIdx = Math.min(text.length(), endIdx);
            if(startIdx > 0) {
               this.segments.add(SentenceFuriganaView.this.new TextSegment(text.substring(0, startIdx), false));
            }

            if(endIdx > startIdx) {
               this.segments.add(SentenceFuriganaView.this.new TextSegment(text.substring(startIdx, endIdx), true));
               this.spanned = true;
            }

            if(endIdx < text.length()) {
               this.segments.add(SentenceFuriganaView.this.new TextSegment(text.substring(endIdx), false));
            }
         }

         this.text = text;
         this.computeWidths();
      }

      /**
       * Example with a reading: a 56 px base and a 42 px reading give one width of 56, while a 70
       * px reading gives 70. totalWidth is the sum of the widths either way.
       */
      private void computeWidths() {
         if(this.furigana == null) {
            for(SentenceFuriganaView.TextSegment segment : this.segments) {
               for(float w : segment.getCharWidths()) {
                  this.widths.add(Float.valueOf(w));
               }
            }
         } else {
            // a run with furigana is a single unit, at least as wide as its reading
            float runWidth = 0.0F;

            for(SentenceFuriganaView.TextSegment segment : this.segments) {
               for(float w : segment.getCharWidths()) {
                  runWidth += w;
               }
            }

            if(runWidth < this.furiganaWidth) {
               runWidth = this.furiganaWidth;
            }

            this.widths.add(Float.valueOf(runWidth));
         }

         this.totalWidth = 0.0F;

         for(Float w : this.widths) {
            this.totalWidth += w.floatValue();
         }

      }

      /**
       * Sets the reading's centre to the middle of the run starting at lineX and returns the
       * reading. A run without a reading returns null, which FuriganaLine.addFurigana skips.
       */
      public FuriganaEntry layoutFurigana(float lineX) {
         if(this.furigana == null) {
            return null;
         } else {
            float furiganaX = lineX + this.totalWidth / 2.0F;
            this.furigana.setX(furiganaX);
            return this.furigana;
         }
      }

      public String getText() {
         return this.text;
      }

      public boolean isSpanned() {
         return this.spanned;
      }

      public Vector<TextSegment> getSegments() {
         return this.segments;
      }

      /**
       * Sets the first segment's offsetX and the last segment's paddingRight so the run's advance
       * equals the wider of base and reading. Example: reading 70 and base 56 give leftOffset 7
       * and rightOffset 14; start-aligned gives offset 0 and padding 14, centred gives 7 and 7. A
       * base wider than its reading, or no reading, clamps both to 0, which also clears values
       * from an earlier layout.
       */
      public Vector<SentenceFuriganaView.TextSegment> getSegments(boolean alignStart) {
         int segmentCount = this.segments.size();
         float leftOffset = 0.0F;
         float rightOffset = 0.0F;
         if(segmentCount == 1) {
            leftOffset = this.furiganaWidth / 2.0F - ((SentenceFuriganaView.TextSegment)this.segments.get(0)).getMeasuredWidth2() / 2.0F;
            rightOffset = this.furiganaWidth - ((SentenceFuriganaView.TextSegment)this.segments.get(0)).getMeasuredWidth2();
         } else {
            float totalWidth = 0.0F;

            for(int i = 0; i < segmentCount; ++i) {
               totalWidth += ((SentenceFuriganaView.TextSegment)this.segments.get(i)).getMeasuredWidth2();
            }

            leftOffset = this.furiganaWidth / 2.0F - totalWidth / 2.0F;
            rightOffset = this.furiganaWidth - totalWidth;
         }

         if(alignStart) {
            ((SentenceFuriganaView.TextSegment)this.segments.get(0)).setOffsetX(0.0F);
            ((SentenceFuriganaView.TextSegment)this.segments.get(segmentCount - 1)).setPaddingRight(rightOffset > 0.0F?rightOffset:0.0F);
         } else {
            ((SentenceFuriganaView.TextSegment)this.segments.get(0)).setOffsetX(leftOffset > 0.0F?leftOffset:0.0F);
            ((SentenceFuriganaView.TextSegment)this.segments.get(segmentCount - 1)).setPaddingRight(leftOffset > 0.0F?leftOffset:0.0F);
         }

         return this.segments;
      }

      /**
       * Hands segments to the left or right list by cumulative character count and cuts the one
       * that straddles index. Example: segments "ab" and "cde" with index 3. "ab" goes left and
       * index drops to 1, "cde" splits into "c" and "de", and later segments go right because
       * index is then negative.
       */
      public void splitSegments(int index, Vector<SentenceFuriganaView.TextSegment> leftSegments, Vector<SentenceFuriganaView.TextSegment> rightSegments) {
         for(SentenceFuriganaView.TextSegment seg : this.segments) {
            if(index <= 0) {
               rightSegments.add(seg);
            } else if(index >= seg.length2()) {
               leftSegments.add(seg);
            } else {
               SentenceFuriganaView.TextSegment[] splitSegs = seg.splitAt(index);
               leftSegments.add(splitSegs[0]);
               rightSegments.add(splitSegs[1]);
            }

            index -= seg.length2();
         }

      }

      public Vector<Float> getWidths() {
         return this.widths;
      }

      /**
       * Cuts text into segments by ranges of {start, end, styleType, attribute...}, clamped to the
       * text, with plain untagged segments filling the gaps. Ranges are used in list order and a
       * gap is filled only when a range starts after the previous end, so text comes out in order
       * only for sorted, non-overlapping ranges. Example: "猫が好き" with {0,1,1,5} and {2,4,2,6}
       * gives 猫 (style 1, tag 5), plain が, and 好き (style 2, tag 6).
       */
      public SentenceRun(String furiganaText, String text, ArrayList<int[]> ranges) {
         this.furigana = null;
         this.segments = new Vector<>();
         this.widths = new Vector<>();
         this.totalWidth = 0.0F;
         this.furiganaWidth = 0.0F;
         this.text = "";
         this.spanned = false;
         this.text = text;
         ArrayList<Integer> colorArray = new ArrayList<>();
         int lastEnd = 0;

         int i;
         for(i = 0; i < ranges.size(); ++i) {
            int[] range = (int[])ranges.get(i);
            int startIdx = range[0];
            int endIdx = range[1];
            int styleType = ((int[])ranges.get(i))[2];
            int[] attributes = new int[((int[])ranges.get(i)).length - 3];

            for(int j = 3; j < ((int[])ranges.get(i)).length; ++j) {
               attributes[j - 3] = ranges.get(i)[j];
            }

            if(startIdx < text.length() && endIdx > 0 && startIdx < endIdx) {
               startIdx = Math.max(0, startIdx);
               endIdx = Math.min(text.length(), endIdx);
               if(startIdx > lastEnd) {
                  this.segments.add(SentenceFuriganaView.this.new TextSegment(text.substring(lastEnd, startIdx), false, 0, (int[])null));
               }

               if(endIdx > startIdx) {
                  SentenceFuriganaView.TextSegment segment = SentenceFuriganaView.this.new TextSegment(text.substring(startIdx, endIdx), false, styleType, attributes);
                  this.segments.add(segment);
                  // For a run with a reading, colorArray records styleTypes in order and skips
                  // repeats; only its first entry, the first styled range's type, colours the
                  // reading.
                  if(furiganaText.length() > 0) {
                     if(colorArray.size() == 0) {
                        colorArray.add(Integer.valueOf(styleType));
                     } else if(((Integer)colorArray.get(colorArray.size() - 1)).intValue() != styleType) {
                        colorArray.add(Integer.valueOf(styleType));
                     }
                  }
               }

               // A range reaching the end of the text ends the scan, leaving nothing to fill.
               if(endIdx >= text.length()) {
                  break;
               }

               lastEnd = endIdx;
            } else if(lastEnd != 0 && lastEnd < text.length()) {
               this.segments.add(SentenceFuriganaView.this.new TextSegment(text.substring(lastEnd), false, 0, (int[])null));
               break;
            }
         }

         // When the ranges run out, text after the last matched range becomes a final plain
         // segment.
         if(i >= ranges.size() && lastEnd != 0 && lastEnd < text.length()) {
            this.segments.add(SentenceFuriganaView.this.new TextSegment(text.substring(lastEnd), false, 0, (int[])null));
         }

         // No range touched the text, so one plain segment covers all of it.
         if(this.segments.size() == 0) {
            this.segments.add(SentenceFuriganaView.this.new TextSegment(text, false, 0, (int[])null));
         }

         if(furiganaText.length() > 0) {
            if(colorArray.size() >= 1) {
               this.furigana = SentenceFuriganaView.this.new FuriganaEntry(furiganaText, ((Integer)colorArray.get(0)).intValue());
            } else {
               this.furigana = SentenceFuriganaView.this.new FuriganaEntry(furiganaText, 0);
            }

            this.furiganaWidth = this.furigana.width;
         }

         this.computeWidths();
      }

      /**
       * Wraps the segments handed over by a split with no reading, so computeWidths gives one
       * width per character and the run can be split again.
       */
      public SentenceRun(Vector<SentenceFuriganaView.TextSegment> seg) {
         this.furigana = null;
         this.segments = new Vector<>();
         this.widths = new Vector<>();
         this.totalWidth = 0.0F;
         this.furiganaWidth = 0.0F;
         this.text = "";
         this.spanned = false;
         this.segments = seg;
         this.computeWidths();
      }
   }

   /**
    * A piece of text drawn with one paint. It holds per-character widths for line breaking and the
    * offsets that centre it under a reading. attributes carries tag values for touch and
    * highlight; null means untagged.
    */
   private class TextSegment {
      public boolean highlighted;
      private float offsetX;
      private float paddingRight;
      private float measuredWidth;
      public String text;
      private float[] charWidths;
      private boolean emphasis;
      public int styleType;
      public int[] attributes;
      private float textWidth;

      /**
       * Untagged segment, measured with the bold paint when emphasised and with the base paint
       * otherwise.
       */
      public TextSegment(String text, boolean emphasis) {
         this.highlighted = false;
         this.offsetX = 0.0F;
         this.paddingRight = 0.0F;
         this.measuredWidth = 0.0F;
         this.text = text;
         this.emphasis = emphasis;
         this.styleType = 0;
         this.attributes = null;
         this.highlighted = false;
         this.charWidths = new float[text.length()];
         if(this.emphasis) {
            SentenceFuriganaView.this.boldPaint.getTextWidths(this.text, this.charWidths);
            this.measuredWidth = SentenceFuriganaView.this.boldPaint.measureText(this.text);
         } else {
            SentenceFuriganaView.this.furiganaPaint.getTextWidths(this.text, this.charWidths);
            this.measuredWidth = SentenceFuriganaView.this.furiganaPaint.measureText(this.text);
         }

         this.textWidth = 0.0F;

         for(float w : this.charWidths) {
            this.textWidth += w;
         }

      }

      /**
       * Draws the highlight box first so the text lies on top of it. leftRemoved and rightPadding
       * widen the box and lines over the gaps around a centred base, so the reading's full width
       * is covered. Returns textWidth, the advance the caller adds to x.
       */
      public float drawSegment(Canvas canvas, float x, float y, float leftRemoved, float rightPadding) {
         if(this.highlighted) {
            // The box runs from the top of the base text band (baseline plus ascent) to 4 px below
            // the baseline.
            canvas.drawRect(x - leftRemoved, y - SentenceFuriganaView.this.furiganaLineHeight + SentenceFuriganaView.this.furiganaPaint.descent(), x + this.measuredWidth + rightPadding, y + 4.0F, SentenceFuriganaView.this.highlightPaint);
         }

         if(this.emphasis) {
            float underlineY;
            if(SentenceFuriganaView.this.underlineEnabled) {
               // The underline sits one stroke width above the bold paint's descent; the strike
               // line passes through the middle of the glyphs, half of ascent plus descent above
               // the baseline.
               underlineY = y + SentenceFuriganaView.this.boldPaint.descent() - SentenceFuriganaView.this.underlinePaint.getStrokeWidth();
               canvas.drawLine(x - leftRemoved, underlineY, x + this.measuredWidth + rightPadding, underlineY, SentenceFuriganaView.this.underlinePaint);
            }

            canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.boldPaint);
            if(SentenceFuriganaView.this.strikeEnabled) {
               underlineY = y - Math.abs(SentenceFuriganaView.this.boldPaint.ascent() + SentenceFuriganaView.this.boldPaint.descent()) / 2.0F;
               canvas.drawLine(x - leftRemoved, underlineY, x + this.measuredWidth + rightPadding, underlineY, SentenceFuriganaView.this.strikePaint);
            }
         } else if(SentenceFuriganaView.this.breakColorEnabled) {
            if(this.styleType == 1) {
               canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.breakPaint1);
            } else if(this.styleType == 2) {
               canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.breakPaint2);
            } else if(this.styleType == 3) {
               canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.breakPaint3);
            } else if(this.styleType == 4) {
               canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.boldPaint);
            } else {
               canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.furiganaPaint);
            }
         } else {
            canvas.drawText(this.text, 0, this.text.length(), x, y, SentenceFuriganaView.this.furiganaPaint);
         }

         return this.textWidth;
      }

      public float getMeasuredWidth2() {
         return this.measuredWidth;
      }

      public float getTextWidth() {
         return this.textWidth;
      }

      public boolean hasAttributes() {
         return this.attributes != null;
      }

      public float getOffsetX() {
         return this.offsetX;
      }

      public void setOffsetX(float offsetX) {
         this.offsetX = offsetX;
      }

      public int length2() {
         return this.text.length();
      }

      /**
       * A negative index or an untagged segment never matches.
       */
      public boolean containsIndex(int index) {
         if(this.attributes != null && index >= 0) {
            for(int i = 0; i < this.attributes.length; ++i) {
               if(this.attributes[i] == index) {
                  return true;
               }
            }

            return false;
         } else {
            return false;
         }
      }

      public float getPaddingRight() {
         return this.paddingRight;
      }

      public void setPaddingRight(float paddingRight) {
         this.paddingRight = paddingRight;
      }

      /**
       * Both halves keep emphasis, styleType and attributes, so tapping either half of a tag
       * wrapped across rows selects it. Each half is measured again from its own text.
       */
      public SentenceFuriganaView.TextSegment[] splitAt(int index) {
         SentenceFuriganaView.TextSegment[] result = new SentenceFuriganaView.TextSegment[]{SentenceFuriganaView.this.new TextSegment(this.text.substring(0, index), this.emphasis, this.styleType, this.attributes), SentenceFuriganaView.this.new TextSegment(this.text.substring(index), this.emphasis, this.styleType, this.attributes)};
         return result;
      }

      public float[] getCharWidths() {
         return this.charWidths;
      }

      /**
       * Copies attributes, so later changes to the caller's array don't reach the segment.
       * styleType 1 to 3 are measured again with their break paint so widths match the paint
       * drawSegment uses when break colours are on.
       */
      public TextSegment(String text, boolean emphasis, int styleType, int[] attributes) {
         this.highlighted = false;
         this.offsetX = 0.0F;
         this.paddingRight = 0.0F;
         this.measuredWidth = 0.0F;
         int[] attr = null;
         if(attributes != null) {
            attr = new int[attributes.length];

            for(int i = 0; i < attributes.length; ++i) {
               attr[i] = attributes[i];
            }
         }

         this.text = text;
         this.emphasis = emphasis;
         this.styleType = styleType;
         this.attributes = attr;
         this.highlighted = false;
         this.charWidths = new float[text.length()];
         if(this.emphasis) {
            SentenceFuriganaView.this.boldPaint.getTextWidths(this.text, this.charWidths);
            this.measuredWidth = SentenceFuriganaView.this.boldPaint.measureText(this.text);
         } else {
            SentenceFuriganaView.this.furiganaPaint.getTextWidths(this.text, this.charWidths);
            this.measuredWidth = SentenceFuriganaView.this.furiganaPaint.measureText(this.text);
         }

         if(this.styleType == 1) {
            SentenceFuriganaView.this.breakPaint1.getTextWidths(this.text, this.charWidths);
            this.measuredWidth = SentenceFuriganaView.this.breakPaint1.measureText(this.text);
         } else if(this.styleType == 2) {
            SentenceFuriganaView.this.breakPaint2.getTextWidths(this.text, this.charWidths);
            this.measuredWidth = SentenceFuriganaView.this.breakPaint2.measureText(this.text);
         } else if(this.styleType == 3) {
            SentenceFuriganaView.this.breakPaint3.getTextWidths(this.text, this.charWidths);
            this.measuredWidth = SentenceFuriganaView.this.breakPaint3.measureText(this.text);
         }

         this.textWidth = 0.0F;

         for(float w : this.charWidths) {
            this.textWidth += w;
         }

      }
   }
}

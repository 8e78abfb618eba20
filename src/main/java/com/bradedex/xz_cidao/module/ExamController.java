/*
 * Drives a timed exam through its sections with main-thread Handler timers and reports each
 * transition to a Callback. start enters section 0, and each answer timer calls endSection.
 * endSection ends the exam on the last section, opens a rest timer, or starts the next section at
 * once. state and current are shared by the timers, endEarly and the queries. submittedPages
 * collects the page ids of each closed section in order, and release cancels any pending timer.
 */
package com.bradedex.xz_cidao.module;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs an exam's timed sections in order: each section is answered for its minutes, then rested for
 * its rest minutes, and the last one ends the exam.
 */
public class ExamController {
    public interface Callback {
        void onExamTimeUp();

        void onExamAlreadySubmitted();

        void onSectionStart(int lastPageId, int newPageId);

        void onSectionRest();
    }

    private static final int NOT_STARTED = 0;
    private static final int RUNNING = 1;
    private static final int RESTING = 2;
    private static final int ENDED = 3;

    private final List<ExamAnswerManager.ExamSection> sections;
    private final Callback callback;
    /**
     * Timers post to the main looper, so timer work and Callback calls run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Integer> submittedPages = new ArrayList<>();
    private int state = NOT_STARTED;
    private int current = -1;

    public ExamController(List<ExamAnswerManager.ExamSection> sections, Callback callback) {
        this.sections = sections;
        this.callback = callback;
    }

    /** Starts the first section; an ended exam starts over, as a practice run does. */
    public void start() {
        // Calls while running or resting are ignored, and a restart clears the pages collected by
        // the earlier run.
        if (state == NOT_STARTED || state == ENDED) {
            submittedPages.clear();
            startSection(0);
        }
    }

    private void startSection(int index) {
        // Drops any pending answer or rest timer, so only one timer is live at a time.
        handler.removeCallbacksAndMessages(null);
        current = index;
        state = RUNNING;
        final ExamAnswerManager.ExamSection section = sections.get(index);
        section.startTime = System.currentTimeMillis();
        callback.onSectionStart(section.getFirstPageId(), section.getLastPageId());
        // A section with zero answer minutes gets no timer and stays running until endEarly. For
        // example, 30 minutes posts endSection after 1,800,000 ms.
        if (section.answerMinutes > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    endSection();
                }
            }, section.answerMinutes * 60000L);
        }
    }

    private void endSection() {
        ExamAnswerManager.ExamSection section = sections.get(current);
        submittedPages.addAll(section.pageIds);
        // Pages are recorded before the branch, so a resting section's pages are already
        // submitted.
        if (isLastSection()) {
            state = ENDED;
            callback.onExamTimeUp();
        } else if (section.restMinutes > 0) {
            state = RESTING;
            section.restStartTime = System.currentTimeMillis();
            callback.onSectionRest();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startSection(current + 1);
                }
            }, section.restMinutes * 60000L);
        } else {
            startSection(current + 1);
        }
    }

    public void submitEarly() {
        endEarly();
    }

    public void endEarly() {
        handler.removeCallbacksAndMessages(null);
        for (int i = Math.max(current, 0); i < sections.size(); i++) {
            // During a rest, endSection has already added the current section's pages, so only
            // later sections are added. With three sections, resting after section 0 adds sections
            // 1 and 2. Before start, current is -1 and Math.max makes the loop add every section.
            if (state != RESTING || i > current) {
                submittedPages.addAll(sections.get(i).pageIds);
            }
        }
        // Pointing at the last section makes isLastSection true and getNextSection null after an
        // early end.
        current = sections.size() - 1;
        state = ENDED;
        callback.onExamTimeUp();
    }

    public void release() {
        // Without this, pending timers still fire and call the callback later.
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isStarted() {
        return state != NOT_STARTED;
    }

    public boolean isRunning() {
        return state == RUNNING;
    }

    public boolean isResting() {
        return state == RESTING;
    }

    public boolean isEnded() {
        return state == ENDED;
    }

    public boolean isLastSection() {
        return current == sections.size() - 1;
    }

    public Iterable<Integer> getSubmittedPages() {
        return submittedPages;
    }

    public int getLastSubmittedPage() {
        // -1 while no section has closed yet.
        return submittedPages.isEmpty() ? -1 : submittedPages.get(submittedPages.size() - 1);
    }

    public ExamAnswerManager.ExamSection getCurrentSection() {
        return current >= 0 && current < sections.size() ? sections.get(current) : null;
    }

    public ExamAnswerManager.ExamSection getNextSection() {
        return current + 1 < sections.size() ? sections.get(current + 1) : null;
    }
}

package com.bradedex.voltmemomobile.PackCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Scheduled learning over shown words of a NoteBook: each word comes up until it has been known
 * the set number of times in a row. A word known comes back after a group of other words; a word
 * missed comes back sooner and must be known the full number again. Answers are kept until
 * ApplyChange writes them to the book.
 */
public class Recite {
    private static class Item {
        int idx;
        int left;
    }

    private final Random random = new Random();
    private final ArrayList<Item> queue = new ArrayList<>();
    private final Set<Integer> words = new LinkedHashSet<>();
    private final Map<Integer, Boolean> answers = new HashMap<>();
    private NoteBook nb;
    private int repeat;
    private int group;

    public void Initial() {
    }

    public void Dispose() {
        queue.clear();
        words.clear();
        answers.clear();
    }

    /**
     * Takes the words at the given show positions, only those of the given lessons when any are
     * named. Mode "repeat_three" asks each word three times in a row.
     */
    public void Set(long pnb, int[] wordList, int repeatTimes, int groupSize, String mode, int[] courseList) {
        nb = NoteBook.fromHandle(pnb);
        repeat = mode.equals("repeat_three") ? 3 : repeatTimes;
        group = groupSize;
        Set<Integer> lessons = new java.util.HashSet<>();
        for (int c : courseList) {
            lessons.add(c);
        }
        queue.clear();
        words.clear();
        for (int idx : wordList) {
            if (lessons.isEmpty() || lessons.contains(nb.ReadLesson(idx))) {
                Item it = new Item();
                it.idx = idx;
                it.left = repeat;
                queue.add(it);
                words.add(idx);
            }
        }
    }

    /** The number of words not yet learned. */
    public int GetDataSize() {
        return queue.size();
    }

    public String RightWordGet() {
        return nb.ReadWord(queue.get(0).idx);
    }

    public String RightExplainGet() {
        return nb.ReadDecryptExplain(queue.get(0).idx);
    }

    /** The explanation of another word, for a two-way choice. */
    public String WrongExplainGet() {
        List<Integer> others = new ArrayList<>();
        for (int i = 0; i < nb.ShowSize(); i++) {
            if (i != queue.get(0).idx && !nb.ReadDecryptExplain(i).equals(RightExplainGet())) {
                others.add(i);
            }
        }
        return others.isEmpty() ? "" : nb.ReadDecryptExplain(others.get(random.nextInt(others.size())));
    }

    public void ChooseRight() {
        Item it = queue.remove(0);
        if (!answers.containsKey(it.idx)) {
            answers.put(it.idx, true);
        }
        if (--it.left > 0) {
            queue.add(Math.min(group, queue.size()), it);
        }
    }

    public void ChooseWrong() {
        Item it = queue.remove(0);
        answers.put(it.idx, false);
        it.left = repeat;
        queue.add(Math.min(group / 2, queue.size()), it);
    }

    /** Writes the answers given so far to the book. */
    public void ApplyChange() {
        for (Map.Entry<Integer, Boolean> e : answers.entrySet()) {
            nb.recordAnswer(e.getKey(), e.getValue());
        }
        answers.clear();
    }

    public void IncreaseReviewTurn() {
        for (int idx : words) {
            nb.increaseTurn(idx);
        }
    }

    public String[] GetToReciteWords() {
        List<String> out = new ArrayList<>();
        for (int idx : words) {
            out.add(nb.ReadWord(idx));
        }
        return out.toArray(new String[0]);
    }
}

/*
 * Runs a quiz session over the shown words of a NoteBook. PrepareData loads the sentence
 * dictionaries into a word-to-sentences map and fills a kana pool for distractors. ArrangeData or
 * ArrangeDataWithMethodsV2 binds the book through its handle and queues one Question per word and
 * type. The caller then loops: GenerageQuestionType takes the head of the queue, PrepareQuestion
 * builds its choices, type-specific getters read it, and a MoveToNext or RemoveOneChoice variant
 * calls next. next records the answer, straight to the book or into a deferred list, and drops or
 * requeues the question. arranged and asked keep the session's words and questions for the summary
 * calls.
 */
package com.bradedex.voltmemomobile.PackCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * A challenge session over the shown words of a NoteBook. Question types: 0 spell the reading, 1
 * pick the word for the blank of a sentence, 2 put a sentence together, 3 spell the reading from
 * the meaning, 4 spell the romaji, 5 put a sentence together from its translation, 6 pick the
 * meaning, 7 pick the spelling (kanji), 8 write the spelling. DataSize() is the number of questions
 * left; a question leaves the queue when answered right, or when answered wrong with remove-wrong
 * on; otherwise it goes to the end.
 *
 * The sentence dictionaries have lines "word\tsentence\ttranslation[\tpieces]": the sentence marks
 * the word's form in [brackets], and pieces, for putting the sentence together, are the parts of
 * the plain sentence split by "/".
 */
public class MixRecite {
    /**
     * Caps both the number of cards shown and the piece count a reading or sentence may have to
     * qualify for a question.
     */
    static final int MAX_CHOICES = 8;

    /**
     * text marks the word's form in [brackets]; pieces come from splitting the fourth column on
     * "/".
     */
    static class Sentence {
        String text;
        String translation;
        String[] pieces;
    }

    /**
     * idx indexes the book's shown words. choices holds word indexes for types 1, 6 and 7, with
     * right as the position of idx among them. spellChoices holds the cards for types 0, 3 and 4
     * and the shuffled pieces for types 2 and 5. prepared stops prepare from reshuffling.
     */
    private static class Question {
        int type;
        int idx;
        Sentence sentence;
        int[] choices = new int[0];
        int right;
        String[] spellChoices = new String[0];
        boolean prepared;
    }

    private final Random random = new Random();
    /**
     * Keys are the first dictionary column; lookups try the whole word, its spelling and its
     * reading.
     */
    private final Map<String, List<Sentence>> sentences = new HashMap<>();
    /**
     * Spell pieces from the word dictionary's second column; a source of distractor cards.
     */
    private final List<String> kanaPool = new ArrayList<>();
    /**
     * The head of the queue is the current question while it is being answered.
     */
    private final ArrayList<Question> queue = new ArrayList<>();
    /**
     * Word indexes in the order they were first queued, each once.
     */
    private final Set<Integer> arranged = new LinkedHashSet<>();
    /**
     * Every question ever queued, kept after it is answered.
     */
    private final List<Question> asked = new ArrayList<>();
    private NoteBook nb;
    private Question current;
    private boolean over;
    private boolean answered;
    private boolean removeWrong = true;
    /**
     * Mode 1 requeues wrong answers whatever removeWrong says.
     */
    private int mode;
    /**
     * While null, answers go straight to the book.
     */
    private List<Object[]> pending;
    /**
     * 0 or less means no length limit.
     */
    private int sentenceLimit;

    public void Initial() {
    }

    public void Dispose() {
        Clear();
    }

    /**
     * sentences, kanaPool, nb, current and pending are kept. over makes CurrentQuestionType return
     * -1 and PrepareQuestion return false until GenerageQuestionType runs.
     */
    public void Clear() {
        queue.clear();
        arranged.clear();
        asked.clear();
        over = true;
    }

    /** Reads the sentence dictionary (needed) and the word and extra dictionaries (if present). */
    public boolean PrepareData(String wordDict, String sentenceDict, String extraDict) {
        sentences.clear();
        // When the sentence file is missing, false comes back with the map empty, the extra file
        // unread and kanaPool unchanged.
        if (!readSentences(sentenceDict)) {
            return false;
        }
        // The extra file is optional; its sentences join the same per-word lists.
        readSentences(extraDict);
        kanaPool.clear();
        for (String[] f : NoteBook.readTable(wordDict)) {
            if (f.length >= 2) {
                kanaPool.addAll(spellPieces(f[1]));
            }
        }
        return true;
    }

    private boolean readSentences(String file) {
        // A null path, or a path that is not a file, counts as missing.
        if (file == null || !new java.io.File(file).isFile()) {
            return false;
        }
        for (String[] f : NoteBook.readTable(file)) {
            if (f.length >= 3) {
                // With no fourth column, pieces becomes [""], of length 1, so the sentence never
                // qualifies for types 2 or 5, which need more than one piece.
                addSentence(f[0], f[1], f[2], f.length > 3 ? f[3] : "");
            }
        }
        return true;
    }

    void addSentence(String word, String text, String translation, String pieces) {
        Sentence s = new Sentence();
        s.text = text;
        s.translation = translation;
        // split drops trailing empty strings: "a/b/" gives [a, b].
        s.pieces = pieces.split("/");
        List<Sentence> list = sentences.get(word);
        if (list == null) {
            list = new ArrayList<>();
            sentences.put(word, list);
        }
        // Duplicate lines are kept as separate sentences.
        list.add(s);
    }

    void addKana(String kana) {
        kanaPool.add(kana);
    }

    /** From now on answers wait for applyChanges before they reach the book. */
    void deferAnswers() {
        // Calling this again starts a new list, so answers not yet applied are lost.
        pending = new ArrayList<>();
    }

    void applyChanges() {
        // Needs deferAnswers first, since pending is otherwise null; pending stays non-null
        // afterwards, so deferral continues.
        for (Object[] a : pending) {
            nb.recordAnswer((Integer) a[0], (Boolean) a[1]);
        }
        pending.clear();
    }

    /** Sentence questions then use only sentences of at most this many characters. */
    void limitSentences(int maxLength) {
        sentenceLimit = maxLength;
    }

    /**
     * Up to count of the words at random (all when 0) whose reading has at most pieceLimit spell
     * pieces (any when 0).
     */
    static int[] pick(NoteBook nb, int[] words, int count, int pieceLimit) {
        List<Integer> list = new ArrayList<>();
        for (int idx : words) {
            // The reading has "～" removed before its pieces are counted.
            String reading = NoteBook.reading(nb.ReadWord(idx)).replace("～", "");
            if (pieceLimit <= 0 || spellPieces(reading).size() <= pieceLimit) {
                list.add(idx);
            }
        }
        if (count > 0) {
            // Uses Collections' own randomness, not this session's random. With count 0 the words
            // keep their given order.
            Collections.shuffle(list);
            list = list.subList(0, Math.min(count, list.size()));
        }
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i);
        }
        return out;
    }

    String spellingOfCurrent() {
        return spelling(current);
    }

    public void SwitchInternalMode(int mode) {
        this.mode = mode;
    }

    public void SetRemoveWrong(boolean removeWrong) {
        this.removeWrong = removeWrong;
    }

    /** One question per word, of the given type where the word's data allows it, else type 0 or 6. */
    public boolean ArrangeData(long pnb, int[] words, int category, int type) {
        // The queue is not cleared here, so questions from an earlier arrange remain and are
        // shuffled together with the new ones.
        nb = NoteBook.fromHandle(pnb);
        for (int idx : words) {
            // Category 2 skips the requested type. Otherwise a word falls back to type 0, then
            // type 6, and a word allowing none of these is left out.
            if (category != 2 && available(type, idx)) {
                add(type, idx);
            } else if (available(0, idx)) {
                add(0, idx);
            } else if (available(6, idx)) {
                add(6, idx);
            }
        }
        Collections.shuffle(queue, random);
        return !queue.isEmpty();
    }

    /**
     * For each method (question type) in turn, one question per word the data allows; the
     * sentence types (1, 2, 5) take their words from the sentence list, or from the words when
     * it is empty.
     */
    public boolean ArrangeDataWithMethodsV2(long pnb, int[] words, int[] sentenceWords, int[] methods) {
        // No shuffle: questions follow the order of methods, then of words. For methods {0, 2},
        // words {5, 7} and sentence words {7}, the queue is 0:5, 0:7, 2:7, where allowed.
        nb = NoteBook.fromHandle(pnb);
        for (int type : methods) {
            boolean sentenceType = type == 1 || type == 2 || type == 5;
            // The LinkedHashSet drops repeated word indexes and keeps the first order.
            Set<Integer> list = new LinkedHashSet<>();
            for (int idx : sentenceType && sentenceWords.length > 0 ? sentenceWords : words) {
                list.add(idx);
            }
            for (int idx : list) {
                if (available(type, idx)) {
                    add(type, idx);
                }
            }
        }
        return !queue.isEmpty();
    }

    private void add(int type, int idx) {
        Question q = new Question();
        q.type = type;
        q.idx = idx;
        if (type == 1 || type == 2 || type == 5 || type == 6) {
            List<Sentence> list = new ArrayList<>();
            for (Sentence s : sentencesOf(nb.ReadWord(idx))) {
                // Type 6 accepts any sentence as its prompt; type 1 needs a bracketed form; types
                // 2 and 5 need 2 to 8 pieces.
                if (type == 6 || (type == 1 ? s.text.contains("[") : s.pieces.length > 1 && s.pieces.length <= MAX_CHOICES)) {
                    list.add(s);
                }
            }
            // One qualifying sentence is chosen at random; with none, sentence stays null.
            q.sentence = list.isEmpty() ? null : list.get(random.nextInt(list.size()));
        }
        queue.add(q);
        asked.add(q);
        // The Set keeps a word arranged by several types listed only once.
        arranged.add(idx);
    }

    private boolean available(int type, int idx) {
        String word = nb.ReadWord(idx);
        String reading = NoteBook.reading(word).replace("～", "");
        switch (type) {
            case 0:
            case 3:
                // "きょう" splits into "きょ" and "う", 2 pieces, which is within the cap of 8.
                return !reading.isEmpty() && spellPieces(reading).size() <= MAX_CHOICES;
            case 4:
                return !reading.isEmpty() && romajiPieces(reading).size() <= MAX_CHOICES;
            case 1:
                for (Sentence s : sentencesOf(word)) {
                    if (s.text.contains("[")) {
                        // A second shown word is needed so a wrong choice exists.
                        return nb.ShowSize() > 1;
                    }
                }
                return false;
            case 2:
            case 5:
                for (Sentence s : sentencesOf(word)) {
                    if (s.pieces.length > 1 && s.pieces.length <= MAX_CHOICES) {
                        return true;
                    }
                }
                return false;
            case 6:
                return nb.ShowSize() > 1;
            case 7:
                // The word needs kanji, and at least one other shown word with kanji must exist as
                // a wrong choice.
                return NoteBook.hasKanji(word) && kanjiWords().size() > 1;
            case 8:
                return NoteBook.hasKanji(word);
            default:
                // Unknown types are never queued.
                return false;
        }
    }

    private List<Sentence> sentencesOf(String word) {
        List<Sentence> out = new ArrayList<>();
        for (String key : new String[]{word, NoteBook.spelling(word), NoteBook.reading(word)}) {
            List<Sentence> list = sentences.get(key);
            if (list != null) {
                for (Sentence s : list) {
                    // Sentences are merged across the three keys; contains compares by identity,
                    // since Sentence has no equals. With a limit of 10, a sentence of 12
                    // characters without its brackets is left out.
                    if (!out.contains(s) && (sentenceLimit <= 0 || plain(s.text).length() <= sentenceLimit)) {
                        out.add(s);
                    }
                }
            }
        }
        return out;
    }

    /**
     * Indexes 0..ShowSize()-1 of shown words whose text holds kanji.
     */
    private List<Integer> kanjiWords() {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < nb.ShowSize(); i++) {
            if (NoteBook.hasKanji(nb.ReadWord(i))) {
                out.add(i);
            }
        }
        return out;
    }

    /** Takes the next question; false when none is left, and the last one's data stays readable. */
    public boolean GenerageQuestionType() {
        over = queue.isEmpty();
        if (over) {
            return false;
        }
        // current stays in the queue until next removes it, so a second call before answering
        // returns the same question.
        current = queue.get(0);
        // Clearing answered lets next accept exactly one answer for this question.
        answered = false;
        prepare(current);
        return true;
    }

    public int CurrentQuestionType() {
        return current == null || over ? -1 : current.type;
    }

    public int DataSize() {
        return queue.size();
    }

    /** Builds the choices of the current question; false when there is none. */
    public boolean PrepareQuestion() {
        if (current == null || over) {
            return false;
        }
        prepare(current);
        switch (current.type) {
            case 1:
            case 2:
            case 5:
                // For sentence types, false when no qualifying sentence was chosen, and the
                // sentence getters would then fail.
                return current.sentence != null;
            default:
                return true;
        }
    }

    private void prepare(Question q) {
        // next resets prepared when it requeues a question, so a retry gets fresh choices.
        if (q.prepared) {
            return;
        }
        q.prepared = true;
        if (q.type == 6 || q.type == 1) {
            List<Integer> others = new ArrayList<>();
            for (int i = 0; i < nb.ShowSize(); i++) {
                // Entries whose text equals this word are left out too, so a wrong choice never
                // shows the same word.
                if (i != q.idx && !nb.ReadWord(i).equals(nb.ReadWord(q.idx))) {
                    others.add(i);
                }
            }
            pick(q, others);
        } else if (q.type == 7) {
            List<Integer> others = kanjiWords();
            // Removes the value idx, not the element at position idx.
            others.remove(Integer.valueOf(q.idx));
            pick(q, others);
        } else if (q.type == 0 || q.type == 3) {
            // Types 0 and 3 use the reading's spell pieces plus kana distractors.
            q.spellChoices = spellChoices(spellPieces(reading(q)));
        } else if (q.type == 4) {
            List<String> pool = new ArrayList<>();
            for (String k : kanaPool) {
                // Distractors for type 4 are the kana pool converted to romaji.
                pool.add(ToolKit.kanatoromaji(k));
            }
            q.spellChoices = withDistractors(romajiPieces(reading(q)), pool);
        } else if ((q.type == 2 || q.type == 5) && q.sentence != null) {
            List<String> pieces = new ArrayList<>();
            Collections.addAll(pieces, q.sentence.pieces);
            // Sentence pieces are shuffled with no distractors added.
            Collections.shuffle(pieces, random);
            q.spellChoices = pieces.toArray(new String[0]);
        }
    }

    private void pick(Question q, List<Integer> others) {
        Collections.shuffle(others, random);
        // Up to 3 wrong choices are kept.
        List<Integer> choices = new ArrayList<>(others.subList(0, Math.min(3, others.size())));
        q.right = random.nextInt(choices.size() + 1);
        // The right word is inserted at a random position 0..size. From others [4, 9, 2] and a
        // draw of 1 the choices become [4, idx, 9, 2] with right = 1; with no others they are
        // [idx] with right = 0.
        choices.add(q.right, q.idx);
        q.choices = new int[choices.size()];
        for (int i = 0; i < q.choices.length; i++) {
            q.choices[i] = choices.get(i);
        }
    }

    private String[] spellChoices(List<String> answer) {
        List<String> pool = new ArrayList<>(kanaPool);
        for (int i = 0; i < nb.ShowSize(); i++) {
            // Repeated pieces stay in the pool and only make that piece likelier to be drawn.
            pool.addAll(spellPieces(NoteBook.reading(nb.ReadWord(i)).replace("～", "")));
        }
        return withDistractors(answer, pool);
    }

    /** The answer's pieces, one card each (a card is tapped once), plus up to two others from the pool, shuffled, at most 8. */
    private String[] withDistractors(List<String> answer, List<String> pool) {
        List<String> choices = new ArrayList<>(answer);
        Collections.shuffle(pool, random);
        // For an answer of 2 pieces, target = min(8, max(4, 4)) = 4, so 2 distractors are added; a
        // 1-piece answer also gets a target of 4 and up to 3 distractors; 8 pieces get none. The
        // cards run short when the pool holds too few distinct pieces.
        int target = Math.min(MAX_CHOICES, Math.max(4, choices.size() + 2));
        for (String p : pool) {
            if (choices.size() >= target) {
                break;
            }
            // Repeated pieces within the answer all stay, but a distractor is never a copy of a
            // card already present.
            if (!choices.contains(p)) {
                choices.add(p);
            }
        }
        Collections.shuffle(choices, random);
        return choices.toArray(new String[0]);
    }

    /** Kana split into the pieces one taps: a small kana stays with the kana before it. */
    static List<String> spellPieces(String kana) {
        List<String> out = new ArrayList<>();
        for (char c : kana.toCharArray()) {
            // "しゃしん" gives "しゃ", "し", "ん". A leading small kana stands alone, and a small tsu is
            // not in the set, so it stays its own piece.
            if ("ゃゅょぁぃぅぇぉャュョァィゥェォ".indexOf(c) >= 0 && !out.isEmpty()) {
                out.set(out.size() - 1, out.get(out.size() - 1) + c);
            } else {
                out.add(String.valueOf(c));
            }
        }
        return out;
    }

    /** The romaji of each spell piece; a small tsu joins the piece after it. */
    static List<String> romajiPieces(String kana) {
        List<String> out = new ArrayList<>();
        String carry = "";
        for (String p : spellPieces(kana)) {
            // A small tsu is held back and converted together with the next piece, so "がっこう"
            // yields kanatoromaji("っこ") as one piece.
            if (p.equals("っ") || p.equals("ッ")) {
                carry += p;
                continue;
            }
            out.add(ToolKit.kanatoromaji(carry + p));
            carry = "";
        }
        // A trailing small tsu is converted on its own.
        if (!carry.isEmpty()) {
            out.add(ToolKit.kanatoromaji(carry));
        }
        return out;
    }

    private String reading(Question q) {
        return NoteBook.reading(nb.ReadWord(q.idx)).replace("～", "");
    }

    private String spelling(Question q) {
        return NoteBook.spelling(nb.ReadWord(q.idx));
    }

    private String plain(String sentence) {
        return sentence.replace("[", "").replace("]", "");
    }

    private static String squeeze(String s) {
        // Removes both ASCII spaces and full-width spaces.
        return s.replace(" ", "").replace("　", "");
    }

    /** Records the answer once; the question's data stays readable until the next one is taken. */
    private void next(boolean right) {
        // Only the first answer per question counts; later calls, or calls with no current
        // question, do nothing.
        if (current == null || answered || over) {
            return;
        }
        answered = true;
        if (pending != null) {
            pending.add(new Object[]{current.idx, right});
        } else {
            nb.recordAnswer(current.idx, right);
        }
        // remove(Object) removes the current question by identity.
        queue.remove(current);
        // With removeWrong on and mode not 1, a wrong answer drops the question and DataSize
        // shrinks; otherwise it goes to the end of the queue.
        if (!right && (mode == 1 || !removeWrong)) {
            current.prepared = false;
            queue.add(current);
        }
    }

    public void ResetWrongTime() {
        // Needs a taken question; current is null before the first GenerageQuestionType.
        nb.resetWrongTime(current.idx);
    }

    public void IncreaseReviewTurn() {
        // Each arranged word is counted once, even when it had several questions.
        for (int idx : arranged) {
            nb.increaseTurn(idx);
        }
    }

    public String[] GetToReciteWords() {
        List<String> out = new ArrayList<>();
        for (int idx : arranged) {
            out.add(nb.ReadWord(idx));
        }
        return out.toArray(new String[0]);
    }

    public String[] GetToReciteSentences() {
        Set<String> out = new LinkedHashSet<>();
        // Sentences come from every queued question, answered or not, each plain text once in the
        // order first met.
        for (Question q : asked) {
            if (q.sentence != null) {
                out.add(plain(q.sentence.text));
            }
        }
        return out.toArray(new String[0]);
    }

    public int GetRightNoteBookIdx() {
        return current.idx;
    }

    // ---- 0: spell ----

    public String GetSpellAnswer() {
        return reading(current);
    }

    public String[] GetSpellChoices() {
        return current.spellChoices;
    }

    public String[] GetOrderedChoices() {
        // The answer's pieces in their true order, for showing the solution.
        return spellPieces(reading(current)).toArray(new String[0]);
    }

    public String GetRightExplain() {
        return nb.ReadDecryptExplain(current.idx);
    }

    public boolean CheckChoiceMatch(String answer) {
        // An exact match with the reading after "～" is removed.
        return reading(current).equals(answer);
    }

    public boolean AnswerStartWithS(String answer) {
        // A prefix check for input being built; an empty answer is always true.
        return reading(current).startsWith(answer);
    }

    public void MoveToNextQuestion(boolean right) {
        next(right);
    }

    // ---- 1: sentence with a blank ----

    public String GetQuestionSentence() {
        // Valid only when PrepareQuestion returned true for this type.
        return current.sentence.text;
    }

    public String GetQuestionTranslation() {
        return current.sentence.translation;
    }

    public int[] GetSentenceChoices() {
        return current.choices;
    }

    public int GetRightIdx() {
        return current.right;
    }

    public void RemoveOneChoice(int choice, boolean right) {
        // choice is not used; the first call ends the question.
        next(right);
    }

    // ---- 2: combine ----

    public String[] GetCombineChoices() {
        return current.spellChoices;
    }

    public String[] GetOrderedCombineChoices() {
        // The pieces in dictionary order; GetCombineChoices gives them shuffled.
        return current.sentence.pieces;
    }

    public String GetCombineAnswer() {
        return plain(current.sentence.text);
    }

    public String GetCombineAnswerTranslation() {
        return current.sentence.translation;
    }

    public boolean CheckCombineChoiceMatch(String answer) {
        // Spaces are ignored on both sides, so placing pieces with or without spaces both match.
        return squeeze(GetCombineAnswer()).equals(squeeze(answer));
    }

    public boolean AnswerStartWith(String answer) {
        return squeeze(GetCombineAnswer()).startsWith(squeeze(answer));
    }

    public String GetRightExplainCombine() {
        return nb.ReadDecryptExplain(current.idx);
    }

    public int GetRightNoteBookIdxCombine() {
        return current.idx;
    }

    public void MoveToNextQuestionCombine(boolean right) {
        next(right);
    }

    // ---- 3: spell from the meaning ----

    public String GetSpellAnswerM() {
        return reading(current);
    }

    public String[] GetSpellChoicesM() {
        return current.spellChoices;
    }

    public String[] GetOrderedChoicesM() {
        return GetOrderedChoices();
    }

    public String GetRightExplainM() {
        return nb.ReadDecryptExplain(current.idx);
    }

    public int GetRightNoteBookIdxM() {
        return current.idx;
    }

    public boolean CheckChoiceMatchM(String answer) {
        return CheckChoiceMatch(answer);
    }

    public boolean AnswerStartWithM2(String answer) {
        return AnswerStartWithS(answer);
    }

    public void MoveToNextQuestionM(boolean right) {
        next(right);
    }

    // ---- 4: romaji ----

    public String GetSpellAnswerR() {
        // The whole reading converted at once, which may differ from joining GetOrderedChoicesR.
        return ToolKit.kanatoromaji(reading(current));
    }

    public String[] GetSpellChoicesR() {
        return current.spellChoices;
    }

    public String[] GetOrderedChoicesR() {
        return romajiPieces(reading(current)).toArray(new String[0]);
    }

    public String GetRightExplainR() {
        return nb.ReadDecryptExplain(current.idx);
    }

    public int GetRightNoteBookIdxR() {
        return current.idx;
    }

    /** The answer comes as romaji from the cards or as kana from the keyboard, which turns typed romaji into kana. */
    public boolean CheckChoiceMatchR(String answer) {
        // The answer is trimmed and compared without regard to case.
        return GetSpellAnswerR().equalsIgnoreCase(ToolKit.kanatoromaji(answer.trim()));
    }

    public void MoveToNextQuestionR(boolean right) {
        next(right);
    }

    // ---- 5: combine from the translation ----

    public String[] GetCombineChoicesM() {
        return GetCombineChoices();
    }

    public String[] GetOrderedCombineChoicesM() {
        return GetOrderedCombineChoices();
    }

    public String GetCombineAnswerM() {
        return GetCombineAnswer();
    }

    public String GetCombineAnswerTranslationM() {
        return GetCombineAnswerTranslation();
    }

    public boolean CheckCombineChoiceMatchM(String answer) {
        return CheckCombineChoiceMatch(answer);
    }

    public boolean AnswerStartWithM(String answer) {
        return AnswerStartWith(answer);
    }

    public String GetRightExplainCombineM() {
        return GetRightExplainCombine();
    }

    public int GetRightNoteBookIdxCombineM() {
        return current.idx;
    }

    public void MoveToNextQuestionCombineM(boolean right) {
        next(right);
    }

    // ---- 6: pick the meaning ----

    public String GetQuestionSentenceC() {
        // Falls back to the reading when the word had no sentence.
        return current.sentence != null ? plain(current.sentence.text) : reading(current);
    }

    public int[] GetSentenceChoicesC() {
        return current.choices;
    }

    public int GetRightIdxC() {
        return current.right;
    }

    public int GetRightNoteBookIdxC() {
        return current.idx;
    }

    public void RemoveOneChoiceC(int choice, boolean right) {
        next(right);
    }

    // ---- 7: pick the spelling ----

    public int[] GetKanjiChoicesKC() {
        return current.choices;
    }

    public int GetRightIdxKC() {
        return current.right;
    }

    public int GetRightNoteBookIdxKC() {
        return current.idx;
    }

    public void RemoveOneChoiceKC(int choice, boolean right) {
        next(right);
    }

    // ---- 8: the spelling shown, its reading typed on the kana keyboards ----

    public String GetSpellAnswerKS() {
        return reading(current);
    }

    public int GetRightNoteBookIdxKS() {
        return current.idx;
    }

    public boolean CheckChoiceMatchKS(String answer) {
        // The typed reading must match exactly, after "～" is removed from the word's reading.
        return reading(current).equals(answer);
    }

    public boolean AnswerStartWithKS(String answer) {
        return reading(current).startsWith(answer);
    }

    public void MoveToNextQuestionKS(boolean right) {
        next(right);
    }
}

/*
 * Lazily builds one NoteBook set up with the voice directory and the voice hash list. Building it
 * also creates the ToneLib and a fresh LessonBook session. runAction maps negative action codes to
 * filter or schedule calls on that notebook. isEmpty checks both the session and the notebook, and
 * release disposes the notebook and tone library together.
 */
package analytics;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.ToneLib;
import com.bradedex.xz_cidao.module.LessonBook;
import com.bradedex.xz_cidao.tool.AppUtils;

public class PracticeHolder
{
    /**
     * Public, and replaced by a new LessonBook each time getNoteBook builds a notebook. release
     * leaves it untouched.
     */
    public static LessonBook session;

    private static NoteBook noteBook;

    private static ToneLib toneLib;

    // 按动作编号切换笔记本的筛选或安排计划
    public static void runAction(int action) {
        // Fetching the notebook first means runAction also triggers the lazy setup. Codes not
        // listed, such as -4, fall to default and do nothing.
        NoteBook noteBook = getNoteBook();
        switch (action) {
        case -13:
            noteBook.RestartShowEnd();
            noteBook.AdvanceFilter("words_in_near_day");
            break;
        case -12: // 后缀衍生
            noteBook.RestartShowEnd();
            noteBook.AdvanceFilter("tail_derive_words_among_learned");
            break;
        case -11: // 前缀衍生
            noteBook.RestartShowEnd();
            noteBook.AdvanceFilter("front_derive_words_among_learned");
            break;
        case -10: // 相似词
            noteBook.RestartShowEnd();
            noteBook.AdvanceFilter("similar_words_among_learned");
            break;
        case -9:
            noteBook.ScheduleAct(new int[]{ -9 }, 1);
            break;
        case -6:
            noteBook.RestartShowEnd();
            noteBook.AdvanceFilter("words_of_today");
            break;
        case -5: // 浏览所有已学习过的生词
            noteBook.RestartShowEnd();
            noteBook.AdvanceFilter("show_mark_in_order");
            break;
        case -3:
            noteBook.ScheduleAct(new int[]{ -3 }, 1);
            break;
        default:
            break;
        }
    }

    public static NoteBook getNoteBook() {
        if (noteBook == null) {
            noteBook = new NoteBook();
            noteBook.Initial();
            noteBook.SetVoiceDir(AppUtils.getVoiceDir());
            noteBook.OpenVocList(AppUtils.getVoiceHashListDir());
            getToneLib();
            session = new LessonBook();
        }
        return noteBook;
    }

    public static ToneLib getToneLib() {
        if (toneLib == null) {
            toneLib = new ToneLib();
            toneLib.Initial();
        }
        return toneLib;
    }

    public static boolean isEmpty() {
        // The null checks come before getCount and Size, so short-circuiting never calls those
        // methods on null.
        return session == null || session.getCount() == 0 || noteBook == null || noteBook.Size() == 0;
    }

    public static void release() {
        if (noteBook != null) {
            noteBook.Dispose();
            noteBook = null;

            // toneLib is non-null here because getNoteBook always calls getToneLib whenever it
            // builds a notebook.
            toneLib.Dispose();
            toneLib = null;
        }
    }
}

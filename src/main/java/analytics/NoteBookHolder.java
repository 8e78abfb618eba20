package analytics;

import com.bradedex.voltmemomobile.PackCore.NoteBook;

public class NoteBookHolder
{
    private static NoteBook noteBook;

    /**
     * Built and initialised on the first call. After release(), the next call builds a fresh one.
     */
    public static NoteBook getNoteBook() {
        if (noteBook == null) {
            noteBook = new NoteBook();
            noteBook.Initial();
        }
        return noteBook;
    }

    public static void release() {
        if (noteBook != null) {
            noteBook.Dispose();
            noteBook = null;
        }
    }
}

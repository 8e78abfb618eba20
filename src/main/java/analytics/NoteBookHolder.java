package analytics;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.tool.AppUtils;

public class NoteBookHolder
{
    private static NoteBook noteBook;

    /**
     * The collection book (collect.cbk), built, initialised and read on the first call. After
     * release(), the next call builds a fresh one.
     */
    public static NoteBook getNoteBook() {
        if (noteBook == null) {
            noteBook = new NoteBook();
            noteBook.Initial();
            noteBook.BinaryRead(AppUtils.getCollectFilePath());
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

/*
 * Keeps one NoteBook and one Voice, each initialised once. Building the notebook also builds the
 * voice, and release disposes both and clears them.
 */
package analytics;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.Voice;

public class NoteBookVoiceHolder
{
    private static NoteBook noteBook;
    private static Voice voice;

    public static NoteBook getNoteBook() {
        if (noteBook == null) {
            noteBook = new NoteBook();
            noteBook.Initial();
            getVoice();
        }
        return noteBook;
    }

    public static Voice getVoice() {
        if (voice == null) {
            voice = new Voice();
            voice.Initial();
        }
        return voice;
    }

    public static void release() {
        if (noteBook != null) {
            noteBook.Dispose();
            noteBook = null;

            // voice is non-null here because getNoteBook, the only place noteBook is set, always
            // calls getVoice.
            voice.Dispose();
            voice = null;
        }
    }
}

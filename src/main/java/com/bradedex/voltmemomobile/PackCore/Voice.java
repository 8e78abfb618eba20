/*
 * Keeps one zip voice pack open at a time and returns the raw mp3 bytes stored for a word, under
 * the entry named by NoteBook.hashOf of the word plus ".mp3".
 */
package com.bradedex.voltmemomobile.PackCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A book's voice pack (.vfo): a zip of "&lt;NoteBook hash of the reading&gt;.mp3" entries. */
public class Voice {
    private ZipFile pack;

    public void Initial() {
    }

    public void Dispose() {
        close();
    }

    private void close() {
        if (pack != null) {
            try {
                pack.close();
            } catch (IOException e) {
                // the pack is dropped either way
            }
            pack = null;
        }
    }

    public boolean OpenVocData(String path) {
        // Any pack already open is closed first, so reopening does not leave the old file open.
        close();
        try {
            pack = new ZipFile(path);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public byte[] GetVocData(String word) {
        // With no pack open or no entry for the word, the result is an empty array, as it also is
        // after a read error.
        ZipEntry entry = pack == null ? null : pack.getEntry(NoteBook.hashOf(word) + ".mp3");
        if (entry == null) {
            return new byte[0];
        }
        try (InputStream in = pack.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }
}

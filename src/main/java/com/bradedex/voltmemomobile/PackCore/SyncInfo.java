/*
 * Holds one entry per notebook, with its cloud name, setting, modified time in seconds, hashes and
 * an opcode, and decides what a sync does with each book. For a regular sync, LoadSyncData reads
 * the cloud table, PrepareHashExam is called once per local book, and then ProcessFileCompare
 * gives every entry an opcode. For a first sync, AddHashInfo adds the local books directly.
 * ExamConvertRedir can then turn uploads into redirects, the caller can change opcodes through
 * SetOpcode, and SaveSyncData writes only the entries it has marked.
 */
package com.bradedex.voltmemomobile.PackCore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The file table of a notebook sync. The sync data (the cloud's watch file) has a line
 * "filename\tcloud name\tsetting\tmodified time\tmd5\tsha1" per book; the default hash file has a
 * line "md5\tsha1\tfilename\tredirect path" per book as shipped, whose unchanged copies are not
 * uploaded but redirected to the public copy. Opcodes are SyncManager's SYNC_* values.
 */
public class SyncInfo {
    // The opcodes SyncManager names SYNC_*.
    private static final int SYNC_NULL = 0;
    private static final int SYNC_PUT_TO_SERVER = 1;
    private static final int SYNC_GET_TO_LOCAL = 2;
    private static final int SYNC_SERVER_REDIR = 5;
    private static final int SYNC_MERGE = 6;
    private static final int SYNC_KEEP = 7;
    private static final int SYNC_SAVE_TO_FILE = 12;

    /**
     * One row of the table: setting starts as "file" and opcode as SYNC_NULL until a compare,
     * AddHashInfo or SetOpcode sets it.
     */
    private static class Entry {
        String filename;
        String cloudName;
        String setting = "file";
        int modifiedTime;
        String md5 = "";
        String sha1 = "";
        int opcode = SYNC_NULL;
    }

    private final ArrayList<Entry> entries = new ArrayList<>();
    /**
     * Filename to {md5, sha1} for books on this device, filled by PrepareHashExam and read only by
     * ProcessFileCompare.
     */
    private final Map<String, String[]> localHashes = new HashMap<>();
    /**
     * Rows of the default hash file keyed by their third field, the filename, so d[0] is md5, d[1]
     * is sha1 and d[3], when present, is the redirect path.
     */
    private final Map<String, String[]> defaultHashes = new HashMap<>();
    /**
     * Joined directly to a filename to find the book on disk, so it must end with its own
     * separator.
     */
    private String notebookDir = "";

    public void Initial() {
        Clear();
    }

    public void Dispose() {
        Clear();
    }

    public void Clear() {
        entries.clear();
        localHashes.clear();
        defaultHashes.clear();
    }

    public void SetNotebookDir(String dir) {
        notebookDir = dir;
    }

    public int Size() {
        return entries.size();
    }

    public int Opcode(int i) {
        return entries.get(i).opcode;
    }

    public void SetOpcode(int i, int opcode) {
        entries.get(i).opcode = opcode;
    }

    public String Filename(int i) {
        return entries.get(i).filename;
    }

    public String CloudName(int i) {
        return entries.get(i).cloudName;
    }

    public String Setting(int i) {
        return entries.get(i).setting;
    }

    public void SetSetting(int i, String setting) {
        entries.get(i).setting = setting;
    }

    public int ModifiedTime(int i) {
        return entries.get(i).modifiedTime;
    }

    public void SetModifiedTime(int i, int time) {
        entries.get(i).modifiedTime = time;
    }

    public void SetMd5Sum(int i, String md5) {
        entries.get(i).md5 = md5;
    }

    public void SetSha1Sum(int i, String sha1) {
        entries.get(i).sha1 = sha1;
    }

    public boolean LoadSyncData(String path) {
        if (!new java.io.File(path).isFile()) {
            return false;
        }
        entries.clear();
        // Each line becomes one entry with opcode SYNC_NULL; a line with fewer than six fields
        // makes the load return false.
        for (String[] f : NoteBook.readTable(path)) {
            if (f.length < 6) {
                return false;
            }
            Entry e = new Entry();
            e.filename = f[0];
            e.cloudName = f[1];
            e.setting = f[2];
            e.modifiedTime = Integer.parseInt(f[3]);
            e.md5 = f[4];
            e.sha1 = f[5];
            entries.add(e);
        }
        return true;
    }

    /** Writes the entries marked SYNC_SAVE_TO_FILE. */
    public boolean SaveSyncData(String path) {
        // The file is rewritten as UTF-8 with tab-separated fields in the order LoadSyncData reads
        // them, so a saved table loads back; entries with any other opcode are left out.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            for (Entry e : entries) {
                if (e.opcode == SYNC_SAVE_TO_FILE) {
                    w.write(e.filename + "\t" + e.cloudName + "\t" + e.setting + "\t" + e.modifiedTime + "\t"
                            + e.md5 + "\t" + e.sha1 + "\n");
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean LoadDefaultHash(String path) {
        if (!new java.io.File(path).isFile()) {
            return false;
        }
        defaultHashes.clear();
        for (String[] f : NoteBook.readTable(path)) {
            // Lines with fewer than three fields are skipped; a later line for the same filename
            // replaces an earlier one.
            if (f.length >= 3) {
                defaultHashes.put(f[2], f);
            }
        }
        return true;
    }

    private boolean isDefault(String name, String md5, String sha1) {
        String[] d = defaultHashes.get(name);
        // Both hashes must match, ignoring case; a book absent from the default table never counts
        // as default.
        return d != null && d[0].equalsIgnoreCase(md5) && d[1].equalsIgnoreCase(sha1);
    }

    private String redirect(String name) {
        String[] d = defaultHashes.get(name);
        // Called only after isDefault has succeeded for the name, so the row exists; with no
        // fourth field the redirect names the file itself, e.g. "a.cbk" gives "redir:a.cbk".
        return "redir:" + (d.length > 3 ? d[3] : name);
    }

    /** First sync: each local book is uploaded, or redirected when it is unchanged as shipped. */
    public boolean AddHashInfo(String md5, String sha1, String name) {
        // The entry starts as an upload with this device's modified time and becomes a redirect
        // before it is added.
        Entry e = local(md5, sha1, name);
        if (isDefault(name, md5, sha1)) {
            e.opcode = SYNC_SERVER_REDIR;
            e.setting = redirect(name);
        }
        entries.add(e);
        return true;
    }

    private Entry local(String md5, String sha1, String name) {
        Entry e = new Entry();
        e.filename = name;
        e.cloudName = name;
        e.md5 = md5;
        e.sha1 = sha1;
        e.modifiedTime = ToolKit.getModifiedTimeEx(notebookDir + name);
        e.opcode = SYNC_PUT_TO_SERVER;
        return e;
    }

    public void PrepareHashExam(String md5, String sha1, String name) {
        localHashes.put(name, new String[]{md5, sha1});
    }

    /**
     * Regular sync: a book the same on both sides is kept, one that differs is merged, one only in
     * the cloud is fetched and one only here is uploaded.
     */
    public boolean ProcessFileCompare() {
        // Names of the cloud entries, used afterwards to find books that exist only here.
        List<String> seen = new ArrayList<>();
        for (Entry e : entries) {
            String[] h = localHashes.get(e.filename);
            seen.add(e.filename);
            // No local hashes means the book is only in the cloud; otherwise equal md5 and sha1,
            // ignoring case, keep it, and any difference marks a merge.
            if (h == null) {
                e.opcode = SYNC_GET_TO_LOCAL;
            } else if (h[0].equalsIgnoreCase(e.md5) && h[1].equalsIgnoreCase(e.sha1)) {
                e.opcode = SYNC_KEEP;
            } else {
                e.opcode = SYNC_MERGE;
            }
        }
        // Books with no cloud entry are appended as uploads after all cloud entries, in the
        // HashMap's iteration order.
        for (Map.Entry<String, String[]> h : localHashes.entrySet()) {
            if (!seen.contains(h.getKey())) {
                entries.add(local(h.getValue()[0], h.getValue()[1], h.getKey()));
            }
        }
        return true;
    }

    /** Uploads of books unchanged as shipped become redirects to the public copy. */
    public void ExamConvertRedir(String hashFile) {
        if (!LoadDefaultHash(hashFile)) {
            return;
        }
        for (Entry e : entries) {
            // Only uploads are checked, so entries to fetch, keep or merge never become redirects,
            // even when their hashes are the default ones.
            if (e.opcode == SYNC_PUT_TO_SERVER && isDefault(e.filename, e.md5, e.sha1)) {
                e.opcode = SYNC_SERVER_REDIR;
                e.setting = redirect(e.filename);
            }
        }
    }
}

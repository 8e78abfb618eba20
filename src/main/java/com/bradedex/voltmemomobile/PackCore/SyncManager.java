/*
 * Runs one notebook sync session against a sync server. Login posts the credentials and stores the
 * server directory, the old and current tags, the hash-file URL, the redirect base and the signed
 * GET/PUT URL maps. StartSync then takes the first-sync path when the two tags are equal and the
 * regular path otherwise. Each path fills sync_info with one opcode per notebook. If auto_sync is
 * off, it stops with 2 so a caller can build the decision list, edit the wait codes and call
 * ContinueSync. ProcessSyncMark performs the per-file actions, FinishSync uploads the sync data
 * and Logout closes the session. Failures travel as SyncException codes into NetworkUtils' shared
 * error, and ClearSyncInfo resets the session state.
 */
package com.bradedex.voltmemomobile.PackCore;

import android.net.Uri;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetHashUtil;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SyncManager
{
	/**
	 * Per-notebook table of file names, cloud names, settings, opcodes, times and hashes that
	 * every phase reads and rewrites; created lazily by getSyncInfo.
	 */
	protected SyncInfo sync_info;

	public interface ProgressReportDelegate
	{
		public void reportProgress(int percentage, String msg);
	}

	/**
	 * Called directly, with no null check, by Login, ProcessSyncMark, FinishSync and
	 * reportProgress, so setProgressReport must run before a sync starts.
	 */
	protected ProgressReportDelegate progressReport = null;


	// operations for watch compress
	public static final int SYNC_NULL = 0;
	public static final int SYNC_PUT_TO_SERVER = 1;
	public static final int SYNC_GET_TO_LOCAL = 2;
	public static final int SYNC_DELETE_IN_LOCAL = 3;
	public static final int SYNC_DELETE_IN_SERVER = 4;
	public static final int SYNC_SERVER_REDIR = 5;
	public static final int SYNC_MERGE = 6;
	public static final int SYNC_KEEP = 7;
	/**
	 * The four WAIT codes mark entries that need a user choice. CanAutoSync answers false while
	 * any remain, ToggleOpcode swaps them in pairs, and ConvertWaitCode turns them into the
	 * matching action codes.
	 */
	public static final int SYNC_WAIT_LOCAL_DELETE = 8;
	public static final int SYNC_WAIT_LOCAL_UPLOAD = 9;
	public static final int SYNC_WAIT_SERVER_DELETE = 10;
	public static final int SYNC_WAIT_SERVER_DOWNLOAD = 11;

	// operations for file compress
	public static final int SYNC_SAVE_TO_FILE = 12;
	public static final int SYNC_NO_SAVE_TO_FILE = 13;

	/**
	 * Cloud name under which the serialized sync data is fetched in RegularSyncPrepare and stored
	 * in FinishSync. It works as a key into both signed URL maps.
	 */
	protected String watch_filename = "watch.compress";

	/**
	 * Both maps are keyed by cloud name and filled by Login or the insert methods. The GET map is
	 * filled from the login answer only when the tags differ.
	 */
	private Map<String, String> get_files_signed_url_map = new HashMap<String, String>();
	private Map<String, String> put_files_signed_url_map = new HashMap<String, String>();

	protected String user_home_lang_dir = null;
	protected String old_tag = null;
	protected String current_tag = null;
	protected String default_hash_file_url = null;
	protected String public_redir_base = null;
	/**
	 * Colon-joined cloud names built by KeepManyFiles and sent by Logout. It stays null when no
	 * file-backed entry is kept.
	 */
	protected String keep_many_files = null;
	protected String notebook_dir = null;

	/**
	 * A one-element array, so the same cookie holder is passed to every post made through
	 * NetHashUtil.
	 */
	protected String[] cookie = new String[1];
	protected boolean auto_sync = false;

	/**
	 * The first loop only logs each entry's opcode name. The result comes from the second loop:
	 * false as soon as any WAIT code is found, true otherwise, including for an empty table.
	 */
	public boolean CanAutoSync()
	{
		for (int i = 0; i < sync_info.Size(); i++) {
			switch (sync_info.Opcode(i)) {
				case SyncManager.SYNC_NULL:
					AppUtils.logDebug("SYNC_NULL");
					break;

				case SyncManager.SYNC_PUT_TO_SERVER:
					AppUtils.logDebug("SYNC_PUT_TO_SERVER");
					break;

				case SyncManager.SYNC_GET_TO_LOCAL:
					AppUtils.logDebug("SYNC_GET_TO_LOCAL");
					break;

				case SyncManager.SYNC_DELETE_IN_LOCAL:
					AppUtils.logDebug("SYNC_DELETE_IN_LOCAL");
					break;

				case SyncManager.SYNC_DELETE_IN_SERVER:
					AppUtils.logDebug("SYNC_DELETE_IN_SERVER");
					break;

				case SyncManager.SYNC_SERVER_REDIR:
					AppUtils.logDebug("SYNC_SERVER_REDIR");
					break;

				case SyncManager.SYNC_MERGE:
					AppUtils.logDebug("SYNC_MERGE");
					break;

				case SyncManager.SYNC_KEEP:
					AppUtils.logDebug("SYNC_KEEP");
					break;

				case SyncManager.SYNC_WAIT_LOCAL_DELETE:
					AppUtils.logDebug("SYNC_WAIT_LOCAL_DELETE");
					break;

				case SyncManager.SYNC_WAIT_LOCAL_UPLOAD:
					AppUtils.logDebug("SYNC_WAIT_LOCAL_UPLOAD");
					break;

				case SyncManager.SYNC_WAIT_SERVER_DELETE:
					AppUtils.logDebug("SYNC_WAIT_SERVER_DELETE");
					break;

				case SyncManager.SYNC_WAIT_SERVER_DOWNLOAD:
					AppUtils.logDebug("SYNC_WAIT_SERVER_DOWNLOAD");
					break;

				case SyncManager.SYNC_SAVE_TO_FILE:
					AppUtils.logDebug("SYNC_SAVE_TO_FILE");
					break;

				case SyncManager.SYNC_NO_SAVE_TO_FILE:
					AppUtils.logDebug("SYNC_NO_SAVE_TO_FILE");
					break;
			}
		}

		for (int i = 0; i < sync_info.Size(); i++) {
			switch (sync_info.Opcode(i)) {
				case SyncManager.SYNC_WAIT_LOCAL_DELETE:
				case SyncManager.SYNC_WAIT_LOCAL_UPLOAD:
				case SyncManager.SYNC_WAIT_SERVER_DELETE:
				case SyncManager.SYNC_WAIT_SERVER_DOWNLOAD:
					return false;
			}
		}

		return true;
	}

	protected String Nbkname(int _idx)
	{
		return sync_info.Filename(_idx);
	}

	protected int Opcode(int _idx)
	{
		return sync_info.Opcode(_idx);
	}

	/**
	 * Links a user-facing choice to its row in sync_info: idx is the original index, so edits made
	 * through the decision list reach the real table.
	 */
	protected class Decision
	{
		public String nbkname;

		public int opcode;

		public int idx;

		public Decision(int _opcode, String _nbkname, int _idx)
		{
			opcode = _opcode;
			nbkname = _nbkname;
			idx = _idx;
		}
	}

	protected ArrayList<Decision> decision_list = new ArrayList<Decision>();

	/**
	 * Rebuilds the list from scratch and leaves out KEEP rows. Example: opcodes [KEEP,
	 * WAIT_LOCAL_DELETE, PUT_TO_SERVER] give two decisions whose idx values are 1 and 2.
	 */
	public void PrepareDecisionData()
	{
		ClearDecisionData();
		for (int i = 0; i < Size(); i++) {
			int opcode = Opcode(i);
			if (SyncManager.SYNC_KEEP != opcode) {
				decision_list.add(new Decision(opcode, Nbkname(i), i));
			}
		}
	}

	public int DecisionSize()
	{
		return decision_list.size();
	}

	public String DecisionNbkname(int _idx)
	{
		return decision_list.get(_idx).nbkname;
	}

	public int DecisionOpcode(int _idx)
	{
			return decision_list.get(_idx).opcode;
	}

	/**
	 * Writes the new code to the decision and to sync_info. With the example above,
	 * DecisionSetOpcode(0, x) updates sync_info row 1.
	 */
	public void DecisionSetOpcode(int _decision_idx, int _opcode)
	{
		decision_list.get(_decision_idx).opcode = _opcode;
		SetOpcode(decision_list.get(_decision_idx).idx, _opcode);
	}

	public void ConvertWaitCode() // "wait code" are code wait for user decision
	{
		// Rows that already hold action codes are left as they are. Any WAIT code that is not
		// converted falls to the default branch of ProcessSyncMark's dispatch and is not acted on.
		for (int i = 0; i < sync_info.Size(); i++) {
			switch (sync_info.Opcode(i)) {
				case SYNC_WAIT_LOCAL_DELETE:
					sync_info.SetOpcode(i, SyncManager.SYNC_DELETE_IN_LOCAL);
					break;

				case SYNC_WAIT_LOCAL_UPLOAD:
					sync_info.SetOpcode(i, SyncManager.SYNC_PUT_TO_SERVER);
					break;

				case SYNC_WAIT_SERVER_DELETE:
					sync_info.SetOpcode(i, SyncManager.SYNC_DELETE_IN_SERVER);
					break;

				case SYNC_WAIT_SERVER_DOWNLOAD:
					sync_info.SetOpcode(i, SyncManager.SYNC_GET_TO_LOCAL);
					break;
			}
		}
	}

	/**
	 * True when no row needs a transfer, that is when every row is KEEP or SERVER_REDIR. An empty
	 * table also gives true.
	 */
	public boolean IsCloudConsist()
	{
		for (int i = 0; i < sync_info.Size(); i++) {
			int opcode = sync_info.Opcode(i);
			if (SyncManager.SYNC_KEEP != opcode && SyncManager.SYNC_SERVER_REDIR != opcode) {
			return false;
			}
		}
		return true;
	}

	private long fileSize(String fname)
	{
		// File.length gives 0 for a file that does not exist.
		File f = new File(fname);
		return f.length();
	}

	/**
	 * Round-trip check of a freshly compressed file: it decompresses it to a temp file and
	 * compares that length with the source length. A decompress failure or a length mismatch
	 * throws code 502.
	 */
	private void simpleAssureCompressFile(String src_file, String compress_file) throws SyncException
	{
		String temp_file = DialogUtils.getTempFilePath();

		if (false == ToolKit.decompress_file(compress_file, temp_file)) {
			throw new SyncException("simpleAssureCompressFile decompress_file fail: " ,502);
		}

		long sz1, sz2;

		sz1 = fileSize(src_file);
		sz2 = fileSize(temp_file);

		// The temp copy is removed before the comparison, so it is gone on both the pass and the
		// mismatch outcome.
		DialogUtils.deleteFile(temp_file);

		if (sz1 != sz2)
			throw new SyncException("size is not valid", 502);

		return;
	}


	/**
	 * Downloads and decompresses with up to four attempts, since ++infi <= 3 lets infi run from 0
	 * to 3. When _is_nbk is set, the result must also pass TryReadAll. An exception from
	 * SignedurlGetFile ends the loop at once without retrying. The last recorded failure is
	 * thrown.
	 */
	protected void SignedurlGetFileDecompresss(String _signedurl_get, String _local_filename, boolean _is_nbk) throws SyncException
	{
		SyncException sync_exception = new SyncException("", 0);
		int infi = 0;
		boolean bret = false;

		do {
			String temp_file = DialogUtils.getTempFilePath();

			SignedurlGetFile(_signedurl_get, temp_file);

			bret = ToolKit.decompress_file(temp_file, _local_filename);

			DialogUtils.deleteFile(temp_file);

			if (bret == false) {
				String sss = String.format("Error %d, SignedurlGetFileDecompresss decompress_file fail", 31);
				sync_exception = new SyncException(sss, 31);
				try {
					// The back-off grows with the attempt: 100, 200, 300 and 400 ms. It applies
					// only to decompress failures, not to the unreadable-notebook case.
					int deta = (infi + 1)*100;
					Thread.sleep(deta);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (_is_nbk && bret == true) {
				if (ToolKit.TryReadAll(_local_filename) == false) {
					String sss = String.format("SignedurlGetFileDecompresss nbk broken");
					sync_exception = new SyncException(sss, 22);
					bret = false;
				}
			}

		} while (bret == false && ++infi <= 3);

		if (bret == false)
			throw sync_exception;

		return;
	}

	/**
	 * Compresses into a temp file, verifies the archive by round trip, uploads it, then deletes
	 * the temp file.
	 */
	protected void SignedurlPutFileCompress(String _signedurl_put, String _local_filename) throws SyncException
	{
		// compress
		String temp_file = DialogUtils.getTempFilePath();

		if (false == ToolKit.compress_file(_local_filename, temp_file)) {
			throw new SyncException("Fail to compress_file", 32);
		}
		simpleAssureCompressFile(_local_filename, temp_file);

		// put file
		SignedurlPutFile(_signedurl_put, temp_file);

		DialogUtils.deleteFile(temp_file);
	}

	protected int GetModifiedTime(String _local_filename)
	{
		return ToolKit.getModifiedTimeEx(_local_filename);
	}

	protected void SetModifiedTimeAndOther(String _local_filename, int _date_time)
			throws SyncException
	{
		ToolKit.setModifiedTimeEx(_local_filename, _date_time);
	}

	/**
	 * Makes at most four attempts. A true result from verifyFileMd5 ends the call. Only last error
	 * code 23 is retried, after 2.5 s. Any other code throws at once, and a 404 puts the last path
	 * segment of the decoded URL into the message.
	 */
	protected void SignedurlGetFile(String _signedurl_get, String _local_filename) throws SyncException
	{
		int _get_hash_retry_count = 0;

		boolean _is_get_hash_retry = false;
		while (true) {
			if (_is_get_hash_retry) {
				try {
					Thread.sleep(2500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag before turning the interruption into code 23.
					Thread.currentThread().interrupt();
					throw new SyncException("Fail to get file, interrupted", 23);
				}
			}

			if (NetHashUtil.verifyFileMd5(_signedurl_get, _local_filename)) {
				return;
			}

			if (23 != NetworkUtils.getLastErrorCode()) {
				if ( NetworkUtils.getLastErrorCode() == 404) {
					Uri uri = Uri.parse(Uri.decode(_signedurl_get));
					String download_file_name = uri.getLastPathSegment();
					throw new SyncException(String.format("file not not found:%s",download_file_name),NetworkUtils.getLastErrorCode());
				}else throw new SyncException("Fail to get file", NetworkUtils.getLastErrorCode());
			}

			if (++_get_hash_retry_count >= 4)
				throw new SyncException("Fail to get file, retry fail", 23);

			_is_get_hash_retry = true;
		}
	}

	/**
	 * Same pattern as SignedurlGetFile, but checked with verifyFileSha1. The do-while runs four
	 * attempts, counts 0 to 3, with 2.5 s pauses. Any last error other than 23 throws at once.
	 */
	protected void SignedurlPutFile(String _signedurl_put, String _local_filename) throws SyncException
	{
		int _put_hash_retry_count = 0;

		boolean _is_put_hash_retry = false;
		do {

			if (_is_put_hash_retry) {
				try {
					Thread.sleep(2500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
					throw new SyncException("Fail to put file, interrupted", 23);
				}
			}

			if (NetHashUtil.verifyFileSha1(_signedurl_put, _local_filename)) {
				return;
			}

			if (23 != NetworkUtils.getLastErrorCode())
				throw new SyncException("Fail to put file", NetworkUtils.getLastErrorCode());

			_is_put_hash_retry = true;
		} while (++_put_hash_retry_count < 4);

		throw new SyncException("Fail to put file", 23);
	}

	/**
	 * Runs after the dispatch loop. Rows still marked KEEP or GET_TO_LOCAL become SAVE_TO_FILE. Of
	 * these, only rows with setting "file" are listed, and "redir:" rows are not. Any other
	 * setting throws code 29.
	 */
	protected void KeepManyFiles() throws SyncException
	{
		String files = "";
		for (int i = 0; i < sync_info.Size(); i++) {
			String cloud_name = sync_info.CloudName(i);
			String setting = sync_info.Setting(i);
			final int opcode = sync_info.Opcode(i);
			if (opcode == SyncManager.SYNC_KEEP || opcode == SyncManager.SYNC_GET_TO_LOCAL) {
				if (setting.equals("file")) {
					files += cloud_name + ":";
				} else if (false == setting.startsWith("redir:")) {
					String sss = String.format("Invalid setting: %s, %s", setting, cloud_name);
					throw new SyncException(sss, 29);
				}
				sync_info.SetOpcode(i, SyncManager.SYNC_SAVE_TO_FILE);
			}
		}

		if (files.length() < 1) {
			keep_many_files = null;
			return;
		}

		// Drops the trailing colon: cloud names a and b give "a:b:" and then "a:b".
		keep_many_files = files.substring(0, files.length() - 1);

		return;
	}

	/**
	 * Returns a temp path that the caller must delete. It prefers a local copy of the hash file
	 * and otherwise downloads and decompresses default_hash_file_url.
	 */
	protected String GetDefaultHashFileU1() throws SyncException
	{
		String tempName = DialogUtils.getTempFilePath();

		if(DialogUtils.fileExists(AppUtils.getNbkHashPath())){
			DialogUtils.copyFile(AppUtils.getNbkHashPath(), tempName);
		} else {
			SignedurlGetFileDecompresss(default_hash_file_url, tempName, false);
		}
		return tempName;
	}

	protected void ProcessSyncMark() throws SyncException
	{
		// sync_info.ExamConvertRedir gets the default hash data before any opcode is read in the
		// loop below.
		String hash_file = GetDefaultHashFileU1();
		sync_info.ExamConvertRedir(hash_file);
		DialogUtils.deleteFile(hash_file);

		// Progress starts at 10 and each row adds 80/Size in integer division. With 3 rows it
		// reports 36, 62 and 88. With more than 80 rows each step is 0, and with no rows the loop
		// and the division never run.
		int percentage = 10;
		for (int i = 0; i < sync_info.Size(); i++) {
			int opcode = sync_info.Opcode(i);

			switch (opcode) {

				case SYNC_PUT_TO_SERVER: {
					String sss = String.format("SYNC_PUT_TO_SERVER %s", sync_info.Filename(i));
				}
				break;

				case SYNC_GET_TO_LOCAL: {
					String sss = String.format("SYNC_GET_TO_LOCAL %s", sync_info.Filename(i));
				}
				break;

				case SYNC_DELETE_IN_LOCAL: {
					String sss = String.format("SYNC_DELETE_IN_LOCAL %s", sync_info.Filename(i));
				}
				break;

				case SYNC_DELETE_IN_SERVER: {
					String sss = String.format("SYNC_DELETE_IN_SERVER %s Tag SYNC_NO_SAVE_TO_FILE ", sync_info.Filename(i));
				}
				break;

				case SYNC_SERVER_REDIR: {
					String sss = String.format("SYNC_SERVER_REDIR %s Tag SYNC_SAVE_TO_FILE", sync_info.Filename(i));
				}
				break;

				case SYNC_MERGE: {
					String sss = String.format("SYNC_MERGE %s", sync_info.Filename(i));
				}
				break;

				case SYNC_KEEP: {
					String sss = String.format("Later Work %s", sync_info.Filename(i));
				}
				break;

				case SYNC_NULL: {
					String sss = String.format("SYNC_NULL %s", sync_info.Filename(i));
				}
				break;

				case SyncManager.SYNC_WAIT_LOCAL_DELETE: {
					String sss = String.format("SYNC_WAIT_LOCAL_DELETE %s", sync_info.Filename(i));
				}
				break;

				case SyncManager.SYNC_WAIT_LOCAL_UPLOAD: {
					String sss = String.format("SYNC_WAIT_LOCAL_UPLOAD %s", sync_info.Filename(i));
				}
				break;

				case SyncManager.SYNC_WAIT_SERVER_DELETE: {
					String sss = String.format("SYNC_WAIT_SERVER_DELETE %s", sync_info.Filename(i));
				}
				break;

				case SyncManager.SYNC_WAIT_SERVER_DOWNLOAD: {
					String sss = String.format("SYNC_WAIT_SERVER_DOWNLOAD %s", sync_info.Filename(i));
				}
				break;

				case SyncManager.SYNC_SAVE_TO_FILE: {
					String sss = String.format("SYNC_SAVE_TO_FILE %s", sync_info.Filename(i));
				}
				break;

				case SyncManager.SYNC_NO_SAVE_TO_FILE: {
					String sss = String.format("SYNC_NO_SAVE_TO_FILE %s", sync_info.Filename(i));
				}
				break;

				default : {
					String sss = String.format("Invalid opcode: %s", opcode);
				}
				break;
			}

			{
				percentage += 80/sync_info.Size();

				if (opcode == SyncManager.SYNC_KEEP || opcode == SyncManager.SYNC_SERVER_REDIR) {
					progressReport.reportProgress(percentage, "同步计算中");
				}
				else {
					// Shows the book's base name, except that "collect" is shown under a fixed
					// display name.
					String book_name = DialogUtils.getBaseName(sync_info.Filename(i));
					if(book_name.equals("collect")){
						book_name = "生词本";
					}
					progressReport.reportProgress(percentage, "同步 " + book_name);
				}
			}

			switch (opcode) {
				case SYNC_PUT_TO_SERVER:
					PutToServer(i);
					break;

				case SYNC_GET_TO_LOCAL:
					GetToLocal(i);
					break;

				case SYNC_DELETE_IN_LOCAL:
					DeleteLocalFile(i);
					break;

				// Only relabels the row. No server request is made here, and no local file is
				// touched.
				case SYNC_DELETE_IN_SERVER:
					sync_info.SetOpcode(i, SyncManager.SYNC_NO_SAVE_TO_FILE);
					break;

				case SYNC_SERVER_REDIR:
					sync_info.SetOpcode(i, SyncManager.SYNC_SAVE_TO_FILE);
					break;

				case SYNC_MERGE:
					ComplexSync(i);
					break;

				default :
					break;
			}
		}
		// Must follow the loop, because it relies on GetToLocal leaving rows as GET_TO_LOCAL while
		// the other actions have already set SAVE_TO_FILE.
		KeepManyFiles();

		progressReport.reportProgress(90, "同步数据结束");

		return;
	}

	/**
	 * Refuses to upload a notebook that fails TryReadAll, with code 22. After the upload it
	 * records time, MD5 and SHA-1, then sets the row to SAVE_TO_FILE with setting "file", so the
	 * saved data shows the server now holds a direct copy.
	 */
	protected void PutToServer(int _sync_idx) throws SyncException
	{
		String cloud_name = sync_info.CloudName(_sync_idx);
		String setting = sync_info.Setting(_sync_idx);
		String local_filename = notebook_dir + sync_info.Filename(_sync_idx);

		if(ToolKit.TryReadAll(local_filename) == false){
			String sss = String.format("PutToServer nbk broken: %s", DialogUtils.getFileName(local_filename));
			throw new SyncException(sss, 22);
		}
		String nbk_dir = PutNBKDir();

		// put_file
		String signedurl_put = GetPUTSignedUrlU1(cloud_name);
		SignedurlPutFileCompress(signedurl_put, local_filename);

		// get time
		int date_time = GetModifiedTime(local_filename);
		sync_info.SetModifiedTime(_sync_idx, date_time);

		sync_info.SetMd5Sum(_sync_idx, NetHashUtil.getFileMd5(local_filename));
		sync_info.SetSha1Sum(_sync_idx, NetHashUtil.getFileSha1(local_filename));
		sync_info.SetOpcode(_sync_idx, SyncManager.SYNC_SAVE_TO_FILE);
		sync_info.SetSetting(_sync_idx, "file");

		return;
	}

	/**
	 * Three-way merge. It downloads the server copy, stamps it with the recorded server time, lets
	 * ToolKit.Sync combine it with the local file, validates the result, overwrites the local file
	 * and uploads the merged result. The temp files are deleted only when every step succeeds.
	 */
	protected void ComplexSync(int _sync_idx) throws SyncException
	{
		String cloud_name = sync_info.CloudName(_sync_idx);
		String setting = sync_info.Setting(_sync_idx);
		String local_filename = notebook_dir + sync_info.Filename(_sync_idx);
		String signedurl_get = cloud_name;
		boolean is_using_redir = false;

		if (setting.equals("file")) {
			signedurl_get = GetNBKDir() + cloud_name;
		} else if (setting.startsWith("redir:")) {
			signedurl_get = setting.substring("redir:".length());
			is_using_redir = true;
		} else {
			String sss = String.format("Invalid setting: %s, %s", setting, cloud_name);
			throw new SyncException(sss, 29);
		}

		// For "file" rows the URL used comes from the GET map. For "redir:X" rows it is
		// public_redir_base followed by X.
		if (!is_using_redir) { // "file"
			signedurl_get = GetGETSignedUrlU1(cloud_name);
		} else {
			signedurl_get = public_redir_base + signedurl_get;
		}

		String temp_file = DialogUtils.getTempFilePath();
		SignedurlGetFileDecompresss(signedurl_get, temp_file, true);

		int date_time_in_compress = sync_info.ModifiedTime(_sync_idx);
		SetModifiedTimeAndOther(temp_file, date_time_in_compress);

		int date_time_in_local = GetModifiedTime(local_filename);
		String merged_file = DialogUtils.getTempFilePath();

		// A nonzero code is logged and turned into code 30 before anything local is overwritten.
		int sync_code = ToolKit.Sync(merged_file, temp_file, local_filename);

		if (0 != sync_code) {
			NetworkUtils.logCode(sync_code);
			String sss = String.format("Code %d, Fail sync in sync: %s", sync_code, DialogUtils.getFileName(local_filename));
			throw new SyncException(sss, 30);
		}

		if (ToolKit.TryReadAll(merged_file) == false) {
			String sss = String.format("ComplexSync nbk broken: %s",
					DialogUtils.getFileName(merged_file));
			throw new SyncException(sss, 22);
		}

		if (!DialogUtils.copyFile(merged_file, local_filename)) {
			throw new SyncException("Fail to copy file", 22);
		}

		// The merged file keeps the later of the two times. Example: local 500 and server 300 give
		// 500.
		int max_date_time = (date_time_in_local > date_time_in_compress) ? date_time_in_local
				: date_time_in_compress;
		SetModifiedTimeAndOther(local_filename, max_date_time);

		String nbk_dir = PutNBKDir();

		String signedurl_put = GetPUTSignedUrlU1(cloud_name);
		SignedurlPutFileCompress(signedurl_put, local_filename);

		int date_time = GetModifiedTime(local_filename);
		sync_info.SetModifiedTime(_sync_idx, date_time);
		sync_info.SetMd5Sum(_sync_idx, NetHashUtil.getFileMd5(local_filename));
		sync_info.SetSha1Sum(_sync_idx, NetHashUtil.getFileSha1(local_filename));
		sync_info.SetOpcode(_sync_idx, SyncManager.SYNC_SAVE_TO_FILE);
		sync_info.SetSetting(_sync_idx, "file");

		DialogUtils.deleteFile(temp_file);
		DialogUtils.deleteFile(merged_file);

		return;
	}

	/**
	 * Resolves the URL the same way ComplexSync does, then decompresses straight over the local
	 * notebook. It checks the result with TryReadAll and stamps it with the time recorded in
	 * sync_info.
	 */
	protected void GetToLocal(int _sync_idx) throws SyncException
	{
		String cloud_name = sync_info.CloudName(_sync_idx);
		String setting = sync_info.Setting(_sync_idx);
		String local_filename = notebook_dir + sync_info.Filename(_sync_idx);
		String signedurl_get = cloud_name;
		boolean is_using_redir = false;

		if (setting.equals("file")) {
			signedurl_get = GetNBKDir() + cloud_name;
		} else if (setting.startsWith("redir:")) {
			signedurl_get = setting.substring("redir:".length());
			is_using_redir = true;
		} else {
			String sss = String.format("Invalid setting: %s, %s", setting, cloud_name);
			throw new SyncException(sss, 29);
		}

		if (!is_using_redir) { // "file"
			signedurl_get = GetGETSignedUrlU1(cloud_name);
		} else {
			signedurl_get = public_redir_base + signedurl_get;
		}

		SignedurlGetFileDecompresss(signedurl_get, local_filename, true);

		int date_time_in_compress = sync_info.ModifiedTime(_sync_idx);
		SetModifiedTimeAndOther(local_filename, date_time_in_compress);

		if (setting.equals("file") || setting.startsWith("redir:")) {
			// attention to keep many files
		} else {
			String sss = String.format("Invalid setting: %s, %s", setting, cloud_name);
			throw new SyncException(sss, 29);
		}

		return;
	}

	/**
	 * Parses an XML answer with entity expansion off. Any stat other than "succ" throws with
	 * /ans/msg and the integer in /ans/code. Parse and XPath failures become code 22.
	 */
	protected void InterpretFailAns(String _ans) throws SyncException
	{
		try {
			InputSource source = new InputSource(new StringReader(_ans));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			Document document = factory.newDocumentBuilder().parse(source);
			XPath xpath = XPathFactory.newInstance().newXPath();

			String stat = xpath.evaluate("/ans/stat", document);
			if (!stat.equals("succ")) {
				String msg = xpath.evaluate("/ans/msg", document);
				String code = xpath.evaluate("/ans/code", document);
				throw new SyncException(msg, Integer.parseInt(code));
			}
			return;
		} catch (SAXException | ParserConfigurationException | XPathExpressionException | IOException e) {
			throw new SyncException("Fail to decipher xml", 22);
		}
	}

	/**
	 * A JSON answer whose stat is "succ" returns. Other stat values throw with the answer's msg
	 * and code. Text that is not JSON, or a missing key, raises JSONException, which is swallowed,
	 * so the answer is treated as success.
	 */
	protected void InterpretJsonAns(String _ans) throws SyncException
	{
		try {
			JSONObject answer = new JSONObject(_ans);

			String stat = answer.getString("stat");
			if (stat.equals("succ")) {
				return;
			}

			String msg = answer.getString("msg");
			String code = answer.getString("code");
			throw new SyncException(msg, Integer.parseInt(code));
		} catch (JSONException e) {
			// if not json ans, believe it
			e.printStackTrace();
		}
	}

	/**
	 * Download side uses old_tag and upload side uses current_tag, both under user_home_lang_dir.
	 */
	protected String GetNBKDir()
	{
		return user_home_lang_dir + old_tag + "/";
	}

	protected String PutNBKDir()
	{
		return user_home_lang_dir + current_tag + "/";
	}

	/**
	 * Returns false on any failure after recording the error. The session fields are assigned only
	 * after all five keys have been read, so a partial answer never leaves a mix of old and new
	 * values.
	 */
	protected boolean Login(String _server_id, String _server_token,
							String _default_note_type,
							String _reg_id,
							String _server_host)
	{
		ClearSyncInfo();

		try {
			progressReport.reportProgress(9, "同步通信");

			int local_time = (int) (System.currentTimeMillis() / 1000);
			Map<String, String> param_map = new HashMap<String, String>();
			param_map.put("cmd", "sync_login_u1");
			param_map.put("user_email", _server_id);
			param_map.put("user_passwd", FileDownloader.encode(_server_token));
			param_map.put("mkey", FileDownloader.encode(_reg_id));
			param_map.put("default_note_type", _default_note_type);
			param_map.put("local_time", String.valueOf(local_time));
			param_map.put("nbk_version", "8.0-498");
			param_map.put("il", _server_host);

			String answer = NetHashUtil.postForm(param_map, this.cookie);
			// No answer gives code 84 if the user cancelled and 23 otherwise. This path returns
			// without using error_code or error_msg.
			if (null == answer) {
				if (FileDownloader.isCancelled()) {
					NetworkUtils.setError("User Abort", 84);
				} else {
					NetworkUtils.setError("Fail to retry_talk_to_sync_server", 23);
				}
				String msg = NetworkUtils.getLastErrorMessage();
				return false;
			}

			JSONObject result = new JSONObject(answer);
			String status = result.getString("stat");

			if (!status.equals("succ")) {
				String errorCause = result.getString("msg");
				String errorCode = result.getString("code");
				throw new SyncException(errorCause, Integer.parseInt(errorCode));
			}

			String temp_home_lang_dir = result.getString("sync_home_lang_nbk_dir");
			String temp_current_tag = result.getString("current_tag");
			String temp_old_tag = result.getString("old_tag");
			String temp_default_hash_file_url = result.getString("default_hash_file_url");
			String temp_public_redir_base = result.getString("public_redir_base");

			user_home_lang_dir = temp_home_lang_dir;
			current_tag = temp_current_tag;
			old_tag = temp_old_tag;
			default_hash_file_url = temp_default_hash_file_url;
			public_redir_base = temp_public_redir_base;

			// The GET map is filled only when the tags differ (regular sync). The first-sync path
			// needs no signed GET URL, since it gets its hash data from default_hash_file_url or a
			// local copy.
			if (!temp_old_tag.equals(temp_current_tag)) {
				JSONObject json_object = result
						.getJSONObject("get_files_signed_url_map");
				Iterator<?> keys = json_object.keys();

				while (keys.hasNext()) {
					String key = (String) keys.next();
					String value = json_object.getString(key);
					get_files_signed_url_map.put(key, value);
				}
			}
			{
				JSONObject json_object = result
						.getJSONObject("put_files_signed_url_map");
				Iterator<?> keys = json_object.keys();

				while (keys.hasNext()) {
					String key = (String) keys.next();
					String value = json_object.getString(key);

					put_files_signed_url_map.put(key, value);
				}
			}

			String.format("Current %s, Old %s", temp_current_tag, temp_old_tag);
			return true;
		} catch (SyncException e) {
			error_msg = e.getMessage();
			error_code = e.getErrorCode();
			NetworkUtils.setError(error_msg, error_code);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			error_msg = String.format("Exception: %s", e.getMessage());
			error_code = 22;
			NetworkUtils.setError(error_msg, error_code);
		}

		ClearSyncInfo();
		return false;
	}

	/**
	 * Sends the finish command with the kept-file list when there is one, checks the answer,
	 * updates the recent book name and then resets the session.
	 */
	protected void Logout() throws SyncException
	{
		Map<String, String> param_map = new HashMap<String, String>();
		param_map.put("cmd", "finish_nbk_sync_u1");
		if (keep_many_files != null) {
			param_map.put("files", keep_many_files);
		}

		String answer = RetryTalkToSyncServer(param_map);
		if (null == answer) {
			throw new SyncException("Fail to retry_talk_to_sync_server", 23);
		}

		InterpretJsonAns(answer);

		// Reads sync_info rows, so it has to run before ClearSyncInfo empties them.
		UpdateRecentBookname();

		ClearSyncInfo(); // 注意要等 InterpretJsonAns 执行完毕
	}

	/**
	 * Picks the non-"collect" row with the greatest modified time. Example: times 800000000,
	 * 950000000, 950000000 select row 1, since a tie keeps the earlier row. If no row qualifies,
	 * recent_bookname keeps its previous value.
	 */
	public void UpdateRecentBookname()
	{
		int latest_time = Integer.MIN_VALUE;
		int latest_idx = -1;

		for (int idx = 0; idx < sync_info.Size(); idx++) {
			int nbk_time = sync_info.ModifiedTime(idx);
			if (nbk_time <= 900000000) // skip implausibly old times
				continue;

			String bookname = DialogUtils.getBaseName(sync_info.Filename(idx));
			if(bookname.equals("collect")){
				continue;
			}

			if (nbk_time > latest_time) { // not include ==
				latest_time = nbk_time;
				latest_idx = idx;
			}
		}

		if (latest_idx != -1) {
			int idx = latest_idx;
			recent_bookname = DialogUtils.getBaseName(sync_info.Filename(idx));
		}
	}

	public String SyncBookname()
	{
		return "";
	}

	protected void SetOpcode(int _sync_idx, int _new_opcode)
	{
		sync_info.SetOpcode(_sync_idx, _new_opcode);
	}

	/**
	 * Makes one post here. No answer gives 84 if the user cancelled and 23 otherwise, and the
	 * other two Talk methods below follow the same rule.
	 */
	protected String RetryTalkToServer(Map<String, String> _param_map, String _complete_url)
			throws SyncException
	{
		String answer = NetHashUtil.postFormToUrl(_param_map, this.cookie, _complete_url);
		if (null == answer) {
			if (FileDownloader.isCancelled()) {
				throw new SyncException("Fail to talk to server", 84);
			}
			throw new SyncException("Fail to talk to server", 23);
		}
		return answer;
	}

	protected String RetryTalkToSyncServer(Map<String, String> _param_map) throws SyncException
	{
		String answer = NetHashUtil.postForm(_param_map, this.cookie);
		if (null == answer) {
				if (FileDownloader.isCancelled()) {
					throw new SyncException("Fail to talk to server", 84);
				}
				throw new SyncException("Fail to talk to server", 23);
		}
		return answer;
	}

	protected String RetryTalkToSyncServerWithoutTimeout(Map<String, String> _param_map) throws SyncException
	{
		// Passes true to postFormWithOptions; otherwise it is identical to RetryTalkToSyncServer.
		String answer = NetHashUtil.postFormWithOptions(_param_map, this.cookie, true);
		if (null == answer)  {
			if (FileDownloader.isCancelled()) {
				throw new SyncException("Fail to talk to server", 84);
			}
			throw new SyncException("Fail to talk to server", 23);
		}
		return answer;
	}

    /**
     * A non-static inner class, so each instance is bound to a SyncManager. The code set by the
     * sync steps is translated by TranslateErrorCode.
     */
    public class SyncException extends Exception
    {
        protected int error_code;

        public SyncException(final String message, int _error_code)
        {
            super(message);
            this.error_code = _error_code;
        }

        public int getErrorCode()
        {
            return this.error_code;
        }
    }

	/**
	 * getSyncInfo must run first because SetNotebookDir dereferences sync_info.
	 */
	public SyncManager()
	{
		getSyncInfo();
		SetNotebookDir(AppUtils.getNotebookDir());
	}

	/**
	 * After this, ClearSyncInfo would create a new table through getSyncInfo, but methods that
	 * read the sync_info field directly need one to exist first.
	 */
	public void release()
	{
		sync_info.Dispose();
		sync_info = null;
	}

	/**
	 * Both read NetworkUtils' shared last error, not the error_msg and error_code fields of this
	 * object.
	 */
	public int ErrorCode(){ return NetworkUtils.getLastErrorCode();}
	public String ErrorMsg(){ return NetworkUtils.getLastErrorMessage();}

	protected String error_msg = null;
	protected int error_code = 0;

	protected int max_retry_limit = 3;

	/**
	 * Keeps the directory here and in sync_info. Local paths are built as notebook_dir followed by
	 * the row's file name, so the value needs a trailing separator unless file names carry one.
	 */
	public void SetNotebookDir(String _nbk_dir)
	{
		this.notebook_dir = _nbk_dir;
		sync_info.SetNotebookDir(notebook_dir);
	}

	/**
	 * Deletes the local notebook and marks the row NO_SAVE_TO_FILE.
	 */
	protected void DeleteLocalFile(int _sync_idx)
	{
		final String local_name = notebook_dir + sync_info.Filename(_sync_idx);
		DialogUtils.deleteFile(local_name);
		sync_info.SetOpcode(_sync_idx, SYNC_NO_SAVE_TO_FILE);
		return;
	}

	protected int Size()
	{
		return sync_info.Size();
	}

	/**
	 * A pure mapping: it swaps each WAIT code with its partner and returns every other code
	 * unchanged. The caller applies the result through DecisionSetOpcode.
	 */
	public int ToggleOpcode(int _opcode)
	{
		switch (_opcode) {
			case SYNC_WAIT_LOCAL_DELETE: return SYNC_WAIT_LOCAL_UPLOAD;
			case SYNC_WAIT_LOCAL_UPLOAD: return SYNC_WAIT_LOCAL_DELETE;
			case SYNC_WAIT_SERVER_DELETE: return SYNC_WAIT_SERVER_DOWNLOAD;
			case SYNC_WAIT_SERVER_DOWNLOAD: return SYNC_WAIT_SERVER_DELETE;
			default:
				return _opcode;
		}
	}

	public String getRecentBookname(){
		return recent_bookname;
	}

	/**
	 * Scans only the decision list, so PrepareDecisionData must have run.
	 */
	public boolean hasDeleteActions()
	{
		boolean has_action = false;
		for (int i = 0; i < DecisionSize(); ++i) {
			int opcode = DecisionOpcode(i);
			if(opcode == SYNC_WAIT_LOCAL_DELETE || opcode == SYNC_WAIT_SERVER_DELETE){
				has_action = true;
				break;
			}
		}
		return has_action;
	}

	public boolean hasOptions(int _idx)
	{
		switch (DecisionOpcode(_idx)) {
			case SYNC_WAIT_SERVER_DELETE:
			case SYNC_WAIT_SERVER_DOWNLOAD:
			case SYNC_WAIT_LOCAL_DELETE:
			case SYNC_WAIT_LOCAL_UPLOAD:
				return true;
		}
		return false;
	}

	protected String recent_bookname;

	/**
	 * Creates and initializes the table on first use and returns the existing one after that.
	 */
	SyncInfo getSyncInfo()
	{
		if (null == sync_info) {
			sync_info = new SyncInfo();
			sync_info.Initial();
		}
		return sync_info;
	}

	/**
	 * Needs a prior Login with differing tags, since the sync data is fetched through the GET map.
	 * Failures give codes 27 and 28.
	 */
	protected void RegularSyncPrepare() throws SyncException {
		String temp_filename = DialogUtils.getTempFilePath();
		String nbk_dir = GetNBKDir();

		//get watch.compress file
		String signedurl_get = GetGETSignedUrlU1(watch_filename);
		SignedurlGetFileDecompresss(signedurl_get, temp_filename, false);

		if (! sync_info.LoadSyncData(temp_filename)) {
			throw new SyncException("Fail to LoadSyncData", 27);
		}

		DialogUtils.deleteFile(temp_filename);

		// Scans AppUtils.getNotebookDir(), not the notebook_dir field. Only names ending in .cbk,
		// in any case, whose base name AppUtils knows are hashed. If listFiles returns null, the
		// loop is skipped.
		final String nbk_home = AppUtils.getNotebookDir();
		File dir = new File(nbk_home);
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename)
			{
				return filename.toLowerCase().endsWith(".cbk");
			}
		});

		for(int i = 0; files != null && i < files.length; i++)
		{
			String filename = files[i].getPath();

			String bookname = DialogUtils.getBaseName(filename);
			if(!AppUtils.isKnownBookName(bookname)){
				continue;
			}

			String md5sum = NetHashUtil.getFileMd5(filename);
			String sha1sum = NetHashUtil.getFileSha1(filename);
			sync_info.PrepareHashExam(md5sum, sha1sum, DialogUtils.getFileName(filename));

		}

		// Runs after every local file has been passed to PrepareHashExam, so the comparison sees
		// the full local set.
		if (! sync_info.ProcessFileCompare()) {
			throw new SyncException("Fail to ProcessFileCompare", 28);
		}

		return ;
	}

	/**
	 * The temp file is deleted before the load result is checked, so it is removed on both
	 * outcomes. Failures give codes 25 and 26.
	 */
	protected void InitialSyncPrepare() throws SyncException
	{
		String temp_filename = GetDefaultHashFileU1();
		boolean hash_loaded = sync_info.LoadDefaultHash(temp_filename);

		DialogUtils.deleteFile(temp_filename);

		if (!hash_loaded) {
			throw new SyncException("Fail to LoadDefaultHash", 25);
		}

		final String nbk_home = AppUtils.getNotebookDir();
		File dir = new File(nbk_home);
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename)
			{
				return filename.toLowerCase().endsWith(".cbk");
			}
		});

		for(int i = 0; files != null && i < files.length; i++)
		{
			String filename = files[i].getPath();

			String bookname = DialogUtils.getBaseName(filename);
			if(!AppUtils.isKnownBookName(bookname)){
				continue;
			}

			String md5sum = NetHashUtil.getFileMd5(filename);
			String sha1sum = NetHashUtil.getFileSha1(filename);

			if (! sync_info.AddHashInfo(md5sum, sha1sum, DialogUtils.getFileName(filename))) {
				throw new SyncException("Fail to AddHashInfo", 26);
			}
		}
	}

	/**
	 * This and InitialSyncExecute both delegate to ProcessSyncMark, so ContinueSync completes
	 * either path.
	 */
	protected void RegularSyncExecute() throws SyncException
	{
		ProcessSyncMark();
	}

	protected void InitialSyncExecute() throws SyncException
	{
		ProcessSyncMark();
	}

	/**
	 * Saves sync_info to a temp file (code 24 on failure), uploads it compressed under
	 * watch_filename through the PUT map, then logs out.
	 */
	protected void FinishSync() throws SyncException
	{
		progressReport.reportProgress(95, "同步结束");

		String temp_filename = DialogUtils.getTempFilePath();
		if (false == sync_info.SaveSyncData(temp_filename)) {
			throw new SyncException("Fail to SaveSyncData", 24);
		}

		String nbk_dir = PutNBKDir();

		// put file
		String signedurl_put = GetPUTSignedUrlU1(watch_filename);
		SignedurlPutFileCompress(signedurl_put, temp_filename);
		DialogUtils.deleteFile(temp_filename);

		Logout();
	}

	// returns 1 when finished, 2 when user decisions are needed, 0 on error
	public int StartSync()
	{
		try {
			// When auto_sync is off, the session state and the sync_info opcodes are kept on
			// return 2, so a later ContinueSync works on the same data.
			if (IsFirstSync()) {
				InitialSyncPrepare();
				if (auto_sync) {
					InitialSyncExecute();
					FinishSync();
					return 1;
				}
				else
					return 2;
			}
			else {
				RegularSyncPrepare();
				if(auto_sync) {
					RegularSyncExecute();
					FinishSync();
					return 1;
				}
				else
					return 2;
			}
		} catch (SyncException e) {
			e.printStackTrace();
			error_msg = e.getMessage();
			error_code = e.getErrorCode();
			NetworkUtils.setError(error_msg, error_code);
		} catch (Exception e) {
			e.printStackTrace();
			error_msg = String.format("Exception: %s", e.getMessage());
			error_code = 22;
			NetworkUtils.setError(error_msg, error_code);
		}
		// Reached only from the catch blocks; a successful return has already been reset by
		// Logout.
		ClearSyncInfo();
		return 0;
	}

	/**
	 * Assumes StartSync returned 2 and that the rows the user decided no longer hold WAIT codes.
	 */
	public int ContinueSync()
	{
		try {
			RegularSyncExecute();
			FinishSync();
			return 1;
		} catch (SyncException e) {
			e.printStackTrace();
			error_msg = e.getMessage();
			error_code = e.getErrorCode();
			NetworkUtils.setError(error_msg, error_code);
		} catch (Exception e) {
			e.printStackTrace();
			error_msg = String.format("Exception: %s", e.getMessage());
			error_code = 22;
			NetworkUtils.setError(error_msg, error_code);
		}
		ClearSyncInfo();
		return 0;
	}

	/**
	 * Resets the sync table, tags, URLs and URL maps. The cookie, auto_sync, the error fields and
	 * decision_list are not touched.
	 */
	public void ClearSyncInfo()
	{
		getSyncInfo().Clear();

		user_home_lang_dir = null;
		old_tag = null;
		current_tag = null;
		default_hash_file_url = null;
		public_redir_base = null;
		keep_many_files = null;
		get_files_signed_url_map.clear();
		put_files_signed_url_map.clear();
	}

	public void ClearDecisionData(){ decision_list.clear();}

	public String TranslateErrorCode()
	{
		switch (error_code) {
			case 0:
				return "No Error";
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 17:
			case 19:
			case 20:
			case 21:
				return "Server Error";
			case 7:
				return "Notebook synchronization is interupted";
			case 16:
				return "Local time is not universal";
			case 18:
				return "Incorrect username or password";
			case 22:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
				return "Local Error";
			case 23:
				return "Internet Error";
			default:
				return "Unknown Error";
		}
	}

	/**
	 * True only when both tags are set and equal, which selects the first-sync path in StartSync.
	 */
	public boolean IsFirstSync(){
		if(old_tag != null && current_tag != null && old_tag.equals(current_tag))
			return true;
		return false;
	}

	/**
	 * current_tag is set by a successful Login and cleared by ClearSyncInfo.
	 */
	public boolean IsLogin(){
		if(current_tag != null)
			return true;
		return false;
	}

    /**
     * Adds entries outside Login. ClearSyncInfo, which Login calls first, wipes them.
     */
    public void insertGetUrlMap(String cloudName, String url) {
        get_files_signed_url_map.put(cloudName, url);
    }
    public void insertPutUrlMap(String cloudName, String url) {
        put_files_signed_url_map.put(cloudName, url);
    }

    /**
     * A missing cloud name throws code 22, and GetPUTSignedUrlU1 below does the same for the PUT
     * map.
     */
    protected String GetGETSignedUrlU1(String cloudName) throws SyncException {
        String ans = get_files_signed_url_map.get(cloudName);
        if (null == ans) {
            throw new SyncException("not url for cloud_name", 22);
        }
        return ans;
    }

    protected String GetPUTSignedUrlU1(String _cloud_name) throws SyncException {
		String answer;

		answer = put_files_signed_url_map.get(_cloud_name);

		if (null == answer) {
			throw new SyncException("not url for cloud_name", 22);
		}
		return answer;
	}

	public boolean isSyncAbort() {
		return FileDownloader.isCancelled();
	}

	/**
	 * Sets FileDownloader's cancel flag. The null-answer paths read the same flag to report 84
	 * instead of 23.
	 */
	public void abortSync(){
		FileDownloader.abort();
	}

	public void reportProgress(int percentage, String msg)
	{
		progressReport.reportProgress(percentage, msg);
	}

	public void setProgressReport(ProgressReportDelegate delegate)
	{
		progressReport = delegate;
	}

	public void SetAutoSync(boolean _auto_sync){ auto_sync = _auto_sync; }

	public void SetMaxRetry(int _retry)
	{
		max_retry_limit = _retry;
	}

}

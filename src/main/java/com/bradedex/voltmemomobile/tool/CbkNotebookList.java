/*
 * Lists notebooks stored as .cbk files in the notebook directory and enriches them from a
 * compressed catalog, adding a category filter and per-page dictionary lookups to
 * NotebookListBase. scanFiles adds one entry per file to scannedEntries, then loadCatalog
 * decompresses the catalog to a temporary file, parses it with CbkParser and copies each parsed
 * entry's fields onto the scanned entry with the same path before calling finishLoading. Each
 * position-based getter reads filteredEntries when it holds anything and displayedEntries
 * otherwise. An entry's page bounds, dictionary bases and section definitions are parallel "|"
 * separated lists, and a page number selects one index used across all three.
 */
package com.bradedex.voltmemomobile.tool;

import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class CbkNotebookList extends NotebookListBase {

	/**
	 * Entries of displayedEntries whose categories contain the last filter string; empty means no
	 * filter, which is also the state when a filter matches nothing, so the full list is shown
	 * then.
	 */
	private ArrayList<NotebookEntry> filteredEntries;
	
	public CbkNotebookList() {
		super();
		cbkMode = true;
		
		filteredEntries = new ArrayList<NotebookEntry>();
	}

	/**
	 * Counts whichever list the getters read, so positions passed to them stay in range of the
	 * same list.
	 */
	@Override
	public int getCount() {
		if (filteredEntries.size() == 0) {
			return displayedEntries.size();
		}
		return filteredEntries.size();
	}
	
	@Override
	public void clearAll() {
		super.clearAll();
		
		filteredEntries.clear();
	}
	
	@Override
	public String getName(int index) {
		if (filteredEntries.size() == 0) {
			return displayedEntries.get(index).getName();
		}
		return filteredEntries.get(index).getName();
		
	}
	
	@Override
	public String getTag(int index) {
		if (filteredEntries.size() == 0) {
			return displayedEntries.get(index).getTag();
		}
		return filteredEntries.get(index).getTag();
	}
	
	@Override
	public boolean isHidden(int index) {
		// If tag is empty, item is hidden
		return (getTag(index).length() == 0);
	}
	
	public String getFileList(int index) {
		if (filteredEntries.size() == 0) {
			return displayedEntries.get(index).getFileList();
		}
		return filteredEntries.get(index).getFileList();
	}
	
	private String getSectionDefs(int index) {
		if (filteredEntries.size() == 0) {
			return displayedEntries.get(index).getSectionDefs();
		}
		return filteredEntries.get(index).getSectionDefs();
	}
	
	private String getPageBounds(int index) {
		if (filteredEntries.size() == 0) {
			return displayedEntries.get(index).getPageBounds();
		}
		return filteredEntries.get(index).getPageBounds();
	}
	
	private String getDictBases(int index) {
		if (filteredEntries.size() == 0) {
			return displayedEntries.get(index).getDictBases();
		}
		return filteredEntries.get(index).getDictBases();
	}
	
	public String getTitle(int position) {
		if (filteredEntries.size() == 0) {
			return displayedEntries.get(position).getTitle();
		}
		return filteredEntries.get(position).getTitle();
	}
	
	public String getNotes(int position) {
		if (filteredEntries.size() == 0) {
			return displayedEntries.get(position).getNotes();
		}
		return filteredEntries.get(position).getNotes();
	}
	
	/**
	 * Tags up to three entries with "Recent", choosing by the modified time of their .cbk file;
	 * only entries for which the base isHidden returns true and whose file exists take part.
	 */
	public void markRecent() {
		HashMap <Integer, Integer>mIndex = new HashMap<Integer, Integer>();
		
		
		for (int i = 0; i < displayedEntries.size(); i++) {
			if (super.isHidden(i) == false) {
				continue;
			}
			String nbName = super.getPath(i);
			
			String ccbkPath = AppUtils.getNotebookDir() + nbName + ".cbk";
			if (DialogUtils.fileExists(ccbkPath)) {
				int accessTime = DialogUtils.getModifiedTime(ccbkPath);
				// Subtracting from Integer.MAX_VALUE makes ascending key order newest first: times
				// 200 and 100 give keys MAX-200 and MAX-100, so the entry with time 200 comes
				// first; two files with the same time share a key and only the later index is
				// kept.
				mIndex.put(Integer.MAX_VALUE - accessTime, i);
			}
		}
		
		TreeMap<Integer, Integer> sorted_map = new TreeMap<Integer, Integer>(mIndex);
		Set entrySet = sorted_map.entrySet();
		Iterator iterator = entrySet.iterator();
		// Limits tagging to the three newest entries from the sorted map.
		int max = 3;
		int counter = 0;
		while(iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			Integer key = (Integer) entry.getKey();
			Integer value = (Integer) entry.getValue();
			int i = key.intValue();
			i = value;
			
			String timeTag = displayedEntries.get(i).getCategories();
			// Substring test, so an existing "Recent" anywhere in the categories prevents a second
			// one; otherwise "" becomes "Recent" and "Old" becomes "Old|Recent".
			if (!timeTag.contains("Recent")) {
				if (timeTag.length() == 0) {
					timeTag = "Recent";
				} else {
					timeTag += "|Recent";
				}
			}
			displayedEntries.get(i).setCategories(timeTag);
			
			if (++counter >= max) {
				break;
			}
		}
	}
	
	/**
	 * Rebuilds filteredEntries from displayedEntries by substring match on categories, so filter
	 * "Recent" matches "Old|Recent"; entries with empty categories are never included.
	 */
	public void applyFilter(String filterStr) {
		filteredEntries.clear();
		
		// Clearing alone is enough to show the full list again.
		if (filterStr.length() == 0) {
			return;
		}
		
		for (int i = 0; i < displayedEntries.size(); i++) {
			String tag = displayedEntries.get(i).getCategories();
			if (tag.length() <= 0) {
				continue;
			}
			if (tag.contains(filterStr)) {
				filteredEntries.add(displayedEntries.get(i));
			}
		}
	}
	
	/**
	 * Checks that the three dictionary files of the section covering pageNum exist in the
	 * dictionary directory; an entry with inconsistent section data is reported as ready.
	 */
	public boolean isDictReady(int position, int pageNum) {
		if (!isEntryValid(position)) {
			return true;
		}
		String pageBounds = getPageBounds(position);
		String[] pageBoundsArray = pageBounds.split("\\|");
		
		String dictBases = getDictBases(position);
		String[] dictBasesArray = dictBases.split("\\|");
		
		String sectionDefs = getSectionDefs(position);
		String[] sectionDefsArray = sectionDefs.split("\\|");
		
		
		int targetSectionIndex = 0;
		
		// pageNum > bound - 1 means pageNum >= bound, and the last matching index wins: bounds
		// "1|50|120" with page 75 give section 1, and a page below the first bound stays in
		// section 0. A bound that isn't an integer makes parseInt throw NumberFormatException.
		for (int i = 0; i < pageBoundsArray.length; i++) {
			int pageBound = Integer.parseInt(pageBoundsArray[i]);
			int nextPageNum = pageBound - 1;
			if (pageNum > nextPageNum) {
				targetSectionIndex = i;
			}
		}
			
		String dictBase = dictBasesArray[targetSectionIndex];
		// The same base name from DialogUtils.getBaseName yields the .vdict, .vdx and .vfo names,
		// and all three must be present.
		dictBase = DialogUtils.getBaseName(dictBase);
		String dictName = dictBase + ".vdict";
		String dictIndexName = dictBase + ".vdx";
		String dictResourceName = dictBase + ".vfo";
		
		//---------------------
		// Check dict filename 
		String dictPath = AppUtils.getDictDir() + "/" + dictName;
		if (!DialogUtils.fileExists(dictPath)) {
			return false;
		}
		
		// Check dict index filename
		String dictIndexPath = AppUtils.getDictDir() + "/" + dictIndexName;
		if (!DialogUtils.fileExists(dictIndexPath)) {
			return false;
		}
		
		// Check dict resource filename
		String dictResourcePath = AppUtils.getDictDir() + "/" + dictResourceName;
		if (!DialogUtils.fileExists(dictResourcePath)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * True when the entry lists no files; otherwise each "|" separated name is looked up under the
	 * dictionary directory and the first missing one gives false.
	 */
	public boolean areFilesPresent(int position) {
		String fileList = getFileList(position);
		if (fileList.length() == 0) {
			return true;
		}
		String[] lst = fileList.split("\\|");
		for (int i = 0; i < lst.length; i++) {
			String item = lst[i];
			String fullPath = AppUtils.getDictDir() + "/" + item;
			
			if (!DialogUtils.fileExists(fullPath)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Before the pageNum's own section is checked, every section of the entry is checked in bound
	 * order, so a missing dictionary in any section is reported first.
	 */
	public int findMissingPage(int position, int pageNum) {
		// Return -1 if page is ready
		// Return page number if page is not ready about this page
		
		if (!isEntryValid(position)) {
			return pageNum;
		}
		String pageBounds = getPageBounds(position);
		String[] pageBoundsArray = pageBounds.split("\\|");
		
		String dictBases = getDictBases(position);
		String[] dictBasesArray = dictBases.split("\\|");
		
		String sectionDefs = getSectionDefs(position);
		String[] sectionDefsArray = sectionDefs.split("\\|");
		
		
		int targetSectionIndex = 0;
		
		for (int i = 0; i < pageBoundsArray.length; i++) {
			int pageBound = Integer.parseInt(pageBoundsArray[i]);
			int nextPageNum = pageBound - 1;
			// Passing the bound itself selects that bound's section when bounds ascend; if its
			// files are missing the page just before the section start is returned, so bounds
			// "1|50" with section 1 missing give 49.
			if (!isDictReady(position, pageBound)) {
				return nextPageNum;
			}
			
			if (pageNum > nextPageNum) {
				targetSectionIndex = i;
			}
		}
			
		String dictBase = dictBasesArray[targetSectionIndex];
		dictBase = DialogUtils.getBaseName(dictBase);
		String dictName = dictBase + ".vdict";
		String dictIndexName = dictBase + ".vdx";
		String dictResourceName = dictBase + ".vfo";
		
		//---------------------
		// Check dict filename 
		String dictPath = AppUtils.getDictDir() + "/" + dictName;
		if (!DialogUtils.fileExists(dictPath)) {
			return pageNum;
		}
		
		// Check dict index filename
		String dictIndexPath = AppUtils.getDictDir() + "/" + dictIndexName;
		if (!DialogUtils.fileExists(dictIndexPath)) {
			return pageNum;
		}
		
		// Check dict resource filename
		String dictResourcePath = AppUtils.getDictDir() + "/" + dictResourceName;
		if (!DialogUtils.fileExists(dictResourcePath)) {
			return pageNum;
		}
		
		return -1;
	}
	
	/**
	 * Same section selection as isDictReady, giving 0 for an entry whose section lists are
	 * inconsistent.
	 */
	public int findSectionIndex(int position, int pageNum) {
		if (!isEntryValid(position)) {
			return 0;
		}
		String pageBounds = getPageBounds(position);
		String[] pageBoundsArray = pageBounds.split("\\|");
		
		String dictBases = getDictBases(position);
		String[] dictBasesArray = dictBases.split("\\|");
		
		String sectionDefs = getSectionDefs(position);
		String[] sectionDefsArray = sectionDefs.split("\\|");
		
		
		int targetSectionIndex = 0;
		
		for (int i = 0; i < pageBoundsArray.length; i++) {
			int pageBound = Integer.parseInt(pageBoundsArray[i]);
			int nextPageNum = pageBound - 1;
			
			if (pageNum > nextPageNum) {
				targetSectionIndex = i;
			}
		}
		
		return targetSectionIndex;
	}
	
	/**
	 * A section definition has the form key=value; "Lesson1=Greetings" gives "Greetings", a
	 * definition without "=" gives an empty string, and with several "=" only the part between the
	 * first two is returned.
	 */
	public String getSectionValue(int position, int pageNum) {
		if (!isEntryValid(position)) {
			return "Error";
		}
		String pageBounds = getPageBounds(position);
		String[] pageBoundsArray = pageBounds.split("\\|");
		
		String dictBases = getDictBases(position);
		String[] dictBasesArray = dictBases.split("\\|");
		
		String sectionDefs = getSectionDefs(position);
		String[] sectionDefsArray = sectionDefs.split("\\|");
		
		
		int targetSectionIndex = 0;
		
		for (int i = 0; i < pageBoundsArray.length; i++) {
			int pageBound = Integer.parseInt(pageBoundsArray[i]);
			int nextPageNum = pageBound - 1;
			
			if (pageNum > nextPageNum) {
				targetSectionIndex = i;
			}
		}
		
		String section = sectionDefsArray[targetSectionIndex];
		String []sectionArray = section.split("=");
		if (sectionArray.length >= 2) {
			return sectionArray[1];
		}
		else {
			return "";
		}
	}
	
	/**
	 * Returns the text before the first "="; a definition without "=" is returned whole, and one
	 * made only of "=" characters splits to an empty array and is also returned whole.
	 */
	public String getSectionKey(int position, int pageNum) {
		if (!isEntryValid(position)) {
			return "Error";
		}
		String pageBounds = getPageBounds(position);
		String[] pageBoundsArray = pageBounds.split("\\|");
		
		String dictBases = getDictBases(position);
		String[] dictBasesArray = dictBases.split("\\|");
		
		String sectionDefs = getSectionDefs(position);
		String[] sectionDefsArray = sectionDefs.split("\\|");
		
		
		int targetSectionIndex = 0;
		
		for (int i = 0; i < pageBoundsArray.length; i++) {
			int pageBound = Integer.parseInt(pageBoundsArray[i]);
			int nextPageNum = pageBound - 1;
			
			if (pageNum > nextPageNum) {
				targetSectionIndex = i;
			}
		}
		
		String section = sectionDefsArray[targetSectionIndex];
		String []sectionArray = section.split("=");
		if (sectionArray.length >= 1) {
			return sectionArray[0];
		}
		else {
			return section;
		}
	}
	

	/**
	 * Unlike the readiness checks, the selected dictionary base is used as stored, without
	 * getBaseName, and appended directly to the base path with no separator added.
	 */
	public String getDictPath(int position, int pageNum) {
		if (!isEntryValid(position)) {
			return "Error";
		}
		String pageBounds = getPageBounds(position);
		String[] pageBoundsArray = pageBounds.split("\\|");
		
		String dictBases = getDictBases(position);
		String[] dictBasesArray = dictBases.split("\\|");
		
		String sectionDefs = getSectionDefs(position);
		String[] sectionDefsArray = sectionDefs.split("\\|");
		
		
		int targetSectionIndex = 0;
		
		for (int i = 0; i < pageBoundsArray.length; i++) {
			int pageBound = Integer.parseInt(pageBoundsArray[i]);
			int nextPageNum = pageBound - 1;
			
			if (pageNum > nextPageNum) {
				targetSectionIndex = i;
			}
		}
		
		String dictBase = dictBasesArray[targetSectionIndex];
		return getBasePath(position) + dictBase;
	}
	
	public String getBasePath(int position) {
		if (filteredEntries.size() == 0) {
			return displayedEntries.get(position).getBasePath();
		}
		return filteredEntries.get(position).getBasePath();
	}
	
	/**
	 * Valid only when all three lists are non-empty and hold the same number of items, which keeps
	 * the section index chosen from page bounds in range for the other two lists.
	 */
	public boolean isEntryValid(int position) {
		String pageBounds = getPageBounds(position);
		String dictBases = getDictBases(position);
		String sectionDefs = getSectionDefs(position);
	
		if (pageBounds.length() == 0 || dictBases.length() == 0 || sectionDefs.length() == 0) {
			return false;
		}
		
		String[] pageBoundsArray = pageBounds.split("\\|");
		String[] dictBasesArray = dictBases.split("\\|");
		String[] sectionDefsArray = sectionDefs.split("\\|");
		
		// split drops trailing empty strings, so a value made only of separators such as "|||"
		// gives an empty array and fails here.
		if (pageBoundsArray.length == 0 || dictBasesArray.length == 0 || sectionDefsArray.length == 0) {
			return false;
		}
		
		if (pageBoundsArray.length != dictBasesArray.length || dictBasesArray.length != sectionDefsArray.length) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns true even when loadCatalog fails, so callers can't tell from the result whether
	 * catalog data was applied.
	 */
	public boolean scanFiles() {
		prepareScan();
		
		File nbFolder = new File(AppUtils.getNotebookDir());
		File[] entries = nbFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".cbk");
			}
		});
		
		// listFiles returns null when the directory is missing or unreadable, which the loop
		// condition turns into no entries.
		for (int i = 0; entries != null && i < entries.length; i++) {
			String fullName = entries[i].getPath();
			String nbName = DialogUtils.getBaseName(fullName);
			String steadyPath = getSteadyPath(fullName);
			
			// Only name and path are known here; the remaining fields are filled from the catalog
			// by loadCatalog.
			scannedEntries.add(new NotebookEntry(nbName, steadyPath, "", ""));
		}
			
		loadCatalog();
		return true;
	}
	
	@Override
	public String getPath(int position) {
		if (filteredEntries.size() == 0) {
			return displayedEntries.get(position).getPath();
		}
		return filteredEntries.get(position).getPath();
	}
	
	@Override
	protected boolean loadCatalog() {
		String ccbkPath = getCcbkPath();
		if (!DialogUtils.fileExists(ccbkPath)) {
			return false;
		}

		String tempPath = DialogUtils.getTempFilePath();
		// On failed decompression the temporary file is deleted here, since the finally block
		// below isn't reached yet.
		if (!ToolKit.decompress_file(ccbkPath, tempPath)) {
			DialogUtils.deleteFile(tempPath);
			return false;
		}

		boolean succ = false;
		try {
			CbkParser cbkParser = new CbkParser(tempPath);
			ArrayList<NotebookEntry> nbList = cbkParser.parse();
			
			if (nbList.size() == 0) {
				return false;
			}
			
			for (int i = 0; i < nbList.size(); i++) {
				String nbPath = nbList.get(i).getPath();
				String nbName = nbList.get(i).getName();
				String timeStr = nbList.get(i).getCategories();
				String tag = nbList.get(i).getTitle();
				String imgPath = nbList.get(i).getNotes();
				String fileList = nbList.get(i).getFileList();
				
				int correspondIndex = -1;
				boolean found = false;
				// The loop doesn't stop at a match, so with duplicate paths the last scanned entry
				// is updated; catalog entries with no scanned file are skipped.
				for (int j = 0; j < scannedEntries.size(); j++) {
					String scannedPath = scannedEntries.get(j).getPath();

					if (scannedPath.equals(nbPath)) {
						correspondIndex = j;
						found = true;
					}
				}
				
				if (found) {
					// Catalog categories, title and notes are copied along with the file list and
					// the three section lists that the page lookups rely on.
					scannedEntries.get(correspondIndex).setName(nbName);
					scannedEntries.get(correspondIndex).setCategories(timeStr);
					scannedEntries.get(correspondIndex).setTitle(tag);
					scannedEntries.get(correspondIndex).setNotes(imgPath);
					scannedEntries.get(correspondIndex).setFileList(fileList);
					scannedEntries.get(correspondIndex).setPageBounds(nbList.get(i).getPageBounds());
					scannedEntries.get(correspondIndex).setDictBases(nbList.get(i).getDictBases());
					scannedEntries.get(correspondIndex).setBasePath(nbList.get(i).getBasePath());
					scannedEntries.get(correspondIndex).setSectionDefs(nbList.get(i).getSectionDefs());
				}
			}
			
			// The method's result is whatever finishLoading returns for the catalog path.
			succ = finishLoading(ccbkPath);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			DialogUtils.deleteFile(tempPath);
		}

		return succ;
	}
	
	/**
	 * Deletes the notebook's .cbk file and drops the entry with that path from all four lists; if
	 * the file is absent, nothing changes.
	 */
	public void deleteEntry(String nbPath) {
		String ccbkPath = AppUtils.getNotebookDir() + nbPath + ".cbk";
		if (DialogUtils.fileExists(ccbkPath)) {
			DialogUtils.deleteFile(ccbkPath);
			
			ToolKit.cleanModifiedTimeEx(ccbkPath);
		} else {
			return;
		}
		
		// Only the first match is removed from each list; if this empties filteredEntries, the
		// getters switch back to the full displayed list.
		for (int i = 0; i < filteredEntries.size(); i++) {
			if (filteredEntries.get(i).getPath().equals(nbPath)) {
				filteredEntries.remove(i);
				break;
			}
		}
		
		for (int i = 0; i < scannedEntries.size(); i++) {
			if (scannedEntries.get(i).getPath().equals(nbPath)) {
				scannedEntries.remove(i);
				break;
			}
		}
		for (int i = 0; i < displayedEntries.size(); i++) {
			if (displayedEntries.get(i).getPath().equals(nbPath)) {
				displayedEntries.remove(i);
				break;
			}
		}
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).getPath().equals(nbPath)) {
				entries.remove(i);
				break;
			}
		}
	}
}

/*
 * Loads a JSON lesson catalogue from a file into memory and serves it through getters.
 * loadFromPath reads the whole file with readFile and passes the text to parseJson. parseJson
 * empties the lists, reads the top-level fields and builds the arrangement list with
 * parseLessonArrangements. It then fills one Lesson per "lesson_list" entry, including its detail,
 * intro images, try items and item names. Every key is read with a strict getter, so one missing
 * or mistyped key stops the parse and makes it return false.
 */
package com.bradedex.xz_cidao.module;

import android.text.TextUtils;

import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonListData {
	/**
	 * One sample entry from a lesson's "try_item_list", holding three strings read with the keys
	 * item_name, item_duration and item_link.
	 */
	public class TryItem {
		public String itemName;
		public String duration;
		public String link;
	}
	
	public class LessonArrangement {
		public String arrangeName;
		public ArrayList<String> arrangeLessons;
		/**
		 * Stores the given list itself rather than a copy of it.
		 */
		public LessonArrangement(String name, ArrayList<String> lessons){
			arrangeName = name;
			arrangeLessons = lessons;
		}
	}
	
	public class LessonDetail {
		public String text;
		public ArrayList<String> itemDetails;
	}
	
	public class Lesson {
		public String lessonType;
		public String lessonName;
		public String simpleInfo;
		public String location;
		public String teacherInfo;
		public String length;
		public ArrayList<String> lessonItems;
		public LessonDetail detail;
		public String imgUrl;
		public ArrayList<String> introImgs;
		public ArrayList<TryItem> tryItems;
		public String deal;
		public String goodPrice;
		/**
		 * Read with getInt, so a value that is not a number throws and ends the whole parse.
		 */
		public int goodType;
		public int goodId;
	}
	
	/**
	 * The scalar fields start as empty strings and 0, but salePhone stays null until a parse
	 * reaches "sale_contact_phone".
	 */
	private String name = "";
	private String version = "";
	private int versionCode = 0;
	private String salePhone;
	/**
	 * This list is cleared and refilled in place, so the reference returned by getLessons sees
	 * later parses. lessonArrangements is instead replaced at each parse, so an earlier reference
	 * to it keeps the old list.
	 */
	private ArrayList<Lesson> lessons = new ArrayList<Lesson>();
	private ArrayList<LessonArrangement> lessonArrangements = new ArrayList<LessonArrangement>();
	
	public LessonListData() {
		super();
	}
	
	/**
	 * Only the two lists are emptied; name, version, versionCode and salePhone keep their values
	 * until parseJson overwrites them.
	 */
	public void clear() {
		lessons.clear();
		lessonArrangements.clear();
	}
	
	// Each entry maps one arrangement name (its first key) to a list of lesson names.
	public ArrayList<LessonArrangement> parseLessonArrangements(JSONArray arrangeArray) throws JSONException {
		ArrayList<LessonArrangement> arrangements = new ArrayList<LessonArrangement>();
		for(int iA = 0; iA < arrangeArray.length(); ++iA) {
			JSONObject arrangeObj = arrangeArray.getJSONObject(iA);
			Iterator<String> arrangeIter = arrangeObj.keys();
			// Only the first key of each object is used, and later keys are ignored. Objects with
			// no keys, or whose first value is not an array, are skipped. For example,
			// {"Basics":["L1","L2"]} becomes arrangement "Basics" with lessons L1 and L2.
			if(arrangeIter.hasNext()) {
				String key = arrangeIter.next();
				Object value = arrangeObj.get(key);
				if(value instanceof JSONArray) {
					JSONArray arrangeLessonArr = (JSONArray)value;
					ArrayList<String> arrangeLessons = new ArrayList<String>();
					for(int iL = 0; iL < arrangeLessonArr.length(); ++iL) {
						arrangeLessons.add(arrangeLessonArr.getString(iL));
					}
					
					LessonArrangement arrangement = new LessonArrangement(key, arrangeLessons);
					arrangements.add(arrangement);
				}
			}
		}
		return arrangements;
	}
	
	public ArrayList<LessonArrangement> getLessonArrangements() {
		return lessonArrangements;
	}
	
	public ArrayList<Lesson> getLessons() {
		return lessons;
	}

	public String getName() {
		return name;
	}

	public String getSalePhone() {
		return salePhone;
	}
	
	public String getVersion() {
		return version;
	}

	public int getVersionCode() {
		return versionCode;
	}
	
	public boolean loadFromPath(String path) {
		String jsonStr = readFile(path);
		// readFile returns "" on any I/O error, so a missing file ends up here and returns false
		// without touching the data already loaded.
		if(TextUtils.isEmpty(jsonStr)) {
			AppUtils.logDebug("no lesson list data of json");
			return false;
		}
		
		return parseJson(jsonStr);
	}
	
	public boolean parseJson(String jsonStr) {
		// A JSONException at any point ends parsing. Lessons already added stay in the list,
		// header fields already read keep their new values, and the method returns false.
		clear();
		try {
			JSONObject obj = new JSONObject(jsonStr);
			name = obj.getString("name");
			version = obj.getString("version");
			versionCode = obj.getInt("version_code");
			salePhone = obj.getString("sale_contact_phone");
			JSONArray arrangeGroupArray = obj.getJSONArray("lesson_arrange_list");
			// Replaces the list object rather than filling the one that clear() emptied.
			lessonArrangements = parseLessonArrangements(arrangeGroupArray);
			
			JSONArray lessonArray = obj.getJSONArray("lesson_list");
			for(int idx = 0; idx < lessonArray.length(); ++idx) {
				JSONObject lessonObj = lessonArray.getJSONObject(idx);
				Lesson lesson = new Lesson();
				lesson.lessonName = lessonObj.getString("lesson_name");
				lesson.lessonType = lessonObj.getString("lesson_type");
				lesson.location = lessonObj.getString("lesson_location");
				lesson.teacherInfo = lessonObj.getString("teacher_info");
				lesson.simpleInfo = lessonObj.getString("lesson_simple_info");
				lesson.imgUrl = lessonObj.getString("lesson_img_url");
				lesson.length = lessonObj.getString("lesson_length");
				lesson.deal = lessonObj.getString("deal");
				lesson.goodPrice = lessonObj.getString("good_price");
				lesson.goodType = lessonObj.getInt("good_type");
				lesson.goodId = lessonObj.getInt("good_id");
				
				JSONObject detailObj = lessonObj.getJSONObject("lesson_detail");
				lesson.detail = new LessonDetail();
				lesson.detail.text = detailObj.getString("detail_text_content");
				lesson.detail.itemDetails = new ArrayList<String>();
				JSONArray detailItemArray = detailObj.getJSONArray("item_detail_list");
				for(int iD = 0; iD < detailItemArray.length(); ++iD) {
					String detailItem = detailItemArray.getString(iD);
					lesson.detail.itemDetails.add(detailItem);
				}
				
				lesson.introImgs = new ArrayList<String>();
				JSONArray introImgArray = lessonObj.getJSONArray("intro_img_list");
				for(int iD = 0; iD < introImgArray.length(); ++iD) {
					String introImg = introImgArray.getString(iD);
					lesson.introImgs.add(introImg);
				}
				
				lesson.tryItems = new ArrayList<TryItem>();
				JSONArray tryItemArray = lessonObj.getJSONArray("try_item_list");
				for(int iT = 0; iT < tryItemArray.length(); ++iT) {
					JSONObject itemObj = tryItemArray.getJSONObject(iT);
					TryItem tryItem = new TryItem();
					tryItem.itemName = itemObj.getString("item_name");
					tryItem.duration = itemObj.getString("item_duration");
					tryItem.link = itemObj.getString("item_link");
					lesson.tryItems.add(tryItem);
				}
				
				lesson.lessonItems = new ArrayList<String>();
				JSONArray lessonItemArray = lessonObj.getJSONArray("lesson_item_list");
				for(int idxItem = 0; idxItem < lessonItemArray.length(); ++idxItem) {
					String item = lessonItemArray.getString(idxItem);
					lesson.lessonItems.add(item);
				}
				
				lessons.add(lesson);
			}
			
			return true;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	protected String readFile(String path){
		FileInputStream stream = null;
		try {
			File file = new File(path);
			stream = new FileInputStream(file);
			
			FileChannel fc = stream.getChannel();
			// Maps the whole file read-only and decodes it with the platform default charset. The
			// mapping stays readable after the stream is closed in the finally block.
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			return Charset.defaultCharset().decode(bb).toString();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Both failure paths return "", which loadFromPath treats the same as an empty file.
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	protected String readRawResource(int resId)
	{
		// Copies the raw resource one byte at a time into memory. toString() decodes the bytes
		// with the platform default charset, and an IOException yields "".
		InputStream inStream = CiDaoApplication.getInstance().getResources().openRawResource(resId);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try{
			int byteChar = inStream.read();
			while(byteChar != -1){
			    outStream.write(byteChar);
			    byteChar = inStream.read();
			}
			inStream.close();
			return outStream.toString();
		}catch(IOException e){
	        e.printStackTrace();
	    } finally {
	    	try {
				inStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		
		return "";
	}
}

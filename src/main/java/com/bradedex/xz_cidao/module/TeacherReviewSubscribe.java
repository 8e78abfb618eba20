/*
 * Lazily created singleton that holds the review-subscription text and price data for one good id,
 * read from a bundled raw JSON resource. load scans the resource's subscribeInfo array for the
 * first entry whose good_id_review equals the argument and replaces goodId, detailInfo and
 * purchaseInfo from it. The getters hand out that data only for the id last loaded, so callers
 * must run load before reading.
 */
package com.bradedex.xz_cidao.module;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherReviewSubscribe {
	/**
	 * Stays 0 until load finds a match, and keeps the previous id when a later load finds none.
	 */
	int goodId;
	DetailInfo detailInfo;
	PurchaseInfo purchaseInfo;
	
	public class PurchaseInfo{
		public String purchaseClass;
		public int originalPrice;
		public int currentPrice;
		public String bookName;
		
		public PurchaseInfo(String purchaseClass, int originalPrice,
				int currentPrice, String bookName) {
			super();
			this.purchaseClass = purchaseClass;
			this.originalPrice = originalPrice;
			this.currentPrice = currentPrice;
			this.bookName = bookName;
		}
		
	}
	
	public class DetailInfo{
		public String title;
		public String subTitle;
		public String detail;
		public String notice;
		
		public DetailInfo(String title, String subTitle, String detail,
				String notice) {
			super();
			this.title = title;
			this.subTitle = subTitle;
			this.detail = detail;
			this.notice = notice;
		}
	}
	
	static TeacherReviewSubscribe instance;

	static public TeacherReviewSubscribe getInstance() {
		if (instance == null) {
			instance = new TeacherReviewSubscribe();
		}
		return instance;
	}
	
	public PurchaseInfo getPurchaseInfo(int goodId){
		if(goodId == this.goodId)
			return purchaseInfo;
		return null;
	}
	
	public DetailInfo getDetailInfo(int goodId){
		if(goodId == this.goodId)
			return detailInfo;
		return null;
	}
	
	public int getGoodId(){
		return this.goodId;
	}
	
	/**
	 * Needs a successful load first, since purchaseInfo is null before that.
	 */
	public int getCurrentPrice(){
		return this.purchaseInfo.currentPrice;
	}
		
	
	public void load(int goodId){
		String infoString = AppUtils.readRawResource(R.raw.teacher_review_subscribe_detailinfo);
		// An empty resource leaves all state as it was.
		if(infoString.length() == 0){
			return;
		}
		try{
			JSONObject root = new JSONObject(infoString);
			JSONArray subscribeList = root.getJSONArray("subscribeInfo");
			for(int i = 0; i < subscribeList.length(); i++){
				JSONObject subscribeItem = (JSONObject)subscribeList.get(i);
				if(subscribeItem.getInt("good_id_review") == goodId){
					// goodId is set before the text fields are read, so a JSON error later in this
					// entry can leave goodId changed while detailInfo and purchaseInfo still hold
					// their earlier values.
					this.goodId = goodId;
					String title = subscribeItem.getString("title");
					String subTitle = subscribeItem.getString("subTitle");
					String detailInfo = subscribeItem.getString("detailInfo");
					String notice = subscribeItem.getString("notice");
					this.detailInfo = new DetailInfo(title, subTitle, detailInfo, notice);
					JSONObject purchaseJson = subscribeItem.getJSONObject("purchaseInfo");
					int originalPrice = purchaseJson.getInt("originalPrice");
					int currentPrice = purchaseJson.getInt("currentPrice");
					String purchaseClass = purchaseJson.getString("purchaseClass");
					String bookName = purchaseJson.getString("bookName");
					this.purchaseInfo = new PurchaseInfo(purchaseClass, originalPrice, currentPrice, bookName);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

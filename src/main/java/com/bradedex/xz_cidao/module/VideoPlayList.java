/*
 * Bundles an ordered list of VideoItem entries with a name and the index of the entry to play. The
 * items are parcelled through VideoItem.CREATOR, so the whole list can move between Android
 * components as one object.
 */
package com.bradedex.xz_cidao.module;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VideoPlayList implements Parcelable {
	private String name;
	private int playIndex;
	private ArrayList<VideoItem> items;
	
	/**
	 * items stays null until setItems or another constructor supplies a list.
	 */
	public VideoPlayList(){
		name = "视频列表";
		playIndex = 0;
	}			
	
	public ArrayList<VideoItem> getItems() {
		return items;
	}
	
	public String getName() {
		return name;
	}
	
	public int getPlayIndex() {
		return playIndex;
	}
	
	public void setItems(ArrayList<VideoItem> items) {
		this.items = items;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Nothing here or in the constructors checks the index against the size of items.
	 */
	public void setPlayIndex(int index) {
		this.playIndex = index;
	}
	public VideoPlayList(String name, ArrayList<VideoItem> list) {
		this.name = name;
		this.playIndex = 0;
		this.items = list;
	}
	
	public VideoPlayList(String name, int idx, ArrayList<VideoItem> list) {
		this.name = name;
		this.playIndex = idx;
		this.items = list;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(playIndex);	
		// Each element is written by VideoItem's own writeToParcel, so the reader must use
		// VideoItem.CREATOR to match.
		dest.writeTypedList(items);
	}
	
    public static final Parcelable.Creator<VideoPlayList> CREATOR = new Parcelable.Creator<VideoPlayList>() {
        @Override
        public VideoPlayList createFromParcel(Parcel in) {
        	String name = in.readString();
        	int index = in.readInt();
        	// A fresh list is filled and handed to the three-argument constructor, so items is
        	// never null after unparcelling, even when the sender's was.
        	ArrayList<VideoItem> list = new ArrayList<VideoItem>();
            in.readTypedList(list, VideoItem.CREATOR);
            VideoPlayList playlist = new VideoPlayList(name, index, list);
            return playlist;
        }
 
        @Override
        public VideoPlayList[] newArray(int size) {
            return new VideoPlayList[size];
        }
    };	
}

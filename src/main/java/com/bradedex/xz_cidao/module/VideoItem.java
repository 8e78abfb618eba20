/*
 * Describes one video entry with a title, duration, file path and thumbnail. Its four fields are
 * parcelled so it can travel inside a VideoPlayList or between Android components.
 */
package com.bradedex.xz_cidao.module;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoItem implements Parcelable {
	private String title;
	private int duration;
	private String path;
	private String thumbnail;
			
	public VideoItem() {}
	/**
	 * Path and thumbnail stay null here; only their setters fill them.
	 */
	public VideoItem(String title, int dur) {
		this.title = title;
		this.duration = dur;
	}
	
	public String getPath() {
		return path;
	}

	public int getDuration() {
		return duration;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getThumbnail() {
		return thumbnail;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setDuration(int dur) {
		this.duration = dur;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes title, duration, thumbnail, then path. Thumbnail comes before path, and
	 * createFromParcel must keep that same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeInt(duration);
		dest.writeString(thumbnail);
		dest.writeString(path);
	}
	
    public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
        	VideoItem item = new VideoItem();
        	// fields are read back in the order writeToParcel wrote them
        	item.setTitle(in.readString());
        	item.setDuration(in.readInt());
        	item.setThumbnail(in.readString());
        	item.setPath(in.readString());
            return item;
        }
 
        @Override
        public VideoItem[] newArray(int size) {
        	return new VideoItem[size];
        }
    };	
}

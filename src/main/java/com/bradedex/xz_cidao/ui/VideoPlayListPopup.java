/*
 * Shows a list of videos in a popup window anchored at the bottom right of a view, built either
 * from a given playlist or from a chapter in CourseBookHolder. Each constructor registers the
 * object on the default EventBus, and destroy unregisters it, so the two calls must be paired.
 * Tapping a row only posts a VideoSelectedEvent; the highlighted row moves when a
 * ListPositionEvent arrives. Touches on the list post TouchStateEvent and closing the window posts
 * PopupDismissedEvent, so other parts follow the popup through events.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.Chapter;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.tool.AppUtils;
import analytics.CourseBookHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents.AdapterRefreshEvent;
import events.AppEvents.ListPositionEvent;
import events.AppEvents.PopupDismissedEvent;
import events.AppEvents.TouchStateEvent;
import events.AppEvents.VideoSelectedEvent;

import java.util.ArrayList;

public class VideoPlayListPopup implements View.OnTouchListener {

	private Context context;
	private View anchorView;

	private PopupWindow popupWindow;
	private ListView listView;
	private PlayListAdapter adapter;
	private VideoPlayList playList;
	private TextView titleView;

	public VideoPlayListPopup(Context contex, View anchor, VideoPlayList list) {
		this.context = contex;
		this.anchorView = anchor;
		this.playList = list;
		EventBus.getDefault().register(this);
	}

	public VideoPlayListPopup(Context contex, View anchor, int chapterIdx, int lessonIdx) {
		this.context = contex;
		this.anchorView = anchor;
		this.playList = buildPlayList(chapterIdx, lessonIdx);
		EventBus.getDefault().register(this);
	}

	/**
	 * Out-of-range positions are ignored, e.g. with three items position 3 leaves the play index
	 * as it was.
	 */
	private void playAt(int index) {
		if (index >= 0 && index < playList.getItems().size()) {
			playList.setPlayIndex(index);
		}
	}

	/**
	 * The name is "title：name" with a full-width colon when the chapter has a non-empty goodName,
	 * otherwise just goodTitle. lessonIdx is stored without a range check, and each item takes its
	 * title from the entry's name and its path from its note.
	 */
	private VideoPlayList buildPlayList(int chapterIdx, int lessonIdx) {
		VideoPlayList list = new VideoPlayList();
		Chapter chapter = CourseBookHolder.getInstance().getVideoGood(chapterIdx);
		if(!TextUtils.isEmpty(chapter.goodName)) {
			list.setName(String.format("%s：%s",chapter.goodTitle, chapter.goodName));
		}else {
			list.setName(chapter.goodTitle);
		}
		list.setPlayIndex(lessonIdx);

		ArrayList<VideoItem> items = new ArrayList<VideoItem>();
		list.setItems(items);

		for (int i=0; i<chapter.items.size(); ++i) {
			VideoItem item = new VideoItem();
			item.setTitle(chapter.items.get(i).name);
			item.setPath(chapter.items.get(i).note);
			items.add(item);
		}

		return list;
	}

	/**
	 * Does not change the play index; the highlight waits for a ListPositionEvent.
	 */
	private void postVideoSelected(int index) {
		EventBus.getDefault().post(new VideoSelectedEvent(index));
	}

	private void updateTitle() {
		String title = playList.getName();
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
		else {
			titleView.setText("视频列表");
		}
	}

	/**
	 * Works as a toggle: a call while showing closes the popup instead. When createPopup finds no
	 * items it leaves popupWindow null, so nothing is shown; otherwise the list scrolls to the
	 * play index before each showing.
	 */
	public void show() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return;
		}

		if (popupWindow == null) {
			createPopup();
		}
		if (popupWindow == null) {
			return;
		}
		if (listView != null
				&& playList != null) {
			int playIndex = playList.getPlayIndex();
			listView.setSelection(playIndex);
		}
		// 显示在右下
		popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.RIGHT, 0, anchorView.getHeight());
	}

	/**
	 * popupWindow is cleared so a later show builds a new window.
	 */
	public void destroy() {
		dismissPopup();
		popupWindow = null;
		EventBus.getDefault().unregister(this);
	}

	public void dismissPopup() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * The title and list views are looked up before the item check, so they exist even when the
	 * window is not built. The window height is the screen height minus the anchor height, e.g.
	 * 1920 - 120 = 1800, and the context must be an Activity for that cast.
	 */
	public void createPopup() {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		
		View rootView = layoutInflater.inflate(R.layout.popup_video_list_fullscreen, null, false);
		titleView = (TextView)rootView.findViewById(R.id.videoTotalTitle_TextView);
		listView = (ListView)rootView.findViewById(R.id.popup_videoLearnList);

		if (playList == null || playList.getItems() == null || playList.getItems().size() <= 0) {
			return;
		}

		adapter = new PlayListAdapter(playList);
		listView.setAdapter(adapter);
		listView.setOnTouchListener(this);
		
		int height = (int)(AppUtils.getScreenHeight((Activity)context)) - anchorView.getHeight();
		
		// The last argument leaves the window unfocusable.
		popupWindow = new PopupWindow(rootView,  ViewGroup.LayoutParams.WRAP_CONTENT, height, false);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				EventBus.getDefault().post(new PopupDismissedEvent());
			}
		});
		
		updateTitle();
	}
	
	
	class PlayListAdapter extends BaseAdapter {

		private VideoPlayList playList;
		public PlayListAdapter(VideoPlayList playList) {
			this.playList = playList;
		}
		
		@Override
		public int getCount() {
			return playList.getItems().size();
		}

		@Override
		public Object getItem(int arg0) {
			return playList.getItems().get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row position doubles as its id.
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			PlayListItemViewHolder holder = null;
			View rowView = convertView;
			// Recycled rows reuse the holder stored in their tag instead of looking up the text
			// views again.
			if (rowView == null) {
				holder = new PlayListItemViewHolder();
				rowView = LayoutInflater.from(context).inflate(R.layout.li_video_list_fullscreen, null, false);
				holder.titleText = (TextView)rowView.findViewById(R.id.videoName);
				holder.timeText = (TextView)rowView.findViewById(R.id.videoTime);
				rowView.setTag(holder);
			}
			else {
				holder = (PlayListItemViewHolder) rowView.getTag();
			}
			
			VideoItem video = playList.getItems().get(position);
			holder.titleText.setText(video.getTitle());
			// The second line shows the item's path, which is the chapter entry's note when the
			// list came from buildPlayList.
			holder.timeText.setText(video.getPath());
			
			// Both branches set colors because a recycled row may still carry the highlight from
			// its last position.
			if (position == playList.getPlayIndex()) {
				holder.titleText.setTextColor(context.getResources().getColor(R.color.zz_main_color));
				holder.timeText.setTextColor(context.getResources().getColor(R.color.zz_main_color));
			}
			else {
				holder.titleText.setTextColor(context.getResources().getColor(R.color.white));
				holder.timeText.setTextColor(context.getResources().getColor(R.color.white));
			}
			
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					postVideoSelected(position);
				}
			});
			return rowView;
		}
	}

	class PlayListItemViewHolder {
		TextView titleText;
		TextView timeText;
	}

	public boolean isShowing() {
		return popupWindow != null && popupWindow.isShowing();
	}

	/**
	 * EventBus calls this on the posting thread; the refresh redraws the rows so the highlight
	 * follows the new index.
	 */
	public void onEvent(ListPositionEvent event) {
		playAt(event.position);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			EventBus.getDefault().post(new TouchStateEvent(true));
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			EventBus.getDefault().post(new TouchStateEvent(false));
			break;

		default:
			break;
		}
		// Returning false leaves the event to the list, so scrolling and row taps still work.
		return false;
	}

	/**
	 * Ignored until createPopup has built the adapter.
	 */
	public void onEvent(AdapterRefreshEvent event) {
		if (adapter == null) {
			return;
		}
		adapter.notifyDataSetChanged();
	}
}

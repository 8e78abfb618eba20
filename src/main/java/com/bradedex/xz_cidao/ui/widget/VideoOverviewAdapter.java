/*
 * Lists every lesson of the shared course catalog in one flat ListView under sticky chapter
 * headers; the catalog maps each flat position to a chapter index and a lesson index. getView
 * decides whether a lesson is accessible, locked or shown with a download icon. It draws on the
 * chapter's tryType, on whether the sync manager holds the chapter id, and on the lesson's enabled
 * flag. Lessons whose resolution map contains the id given at construction are drawn in the
 * highlight color. Header arrows follow a per-chapter flag in expandedStates, which
 * resetExpandedStates must create before any header is drawn or any section is queried or toggled.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.Chapter;
import com.bradedex.xz_cidao.module.CourseBook;
import com.bradedex.xz_cidao.tool.AppUtils;

import analytics.CourseBookHolder;
import analytics.SyncManagerHolder;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class VideoOverviewAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {
	private CourseBook catalog;
	private LayoutInflater inflater;
    private Context context;
	/**
	 * Created only by resetExpandedStates and null until then. Keys that were never stored read as
	 * false.
	 */
	private SparseBooleanArray expandedStates;

	/**
	 * Compared against the values of each lesson's resolutionMap to choose the highlight color.
	 */
	private int highlightedId;

	public VideoOverviewAdapter(Context context, int highlightId)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		loadCatalog();
		highlightedId = highlightId;
		
		
	}
	
	private boolean loadCatalog(){
	    catalog = CourseBookHolder.getInstance();
	    return true;
	}

	@Override
	public long getHeaderId(int position) {
		// Uses the chapter index of a flat position as the header id, so all lessons of a chapter
		// share one header.
		return catalog.getGoodIndexForItem(position);
	}
	
	public int getSectionIndex(int position) {
		return catalog.getItemOffset(position);
	}
	
	 public String getLessonTitle(int chapterIndex, int lessonIndex){
	     Chapter chapter = catalog.getVideoGood(chapterIndex);
	     // Returns an empty string for a lesson index past the end of the chapter's lesson list.
	     if (lessonIndex >= chapter.items.size()){
	         return "";
	     }
	     return chapter.items.get(lessonIndex).name;
	     
	 }

	@Override
	public View getHeaderView(int section, View convertView,
			ViewGroup parent) {
		
		SectionHeaderHolder holder;
		View view;
		
		if (convertView == null){
			holder = new SectionHeaderHolder();
			view = inflater.inflate(R.layout.li_video_overview_header, parent, false);
			holder.titleView = (TextView) view.findViewById(R.id.titleTextView);
			holder.arrowView = (ImageView) view.findViewById(R.id.arrow_IV);
			view.setTag(holder);
		}else{
			holder = (SectionHeaderHolder)convertView.getTag();
			view = convertView;
		}
		
		// The first argument is a flat item position, and getHeaderId turns it into the chapter
		// index used for both the arrow and the title. A down arrow means the chapter is expanded.
		if(expandedStates.get((int) getHeaderId(section))){
			holder.arrowView.setImageResource(R.drawable.ic_arrow_down);
		}else {
			holder.arrowView.setImageResource(R.drawable.ic_arrow_up);
		}

		holder.titleView.setText(getSectionTitle((int) getHeaderId(section)));
		return view;
	}

	class SectionHeaderHolder {
		TextView titleView;
		ImageView arrowView;
	}
	
	public int getSectionCount() {
		return catalog.getVideoGoodCount();
	}
	
	public void resetExpandedStates()
	{
		//默认都不展开
		expandedStates = new SparseBooleanArray();
		// Stores one false entry per chapter, collapsing every section.
		for (int i = 0; i < catalog.getVideoGoodCount(); i++){
			expandedStates.put(i, false);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return catalog.getTotalItemCount();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		VideoItemHolder holder;
		View view;
		
		if (convertView == null){
			holder = new VideoItemHolder();
			view = inflater.inflate(R.layout.li_video_overview_item, parent, false);
			holder.nameView = (TextView) view.findViewById(R.id.videoNameTextView);
			holder.timeView = (TextView) view.findViewById(R.id.videoTimeTextView);
			holder.bottomLine = view.findViewById(R.id.bottomLine);
			holder.leftLine = view.findViewById(R.id.leftLine);
			holder.headerNextLine = view.findViewById(R.id.headerNextLine);
			holder.cloudDownloadView = (ImageView)view.findViewById(R.id.cloudDownloadImageView);
			holder.lockView = (ImageView)view.findViewById(R.id.videoLockImageView);
			view.setTag(holder);
		}else{
			view = convertView;
			holder = (VideoItemHolder) view.getTag();
		}
		
		int chapterIndex = catalog.getGoodIndexForItem(position);
		int lessonIndex = catalog.getItemIndexInGood(position);
		Chapter chapter = catalog.getVideoGood(chapterIndex);
		int chapterId = chapter.goodId;
		int chapterVideoFlag = chapter.tryType;
		boolean first = lessonIndex == 0;
		boolean last = lessonIndex == chapter.items.size() - 1;
		// middle is the lesson at half the list length, rounded down, so index 2 for both 4 and 5
		// lessons.
		boolean middle = lessonIndex == chapter.items.size() / 2;
		boolean videoAccessible = AppUtils.isAccessAllowed(chapterIndex, lessonIndex, 
				        SyncManagerHolder.getInstance().hasGoodId(chapterId), chapterVideoFlag);
		// The first lesson always counts as locally available, so it never shows the download
		// icon.
		boolean localVideoAvailable =chapter.items.get(lessonIndex).enabled || first;
		boolean showCloud = !localVideoAvailable && !videoAccessible;
		
		// 左侧时间轴
		if (first) {
			holder.leftLine.setVisibility(View.INVISIBLE);
		} else {
			if (!videoAccessible) {
				holder.leftLine.setVisibility(View.VISIBLE);
			} else {
				holder.leftLine.setVisibility(View.INVISIBLE);
			}
		}
		
		
		//锁的位置（中间一项）
		if (!videoAccessible && middle && !first) {	
			holder.lockView.setVisibility(View.VISIBLE);
		} else {
			holder.lockView.setVisibility(View.INVISIBLE);
		}

		// Each branch sets both views because the row view may be recycled from a lesson in the
		// other state.
		if (showCloud){
            holder.cloudDownloadView.setVisibility(View.VISIBLE);
            holder.timeView.setVisibility(View.INVISIBLE);
		}else{
            holder.cloudDownloadView.setVisibility(View.INVISIBLE);
            holder.timeView.setVisibility(View.VISIBLE);
		}
		
		
		// 最后一项的分割线
		if (last) {
			holder.bottomLine.setVisibility(View.INVISIBLE);
			holder.headerNextLine.setVisibility(View.VISIBLE);
		} else {
			holder.bottomLine.setVisibility(View.VISIBLE);
			holder.headerNextLine.setVisibility(View.INVISIBLE);
		}
		
		// 时间和标题的文件内容
		holder.timeView.setText(chapter.items.get(lessonIndex).duration);
		holder.nameView.setText(chapter.items.get(lessonIndex).name);
		
		// highlightedId is boxed to Integer for this contains check against the map's values.
		if (chapter.items.get(lessonIndex).resolutionMap.values().contains(highlightedId)){
			holder.nameView.setTextColor(context.getResources().getColor(R.color.zz_main_color));
			holder.timeView.setTextColor(context.getResources().getColor(R.color.zz_main_color));
		} else {
			holder.nameView.setTextColor(context.getResources().getColor(R.color.video_list_text_color));
			holder.timeView.setTextColor(context.getResources().getColor(R.color.video_list_text_color));
		}
		
		return view;
	}

	class VideoItemHolder {
		TextView nameView;
		TextView timeView;
		View bottomLine;
		View leftLine;
		View headerNextLine;
		ImageView cloudDownloadView;
		ImageView lockView;
	}
	
	public boolean isSectionExpanded(int section){
		return expandedStates.get(section);
	}
	public void toggleSection(long section){
		// Flips the stored flag; a chapter with no entry reads as false and becomes true.
		expandedStates.put((int)section, !(expandedStates.get((int)section)));
	}
	 public String getSectionTitle(int sectionIndex){
	     Chapter chapter = catalog.getVideoGood(sectionIndex);
	     // Joins title and name with a full-width colon when the name is non-empty, and otherwise
	     // returns the title alone.
	     if (!TextUtils.isEmpty(chapter.goodName)){
	            return String.format("%s：%s", chapter.goodTitle, chapter.goodName);
	     }
	     return chapter.goodTitle;
	 }

}

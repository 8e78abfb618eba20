/*
 * Builds a flat RecyclerView list for a kana chart read from a raw JSON resource. The chart has
 * four groups of chart rows, and each chart row is expanded into one to three stacked list items
 * (hiragana, katakana, romaji), chosen by three boolean flags. Positions are computed
 * arithmetically from the group sizes and getColumnCount(), with three column-title items inserted
 * among them. rebuildItems caches the view type and chart row for every position so that
 * getItemViewType and onBindViewHolder can look them up, while getHeaderId sorts positions into
 * four sticky header groups. Tapping a kana cell posts its text and romaji on the default
 * EventBus.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import events.AppEvents;

public class FiftyYinAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter{

	private Context context;
	/**
	 * Each list holds the rows of one group in JSON order. All four lists must be non-null before
	 * getItemCount or any section-start helper runs, because they read every size.
	 */
	private ArrayList<ChartRow> qingyinRows;
	private ArrayList<ChartRow> zhuoyinRows;
	private ArrayList<ChartRow> banzhuoyinRows;
	private ArrayList<ChartRow> aoyinRows;
	/**
	 * Holds one ChartItem per adapter position. Its length must equal getItemCount, since
	 * getItemViewType and onBindViewHolder index into it by position.
	 */
	private ArrayList<ChartItem> items;
	/**
	 * Each flag switches on one kind of item per chart row: qingyinEnabled the hiragana item
	 * (VIEWTYPE_ROW_NORMAL), zhuoyinEnabled the katakana item (VIEWTYPE_ROW_ALTERNATING) and
	 * banzhuoyinEnabled the romaji item (VIEWTYPE_ROW_ROMAJI). getColumnCount counts the flags
	 * that are set.
	 */
	private boolean qingyinEnabled = true;
	private boolean zhuoyinEnabled = true;
	private boolean banzhuoyinEnabled = true;
	/**
	 * rowName may hold two parts separated by a newline, which the hiragana and katakana items
	 * show separately. kanas needs at least three entries, and at most the first five are shown.
	 */
	public static class ChartRow
	{
		public String rowName;
		public ArrayList<Kana> kanas;
	}
	
	/**
	 * type is a VIEWTYPE_ constant or the -1 that getColumnType can return. row stays null for
	 * column-title items.
	 */
	private static class ChartItem
	{
		public int type;
		public ChartRow row;
	}
	
	public static class Kana
	{
		public String hiragana;
		public String katakana;
		public String romaji;
	}
	
	/**
	 * Order matters: loadChartData must fill all four row lists before rebuildItems, which sizes
	 * the cache from getItemCount.
	 */
	public FiftyYinAdapter(Context c)
	{
		super();
		context = c;
		loadChartData();
		rebuildItems();
	}

	private int getQingyinSectionStart()
	{
		return 1;
	}
	
	/**
	 * Position 0 is a column title, qingyin fills the next size×columns positions, and one more
	 * title follows, so zhuoyin starts two positions past the qingyin block.
	 */
	private int getZhuoyinSectionStart()
	{
		return qingyinRows.size() * getColumnCount() + 2;
	}
	
	/**
	 * No title precedes banzhuoyin, so it follows zhuoyin directly and keeps the same +2 offset.
	 */
	private int getBanzhuoyinSectionStart()
	{
		return (qingyinRows.size() + zhuoyinRows.size()) * getColumnCount() + 2;
	}

	/**
	 * The +3 counts all three titles, and the title before aoyin sits at this value minus one.
	 * Example with 3 columns and 2, 1 and 1 rows in the first three groups: zhuoyin starts at 8,
	 * banzhuoyin at 11 and aoyin at 15, with titles at 0, 7 and 14.
	 */
	private int getAoyinSectionStart()
	{
		return (qingyinRows.size() + zhuoyinRows.size() + banzhuoyinRows.size()) * getColumnCount() + 3;
	}
	
	/**
	 * Maps one position to its cached item by comparing it against the section starts in order.
	 * Positions that fall inside a group become a data item, and the three boundary positions
	 * become column titles.
	 */
	private ChartItem createChartItem(int position)
	{
		ChartItem item = new ChartItem();
		//清音部分
		if (position < getQingyinSectionStart()){
			item.type = VIEWTYPE_COLUMN_TITLE;
			return item;
		}else if (position < getZhuoyinSectionStart() - 1){
			// Integer division picks the chart row and the remainder picks which of its items this
			// is. With 3 columns, position 5 gives row (5-1)/3 = 1 and item (5-1)%3 = 1, which is
			// the katakana item.
			ChartRow row = qingyinRows.get((position - getQingyinSectionStart()) / getColumnCount());
			item.type = getColumnType((position - getQingyinSectionStart()) % getColumnCount());
			item.row = row;
			return  item;
		}else if (position == getZhuoyinSectionStart() - 1){
			item.type = VIEWTYPE_COLUMN_TITLE;
			return item;
		//浊音部分
		}else if (position < getBanzhuoyinSectionStart()){
			ChartRow row = zhuoyinRows.get((position - getZhuoyinSectionStart()) / getColumnCount());
			item.type = getColumnType((position - getZhuoyinSectionStart()) % getColumnCount());
			item.row = row;
			return item;
		//半浊音部分	
		}else if (position < getAoyinSectionStart() - 1){
			ChartRow row = banzhuoyinRows.get((position - getBanzhuoyinSectionStart()) / getColumnCount());
			item.type = getColumnType((position - getBanzhuoyinSectionStart()) % getColumnCount());
			item.row = row;
			return item;
		}else if (position == getAoyinSectionStart() - 1){
			item.type = VIEWTYPE_COLUMN_TITLE;
			return item;
		//拗音部分
		}else {
			ChartRow row = aoyinRows.get((position - getAoyinSectionStart()) / getColumnCount());
			item.type = getColumnType((position - getAoyinSectionStart()) % getColumnCount());
			item.row = row;
			return item;
		}
	}
	
	/**
	 * Parses all four groups the same way. Each row object needs rowName and kanas, and each kana
	 * object needs hiragana, katakana and romaji, or the JSON getters throw.
	 */
	private void loadChartData()
	{
		String jsonString = AppUtils.readRawResource(R.raw.fifty_yin_data);
		try {
			JSONObject rootObject = new JSONObject(jsonString);
			JSONArray qingyinArray = rootObject.getJSONArray(JSON_KEY_QINGYIN);
			JSONArray zhuoyinArray = rootObject.getJSONArray(JSON_KEY_ZHUOYIN);
			JSONArray banzhuoyinArray = rootObject.getJSONArray(JSON_KEY_BANZHUOYIN);
			JSONArray aoyinArray = rootObject.getJSONArray(JSON_KEY_AOYIN);
			qingyinRows = new ArrayList<ChartRow>();
			for (int i = 0; i < qingyinArray.length(); ++i){
				JSONObject rowObject = qingyinArray.getJSONObject(i);
				ChartRow row = new ChartRow();
				row.rowName = rowObject.getString(JSON_KEY_ROWNAME);
				row.kanas = new ArrayList<Kana>();
				JSONArray kanasArray = rowObject.getJSONArray(JSON_KEY_KANAS);
				for(int j = 0; j < kanasArray.length(); ++j){
					JSONObject kanaObject = kanasArray.getJSONObject(j);
					Kana kana = new Kana();
					kana.hiragana = kanaObject.getString(JSON_KEY_HIRAGANA);
					kana.katakana = kanaObject.getString(JSON_KEY_KATAKANA);
					kana.romaji = kanaObject.getString(JSON_KEY_ROMAJI);
					row.kanas.add(kana);
				}
				qingyinRows.add(row);
			}
			
			zhuoyinRows = new ArrayList<ChartRow>();
			for (int i = 0; i < zhuoyinArray.length(); ++i){
				JSONObject rowObject = zhuoyinArray.getJSONObject(i);
				ChartRow row = new ChartRow();
				row.rowName = rowObject.getString(JSON_KEY_ROWNAME);
				row.kanas = new ArrayList<Kana>();
				JSONArray kanasArray = rowObject.getJSONArray(JSON_KEY_KANAS);
				for(int j = 0; j < kanasArray.length(); ++j){
					JSONObject kanaObject = kanasArray.getJSONObject(j);
					Kana kana = new Kana();
					kana.hiragana = kanaObject.getString(JSON_KEY_HIRAGANA);
					kana.katakana = kanaObject.getString(JSON_KEY_KATAKANA);
					kana.romaji = kanaObject.getString(JSON_KEY_ROMAJI);
					row.kanas.add(kana);
				}
				zhuoyinRows.add(row);
			}
			
			banzhuoyinRows = new ArrayList<ChartRow>();
			for (int i = 0; i < banzhuoyinArray.length(); ++i){
				JSONObject rowObject = banzhuoyinArray.getJSONObject(i);
				ChartRow row = new ChartRow();
				row.rowName = rowObject.getString(JSON_KEY_ROWNAME);
				row.kanas = new ArrayList<Kana>();
				JSONArray kanasArray = rowObject.getJSONArray(JSON_KEY_KANAS);
				for(int j = 0; j < kanasArray.length(); ++j){
					JSONObject kanaObject = kanasArray.getJSONObject(j);
					Kana kana = new Kana();
					kana.hiragana = kanaObject.getString(JSON_KEY_HIRAGANA);
					kana.katakana = kanaObject.getString(JSON_KEY_KATAKANA);
					kana.romaji = kanaObject.getString(JSON_KEY_ROMAJI);
					row.kanas.add(kana);
				}
				banzhuoyinRows.add(row);
			}
			
			aoyinRows = new ArrayList<ChartRow>();
			for (int i = 0; i < aoyinArray.length(); ++i){
				JSONObject rowObject = aoyinArray.getJSONObject(i);
				ChartRow row = new ChartRow();
				row.rowName = rowObject.getString(JSON_KEY_ROWNAME);
				row.kanas = new ArrayList<Kana>();
				JSONArray kanasArray = rowObject.getJSONArray(JSON_KEY_KANAS);
				for(int j = 0; j < kanasArray.length(); ++j){
					JSONObject kanaObject = kanasArray.getJSONObject(j);
					Kana kana = new Kana();
					kana.hiragana = kanaObject.getString(JSON_KEY_HIRAGANA);
					kana.katakana = kanaObject.getString(JSON_KEY_KATAKANA);
					kana.romaji = kanaObject.getString(JSON_KEY_ROMAJI);
					row.kanas.add(kana);
				}
				aoyinRows.add(row);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reuses the cache list, clearing it, and refills it with one entry per position. This must
	 * run after every flag change and before notifyDataSetChanged, so that cached types match the
	 * new positions.
	 */
	private void rebuildItems()
	{
		if (items == null){
			items = new ArrayList<ChartItem>();
		}else{
			items.clear();
		}
		int count = getItemCount();
		for (int i = 0; i < count; i++){
			items.add(createChartItem(i));
		}
		
	}
	
	/**
	 * Maps an index within a chart row's items to a view type, skipping the kinds whose flag is
	 * off. With all flags set, 0, 1 and 2 map to normal, alternating and romaji. With only
	 * zhuoyinEnabled set, index 0 maps to alternating. Combinations not listed here, and indexes
	 * past the enabled count, return -1.
	 */
	private int getColumnType(int position)
	{
		if (qingyinEnabled && zhuoyinEnabled && banzhuoyinEnabled){
			if (position == 0)
				return VIEWTYPE_ROW_NORMAL;
			else if (position == 1)
				return VIEWTYPE_ROW_ALTERNATING;
			else if (position == 2)
				return VIEWTYPE_ROW_ROMAJI;
		}else if(qingyinEnabled && zhuoyinEnabled && !banzhuoyinEnabled){
			if (position == 0)
				return VIEWTYPE_ROW_NORMAL;
			else if (position == 1)
				return VIEWTYPE_ROW_ALTERNATING;
		}else if(qingyinEnabled && !zhuoyinEnabled && banzhuoyinEnabled){
			if (position == 0)
				return VIEWTYPE_ROW_NORMAL;
			else if (position == 1)
				return VIEWTYPE_ROW_ROMAJI;
		}else if(qingyinEnabled && !zhuoyinEnabled && !banzhuoyinEnabled){
			if (position == 0)
				return VIEWTYPE_ROW_NORMAL;
		}else if(!qingyinEnabled && zhuoyinEnabled && banzhuoyinEnabled){
			if (position == 0)
				return VIEWTYPE_ROW_ALTERNATING;
			else if (position == 1)
				return VIEWTYPE_ROW_ROMAJI;
		}else if(!qingyinEnabled && zhuoyinEnabled && !banzhuoyinEnabled){
			if (position == 0)
				return VIEWTYPE_ROW_ALTERNATING;
		}
		return -1;
	}
	
	private int getColumnCount()
	{
		int count = qingyinEnabled?1:0;
		if (zhuoyinEnabled)
			count += 1;
		if (banzhuoyinEnabled)
			count += 1;
		return count;
	}
	
	/**
	 * Normal and alternating items share one layout and holder, and onBindViewHolder tells them
	 * apart through the cached type. Any other type yields null.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == VIEWTYPE_COLUMN_TITLE)
			return new ColumnTitleHolder(LayoutInflater.from(context).inflate(R.layout.li_fifty_yin_column_title, parent,false));
		else if (viewType == VIEWTYPE_ROW_NORMAL || viewType == VIEWTYPE_ROW_ALTERNATING)
			return new RowItemHolder(LayoutInflater.from(context).inflate(R.layout.li_fifty_yin_row_item, parent,false));
		else if (viewType == VIEWTYPE_ROW_ROMAJI)
			return new RomajiHolder(LayoutInflater.from(context).inflate(R.layout.li_fifty_yin_row_item_romaji, parent,false));		
		return null;
	}

	/**
	 * Each show method sets all three flags, so the column count and every position can change.
	 * rebuildItems recomputes the cache before the full refresh.
	 */
	public void showAll() {
		qingyinEnabled = true;
		zhuoyinEnabled = true;
		banzhuoyinEnabled = true;
		rebuildItems();
		notifyDataSetChanged();
	}

	/**
	 * Shows only hiragana items, one item per chart row.
	 */
	public void showQingyinOnly() {
		qingyinEnabled = true;
		zhuoyinEnabled = false;
		banzhuoyinEnabled = false;
		rebuildItems();
		notifyDataSetChanged();
	}
	
	/**
	 * Shows only katakana items; getColumnType maps index 0 to the alternating type in this mode.
	 */
	public void showZhuoyinOnly() {
		qingyinEnabled = false;
		zhuoyinEnabled = true;
		banzhuoyinEnabled = false;
		rebuildItems();
		notifyDataSetChanged();
	}

	@Override
	public long getHeaderId(int position) {
		// Each column title joins the group after it, and banzhuoyin, which has no title, gets id
		// 2. With 3 columns and 2, 1 and 1 rows, positions 0–6 give 0, 7–10 give 1, 11–13 give 2,
		// and 14 onward give 3.
		if (position < getZhuoyinSectionStart() - 1){
			return 0;
		}else if (position < getBanzhuoyinSectionStart()){
			return 1;
		}else if (position < getAoyinSectionStart() - 1){
			return 2;
		}else{
			return 3;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		return new HeaderHolder(LayoutInflater.from(context).inflate(R.layout.li_fifty_yin_header, parent,false));
	}

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof HeaderHolder){
			HeaderHolder header = (HeaderHolder)holder;
			// The switch covers every id that getHeaderId returns; any other id would leave the
			// title empty.
			int headerId = (int)getHeaderId(position);
			String headerTitle = "";
			switch(headerId){
			case 0:
				headerTitle = "清音";
				break;
			case 1:
				headerTitle = "浊音";
				break;
			case 2:
				headerTitle = "半浊音";
				break;
			case 3:
				headerTitle = "拗音";
				break;
			}
			header.titleView.setText(headerTitle);
		}
	}

	@Override
	public int getItemCount() {
		// The three extra positions are the column titles at 0, before zhuoyin and before aoyin.
		return (qingyinRows.size() + zhuoyinRows.size() + banzhuoyinRows.size() + aoyinRows.size()) * getColumnCount() + 3;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		return items.get(position).type;
	}
	
	@Override
	public void onClick(View v) {
		// Listeners are registered only on row-item TextViews. The text is the displayed kana and
		// the tag is the romaji set during binding, and an event is posted only when both are
		// non-empty.
		TextView textView = (TextView)v;
		String text = textView.getText().toString();
		String romaji = (String)textView.getTag();
		if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(romaji)){
			EventBus.getDefault().post(new AppEvents.HandwritingTextEvent(text, romaji));
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Titles at position 0 and before zhuoyin show five vowel columns, while the title before
		// aoyin shows three and hides the last two. Both branches set visibility because a holder
		// may be reused between these positions.
		if (holder instanceof ColumnTitleHolder){
			ColumnTitleHolder columnHolder = (ColumnTitleHolder)holder;
			if (position == getQingyinSectionStart() - 1 || position == getZhuoyinSectionStart() - 1){
				columnHolder.column0.setText("あ段");
				columnHolder.column1.setText("い段");
				columnHolder.column2.setText("う段");
				columnHolder.column3.setText("え段");
				columnHolder.column4.setText("お段");
				columnHolder.column3.setVisibility(View.VISIBLE);
				columnHolder.column4.setVisibility(View.VISIBLE);
				columnHolder.separator3.setVisibility(View.VISIBLE);
				columnHolder.separator4.setVisibility(View.VISIBLE);
			}else if (position == getAoyinSectionStart() - 1){
				columnHolder.column0.setText("や段");
				columnHolder.column1.setText("ゆ段");
				columnHolder.column2.setText("よ段");
				columnHolder.column3.setVisibility(View.GONE);
				columnHolder.column4.setVisibility(View.GONE);
				columnHolder.separator3.setVisibility(View.GONE);
				columnHolder.separator4.setVisibility(View.GONE);
			}
		}else if (holder instanceof RowItemHolder){
			RowItemHolder rowHolder = (RowItemHolder)holder;
			ChartItem chartItem = items.get(position);
			ChartRow row = chartItem.row;
			// Listeners are set on all five cells on every bind. Cells hidden below are GONE, so
			// they receive no taps.
			rowHolder.item0.setOnClickListener(this);
			rowHolder.item1.setOnClickListener(this);
			rowHolder.item2.setOnClickListener(this);
			rowHolder.item3.setOnClickListener(this);
			rowHolder.item4.setOnClickListener(this);
			
			if (chartItem.type == VIEWTYPE_ROW_NORMAL){
				//平假名、片假名分两行显示，行名显示在上一行
				if (zhuoyinEnabled){
					// Hiding the bottom line joins the hiragana item visually with the katakana
					// item below it. The single-line branch shows the line again because holders
					// are recycled.
					rowHolder.bottomLine.setVisibility(View.GONE);
					// split always yields at least index 0, so this branch works even when rowName
					// has no newline.
					String[] chartNames = row.rowName.split("\\n");
					rowHolder.rowName.setText(chartNames[0]);
					rowHolder.rowName.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				//平假名、片假名显示在同一行
				}else{
					rowHolder.bottomLine.setVisibility(View.VISIBLE);
					rowHolder.rowName.setText(row.rowName.replace("\n", ""));
					rowHolder.rowName.setGravity(Gravity.CENTER);
				}
				rowHolder.item0.setText(row.kanas.get(0).hiragana);
				rowHolder.item0.setTag(row.kanas.get(0).romaji);
				rowHolder.item1.setText(row.kanas.get(1).hiragana);
				rowHolder.item1.setTag(row.kanas.get(1).romaji);
				rowHolder.item2.setText(row.kanas.get(2).hiragana);
				rowHolder.item2.setTag(row.kanas.get(2).romaji);
				// Rows with fewer than five kanas hide cells 3 and 4 and their separators, so a
				// four-kana row shows only three cells. Both branches reset visibility because the
				// holder may come from a five-kana row.
				if (row.kanas.size() >= 5){
					rowHolder.item3.setText(row.kanas.get(3).hiragana);
					rowHolder.item3.setTag(row.kanas.get(3).romaji);
					rowHolder.item4.setText(row.kanas.get(4).hiragana);
					rowHolder.item4.setTag(row.kanas.get(4).romaji);
					rowHolder.item3.setVisibility(View.VISIBLE);
					rowHolder.item4.setVisibility(View.VISIBLE);
					rowHolder.separator3.setVisibility(View.VISIBLE);
					rowHolder.separator4.setVisibility(View.VISIBLE);
				}else{
					rowHolder.item3.setVisibility(View.GONE);
					rowHolder.item4.setVisibility(View.GONE);
					rowHolder.separator3.setVisibility(View.GONE);
					rowHolder.separator4.setVisibility(View.GONE);
				}
			}else{
				rowHolder.bottomLine.setVisibility(View.VISIBLE);
				//中间行显示片假名
				if (qingyinEnabled){
					// split must yield two parts here, so rowName needs a newline whenever the
					// hiragana and katakana items are both shown; otherwise index 1 is out of
					// bounds.
					String[] chartNames = row.rowName.split("\\n");
					rowHolder.rowName.setText(chartNames[1]);
					rowHolder.rowName.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				//无平假名居中
				}else{
					rowHolder.rowName.setText(row.rowName.replace("\n", ""));
					rowHolder.rowName.setGravity(Gravity.CENTER);
				}
				rowHolder.item0.setText(row.kanas.get(0).katakana);
				rowHolder.item0.setTag(row.kanas.get(0).romaji);
				rowHolder.item1.setText(row.kanas.get(1).katakana);
				rowHolder.item1.setTag(row.kanas.get(1).romaji);
				rowHolder.item2.setText(row.kanas.get(2).katakana);
				rowHolder.item2.setTag(row.kanas.get(2).romaji);
				if (row.kanas.size() >= 5){
					rowHolder.item3.setText(row.kanas.get(3).katakana);
					rowHolder.item3.setTag(row.kanas.get(3).romaji);
					rowHolder.item4.setText(row.kanas.get(4).katakana);
					rowHolder.item4.setTag(row.kanas.get(4).romaji);
					rowHolder.item3.setVisibility(View.VISIBLE);
					rowHolder.item4.setVisibility(View.VISIBLE);
					rowHolder.separator3.setVisibility(View.VISIBLE);
					rowHolder.separator4.setVisibility(View.VISIBLE);
				}else{
					rowHolder.item3.setVisibility(View.GONE);
					rowHolder.item4.setVisibility(View.GONE);
					rowHolder.separator3.setVisibility(View.GONE);
					rowHolder.separator4.setVisibility(View.GONE);
				}
			}
		}else if (holder instanceof RomajiHolder){
			// Romaji cells get no click listener. They follow the same rule of showing five cells
			// or hiding the last two.
			RomajiHolder romajiHolder = (RomajiHolder)holder;
			ChartItem chartItem = items.get(position);
			ChartRow row = chartItem.row;
			romajiHolder.romaji0.setText(row.kanas.get(0).romaji);
			romajiHolder.romaji1.setText(row.kanas.get(1).romaji);
			romajiHolder.romaji2.setText(row.kanas.get(2).romaji);
			if (row.kanas.size() >= 5){
				romajiHolder.romaji3.setText(row.kanas.get(3).romaji);
				romajiHolder.romaji4.setText(row.kanas.get(4).romaji);
				romajiHolder.romaji3.setVisibility(View.VISIBLE);
				romajiHolder.romaji4.setVisibility(View.VISIBLE);
				romajiHolder.romajiSeparator3.setVisibility(View.VISIBLE);
				romajiHolder.romajiSeparator4.setVisibility(View.VISIBLE);
			}else{
				romajiHolder.romaji3.setVisibility(View.GONE);
				romajiHolder.romaji4.setVisibility(View.GONE);
				romajiHolder.romajiSeparator3.setVisibility(View.GONE);
				romajiHolder.romajiSeparator4.setVisibility(View.GONE);
			}
		}
		
	}

	private static final String JSON_KEY_QINGYIN = "qingyin";
	private static final String JSON_KEY_ZHUOYIN = "zhuoyin";
	private static final String JSON_KEY_BANZHUOYIN = "banzhuoyin";
	private static final String JSON_KEY_AOYIN = "aoyin";
	private static final String JSON_KEY_ROWNAME = "rowName";
	private static final String JSON_KEY_KANAS = "kanas";
	private static final String JSON_KEY_HIRAGANA = "hiragana";
	private static final String JSON_KEY_KATAKANA = "katakana";
	private static final String JSON_KEY_ROMAJI = "romaji";
	
	/**
	 * These are the view type ids; getColumnType can also return -1, which matches none of them.
	 */
	private static final int VIEWTYPE_COLUMN_TITLE = 0;
	private static final int VIEWTYPE_ROW_NORMAL = 1;
	private static final int VIEWTYPE_ROW_ALTERNATING = 2;
	private static final int VIEWTYPE_ROW_ROMAJI = 3;
	
	public static class HeaderHolder extends  RecyclerView.ViewHolder {
		TextView titleView;
		public HeaderHolder(View itemView) {
			super(itemView);
			titleView = (TextView)itemView.findViewById(R.id.titleTextView);
		}
		
	}
	
	public static class ColumnTitleHolder extends RecyclerView.ViewHolder {
		TextView column0;
		TextView column1;
		TextView column2;
		TextView column3;
		TextView column4;
		View separator3;
		View separator4;
		public ColumnTitleHolder(View itemView) {
			super(itemView);
			column0 = (TextView)itemView.findViewById(R.id.columnTextView_0);
			column1 = (TextView)itemView.findViewById(R.id.columnTextView_1);
			column2 = (TextView)itemView.findViewById(R.id.columnTextView_2);
			column3 = (TextView)itemView.findViewById(R.id.columnTextView_3);
			column4 = (TextView)itemView.findViewById(R.id.columnTextView_4);
			separator3 = itemView.findViewById(R.id.columnSeparateLine_3);
			separator4 = itemView.findViewById(R.id.columnSeparateLine_4);
		}
	}

	public static class RowItemHolder extends RecyclerView.ViewHolder {
		TextView rowName;
		TextView item0;
		TextView item1;
		TextView item2;
		TextView item3;
		TextView item4;
		View separator3;
		View separator4;
		View bottomLine;
		public RowItemHolder(View itemView) {
			super(itemView);
			rowName = (TextView)itemView.findViewById(R.id.rowNameTextView);
			item0 = (TextView)itemView.findViewById(R.id.itemTextView_0);
			item1 = (TextView)itemView.findViewById(R.id.itemTextView_1);
			item2 = (TextView)itemView.findViewById(R.id.itemTextView_2);
			item3 = (TextView)itemView.findViewById(R.id.itemTextView_3);
			item4 = (TextView)itemView.findViewById(R.id.itemTextView_4);
			separator3 = itemView.findViewById(R.id.itemSeparateLine_3);
			separator4 = itemView.findViewById(R.id.itemSeparateLine_4);
			bottomLine = itemView.findViewById(R.id.bottomLine);
		}		
	}
	
	public static class RomajiHolder extends RecyclerView.ViewHolder {
		TextView romaji0;
		TextView romaji1;
		TextView romaji2;
		TextView romaji3;
		TextView romaji4;
		View romajiSeparator3;
		View romajiSeparator4;
		public RomajiHolder(View itemView) {
			super(itemView);
			romaji0 = (TextView)itemView.findViewById(R.id.romajiTextView_0);
			romaji1 = (TextView)itemView.findViewById(R.id.romajiTextView_1);
			romaji2 = (TextView)itemView.findViewById(R.id.romajiTextView_2);
			romaji3 = (TextView)itemView.findViewById(R.id.romajiTextView_3);
			romaji4 = (TextView)itemView.findViewById(R.id.romajiTextView_4);
			romajiSeparator3 = itemView.findViewById(R.id.romajiSeparateLine_3);
			romajiSeparator4 = itemView.findViewById(R.id.romajiSeparateLine_4);
		}		
	}
}

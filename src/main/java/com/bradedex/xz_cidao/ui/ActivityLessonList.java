/*
 * Shows a list of lessons fetched from a server and opens the chosen one in a lesson view.
 * onCreate empties the shared LessonListDataHolder, binds an adapter that reads straight from that
 * holder, then starts a LessonDownloadTask. The task downloads a JSON file to a temp path in the
 * background, loads it into the holder, and on the UI thread either refreshes the adapter or shows
 * an error dialog. The holder is the only data store, so the list stays empty until a download
 * succeeds.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonListData;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AppPreferences;

import analytics.AnalyticsReporterHolder;
import analytics.LessonListDataHolder;

public class ActivityLessonList extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Reads lesson count and rows directly from LessonListDataHolder, so it must be notified after
	 * the holder changes.
	 */
	protected LessonAdapter adapter;
	private ListView lessonListView;
	/**
	 * Kept so onDestroy can cancel it and dismiss its dialog if the activity closes mid-download.
	 */
	private LessonDownloadTask downloadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson_overview);
		// Cleared before the adapter is attached so stale lessons from an earlier visit are not
		// shown while the new list loads.
		LessonListDataHolder.getInstance().clear();
		setupViews();
		downloadTask = new LessonDownloadTask();
		downloadTask.execute();
		AnalyticsReporterHolder.getInstance().trackPageEvent("z5_reach_partner_lesson_list");
	}
	
	private void setupViews() {
        lessonListView = (ListView)findViewById(R.id.lessonList);
        adapter = new LessonAdapter(this, lessonListView);
        lessonListView.setAdapter(adapter);
        lessonListView.setOnItemClickListener(this);
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("报班学习");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        // The toolbar shadow view is shown only below API 21 (Lollipop); on newer versions it
        // stays hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        	shadow.setVisibility(View.VISIBLE);
        } else {
        	shadow.setVisibility(View.GONE);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		CiDaoApplication.setCurrentActivity(this);
		AnalyticsReporterHolder.getInstance().onActivityResumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsReporterHolder.getInstance().onActivityPaused(this);
	}

	@Override
	protected void onDestroy() {
		if (downloadTask != null) {
			downloadTask.cancel(true);
			// Dismisses the dialog here because onPostExecute does not run for a cancelled task,
			// so handleResult would never close it.
			AppUtils.dismissDialogSafely(downloadTask.progressDialog);
		}
		super.onDestroy();
	}

	private class LessonAdapter extends BaseAdapter {
		private class ViewHolder {
			SimpleDraweeView lessonImage;
			TextView nameView;
			TextView introView;
			TextView infoView;
			TextView priceView;
		}
		
		private LayoutInflater inflater;

		public LessonAdapter(Activity activity, ListView list) {
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			return LessonListDataHolder.getInstance().getLessons().size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the lesson; callers use it as an index into the holder's
			// list.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.li_lesson_overview_item,
						parent, false);
				viewHolder.lessonImage = (SimpleDraweeView) convertView.findViewById(R.id.lessonImage);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.lessonNameTextView);
				viewHolder.introView = (TextView) convertView.findViewById(R.id.lessonIntroTextView);
				viewHolder.infoView = (TextView) convertView.findViewById(R.id.lessonInfoTextView);
				viewHolder.priceView = (TextView) convertView.findViewById(R.id.lessonPriceTextView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Guards against a position beyond the current list size, for example if the holder
			// changed before the list re-queried its count; such a row keeps whatever the recycled
			// view last showed.
			if (position < LessonListDataHolder.getInstance().getLessons().size()) {
				String urlThumbnail;
				String name;
				String duration;
				String introduction;
				String lessonUrl;
				String difficulty;
				String price;
				{
					LessonListData.Lesson lessonItem = LessonListDataHolder.getInstance().getLessons().get(position);
					urlThumbnail = lessonItem.imgUrl;
					name = lessonItem.lessonName;
					duration = lessonItem.length;
					introduction = lessonItem.simpleInfo;
					lessonUrl = lessonItem.location;
					difficulty = lessonItem.lessonType;
					price = lessonItem.goodPrice;
					price = lessonItem.goodPrice;
				}

				Uri uri = Uri.parse(urlThumbnail);
				viewHolder.lessonImage.setImageURI(uri);
				
	            viewHolder.nameView.setText(name);
	            viewHolder.introView.setText(introduction);
	            // The price text gets a currency suffix appended, for example a goodPrice of "99"
	            // is shown as "99元".
	            viewHolder.priceView.setText(price + "元");
			}

			return convertView;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = true;
	    switch(item.getItemId()) {
	    case android.R.id.home:
	        this.finish();
	        break;
	    default:
	        ret = super.onOptionsItemSelected(item);
	        break;
	    }
	    return ret;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, ActivityLessonView.class);
		// Passes only the row position; the next screen is given an index into the same holder
		// list, not the lesson data itself.
		intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_LESSON_IDX", position);
		startActivity(intent);
	}
	
	public class LessonDownloadTask extends
			AsyncTask<Integer, String, Boolean> {
		/**
		 * Created in the constructor, so the task must be constructed on the UI thread while the
		 * activity is alive.
		 */
		private ProgressDialog progressDialog = null;

		public LessonDownloadTask() {
			progressDialog = new ProgressDialog(ActivityLessonList.this);
			progressDialog.setMessage("服务器通信中");
			progressDialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
			if (progressDialog != null)
				progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Download topic list from server
			String filePath = DialogUtils.getTempFilePath();
			// The download succeeds only if the file is fetched and then parsed; a parse failure
			// from loadFromPath also yields false.
			boolean success = FileDownloader
					.download(
							AppPreferences.toHostUrl("http://203.0.113.1/zzsync/public/partner_lesson_json.txt"),
							filePath);

			if (!success) {
				AppUtils.logInfo("Fail to download topic file");
			} else {
				success = LessonListDataHolder.getInstance().loadFromPath(filePath);
				// Remove the downloaded file
				DialogUtils.deleteFile(filePath);
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleResult(result);
		}

		protected void handleResult(Boolean result) {
			AppUtils.dismissDialogSafely(progressDialog);
			if (result) {
				adapter.notifyDataSetChanged();
			} else {
				// Builds the error detail from NetworkUtils' last recorded code and message, so it
				// reflects the most recent network call.
				final String status = NetworkUtils.getLastErrorMessage();
				DialogUtils
						.showMessage("通信错误，请稍候重试",
								AppUtils.formatErrorMessage(
										NetworkUtils.getLastErrorCode(), status), false,
								ActivityLessonList.this);
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Expects the first value to be a decimal integer string such as "40"; any other text
			// makes parseInt throw.
			progressDialog.setProgress(Integer.parseInt(values[0]));
		}
	}
}

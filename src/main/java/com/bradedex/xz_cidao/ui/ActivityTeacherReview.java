/*
 * Shows a screen of teacher voice reviews. A background load fetches the review and quest lists,
 * and these decide one of four user states; the state then chooses between a review list and a
 * hint panel. Event-bus callbacks add newly pushed reviews, clear the selection, update read flags
 * after a teacher voice finishes, and rebuild the screen after a matching subscription event. Item
 * taps drive the shared AudioPlayer2 singleton, which plays a cached file when one exists and
 * otherwise loads over the network. The fields reviews, quests, adapter and userType are shared by
 * all these paths, so updateUserType must run before updateViewByType whenever the lists change.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassRoom;
import com.bradedex.xz_cidao.module.SortedEntry;
import com.bradedex.xz_cidao.module.TeacherReviewSubscribe;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.NotificationUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.tool.TeacherReviewPurchase;
import com.bradedex.xz_cidao.ui.adapter.TeacherReviewAdapter;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents.NewReviewEvent;
import events.AppEvents.OrderCancelledEvent;
import events.AppEvents.RefreshEvent;
import events.AppEvents.VoicePlayedEvent;

public class ActivityTeacherReview extends AppCompatActivity {

	/**
	 * Base task that shows a progress dialog before background work and dismisses it afterwards;
	 * LoadDataTask overrides doInBackground and calls super in onPostExecute so the dismissal
	 * still happens.
	 */
	public class ProgressTask extends AsyncTask<String, String, Boolean> {
		private String message;

		public ProgressTask(String message) {
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A null message skips the dialog, while onPostExecute still calls dismissProgress.
			if(message != null) {
				showProgress(message);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dismissProgress();
		}
	}

	/**
	 * Combines two facts, whether the subscription product is owned and whether any review exists,
	 * into the four cases that updateViewByType switches on.
	 */
	public enum UserType {
		NotSubscribeAndNotExistReview,
		SubscribeAndNotExistReview,
		SubscribeAndExistReview,
		NotSubscribeAndExistReview
	}

	UserType userType;

	TextView subscribeButton;
	TextView remindText;
	int subscribeId;
	RecyclerView listView;
	ArrayList<SortedEntry> reviews;
	ArrayList<ClassRoom> quests;
	private LinearLayoutManager layoutManager;
	TeacherReviewAdapter adapter;
	ProgressDialog progressDialog;
	/**
	 * Set by playReview, and true only for entries whose total passes AppUtils.isTeacherId; while
	 * false, VoicePlayedEvent is ignored.
	 */
	boolean waitingForResult = false;

	private void showProgress(String message) {
		if(progressDialog == null) {
			return;
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void dismissProgress() {
		if(progressDialog == null) {
			return;
		}
		progressDialog.dismiss();
	}

	/**
	 * Scrolls to the newest review, which is the last list entry; with three reviews it targets
	 * position 2. It does nothing before the adapter exists or when the list is empty.
	 */
	public void scrollToLast() {
		if (listView == null || adapter == null || reviews == null || reviews.size() <= 0) {
			return;
		}
		int lastPos = reviews.size() - 1;
		listView.smoothScrollToPosition(lastPos);
	}

	/**
	 * Takes a View so it can be bound as a layout click handler; it starts the same load as
	 * onCreate.
	 */
	public void freshMessage(View view) {
		new LoadDataTask("加载数据中...").execute(new String[0]);
	}

	/**
	 * Fetches reviews and quests into fresh lists off the UI thread, then hands them to
	 * onDataLoaded on the UI thread, which replaces the activity's lists wholesale.
	 */
	public class LoadDataTask extends ProgressTask {
		private ArrayList<SortedEntry> reviews;
		private ArrayList<ClassRoom> quests;

		public LoadDataTask(String message){
			super(message);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			reviews = new ArrayList<>();
			quests = new ArrayList<>();
			boolean  syncResult = SyncManagerHolder.getInstance().getGroupTeacherEvalMsgs(reviews, quests);
			// Error code 2 from NetworkUtils triggers exactly one retry; any other failure returns
			// false at once.
			if (!syncResult && NetworkUtils.getLastErrorCode() == 2) {
				syncResult = SyncManagerHolder.getInstance().getGroupTeacherEvalMsgs(reviews, quests);//再次尝试获取
			}
			return syncResult;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result == true) {
				onDataLoaded(reviews, quests);
			} else {
				// Failure details come from NetworkUtils' last recorded error, so they describe
				// whichever sync call ran last.
				String errorMessage = NetworkUtils.getLastErrorMessage();
				int statusCode = NetworkUtils.getLastErrorCode();
				showNetworkError(statusCode, errorMessage);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	public void showNetworkError(int statusCode, String errorMessage) {
		String errorText = AppUtils.formatErrorMessage(statusCode, errorMessage);
		DialogUtils.showMessage("通信错误，请稍候重试", errorText, false, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_review);

		// The toolbar becomes the action bar so that the home arrow reaches onOptionsItemSelected.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("老师消息");
			actionBar.setDisplayHomeAsUpEnabled(true); // 设置返回按钮
		}

		initViews();

		initData();

		// The load starts after initViews and initData because onDataLoaded uses the views and
		// subscribeId.
		new LoadDataTask("加载数据中...").execute(new String[0]);

		//注册EventBus
		EventBus.getDefault().register(this);
	}

	private void initViews() {
		subscribeButton = (TextView) findViewById(R.id.subscribe_button);
		remindText = (TextView) findViewById(R.id.remind_TextView);
		listView = (RecyclerView) findViewById(R.id.teacherReview_listView);
		progressDialog = new ProgressDialog(ActivityTeacherReview.this);
	}

	/**
	 * Makes reviews non-null before the first load finishes, so a review pushed earlier can still
	 * be appended by addReview.
	 */
	private void initData() {
		if (reviews == null) {
			reviews = new ArrayList<>();
		}
		subscribeId = 215;//人工批语id
		TeacherReviewSubscribe.getInstance().load(subscribeId);
	}

	/**
	 * Replaces both lists, then recomputes the user state and rebuilds the views; the state must
	 * come first because updateViewByType reads it.
	 */
	public void onDataLoaded(ArrayList<SortedEntry> reviews, ArrayList<ClassRoom> classRooms) {
		this.reviews = reviews;
		this.quests = classRooms;
		updateUserType();
		updateViewByType();
	}
	
	public void onEvent(final RefreshEvent event) {
		if (adapter != null) {
			adapter.clearSelection();
		}
	}

	/**
	 * Runs after a voice finishes. It removes the selected entry's history key, then scans every
	 * entry whose total passes isTeacherId. For example, if a key is left only for entry 7, the
	 * scan ends with hasUnread true and the notification stays. Once no keys remain, the stored
	 * flag becomes false and the notification is cancelled.
	 */
	public void onEvent(final VoicePlayedEvent event) {
		if (!waitingForResult) {
			return;
		}
		int pos = adapter.getSelectedPosition();
		SortedEntry currentEntry = reviews.get(pos);
		String voicePlayedKey = String.format("%d", currentEntry.sortOrder);
		if (AppPreferences.hasReviewHistory(voicePlayedKey)) {
			AppPreferences.removeReviewHistory(voicePlayedKey);
			adapter.notifyDataSetChanged();
		}

		boolean hasUnread = false;
		for (SortedEntry review : reviews) {
			if (!AppUtils.isTeacherId(review.total)) {
				continue;
			}
			// The flag is overwritten for each matching entry and the loop breaks on the first
			// true, so it ends true only if some matching entry still has a key.
			String key = String.format("%s", review.sortOrder);
			hasUnread = AppPreferences.hasReviewHistory(key);
			if (hasUnread) {
				break;
			}
		}
		AppPreferences.setContainReviewHistory(hasUnread);
		if(!hasUnread) {
			NotificationUtils.cancelNotification();
		}
	}

	/**
	 * Only events whose targetId equals subscribeId count. They show the toast and recompute the
	 * state, which reads ownership again through hasGoodId.
	 */
	public void onEvent(OrderCancelledEvent event) {
		if(event.targetId == subscribeId) {
			AppUtils.showLongToast("老师点评已订阅成功。");
			refreshUi();
		}
	}

	/**
	 * Creates a new layout manager and adapter on every call, so each state change rebuilds the
	 * list; with null reviews it stops after attaching the layout manager and leaves adapter
	 * unchanged.
	 */
	private void setupRecyclerView(final boolean isSubscribe, final boolean existReview) {
		layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(OrientationHelper.VERTICAL);
		listView.setLayoutManager(layoutManager);
		if (reviews == null) {
			return;
		}

		adapter = new TeacherReviewAdapter(this, reviews, quests, isSubscribe, existReview);
		adapter.setMaxDuration(60);
		adapter.setSubscribeListener(new TeacherReviewAdapter.OnSubscribeListener() {
			@Override
			public void onSubscribeClick() {
				subscribe();
			}
		});

		adapter.setItemListener(new TeacherReviewAdapter.OnItemActionListener() {
			@Override
			public void onContentClick(RecyclerView.ViewHolder holder, int pos) {
				if (holder instanceof TeacherReviewAdapter.VoiceViewHolder) {
					if(adapter.getSelectedPosition() != pos) {
						adapter.setSelectedPosition(pos);
						playReview(adapter.getMessage(pos));
					} else {
						stopPlayback();
						adapter.clearSelection();
					}
				}
			}

			@Override
			public void onContentLongClick(RecyclerView.ViewHolder holder, int pos) {

			}

			@Override
			public void onReadContentClick(RecyclerView.ViewHolder holder, int pos) {
				if (reviews == null || pos >= reviews.size()) {
					return;
				}
				SortedEntry entry = reviews.get(pos);
				if (quests == null || quests.size() <= 0) {
					return;
				}
				// Plays the first quest whose id equals the entry's sortOrder; if none matches,
				// nothing plays.
				for (ClassRoom classRoom : quests) {
					if (classRoom.id != entry.sortOrder) {
						continue;
					}
					String tag = String.format("%s%s", AppPreferences.toHostUrl("http://download.example/zuizui/quest/"), classRoom.fileName);
					playQuest(tag, pos);
					break;
				}
			}

			@Override
			public void onAvatarClick(RecyclerView.ViewHolder holder, int pos) {

			}

			@Override
			public void onNameClick(RecyclerView.ViewHolder holder, int pos) {

			}
		});

		listView.setAdapter(adapter);
		if(reviews.size() != 0) {
			listView.smoothScrollToPosition(reviews.size() - 1);
		}

		// 11 dp of bottom padding, converted to pixels for the current screen density.
		int bottomPadding = AppUtils.dpToPx(this, 11.0F);
		adapter.setBottomPadding(bottomPadding);

		// Turning off change animations keeps rows from cross-fading when they are updated in
		// place, such as on selection changes.
		RecyclerView.ItemAnimator animator = listView.getItemAnimator();
		if (animator instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
		}
	}

	private void subscribe() {
		TeacherReviewPurchase.getInstance().openGoodDetail(subscribeId, ActivityTeacherReview.this);
	}

	/**
	 * A true argument shows the subscribe prompt and wires the button to subscribe; false shows
	 * the how-to-send text and opens the help dialog. updateViewByType passes false for subscribed
	 * users without reviews and true for unsubscribed ones.
	 */
	private void setupHintView(final boolean isSubscribe) {
		if (subscribeButton == null) {
			return;
		}
		if (isSubscribe) {
			subscribeButton.setText("立即订阅老师指导");
			remindText.setText("还没有收到老师点评哦~");
			subscribeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					subscribe();
				}
			});
		} else {
			subscribeButton.setText("如何发送语音");
			remindText.setText("您还没发送过语音噢~");
			subscribeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showHelpDialog();
				}
			});
		}
	}

	/**
	 * Stops any playing audio when the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(AudioPlayer2.getInstance().isPlaying()) {
			stopPlayback();
		}
	}

	/**
	 * Ends the registration made in onCreate before super.onDestroy, so events stop reaching this
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CiDaoApplication.setCurrentActivity(this);
	}

	private void refreshUi() {
		updateUserType();

		updateViewByType();
	}

	/**
	 * Both review states show the list and differ only in the subscription flag handed to the
	 * adapter; the unsubscribed state without reviews builds no adapter and only shows the hint.
	 */
	private void updateViewByType() {
		switch (userType) {
			case SubscribeAndExistReview:
				listView.setVisibility(View.VISIBLE);
				setupRecyclerView(true, true);
				break;
			case NotSubscribeAndExistReview:
				listView.setVisibility(View.VISIBLE);
				setupRecyclerView(false, true);
				break;
			// The list is built but hidden until the first review arrives.
			case SubscribeAndNotExistReview:
				listView.setVisibility(View.GONE);
				setupRecyclerView(true, false);
				setupHintView(false);
				break;
			case NotSubscribeAndNotExistReview:
				listView.setVisibility(View.GONE);
				setupHintView(true);
				break;
		}
	}

	/**
	 * With null reviews the previous userType is kept. Otherwise, for example, two reviews and no
	 * owned product give NotSubscribeAndExistReview.
	 */
	private void updateUserType() {
		if(reviews == null) {
			return;
		}
		boolean isExistReview = reviews.size() > 0;
		boolean isSubscribe = SyncManagerHolder.getInstance().hasGoodId(subscribeId);
		if (isExistReview && isSubscribe) {
			userType = UserType.SubscribeAndExistReview;
		} else if (isExistReview && !isSubscribe) {
			userType = UserType.NotSubscribeAndExistReview;
		} else if (!isExistReview && isSubscribe) {
			userType = UserType.SubscribeAndNotExistReview;
		} else if (!isExistReview && !isSubscribe) {
			userType = UserType.NotSubscribeAndNotExistReview;
		}
	}

	/**
	 * Builds a review from the pushed JSON; a missing key yields 0 or an empty string through
	 * optInt and optString. The user_id value is read and discarded.
	 */
	public void onEvent(final NewReviewEvent event) {
		JSONObject eventData = event.data;

		if(eventData != null) {
			eventData.optInt("user_id");
			int teacherId = eventData.optInt("teacher_id");
			String uploadTime = eventData.optString("eval_time");
			int msgId = eventData.optInt("msg_id");
			int length = eventData.optInt("voice_length");
			String filePath = eventData.optString("eval_path");
			String title = AppUtils.getTeacherName(teacherId);
			int icon = AppUtils.getTeacherGender(teacherId);
			SortedEntry newReview = new SortedEntry(title, icon, msgId, teacherId, 0, uploadTime, length, filePath, 1);
			onNewReview(newReview);
		}
	}


	/**
	 * Acts as a toggle. If player id 0 is playing and pos is the last row read, playback stops;
	 * otherwise the quest plays under id 0 and pos becomes the last read row.
	 */
	private void playQuest(String filePath, int pos) {
		boolean isCurrentPlayMsg = false;

		if(adapter != null && adapter.getLastReadPosition() == pos){
			isCurrentPlayMsg = true;
		}
		if (AudioPlayer2.getInstance().isPlayingId(0) && isCurrentPlayMsg) {
			stopPlayback();
		} else {
			playLocalReview(filePath);
			if (adapter != null) {
				adapter.setLastReadPosition(pos);
			}
		}
	}

	/**
	 * Starts the audio load for the entry's tag, then inserts the row.
	 */
	private void onNewReview(SortedEntry newReview) {
		if(newReview != null) {
			downloadReview(newReview);
			addReview(newReview);
		}
	}

	private void downloadReview(SortedEntry newReview){
		if(newReview == null){
			return;
		}
		String tag = newReview.tag;
		String url = String.format("%s%s", AppPreferences.toHostUrl("http://download.example/"), tag);
		AudioPlayer2.getInstance().load(url);
	}
	
	/**
	 * Without an adapter, or with an empty list, the entry is appended and the whole state is
	 * recomputed, which can switch the screen from the hint panel to the list; otherwise the
	 * adapter inserts it.
	 */
	private void addReview(SortedEntry newReview) {
		if(newReview == null) {
			return;
		}
		if (adapter == null || reviews.isEmpty()) {
			reviews.add(newReview);
			refreshUi();
		} else {
			adapter.addMessage(newReview);
		}
		scrollToLast();
	}

	public void playReviewById(final int teacherUserId, final int index, final int position) {
		String filePath = AppUtils.buildGroupVoiceUrl(teacherUserId, index);
		playReviewFile(filePath, position);
	}

	/**
	 * Plays from the local cache when the cached file exists, otherwise loads from the network
	 * under the given id, and shows a toast when no network is available.
	 */
	private void playReviewFile(String filePath, int position) {
		if(TextUtils.isEmpty(filePath)) {
			return;
		}
		File filePathToPlay = new File(AudioPlayer2.getCachePath(filePath));// 播放老师点评, 本地或者网络
		if (filePathToPlay.exists()) {
			AudioPlayer2.getInstance().playWithId(filePathToPlay.getAbsolutePath(), position);
		} else {
			// A null application context is treated the same as no network.
			if (CiDaoApplication.getAppContext() != null && DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
				AudioPlayer2.getInstance().loadById(filePath, position);
			} else {
				AppUtils.showLongToast("检测到当前无网络连接");
			}
		}
	}

	/**
	 * Follows the same cache-then-network path as playReviewFile, but always under player id 0,
	 * which playQuest checks to detect its own playback, and with loadAndPlay instead of loadById.
	 */
	private void playLocalReview(String filePath) {
		if(TextUtils.isEmpty(filePath)) {
			return;
		}
		File file = new File(AudioPlayer2.getCachePath(filePath));
		if (file.exists()) {
			AudioPlayer2.getInstance().playWithId(file.getAbsolutePath(), 0);
		} else {
			if(DialogUtils.isNetworkAvailable(this)) {
				AudioPlayer2.getInstance().loadAndPlay(filePath, 0, true);
			} else {
				AppUtils.showLongToast("检测到当前无网络连接");
			}
		}
	}

	private void stopPlayback() {
		AudioPlayer2.getInstance().stop();
	}

	public void playReview(SortedEntry entry) {
		if(entry == null) {
			return;
		}
		// Earlier playback is stopped before the new entry starts. The caller has already moved the
		// adapter's selection to the entry, which the played event reads.
		stopPlayback();

		// Only entries whose total passes isTeacherId let the next played event update read flags.
		waitingForResult = AppUtils.isTeacherId(entry.total);

		// Entries with a tag play from the download host plus the tag; others build a URL from
		// total and status. Both use player id 3.
		if(!TextUtils.isEmpty(entry.tag)) {
			playReviewFile(String.format("%s%s", AppPreferences.toHostUrl("http://download.example/"), entry.tag), 3);
		} else {
			playReviewById(entry.total, entry.status, 3);
		}
	}

	private void showHelpDialog() {
		MaterialDialog.Builder helpDialog = new MaterialDialog.Builder(this);
		String content = String
				.format("打开日语五十音 → 我的任务 → 添加开口说任务 → 进入语音室 → 发送语音");
		helpDialog.title("如何发送语音？");
		helpDialog.content(content);
		helpDialog.positiveText("知道了").callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				dialog.dismiss();
			}
		});
		helpDialog.cancelable(true);
		helpDialog.build().show();
	}

	/**
	 * Home finishes the activity; every item, home or not, is reported as handled by returning
	 * true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}
		return true;
	}
}

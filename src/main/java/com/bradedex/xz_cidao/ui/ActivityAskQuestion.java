/*
 * Lets the user write a question, attach photos and post it from a background task. Photos are
 * added through the EasyPhotos picker and removed through the adapter's callbacks, both working on
 * the photos list the grid shows. On submit, empty text is refused. Otherwise PostTask uploads
 * each picked photo to a URL the server hands out, stores the returned keys as the question's
 * options, and posts the question with the ask cost. Success posts a QuestionPostedEvent and
 * closes the screen; a refusal or a network error shows a dialog instead.
 */
package com.bradedex.xz_cidao.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.adapter.ImageUploadAdapter;
import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.util.ArrayList;
import java.util.List;

import analytics.SyncManagerHolder;
import app.photopick.EasyPhotosHelper;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * Asks the teachers a question (post_quiz_question, paying the ask cost) and hands the posted
 * question to the list. Picked photos are uploaded first (get_quiz_question_post_auth) and named in
 * the question's options.
 */
public class ActivityAskQuestion extends AppCompatActivity implements ImageUploadAdapter.OnImageActionListener {
    private EditText questionEditText;
    /**
     * Shared by the adapter and PostTask; changed only on the UI thread, each change followed by
     * notifyDataSetChanged.
     */
    private final List<ImageUploadAdapter.ImageItem> photos = new ArrayList<>();
    private ImageUploadAdapter photoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_question);

        questionEditText = (EditText) findViewById(R.id.questionEditText);
        RecyclerView photoList = (RecyclerView) findViewById(R.id.photoList_RecyclerView);
        // Three photos per row.
        photoList.setLayoutManager(new GridLayoutManager(this, 3));
        photoAdapter = new ImageUploadAdapter(this, photos, true, false);
        photoAdapter.setListener(this);
        photoList.setAdapter(photoAdapter);
        findViewById(R.id.addPhotoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTakePhotoClick();
            }
        });
        findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a question of only spaces is rejected as empty.
                String text = questionEditText.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    AppUtils.showLongToast("请输入问题");
                    return;
                }
                AnswerQuestionItem item = new AnswerQuestionItem();
                item.getQuestionContent().setQuestion(text);
                new PostTask().execute(item);
            }
        });
    }

    @Override
    public void onTakePhotoClick() {
        EasyPhotosHelper.getFromActivity(this).pickPhotos(new SelectCallback() {
            @Override
            public void onResult(ArrayList<Photo> picked, boolean isOriginal) {
                // New photos are appended, so picking twice keeps both batches.
                for (Photo photo : picked) {
                    ImageUploadAdapter.ImageItem image = new ImageUploadAdapter.ImageItem();
                    image.path = photo.path;
                    photos.add(image);
                }
                photoAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void onRemoveClick(int position) {
        // The adapter's position indexes this same list, so removing by it keeps the grid and the
        // list aligned.
        photos.remove(position);
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onImageReady(String imagePath) {
    }

    @Override
    public void onPhotoClick(int position) {
    }

    @Override
    public void onResendClick(int position) {
    }

    private class PostTask extends AsyncTask<AnswerQuestionItem, Void, Boolean> {
        /**
         * Kept so onPostExecute can put the posted question into the event.
         */
        private AnswerQuestionItem item;
        // Set when the server answers post_result "fail": the question was not taken.
        private final boolean[] refused = new boolean[1];
        // Photos as picked when the task was created on the UI thread.
        private final List<ImageUploadAdapter.ImageItem> picked = new ArrayList<>(photos);

        @Override
        protected Boolean doInBackground(AnswerQuestionItem... items) {
            item = items[0];
            if (!picked.isEmpty()) {
                List<String> urls = new ArrayList<>();
                ArrayList<String> keys = new ArrayList<>();
                // Asks for upload URLs and keys for all picked photos at once; if this fails the
                // post stops before any upload.
                if (!SyncManagerHolder.getInstance().getQuizQuestionPostAuth(item.getNextStep(), picked.size(), urls, keys, 0)) {
                    return false;
                }
                // Uploads in order, pairing the i-th URL with the i-th photo; the first failed
                // upload stops the task, so the question is not posted with only some of its
                // photos.
                for (int i = 0; i < picked.size(); i++) {
                    if (!FileDownloader.upload(urls.get(i), picked.get(i).path)) {
                        return false;
                    }
                }
                // The options hold the server keys, not the local paths, so the question names the
                // uploaded files.
                item.getQuestionContent().setOptions(keys);
            }
            // A question without photos comes straight here with no upload step.
            return SyncManagerHolder.getInstance().postQuizQuestion(item, AppPreferences.getCostPoint(), refused);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A refusal is reported only when the exchange itself succeeded; the screen then stays
            // open, so the text and photos remain for another try.
            if (success && refused[0]) {
                DialogUtils.showMessage("提问失败，可能是金币不足或未解决的问题过多", "", false, ActivityAskQuestion.this);
            } else if (success) {
                AppEvents.QuestionPostedEvent event = new AppEvents.QuestionPostedEvent();
                event.item = item;
                EventBus.getDefault().post(event);
                finish();
            } else {
                // Puts the last network error code and message from NetworkUtils under a generic
                // retry message.
                DialogUtils.showMessage("通信错误，请稍候重试",
                        AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), NetworkUtils.getLastErrorMessage()), false, ActivityAskQuestion.this);
            }
        }
    }
}

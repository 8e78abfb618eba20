/*
 * Drives the question detail screen: the first row shows the question text, its photo grid and the
 * owner or solved actions, and each later row shows one reply or, when there are none, a rejection
 * or a no-response notice. Both holder types own a nested ImageUploadAdapter over a list they
 * refill in place, and a photo tap goes through showFullscreenImage, which opens
 * ActivityQuestionImageFullscreen. All row data comes from the question field, set through a
 * constructor, setQuestion or setQuestionSilently; with the context-only constructor it stays null
 * and getItemCount reports no rows. Taps on the top row's buttons are passed, with the tapped
 * view, to the ItemClickListener.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.QuestionContent;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.ActivityQuestionImageFullscreen;

import java.util.ArrayList;
import java.util.List;
import com.bradedex.xz_cidao.tool.AppPreferences;

/**
 * Row 0 is the top view built from the question content. Rows from 1 on are body rows, one per entry of getComments(), or a
 * single row when getComments() is empty.
 */
public class QuestionDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Receives the tapped view, so the caller can tell the edit, delete and solved buttons apart
     * by id.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private static final int VIEW_TYPE_TOP = 1;
    private static final int VIEW_TYPE_BODY = 2;

    private Context context;
    private AnswerQuestionItem question;

    private ItemClickListener itemClickListener;

    /**
     * Acts as the click handler for its three action buttons and as the listener for its nested
     * photo grid; of the grid callbacks only onPhotoClick does anything.
     */
    public class TopViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ImageUploadAdapter.OnImageActionListener {
        private TextView contentView;
        private LinearLayout editButton;
        private LinearLayout deleteButton;
        private TextView solvedButton;
        private RelativeLayout editView;
        private RecyclerView photoList;
        private GridLayoutManager layoutManager;
        private List<ImageUploadAdapter.ImageItem> photos;
        private ImageUploadAdapter photoAdapter;

        TopViewHolder(View view) {
            super(view);
            contentView = (TextView)view.findViewById(R.id.item_question_content);
            editButton = (LinearLayout)view.findViewById(R.id.item_edit_question);
            deleteButton = (LinearLayout)view.findViewById(R.id.item_delete_question);
            solvedButton = (TextView)view.findViewById(R.id.item_solved_btn);
            editView = (RelativeLayout)view.findViewById(R.id.item_question_edit_view);
            photoList = (RecyclerView) view.findViewById(R.id.photoList_RecyclerView);

            // Three columns of photos; photos is the list handed to the nested adapter, and later
            // binds clear and refill this same list rather than replace it.
            layoutManager = new GridLayoutManager(context, 3);
            photoList.setLayoutManager(layoutManager);
            photos = new ArrayList<>();

            photoAdapter = new ImageUploadAdapter(context, photos, false, true);
            photoList.setAdapter(photoAdapter);

            deleteButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
            solvedButton.setOnClickListener(this);


            photoAdapter.setListener(this);

        }

        /**
         * Edit and delete are shown only while the question has no replies; onBindViewHolder
         * chooses between these two.
         */
        private void hideOwnerActions() {
            deleteButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        }

        private void showOwnerActions() {
            deleteButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onImageReady(String path) {

        }

        @Override
        public void onRemoveClick(int position) {

        }

        @Override
        public void onResendClick(int position) {

        }

        @Override
        public void onTakePhotoClick() {

        }

        /**
         * position indexes this holder's photos, the list behind the nested grid.
         */
        @Override
        public void onPhotoClick(int position) {
            showFullscreenImage(position, photos);
        }

        @Override
        public void onClick(View view) {
            // The position passed on is the top row's adapter position.
            if(itemClickListener != null){
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Items with status 4 are refused as a tap target and left out of the list sent on. Example:
     * statuses [0, 4, 0] and a tap on position 2 give two URLs and index 1.
     */
    private void showFullscreenImage(int position, List<ImageUploadAdapter.ImageItem> list) {
        ImageUploadAdapter.ImageItem item = list.get(position);
        if (item.status == 4) {
            AppUtils.showLongToast("加载失败");
            return;
        }

        ArrayList<String> urls = new ArrayList<>();
        int index = 0;
        for (ImageUploadAdapter.ImageItem iitem : list) {
            if (iitem.status == 4)
                continue;
            // index is the item's place among the kept entries, not its place in list.
            if (iitem == item)
                index = urls.size();
            urls.add(iitem.path);
        }

        // The URL list is passed through the static field imagePaths, not the intent. Only the position and
        // two flags go in the extras.
        ActivityQuestionImageFullscreen.imagePaths = urls;
        Intent intent = new Intent(context, ActivityQuestionImageFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_POSITION", index);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", true);
        context.startActivity(intent);
    }

    public class BodyViewHolder extends RecyclerView.ViewHolder implements ImageUploadAdapter.OnImageActionListener {
        private TextView userNameView;
        private TextView contentView;
        private TextView createTimeView;
        private SimpleDraweeView avatarView;
        private TextView noResponseView;
        private View hintLine;
        private RecyclerView photoList;
        private GridLayoutManager layoutManager;
        private List<ImageUploadAdapter.ImageItem> photos;
        private ImageUploadAdapter photoAdapter;

        /**
         * Same grid setup as the top row, giving each reply row its own nested adapter and list.
         */
        BodyViewHolder(View view) {
            super(view);
            userNameView = (TextView)view.findViewById(R.id.item_body_user_name);
            contentView = (TextView)view.findViewById(R.id.item_body_content);
            createTimeView = (TextView)view.findViewById(R.id.item_body_create_time);
            avatarView = (SimpleDraweeView) view.findViewById(R.id.item_avatar);
            noResponseView = (TextView)view.findViewById(R.id.item_question_no_response);
            hintLine = view.findViewById(R.id.item_hint_line);
            photoList = (RecyclerView) view.findViewById(R.id.photoList_RecyclerView);

            layoutManager = new GridLayoutManager(context, 3);
            photoList.setLayoutManager(layoutManager);
            photos = new ArrayList<>();

            photoAdapter = new ImageUploadAdapter(context, photos, false, true);
            photoList.setAdapter(photoAdapter);

            photoAdapter.setListener(this);
        }

        /**
         * Leaves noResponseView untouched; the caller makes it visible itself, while showBody
         * hides it again.
         */
        private void hideBody() {
            avatarView.setVisibility(View.GONE); ;
            userNameView.setVisibility(View.GONE); ;
            contentView.setVisibility(View.GONE); ;
            createTimeView.setVisibility(View.GONE); ;
        }

        private void showBody() {
            avatarView.setVisibility(View.VISIBLE); ;
            userNameView.setVisibility(View.VISIBLE); ;
            contentView.setVisibility(View.VISIBLE); ;
            createTimeView.setVisibility(View.VISIBLE); ;
            noResponseView.setVisibility(View.GONE);
        }

        @Override
        public void onImageReady(String path) {

        }

        @Override
        public void onRemoveClick(int position) {

        }

        @Override
        public void onResendClick(int position) {

        }

        @Override
        public void onTakePhotoClick() {

        }

        @Override
        public void onPhotoClick(int position) {
            showFullscreenImage(position, photos);
        }
    }

    /**
     * Starts from a new empty AnswerQuestionItem, so getItemCount never returns 0 for an adapter
     * built this way.
     */
    public QuestionDetailAdapter(Context context, boolean singleAnswer) {
        question = new AnswerQuestionItem();
        this.context = context;
    }

    /**
     * Leaves question null, so the list has no rows until setQuestion.
     */
    public QuestionDetailAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // the view type is the position, so only the first row is the top view
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_question_details_top, parent, false);
            return new TopViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_question_details_body, parent, false);
            return new BodyViewHolder(view);
        }
    }

    /**
     * Replaces the whole question and rebinds every row.
     */
    public void setQuestion(AnswerQuestionItem item){
        question = item;
        notifyDataSetChanged();
    }

    /**
     * Swaps the data without notifying, so visible rows keep their old content until a later
     * notification rebinds them.
     */
    public void setQuestionSilently(AnswerQuestionItem item) {
        question = item;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Null question: no rows. Empty getComments(): 2, the top row plus one body row for the rejection or
     * no-response view. Otherwise getComments().size() + 1, e.g. 3 entries give 4 rows.
     */
    @Override
    public int getItemCount() {

        if(question != null){
            if(question.getComments() != null && question.getComments().size() > 0)
                return question.getComments().size() + 1;
            else
                return 2;
        }else{
            return 0;
        }
    }

    /**
     * Each position is its own view type, so RecyclerView only reuses a holder at the same
     * position; this is why a body row can keep the name and avatar from its earlier bind.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof TopViewHolder){
            TopViewHolder topViewHolder = (TopViewHolder)holder;
            // The photo source depends on getReplyStatus(). When it is 10, the entries of the content's hints are used
            // directly as paths. Otherwise the names in the content's options are expanded by updatePhotoList.
            topViewHolder.contentView.setText(question.getQuestionContent().getQuestion());

            // For reply status 10 no address is built and each hint string becomes the path. url
            // is left empty, and because isPhotoListChanged compares url with the hints, any
            // non-empty hint counts as a change and the grid is rebuilt on every bind.
            if (question.getReplyStatus() == 10) {
                ArrayList<String> files = question.getQuestionContent().getHints();
                if (files != null && isPhotoListChanged(files, topViewHolder.photos)) {
                    topViewHolder.photos.clear();
                    for (String f : files) {
                        ImageUploadAdapter.ImageItem item = new ImageUploadAdapter.ImageItem();
                        item.url = "";
                        item.path = f;
                        item.status = 0;
                        topViewHolder.photos.add(item);
                    }
                    topViewHolder.photoAdapter.notifyDataSetChanged();
                }
            } else {
                // Null options leave the grid as it was after the previous bind.
                if (question.getQuestionContent().getOptions() != null) {
                    updatePhotoList(question.getQuestionContent().getOptions(), topViewHolder.photos, topViewHolder.photoAdapter);
                }
            }

            //decide whether to hide the bottom actions
            topViewHolder.editView.setVisibility(View.VISIBLE);
            // The && groups before the ||, so the bar is hidden for nextStep 4 or for status 10
            // with no replies; it is set VISIBLE just before so an earlier GONE does not stick.
            // Otherwise no replies show edit and delete without solved, and any replies show only
            // solved.
            if (question.getNextStep() == 4 ||
                    question.getReplyStatus() == 10 && (question.getComments() == null || question.getComments().isEmpty())) {
                topViewHolder.editView.setVisibility(View.GONE);
            } else if (question.getComments() == null || question.getComments().size() == 0) {
                topViewHolder.solvedButton.setVisibility(View.GONE);
                topViewHolder.showOwnerActions();
            } else if (question.getComments().size() > 0) {
                topViewHolder.solvedButton.setVisibility(View.VISIBLE);
                topViewHolder.hideOwnerActions();
            }

        }else if(holder instanceof BodyViewHolder){
            BodyViewHolder bodyViewHolder = (BodyViewHolder)holder;

            // The divider is hidden on the first body row, so lines appear only between replies.
            if(position == 1)
                bodyViewHolder.hintLine.setVisibility(View.GONE);
            else
                bodyViewHolder.hintLine.setVisibility(View.VISIBLE);

            if(question.getComments() == null || question.getComments().size() == 0) {
                // Any one of the three conditions selects the no-response notice; a rejection is
                // shown only when it has content, its kind is "reject" and its time compares above
                // the question content's getAnswer() value.
                if (TextUtils.isEmpty(question.getAnswer().getContent())
                        || !question.getAnswer().getKind().equals("reject")
                        || question.getAnswer().getTime().compareTo(question.getQuestionContent().getAnswer()) <= 0) {
                    //no rejection newer than the question: show the no response layout
                    bodyViewHolder.hideBody();
                    bodyViewHolder.noResponseView.setVisibility(View.VISIBLE);

                } else { //a rejection newer than the question: display it
                    bodyViewHolder.contentView.setText(question.getAnswer().getContent());
                    // The rejection text is drawn in the orange answer color.
                    bodyViewHolder.contentView.setTextColor(context.getResources().getColor(R.color.answer_queston_orange_color));
                    bodyViewHolder.userNameView.setText(question.getAnswer().getTeacherName());
                    bodyViewHolder.createTimeView.setText(String.format("发表于%s", question.getAnswer().getTime()));
                    // The avatar is the default teacher image for the question's tag.
                    Uri teacherAvatar = AppUtils.getDefaultTeacherUri(question.getQuestionTag());
                    loadAvatar(bodyViewHolder.avatarView, teacherAvatar);
                    bodyViewHolder.showBody();
                }
            } else if (question.getComments().size() > 0) {

                // Body rows are offset by the top row, so row 1 maps to getComments() index 0.
                QuestionContent content = (QuestionContent) question.getComments().get(position-1);

                // A nonzero type takes the name and avatar from the teacher reply, a nonzero index takes them from
                // question. When both are 0, the name and avatar are left from the previous bind
                // of this row.
                if (content.getType() != 0) {
                    bodyViewHolder.userNameView.setText(question.getAnswer().getTeacherName());
                    Uri teacherAvatar = AppUtils.getDefaultTeacherUri(question.getQuestionTag());
                    loadAvatar(bodyViewHolder.avatarView, teacherAvatar);
                } else if (content.getIndex() != 0) {
                    bodyViewHolder.userNameView.setText(question.getUserName());
                    Uri userAvatar = AppUtils.getDefaultAvatarUri(question.getUserId(), question.getUserAvatar());
                    loadAvatar(bodyViewHolder.avatarView, userAvatar);
                }

                bodyViewHolder.contentView.setText(content.getQuestion());
                // Shows the content's getAnswer() value after the fixed prefix, in the same format
                // as the rejection row.
                bodyViewHolder.createTimeView.setText(String.format("发表于%s", content.getAnswer()));

                if (content.getOptions() != null) {
                    // Uses the same change check as the top row, so rebinding unchanged names
                    // keeps the loaded images.
                    updatePhotoList(content.getOptions(), bodyViewHolder.photos, bodyViewHolder.photoAdapter);
                }

                bodyViewHolder.showBody();
            }
        }
    }


    /**
     * Returns true when the sizes differ or any photo's url differs from the name at the same
     * index; a null list counts as unchanged. Example: urls [a, b] against names [a, c] differ at
     * index 1.
     */
    private boolean isPhotoListChanged(ArrayList<String> files, List<ImageUploadAdapter.ImageItem> photos) {

        if (files == null) {
            return false;
        }

        if (!(files.size() == photos.size())) {
            return true;
        } else {
            for (int i = 0; i < photos.size(); ++i) {
                if (!(photos.get(i).url.equals(files.get(i))))
                    return true;
            }
        }

        return false;
    }

    /**
     * The list is rebuilt and the nested adapter notified only when the names changed, so
     * rebinding the same data does not reload the images. url keeps the bare name for the next
     * comparison, and path gets the full address built from the user id, the question id and the name.
     */
    private void updatePhotoList(ArrayList<String> files, List<ImageUploadAdapter.ImageItem> photos, ImageUploadAdapter adapter) {

        if (files == null) {
            return;
        }

        if (isPhotoListChanged(files, photos)) {
            photos.clear();
            for (String f : files) {
                ImageUploadAdapter.ImageItem item = new ImageUploadAdapter.ImageItem();
                // Example: user id 7, question id 42 and name p.jpg give the host base followed by
                // 7/42/p.jpg.
                item.path = AppPreferences.toHostUrl("http://images.example/quiz_question/questions/") + question.getUserId() + "/" + question.getQuestionId() + "/" + f;
                item.url = f;
                item.status = 0;
                photos.add(item);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each call installs a new circular hierarchy with a 1dp light grey border, then a controller
     * that loads uri.
     */
    private void loadAvatar(SimpleDraweeView view, Uri uri) {
        RoundingParams params = new RoundingParams();
        params.setRoundAsCircle(true);
        params.setBorder(Color.parseColor("#E6E6E6"), AppUtils.dpToPx(context, 1.0F));
        view.setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources()).setRoundingParams(params).build());

        ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                    .build();

        // Passing the view's current controller lets Fresco reuse it instead of allocating a new
        // one on each bind.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(request)
                .build());
    }
}

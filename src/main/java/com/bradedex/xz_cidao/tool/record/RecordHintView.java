/*
 * Inflates a recording hint panel and switches its child views between the recording,
 * slide-to-cancel, release-to-cancel, countdown and timeout layouts. The panel starts hidden.
 * showRecordingHint and showSlideCancelHint are the only methods that make the root visible, and
 * hideHint hides it again, so changes made by the other methods only appear once one of those two
 * has shown it. Each method sets the visibility of some children and leaves the rest as they were,
 * so what is on screen depends on which method ran before.
 */
package com.bradedex.xz_cidao.tool.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;

public class RecordHintView extends RelativeLayout implements RecordHintListener {
    private ImageView voiceHintImage;
    private ImageView volumeHintImage;
    private ImageView cancelSendImage;
    private TextView hintText;
    private TextView timerHintText;
    private TextView timeoutHintText;

    public RecordHintView(Context context) {
        super(context);
        initView();
    }

    public RecordHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RecordHintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RecordHintView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Called by every constructor: inflates the layout into this view itself, caches the six
     * children by id, and hides the whole panel until a show method runs.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.include_record_hint_view, this);
        voiceHintImage = (ImageView)findViewById(R.id.record_voice_hint_ImageView);
        volumeHintImage = (ImageView)findViewById(R.id.record_volume_hint_ImageView);
        cancelSendImage = (ImageView)findViewById(R.id.cancel_send_voice_ImageView);
        hintText = (TextView)findViewById(R.id.record_hint_TextView);
        timerHintText = (TextView)findViewById(R.id.record_timer_hint_TextView);
        timeoutHintText = (TextView)findViewById(R.id.record_timeout_hint_TextView);
        hintText.setTypeface(Typeface.SANS_SERIF);
        setVisibility(GONE);
    }

    @Override
    public void showTimeoutHint()
    {
        voiceHintImage.setVisibility(View.GONE);
        volumeHintImage.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        timerHintText.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the cancel image's space in the layout, while the other
        // hidden children give up theirs.
        cancelSendImage.setVisibility(View.INVISIBLE);
        timeoutHintText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showRecordingHint() {
        voiceHintImage.setVisibility(View.VISIBLE);
        volumeHintImage.setVisibility(View.VISIBLE);
        // Resets the volume image to level 1 so a level left from an earlier recording is not
        // shown; setVolumeLevel changes it after that.
        volumeHintImage.setImageLevel(1);
        hintText.setVisibility(View.VISIBLE);
        hintText.setText("录音中");
        cancelSendImage.setVisibility(View.INVISIBLE);
        timerHintText.setVisibility(View.GONE);
        timeoutHintText.setVisibility(View.GONE);
        setVisibility(VISIBLE);
    }

    @Override
    public void showCancelSendHint() {
        // Only the text of hintText changes here, and timeoutHintText is left as it was; the
        // cancel image becomes VISIBLE, which updateTimerHint checks to keep the countdown hidden.
        hintText.setText("松开取消");
        voiceHintImage.setVisibility(GONE);
        volumeHintImage.setVisibility(View.GONE);
        timerHintText.setVisibility(View.GONE);
        cancelSendImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void setVolumeLevel(int level) {
        volumeHintImage.setImageLevel(level);
    }

    @Override
    public void showSlideCancelHint() {
        voiceHintImage.setVisibility(View.VISIBLE);
        volumeHintImage.setVisibility(View.VISIBLE);
        volumeHintImage.setImageLevel(1);
        hintText.setVisibility(View.VISIBLE);
        hintText.setText("上滑取消");
        cancelSendImage.setVisibility(View.INVISIBLE);
        timerHintText.setVisibility(View.GONE);
        timeoutHintText.setVisibility(View.GONE);
        setVisibility(VISIBLE);
    }

    @Override
    public void hideHint() {
        setVisibility(GONE);
    }

    @Override
    public void showSlideCancelTextHint(String hint) {
        // The label is always reset to the slide-to-cancel text. A non-empty hint, such as the
        // remaining seconds "7", replaces the voice and volume images with the countdown, while an
        // empty or null hint brings the images back.
        hintText.setText("上滑取消");
        if (!TextUtils.isEmpty(hint)) {
            voiceHintImage.setVisibility(View.GONE);
            volumeHintImage.setVisibility(View.GONE);
            timerHintText.setVisibility(View.VISIBLE);
            timerHintText.setText(hint);
        } else {
            voiceHintImage.setVisibility(View.VISIBLE);
            volumeHintImage.setVisibility(View.VISIBLE);
            timerHintText.setVisibility(View.GONE);
        }
        cancelSendImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void updateTimerHint(String hint) {
        voiceHintImage.setVisibility(View.GONE);
        volumeHintImage.setVisibility(View.GONE);
        // The countdown stays hidden while the cancel image is visible, so a timer tick cannot
        // cover the release-to-cancel state; an empty hint also hides it. The voice and volume
        // images are hidden in every case.
        if (cancelSendImage.getVisibility() == View.VISIBLE || TextUtils.isEmpty(hint)) {
            timerHintText.setVisibility(View.GONE);
        } else {
            timerHintText.setText(hint);
            timerHintText.setVisibility(View.VISIBLE);
        }
    }
}

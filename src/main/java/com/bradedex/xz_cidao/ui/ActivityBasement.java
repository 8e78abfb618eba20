/*
 * Hosts FragmentBasement in its container and, when asked through showWordSelector, opens
 * ActivityPickWords for a result. A confirmed pick makes the session's picked words its scene
 * names and posts a DataLoadedEvent so listeners reload.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.bradedex.xz_cidao.R;

import analytics.PracticeHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * The review basement: hosts FragmentBasement, which opens the word selector through this activity.
 * The words picked there become the review pool.
 */
public class ActivityBasement extends FragmentActivity {
    private static final int REQUEST_PICK_WORDS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basement);
        // After a recreation the fragment manager restores the fragment, so one is added only when
        // the container is empty; otherwise two would stack.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new FragmentBasement())
                .commitNowAllowingStateLoss();
    }

    public void showWordSelector() {
        startActivityForResult(new Intent(this, ActivityPickWords.class), REQUEST_PICK_WORDS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick for this request changes the session; a cancelled one leaves it as
        // it was.
        if (requestCode == REQUEST_PICK_WORDS && resultCode == RESULT_OK) {
            PracticeHolder.session.sceneNames = PracticeHolder.session.pickedWords;
            EventBus.getDefault().post(new AppEvents.DataLoadedEvent());
        }
    }
}

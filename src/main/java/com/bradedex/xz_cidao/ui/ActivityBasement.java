package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.bradedex.xz_cidao.R;

/**
 * The review basement: hosts FragmentBasement, which opens the word selector through this activity.
 */
public class ActivityBasement extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basement);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new FragmentBasement())
                .commitNowAllowingStateLoss();
    }

    public void showWordSelector() {
        startActivity(new Intent(this, ActivityPickWords.class));
    }
}

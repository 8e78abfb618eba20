/*
 * Shows a ViewPager of three intro pages, each a new fragment built on demand by an inline
 * FragmentPagerAdapter.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;

/**
 * The first-run intro: pages through the three intro fragments; the last one closes it.
 */
public class ActivityIntroGuide extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_guide);
        ViewPager pager = (ViewPager) findViewById(R.id.introPager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0 and 1 map to the first two intro fragments; every other position,
                // which with a count of 3 is only 2, gives the third.
                switch (position) {
                    case 0:
                        return new Intro1Fragment();
                    case 1:
                        return new Intro2Fragment();
                    default:
                        return new Intro3Fragment();
                }
            }

            @Override
            public int getCount() {
                // Must match the cases above; raising it would repeat the third page at each new
                // position.
                return 3;
            }
        });
    }
}

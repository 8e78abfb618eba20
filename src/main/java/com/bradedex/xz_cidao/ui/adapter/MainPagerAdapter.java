/*
 * Supplies a ViewPager with exactly two entry cards, each a fragment built from the same
 * main_list_view_pager_item layout with its own title, icon and background. Tapping a card does
 * not navigate directly. It posts an AppEvents.ShowPageEvent on the default EventBus, and
 * whichever subscriber handles it opens the page, identified by 10 for the first card and 11 for
 * the second.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bradedex.xz_cidao.R;

import de.greenrobot.event.EventBus;
import events.AppEvents;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    public MainPagerAdapter( FragmentManager fm) {
        super(fm);
    }

    /**
     * Only positions 0 and 1 are requested because getCount returns 2, and any other index yields
     * null. Adding a page means extending both methods together.
     */
    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                return new KanaChartFragment();
            case 1:
                return new SelfReviewFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    /**
     * POSITION_NONE marks every existing fragment as stale, so each notifyDataSetChanged destroys
     * and recreates both pages instead of keeping their views.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * The fragment has no arguments or saved state, and everything it shows is fixed in
     * onCreateView, so the pager can recreate it at any time without losing anything.
     */
    public static class KanaChartFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.main_list_view_pager_item, container, false);

            TextView mainTitle = (TextView) rootView.findViewById(R.id.mainTitleTextView);
            ImageView iconImageView = (ImageView) rootView.findViewById(R.id.iconImageView);
            CardView mItemCardView = (CardView) rootView.findViewById(R.id.itemCardView);
            ImageView backgroundImageView = (ImageView) rootView.findViewById(R.id.backgroundImageView);
            View darkerView = rootView.findViewById(R.id.darkerView);

            mainTitle.setText("五十音图");
            iconImageView.setImageResource(R.drawable.main_fifty_yin_tu_icon);
            backgroundImageView.setImageResource(R.drawable.main_fifty_yin_bg);

            // The listener is attached to darkerView, so taps must reach that view for the card to
            // react.
            darkerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //跳转到五十音图界面
                    EventBus.getDefault().post(new AppEvents.ShowPageEvent(10));

                }
            });

            return rootView;
        }
    }

    public static class SelfReviewFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.main_list_view_pager_item, container, false);

            TextView mainTitle = (TextView) rootView.findViewById(R.id.mainTitleTextView);
            ImageView iconImageView = (ImageView) rootView.findViewById(R.id.iconImageView);
            CardView mItemCardView = (CardView) rootView.findViewById(R.id.itemCardView);
            ImageView backgroundImageView = (ImageView) rootView.findViewById(R.id.backgroundImageView);
            View darkerView = rootView.findViewById(R.id.darkerView);

            mainTitle.setText("自选复习");
            iconImageView.setImageResource(R.drawable.main_self_review_icon);
            backgroundImageView.setImageResource(R.drawable.main_self_review_bg);

            // Same pattern as the first card, and only the event number differs, so subscribers
            // tell the two cards apart by it.
            darkerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //跳转到自选复习界面
                    EventBus.getDefault().post(new AppEvents.ShowPageEvent(11));

                }
            });

            return rootView;
        }
    }
}

// Stand-in for androidx.fragment.app.FragmentPagerAdapter (AndroidX Fragment library): each page is a fragment
// added to the pager through the FragmentManager and detached (kept) when it leaves the pager.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Unlike AndroidX, whose startUpdate throws IllegalStateException when the ViewPager has no view
 * id, nothing checks the id here, so the tag is built from whatever id the container has.
 */
public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public long getItemId(int position) {
        return position;
    }

    FragmentTransaction transaction() {
        if (mCurTransaction == null) mCurTransaction = mFragmentManager.beginTransaction();
        return mCurTransaction;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FragmentTransaction t = transaction();
        String name = "android:switcher:" + container.getId() + ":" + getItemId(position);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            t.attach(fragment);
        } else {
            fragment = getItem(position);
            t.add(container.getId(), fragment, name);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().detach((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}

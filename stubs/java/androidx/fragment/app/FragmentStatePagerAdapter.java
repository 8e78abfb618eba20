// Stand-in for androidx.fragment.app.FragmentStatePagerAdapter (AndroidX Fragment library): a
// FragmentPagerAdapter whose pages are removed, not detached, when they leave the pager.
package androidx.fragment.app;

import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends FragmentPagerAdapter {

    public FragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().remove((Fragment) object);
    }
}

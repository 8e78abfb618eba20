/*
 * Finds or attaches the single EasyPhotosFragment under a fixed tag, using a fragment's child
 * manager or an activity's support manager. Repeated calls therefore reuse one instance.
 */
package app.photopick;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class EasyPhotosHelper {
    private static final String fragmentTag = "com.huantansheng.easyphotos";

    private EasyPhotosHelper() {
    }

    private EasyPhotosFragment findFragment(FragmentManager fragmentManager) {
        return (EasyPhotosFragment) fragmentManager.findFragmentByTag(fragmentTag);
    }

    public static EasyPhotosFragment getFromFragment(Fragment f) {
        return new EasyPhotosHelper().getOrAddFragment(f.getChildFragmentManager());
    }

    public static EasyPhotosFragment getFromActivity(FragmentActivity activity) {
        return new EasyPhotosHelper().getOrAddFragment(activity.getSupportFragmentManager());
    }

    private EasyPhotosFragment getOrAddFragment(FragmentManager fm) {
        EasyPhotosFragment fragment = findFragment(fm);

        if (fragment == null) {
            fragment = new EasyPhotosFragment();
            // Running pending transactions right after the commit attaches the fragment
            // immediately. The caller can then start activities from it, and a later lookup finds
            // it instead of adding a second one.
            fm.beginTransaction().add(fragment, fragmentTag).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        return fragment;
    }
}

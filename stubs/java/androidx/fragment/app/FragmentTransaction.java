// Stand-in for androidx.fragment.app.FragmentTransaction (AndroidX Fragment library).
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike AndroidX, which throws IllegalStateException when an add or replace would change a
 * fragment's existing tag or container id, op simply overwrites both. Replace also accepts
 * container id 0 here, which AndroidX rejects with IllegalArgumentException.
 */
public class FragmentTransaction {
    private static final int ADD = 1, REPLACE = 2, REMOVE = 3, HIDE = 4, SHOW = 5, DETACH = 6, ATTACH = 7;

    private final FragmentManager mManager;
    private final List<Object[]> mOps = new ArrayList<>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    private FragmentTransaction op(int cmd, int containerId, Fragment fragment, String tag) {
        if (tag != null) fragment.mTag = tag;
        if (cmd == ADD || cmd == REPLACE) fragment.mContainerId = containerId;
        mOps.add(new Object[]{cmd, fragment});
        return this;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return op(ADD, 0, fragment, tag);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return op(ADD, containerViewId, fragment, null);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        return op(ADD, containerViewId, fragment, tag);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return op(REPLACE, containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        return op(REPLACE, containerViewId, fragment, tag);
    }

    public FragmentTransaction remove(Fragment fragment) {
        return op(REMOVE, 0, fragment, null);
    }

    public FragmentTransaction hide(Fragment fragment) {
        return op(HIDE, 0, fragment, null);
    }

    public FragmentTransaction show(Fragment fragment) {
        return op(SHOW, 0, fragment, null);
    }

    public FragmentTransaction detach(Fragment fragment) {
        return op(DETACH, 0, fragment, null);
    }

    public FragmentTransaction attach(Fragment fragment) {
        return op(ATTACH, 0, fragment, null);
    }

    public int commit() {
        return enqueue(false);
    }

    public int commitAllowingStateLoss() {
        return enqueue(false);
    }

    public void commitNowAllowingStateLoss() {
        enqueue(true);
    }

    private int enqueue(boolean now) {
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
        mManager.enqueue(this, now);
        return -1;
    }

    void run() {
        for (Object[] op : mOps) {
            Fragment f = (Fragment) op[1];
            switch ((Integer) op[0]) {
                case REPLACE:
                    for (Fragment old : new ArrayList<>(mManager.mAdded)) {
                        if (old != f && old.mContainerId == f.mContainerId) mManager.removeFragment(old);
                    }
                    mManager.addFragment(f);
                    break;
                case ADD:
                case ATTACH:
                    mManager.addFragment(f);
                    break;
                case REMOVE:
                    mManager.removeFragment(f);
                    break;
                case HIDE:
                    mManager.showHide(f, true);
                    break;
                case SHOW:
                    mManager.showHide(f, false);
                    break;
                case DETACH:
                    mManager.detachFragment(f);
                    break;
            }
        }
    }
}

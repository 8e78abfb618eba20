// Stand-in for androidx.fragment.app.FragmentManager (AndroidX Fragment library): a small manager that moves
// its fragments through their lifecycle with the host and puts their views into their containers.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues transactions, runs them either on the main looper or at once, and steps each fragment one
 * state at a time along with its host. Unlike AndroidX, every onCreate, onCreateView and
 * onViewCreated call gets a null savedInstanceState, because no fragment state is saved or
 * restored.
 */
public class FragmentManager {
    final List<Fragment> mAdded = new ArrayList<>();
    private final List<Fragment> mActive = new ArrayList<>();
    private final List<FragmentTransaction> mPending = new ArrayList<>();
    private final Fragment mParent;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExec = this::executePendingTransactions;
    FragmentActivity mHost;
    int mCurState = Fragment.INITIALIZING;
    boolean mDestroyed;
    private boolean mExecuting;

    FragmentManager(Fragment parent) {
        mParent = parent;
    }

    void attach(FragmentActivity host) {
        mHost = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) return null;
        for (int i = mActive.size() - 1; i >= 0; i--) {
            if (tag.equals(mActive.get(i).mTag)) return mActive.get(i);
        }
        return null;
    }

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            if (mAdded.get(i).mContainerId == id) return mAdded.get(i);
        }
        return null;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public boolean executePendingTransactions() {
        mHandler.removeCallbacks(mExec);
        // A nested call, such as one made from a callback during a transaction, just returns false
        // here. AndroidX throws IllegalStateException because the manager is already executing
        // transactions.
        if (mExecuting || mPending.isEmpty()) return false;
        mExecuting = true;
        try {
            while (!mPending.isEmpty()) mPending.remove(0).run();
        } finally {
            mExecuting = false;
        }
        return true;
    }

    void enqueue(FragmentTransaction t, boolean now) {
        mPending.add(t);
        if (now) {
            executePendingTransactions();
        } else {
            mHandler.removeCallbacks(mExec);
            mHandler.post(mExec);
        }
    }

    void addFragment(Fragment f) {
        // Adding a fragment that is already added does nothing here, whereas AndroidX throws
        // IllegalStateException saying the fragment is already added.
        if (!mActive.contains(f)) mActive.add(f);
        if (!mAdded.contains(f)) mAdded.add(f);
        f.mAdded = true;
        f.mDetached = false;
        f.mFragmentManager = this;
        moveToState(f, mCurState);
    }

    void removeFragment(Fragment f) {
        mAdded.remove(f);
        f.mAdded = false;
        moveToState(f, Fragment.INITIALIZING);
        mActive.remove(f);
    }

    void detachFragment(Fragment f) {
        mAdded.remove(f);
        f.mAdded = false;
        f.mDetached = true;
        moveToState(f, Math.min(mCurState, Fragment.CREATED));
    }

    void showHide(Fragment f, boolean hidden) {
        if (f.mHidden == hidden) return;
        f.mHidden = hidden;
        if (f.mView != null) f.mView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        f.onHiddenChanged(hidden);
    }

    void moveAllTo(int state) {
        mCurState = state;
        executePendingTransactions();
        for (Fragment f : new ArrayList<>(mAdded)) moveToState(f, state);
        if (state == Fragment.INITIALIZING) {
            for (Fragment f : new ArrayList<>(mActive)) moveToState(f, state);
            mDestroyed = true;
        }
    }

    private ViewGroup findContainer(Fragment f) {
        if (f.mContainerId == 0) return null;
        View v = null;
        if (mParent != null && mParent.mView != null) v = mParent.mView.findViewById(f.mContainerId);
        if (v == null && mHost != null) v = mHost.findViewById(f.mContainerId);
        if (v == null) throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.mContainerId) + " for fragment " + f);
        return (ViewGroup) v;
    }

    void moveToState(Fragment f, int newState) {
        if (!f.mAdded && newState > Fragment.CREATED) newState = f.mDetached ? Fragment.CREATED : Fragment.INITIALIZING;
        if (mHost == null) return;
        while (f.mState < newState) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.mHost = mHost;
                    f.onAttach(mHost);
                    f.onCreate(null);
                    f.setLifecycleState(Lifecycle.State.CREATED);
                    break;
                case Fragment.CREATED:
                    if (f instanceof DialogFragment) ((DialogFragment) f).createDialog();
                    f.mContainer = findContainer(f);
                    f.mView = f.onCreateView(LayoutInflater.from(mHost), f.mContainer, null);
                    if (f.mView != null) {
                        if (f.mHidden) f.mView.setVisibility(View.GONE);
                        if (f.mContainer != null) f.mContainer.addView(f.mView);
                        f.onViewCreated(f.mView, null);
                    }
                    f.onActivityCreated(null);
                    break;
                case Fragment.VIEW_CREATED:
                    f.onStart();
                    if (f instanceof DialogFragment) ((DialogFragment) f).showDialog();
                    f.setLifecycleState(Lifecycle.State.STARTED);
                    break;
                case Fragment.STARTED:
                    f.onResume();
                    f.setLifecycleState(Lifecycle.State.RESUMED);
                    break;
            }
            f.mState++;
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.attach(mHost);
                f.mChildFragmentManager.moveAllTo(f.mState);
            }
        }
        while (f.mState > newState) {
            f.mState--;
            if (f.mChildFragmentManager != null) f.mChildFragmentManager.moveAllTo(f.mState);
            switch (f.mState) {
                case Fragment.STARTED:
                    f.setLifecycleState(Lifecycle.State.STARTED);
                    f.onPause();
                    break;
                case Fragment.VIEW_CREATED:
                    f.setLifecycleState(Lifecycle.State.CREATED);
                    f.onStop();
                    if (f instanceof DialogFragment) ((DialogFragment) f).hideDialog();
                    break;
                case Fragment.CREATED:
                    f.onDestroyView();
                    if (f instanceof DialogFragment) ((DialogFragment) f).destroyDialog();
                    if (f.mView != null && f.mView.getParent() instanceof ViewGroup) ((ViewGroup) f.mView.getParent()).removeView(f.mView);
                    f.mView = null;
                    f.mContainer = null;
                    break;
                case Fragment.INITIALIZING:
                    f.setLifecycleState(Lifecycle.State.DESTROYED);
                    f.onDestroy();
                    f.onDetach();
                    f.mHost = null;
                    f.mChildFragmentManager = null;
                    break;
            }
        }
    }
}

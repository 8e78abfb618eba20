// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment library), built on the framework classes.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Lifecycling;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a fragment's arguments, host and view, while FragmentManager calls its callbacks and moves
 * its state number. Unlike AndroidX, whose LifecycleRegistry replays missed events to an observer
 * that is added late, addObserver here only records the observer. So an observer added after
 * creation gets no event until the next state change.
 */
public class Fragment implements LifecycleOwner {
    static final int INITIALIZING = 0, CREATED = 1, VIEW_CREATED = 2, STARTED = 3, RESUMED = 4;

    int mState = INITIALIZING;
    FragmentActivity mHost;
    FragmentManager mFragmentManager;
    FragmentManager mChildFragmentManager;
    Bundle mArguments;
    String mTag;
    int mContainerId;
    ViewGroup mContainer;
    View mView;
    boolean mAdded, mDetached, mHidden;
    private final FragmentLifecycle mLifecycle = new FragmentLifecycle();

    public Fragment() {
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final FragmentActivity getActivity() {
        return mHost;
    }

    public final FragmentActivity requireActivity() {
        if (mHost == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return mHost;
    }

    public Context getContext() {
        return mHost;
    }

    public final Context requireContext() {
        return requireActivity();
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public final FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(this);
            if (mHost != null) mChildFragmentManager.attach(mHost);
            mChildFragmentManager.moveAllTo(Math.min(mState, RESUMED));
        }
        return mChildFragmentManager;
    }

    public View getView() {
        return mView;
    }

    public final String getTag() {
        return mTag;
    }

    public final int getId() {
        return mContainerId;
    }

    public final boolean isAdded() {
        return mHost != null && mAdded;
    }

    public final boolean isHidden() {
        return mHidden;
    }

    public Lifecycle getLifecycle() {
        return mLifecycle;
    }

    public final LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(requireContext());
    }

    public void startActivity(Intent intent) {
        requireActivity().startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        requireActivity().startActivityFromFragment(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void setRetainInstance(boolean retain) {
        // Nothing recreates activities here, so every fragment keeps its instance.
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onHiddenChanged(boolean hidden) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    void setLifecycleState(Lifecycle.State state) {
        mLifecycle.moveTo(state, this);
    }

    private static final class FragmentLifecycle extends Lifecycle {
        private State mCurrent = State.INITIALIZED;
        private final List<LifecycleEventObserver> mObservers = new ArrayList<>();
        private final List<LifecycleObserver> mKeys = new ArrayList<>();

        @Override
        public void addObserver(LifecycleObserver observer) {
            // A duplicate observer is stored and notified twice here, whereas LifecycleRegistry
            // ignores an observer that is already registered.
            mKeys.add(observer);
            mObservers.add(Lifecycling.lifecycleEventObserver(observer));
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            int i = mKeys.indexOf(observer);
            if (i >= 0) {
                mKeys.remove(i);
                mObservers.remove(i);
            }
        }

        @Override
        public State getCurrentState() {
            return mCurrent;
        }

        void moveTo(State state, LifecycleOwner owner) {
            while (mCurrent != state) {
                Event event = mCurrent.compareTo(state) < 0 ? Event.upFrom(mCurrent) : Event.downFrom(mCurrent);
                mCurrent = event.getTargetState();
                for (LifecycleEventObserver o : new ArrayList<>(mObservers)) o.onStateChanged(owner, event);
            }
        }
    }
}

/*
 * Hosts the app's side drawer and connects its entry rows to the host screen. setup() finds the
 * drawer view in the host activity by id, binds and hides some of the entry rows, and sends every
 * row click through onClick to the matching ActivityMainU1 method. It also installs an
 * ActionBarDrawerToggle that links the toolbar to the DrawerLayout. onCreate loads whether the
 * drawer was ever opened and registers with EventBus, whose NewReviewEvent and LessonUpdateEvent
 * refresh the teacher-review dot and reveal the class-service row. Methods that touch drawerView,
 * drawerLayout or the row fields need setup to have run first, because those fields stay null
 * until then. The nested CircleBitmapDrawable draws the header avatar clipped to an oval.
 */
package com.bradedex.xz_cidao.ui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.ui.dialog.PremiumDialog;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * Fragment that presents the navigation drawer with the app's main entries.
 */
public class NavigationDrawerFragment extends Fragment implements
        View.OnClickListener {

    /**
     * Paints one bitmap through a shader into the oval that fills the drawable's bounds, so square
     * bounds give a round avatar. The shader is built once in the constructor, so the bitmap
     * cannot be swapped afterwards, and the bitmap must be non-null because its size is read right
     * away.
     */
    public static class CircleBitmapDrawable extends Drawable {
        private final Bitmap bitmap;
        private final RectF bounds;
        private final Paint paint;
        private final int width;
        private final int height;

        public CircleBitmapDrawable(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.bounds = new RectF();
            this.paint = new Paint();

            this.paint.setAntiAlias(true);
            this.paint.setDither(true);

            // The shader has no matrix, so the bitmap is painted at its own pixel size in canvas
            // coordinates. CLAMP repeats the edge pixels wherever the oval reaches past the
            // bitmap.
            final BitmapShader shader = new BitmapShader(bitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.paint.setShader(shader);

            // Cached so the intrinsic size reported to layouts is the bitmap's pixel size.
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setAntiAlias(boolean aa) {
            paint.setAntiAlias(aa);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            // The shape comes only from the bounds and not from the bitmap's size, so a 200x100
            // bounds rect draws a flat ellipse.
            canvas.drawOval(bounds, paint);
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getOpacity() {
            // Returned unchanged whatever the alpha, color filter or bitmap content.
            return -3;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // Copies the new bounds into the RectF that draw() uses. Without this copy the oval
            // keeps its initial empty rect and nothing appears.
            this.bounds.set(bounds);
        }

        @Override
        public void setAlpha(int alpha) {
            // Redraws only when the alpha really changes. Setting the same value twice does not
            // invalidate.
            if (paint.getAlpha() != alpha) {
                paint.setAlpha(alpha);
                invalidateSelf();
            }
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            // Takes effect at the next draw; no redraw is requested here.
            paint.setColorFilter(cf);
        }

        @Override
        public void setDither(boolean dither) {
            paint.setDither(dither);
            invalidateSelf();
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            paint.setFilterBitmap(filter);
            invalidateSelf();
        }
    }

    /**
     * Preference key: whether the user has opened the drawer.
     */
    private static final String KEY_DRAWER_LEARNED = "navigation_drawer_learned";
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set in setup(); until then it is null, which isDrawerOpen() and applySelectedPosition()
     * check for.
     */
    private DrawerLayout drawerLayout;
    /**
     * Loaded from default shared preferences in onCreate and set to true the first time the drawer
     * opens, so the preference is written at most once per fragment instance.
     */
    private boolean drawerLearned;

    /**
     * The entry rows below are bound in setup() and stay null before it runs.
     */
    protected ViewGroup commentGroup;
    protected ViewGroup pointGroup;
    protected ViewGroup everydayTheaterGroup;
    protected ViewGroup qaGroup;
    protected ViewGroup changeBookGroup;
    protected ViewGroup collectBookGroup;
    protected ViewGroup classGroup;
    protected ViewGroup videoGroup;
    protected ViewGroup translateQuizGroup;
    protected ViewGroup settingGroup;
    protected ViewGroup teacherReviewGroup;
    /**
     * Visible only while AppPreferences reports review history; it is refreshed on drawer open, in
     * onResume and on NewReviewEvent.
     */
    protected View teacherReviewRedDot;
    protected ViewGroup fiftyYinGroup;
    protected ViewGroup answerQuestionGroup;

    /**
     * Bundle key under which selectedPosition survives recreation.
     */
    private static final String KEY_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Casts the host, so the fragment must live in an ActivityMainU1; detached, getActivity()
     * gives null and every caller of this method fails.
     */
    public ActivityMainU1 getMainActivity() {
        return (ActivityMainU1) this.getActivity();
    }

    protected ImageView avatarImage;
    protected ViewGroup navigationHeader;

    protected ViewGroup classServiceGroup;
    protected ViewGroup liveCalendarGroup;
    /**
     * The panel found by id in setup(); it is the target of every openDrawer and closeDrawer call
     * here.
     */
    private View drawerView;
    /**
     * Defaults to 0, is written by applySelectedPosition and restored from the Bundle in onCreate.
     */
    private int selectedPosition = 0;
    /**
     * Set to true in onCreate only when a saved state Bundle is present.
     */
    private boolean restoredFromState;

    /**
     * Records the position and closes the drawer when one is attached. Called from onCreateView
     * before setup() has run, drawerLayout is still null there, so only the position is stored.
     */
    private void applySelectedPosition(int position) {
        selectedPosition = position;
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * The negative button opens the everyday theater through the host; the positive button only
     * dismisses the dialog.
     */
    private void showPracticeReminderDialog() {
        new MaterialDialog.Builder(
                getActivity())
                .content("建议您熟练掌握五十音后再使用每日剧场，请确认是否具备五十音基础")
                .negativeText("我已掌握").
                positiveText("还需学习").callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive(final MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                getMainActivity().showEverydayTheater();
            }

        }).show();
    }

    /**
     * Requires setup() to have run, since drawerLayout is otherwise null.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerView);
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        return drawerToggle;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Looks the child up in the drawer panel on each call; the result is null if the panel has no
     * such id.
     */
    public View getGoogleDrawer() {
        return drawerView.findViewById(R.id.googleDrawer);
    }

    /**
     * Returns false before setup() instead of failing.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    /**
     * Like closeDrawer, this needs setup() to have run first.
     */
    public void openDrawer() {
        drawerLayout.openDrawer(drawerView);
    }

    /**
     * Reveals the class-service row that setup() hid; LessonUpdateEvent triggers this through
     * onEvent.
     */
    public void showClassServiceGroup() {
        classServiceGroup.setVisibility(View.VISIBLE);
        SyncManagerHolder.getInstance().isStageFourReached();
    }

    /**
     * Puts the name in the header and wraps the avatar in a CircleBitmapDrawable; a null avatar
     * fails in that drawable's constructor. imgAvatar is the same view that setup() stores in
     * avatarImage.
     */
    public void updateUserHeader(String userName, String userTeacher,
                                 Bitmap avatar) {
        final ImageView headerBgImage = (ImageView) drawerView
                .findViewById(R.id.imgAvatar);
        final TextView txtUsername = (TextView) drawerView
                .findViewById(R.id.txtUsername);

        txtUsername.setText(userName);
        headerBgImage.setImageDrawable(new CircleBitmapDrawable(avatar));

    }

    /**
     * Binds the drawer entries and connects the drawer toggle to the toolbar.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout,
                      Toolbar toolbar) {
        // Looks the panel up in the host activity rather than in this fragment's inflated view, so
        // the fragment must be attached and the activity layout must contain fragmentId.
        this.drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        videoGroup = (ViewGroup) drawerView.findViewById(R.id.videoGroup);
        translateQuizGroup = (ViewGroup) drawerView.findViewById(R.id.translateQuizGroup);
        classServiceGroup = (ViewGroup) drawerView
                .findViewById(R.id.classServiceGroup);
        classGroup = (ViewGroup) drawerView
                .findViewById(R.id.classGroup);
        pointGroup = (ViewGroup) drawerView
                .findViewById(R.id.pointGroup);
        everydayTheaterGroup = (ViewGroup) drawerView
                .findViewById(R.id.everydayTheaterGroup);
        collectBookGroup = (ViewGroup) drawerView
                .findViewById(R.id.collectBookGroup);
        changeBookGroup = (ViewGroup) drawerView
                .findViewById(R.id.changeBookGroup);
        fiftyYinGroup = (ViewGroup) drawerView
                .findViewById(R.id.fiftyYinGroup);
        answerQuestionGroup = (ViewGroup) drawerView
                .findViewById(R.id.answerQuestioNGroup);
        commentGroup = (ViewGroup) drawerView.findViewById(R.id.commentGroup);
        settingGroup = (ViewGroup) drawerView.findViewById(R.id.settingGroup);
        teacherReviewGroup = (ViewGroup) drawerView
                .findViewById(R.id.teacherReviewGroup);
        liveCalendarGroup = (ViewGroup) drawerView.findViewById(R.id.liveCalendarGroup);
        // The QA, class-service and live-calendar rows start hidden; only class service has a path
        // in this class to become visible again, through showClassServiceGroup.
        qaGroup = (ViewGroup) drawerView.findViewById(R.id.QAGroup);
        qaGroup.setVisibility(View.GONE);
        classServiceGroup.setVisibility(View.GONE);
        liveCalendarGroup.setVisibility(View.GONE);

        navigationHeader = (ViewGroup) drawerView
                .findViewById(R.id.navigationHeader);
        avatarImage = (ImageView) drawerView.findViewById(R.id.imgAvatar);
        // The dot is searched inside the teacher-review row and starts hidden until
        // updateTeacherReviewRedDot runs.
        teacherReviewRedDot = teacherReviewGroup
                .findViewById(R.id.teacherReviewRed);
        teacherReviewRedDot.setVisibility(View.GONE);

        // Every row shares this fragment as its listener, and onClick tells them apart by view id.
        navigationHeader.setOnClickListener(this);
        avatarImage.setOnClickListener(this);

        videoGroup.setOnClickListener(this);
        translateQuizGroup.setOnClickListener(this);
        classServiceGroup.setOnClickListener(this);
        classGroup.setOnClickListener(this);
        pointGroup.setOnClickListener(this);
        everydayTheaterGroup.setOnClickListener(this);
        collectBookGroup.setOnClickListener(this);
        changeBookGroup.setOnClickListener(this);
        fiftyYinGroup.setOnClickListener(this);
        answerQuestionGroup.setOnClickListener(this);
        commentGroup.setOnClickListener(this);
        settingGroup.setOnClickListener(this);
        teacherReviewGroup.setOnClickListener(this);
        qaGroup.setOnClickListener(this);
        liveCalendarGroup.setOnClickListener(this);
        // The teacher-review row keeps its listener but starts hidden, while the answer row is
        // forced visible whatever the layout declares.
        teacherReviewGroup.setVisibility(View.GONE);
        answerQuestionGroup.setVisibility(View.VISIBLE);

        drawerLayout
                .setStatusBarBackgroundColor(getResources().getColor(R.color.myPrimaryDarkColor));


        // The toggle subclass adds work on open and close on top of the default icon animation.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), /* host Activity */
                drawerLayout, /* DrawerLayout object */
                toolbar,
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Drawer callbacks can arrive after the fragment is detached, when getActivity()
                // would be null, so nothing else runs then.
                if (!isAdded()) {
                    return;
                }

                // The flag is checked in memory first, so the synchronous commit happens only on
                // the first open.
                if (!drawerLearned) {
                    // Remember that the user has opened the drawer.
                    drawerLearned = true;
                    final SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(KEY_DRAWER_LEARNED, true).commit();
                }

                // Each open re-reads the review history so the dot matches the current state.
                updateTeacherReviewRedDot();

                // Rebuilds the host's options menu so it can differ between open and closed
                // states.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().invalidateOptionsMenu();
            }
        };

        // Posted to run after the pending layout pass, so the toggle icon matches the state the
        // DrawerLayout has restored.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Without this registration the toggle gets no open or close callbacks, and neither the
        // overrides above nor the icon animation would run.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Needs teacherReviewRedDot to be bound by setup(); it is called from onResume, on drawer open
     * and on NewReviewEvent.
     */
    public void updateTeacherReviewRedDot() {
        if (AppPreferences.isContainReviewHistory()) {
            teacherReviewRedDot.setVisibility(View.VISIBLE);
        } else {
            teacherReviewRedDot.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigationHeader:
            // The header and the avatar inside it share one case, so a tap on either shows the
            // user info.
            case R.id.imgAvatar: {
                getMainActivity().showUserInfo();
                break;
            }
            case R.id.videoGroup: {
                getMainActivity().showVideo();
                break;
            }

            case R.id.fiftyYinGroup: {
                getMainActivity().showFiftyYin();
                break;
            }
            case R.id.translateQuizGroup: {
                getMainActivity().showTranslateQuiz();
                break;
            }

            case R.id.classServiceGroup: {
                getMainActivity().showClassService();
                break;
            }

            case R.id.liveCalendarGroup: {
                getMainActivity().showLiveCalendar();
                break;
            }

            case R.id.classGroup: {
                getMainActivity().showClass();
                break;
            }
            case R.id.changeBookGroup: {
                getMainActivity().showChangeBook();
                break;
            }
            case R.id.everydayTheaterGroup: {
                getMainActivity().showEverydayTheater();
                break;
            }
            case R.id.QAGroup: {
                getMainActivity().showQA();
                break;
            }

            case R.id.collectBookGroup: {
                getMainActivity().showCollectBook();
                break;
            }


            case R.id.commentGroup: {
                getMainActivity().showComment();
                break;
            }
            case R.id.settingGroup: {
                getMainActivity().showSetting();
                break;
            }
            case R.id.teacherReviewGroup: {
                getMainActivity().showTeacherReview();
                break;
            }
            // The answer-question screen opens only once the sync manager reports stage four;
            // otherwise a premium popup is shown for that feature instead.
            case R.id.answerQuestioNGroup: {
                if (SyncManagerHolder.getInstance().isStageFourReached()) {
                    getMainActivity().showAnswerQuestion();
                } else {
                    PremiumDialog.showPremiumPopup(requireActivity(), "一对一答疑");
                }
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the preference was never written.
        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        drawerLearned = sp.getBoolean(KEY_DRAWER_LEARNED, false);

        // Unregistering first keeps a second onCreate on a still-registered instance from failing
        // on a duplicate registration with EventBus.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);

        // Only a recreated fragment gets a Bundle; on a fresh create selectedPosition stays 0.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(KEY_SELECTED_POSITION);
            restoredFromState = true;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        // The layout is inflated here, but its rows are bound later by setup() through the host
        // activity.
        final View view = inflater.inflate(R.layout.fragment_navigation_drawer,
                container, false);
        applySelectedPosition(selectedPosition);
        return view;
    }

    /**
     * EventBus calls onEvent methods by name and parameter type; this one refreshes the dot when a
     * new review arrives.
     */
    public void onEvent(final AppEvents.NewReviewEvent e) {
        updateTeacherReviewRedDot();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTeacherReviewRedDot();
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate so the bus drops its reference to this
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_POSITION, selectedPosition);
    }

    /**
     * A lesson update shows the class-service row.
     */
    public void onEvent(final AppEvents.LessonUpdateEvent e) {
        showClassServiceGroup();
    }
}

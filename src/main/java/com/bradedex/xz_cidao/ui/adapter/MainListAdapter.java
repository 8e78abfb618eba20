/*
 * Drives a RecyclerView with three stacked regions. First comes an optional run of cards headed by
 * a spacer entry. Next comes an optional, foldable mission section built from the quest list. Last
 * is a scene grid in which every three rows hold five scenes. Each position is assigned to a
 * region by arithmetic on getCardCount, getMissionCount and getMissionEndPosition, so
 * getItemCount, getItemViewType and onBindViewHolder must all agree with those helpers. Mission
 * cards are drawn only from missionItems, a per-quest snapshot that rebuildMissionItems has to
 * refresh before any notify call that may rebind a card. User actions leave as EventBus posts,
 * activity launches, stored preferences and persisted card lists.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cimi.com.easeinterpolator.EaseCircularInInterpolator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.LessonBook;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.CustomCardHelper;
import com.bradedex.xz_cidao.tool.QuestData;
import com.bradedex.xz_cidao.ui.ActivityBasement;
import com.bradedex.xz_cidao.ui.ActivityMainU1;
import com.bradedex.xz_cidao.ui.ActivityTranslateQuiz;

import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import anim.ItemAnimatable;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import events.AppEvents.SceneOpenEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * View types come from two sources. Card entries carry their own type in QuestData.count, while
 * every position past the cards gets a type computed from its offset. The cards list is built
 * lazily on the first getCardCount call, and getItemCount reaches that call, so methods that touch
 * cards directly rely on the RecyclerView having already asked for the item count.
 */
public class MainListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Used to scroll, to swap item animators and to look up attached holders. It must be the list
     * this adapter is set on, or those lookups find nothing.
     */
    private RecyclerView recyclerView;
    /**
     * Source of the quest list. The position helpers read getQuests().size() live, while binds
     * read missionItems, so the two only line up again after rebuildMissionItems runs.
     */
    private ClassQuestManager userData;
    /**
     * Entries for the card region. When the list is non-empty, index 0 always holds a spacer whose
     * count is VIEW_TYPE_TOP_SPACE and real cards start at index 1. This is why onCardAdded
     * inserts at 1 and why handleCardRemoved clears the list once only the spacer is left.
     */
    private ArrayList<QuestData> cards;
    /**
     * Last computed visibility flags for card types 12 and 13. buildCards and refreshAccountState
     * write them, and refreshAccountState compares the old values with the new ones to decide
     * whether to post a removal.
     */
    public boolean showCard12;
    public boolean showCard13;

    /**
     * Tags for scene circles that do not stand for a scene. sceneClickListener checks them only
     * after a tag fails the scene-count test, so both values must stay above any real scene count.
     */
    public static final int BASE_CAMP_ID = 99999;
    public static final int TRANSLATE_QUIZ_ID = 100000;

    /**
     * The values must stay distinct, because onCreateViewHolder dispatches on them and card
     * entries store them in QuestData.count. getItemViewType itself only produces HEADER,
     * MISSION_CARD and the three SCENE types; the other types reach it through the cards.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_MISSION_CARD = 1;
    public static final int VIEW_TYPE_SCENE_ONE = 2;
    public static final int VIEW_TYPE_SCENE_TWO = 3;
    public static final int VIEW_TYPE_SCENE_THREE = 8;
    public static final int VIEW_TYPE_TOP = 4;
    public static final int VIEW_TYPE_REMOVABLE = 5;
    public static final int VIEW_TYPE_LOCKED = 6;
    public static final int VIEW_TYPE_TOP_SPACE = 7;


    /**
     * Flips the stored fold flag and redraws everything. A full notifyDataSetChanged is needed
     * because folding changes getMissionEndPosition, and with it the item count and the position
     * of every scene row.
     */
    private View.OnClickListener toggleMissionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppPreferences.setFoldMission(!AppPreferences.isFoldMission());
            notifyDataSetChanged();
        }
    };

    /**
     * Puts a color filter on a scene icon's drawable while the finger is down and removes it on
     * release or cancel. Returning false leaves the event unconsumed, so the view's own click
     * handling still runs and sceneClickListener fires. It is attached only to the circle image
     * views, which is what the ImageView casts rely on.
     */
    private View.OnTouchListener sceneTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    ImageView iv = (ImageView) v;
                    iv.getDrawable().setColorFilter(0x22000000, PorterDuff.Mode.SRC_ATOP);
                    iv.invalidate();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    ImageView iv = (ImageView)v;
                    iv.getDrawable().clearColorFilter();
                    iv.invalidate();
                    break;
                }
            }
            return false;
        }
    };

    /**
     * The Integer tag set during binding decides the action. A tag below the session's scene count
     * opens the scene if it is unlocked and otherwise posts an unlock request. The open event
     * carries the circle's on-screen centre, found by adding half the width and half the height to
     * its top-left screen position: a 100 px circle at (40, 300) gives (90, 350).
     */
    private View.OnClickListener sceneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.circle_bg00:
                case R.id.circle_bg10:
                case R.id.circle_bg11:
                case R.id.circle_bg01: {
                    int sceneIdx = (int) v.getTag();
                    if (sceneIdx < PracticeHolder.session.getCount()) {
                        if (PracticeHolder.session.isUnlocked(sceneIdx)) {
                            int[] location = new int[2];
                            v.getLocationOnScreen(location);
                            location[0] += v.getWidth() / 2;
                            location[1] += v.getHeight() / 2;
                            EventBus.getDefault().post(new SceneOpenEvent(sceneIdx, v, location));
                        } else {
                            EventBus.getDefault().post(new AppEvents.UnlockClassEvent(sceneIdx));
                        }
                    } else if (sceneIdx == BASE_CAMP_ID) {
                        // The base camp tag opens its activity directly, with no login or unlock
                        // check.
                        Intent  intent = new Intent(context, ActivityBasement.class);
                        context.startActivity(intent);
                    } else if (sceneIdx == TRANSLATE_QUIZ_ID) {

                        // The translate quiz needs a user id. Without one, a message dialog is
                        // shown instead, and the context is cast to ActivityMainU1 for that call.
                        if(SyncManagerHolder.getInstance().hasNoUserId()){
                            DialogUtils.showMessage(String.format("登录后才能使用此功能"), "", false, (ActivityMainU1) context);
                        }
                        else {
                            Intent intent = new Intent(context, ActivityTranslateQuiz.class);
                            context.startActivity(intent);
                        }
                    }
                }
            }
        }
    };

    /**
     * Scene indices whose lock overlay should play its slide-away animation the next time their
     * circle is bound. Each entry is removed by that bind, so the animation plays once per queued
     * unlock.
     */
    private Set<Integer> pendingAnimations = new HashSet<>();

    /**
     * Persisted custom cards. buildCards replaces this list with a fresh load, while onCardAdded
     * and handleCardRemoved edit it in place and write it back through CustomCardHelper.saveCards.
     */
    private ArrayList<QuestData> savedCards = new ArrayList<>();

    /**
     * Display data for each quest, index-aligned with userData.getQuests(). It starts empty and is
     * filled only by rebuildMissionItems, so a mission card bound before the first rebuild is left
     * unbound because bindMissionCard returns early.
     */
    private ArrayList<MissionItem> missionItems = new ArrayList<>();

    /**
     * Gate for the press/release loop started by startHintAnimation. Both runnables stop
     * re-posting once it is false, and a tap on any step row sets it false.
     */
    private boolean hintActive = false;
    /**
     * The two runnables re-post each other, and each reads the other's field at run time, so both
     * must be assigned before the first post goes out.
     */
    Runnable releaseHintRunnable = null;
    Runnable pressHintRunnable = null;


    /**
     * The context is cast to ActivityMainU1 in buildCards, refreshAccountState, TopBannerHolder
     * and the translate-quiz dialog, so it must be that activity. Neither cards nor missionItems
     * is built here: cards is built on the first getCardCount call and missionItems on the first
     * rebuildMissionItems call.
     */
    public MainListAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;

        userData = SyncManagerHolder.getInstance();
    }

    /**
     * Sets a local drawable resource directly on the view, bypassing any image request; resid must
     * be a valid drawable id.
     */
    private void loadCircleIcon(SimpleDraweeView imageView, int resid) {
        imageView.setImageDrawable(ContextCompat.getDrawable(context, resid));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new SectionHeaderHolder(
                    LayoutInflater.from(context).inflate(
                            R.layout.main_list_item_section_header, parent, false
                    )
            );
        } else if (viewType == VIEW_TYPE_MISSION_CARD) {
            return new MissionCardHolder(
                    LayoutInflater.from(context).inflate(
                            R.layout.main_list_item_mission_card, parent, false
                    )
            );
        } else if (viewType == VIEW_TYPE_SCENE_ONE) {
            return new SceneOneHolder(
                    LayoutInflater.from(context).inflate(
                            R.layout.main_list_item_scene_item_one, parent, false
                    )
            );
        } else if (viewType == VIEW_TYPE_SCENE_TWO) {
            return new SceneTwoHolder(
                    LayoutInflater.from(context).inflate(
                            R.layout.main_list_item_scene_item_two, parent, false
                    )
            );
        }
        else if (viewType == VIEW_TYPE_SCENE_THREE) {
            return new SceneThreeHolder(
                    LayoutInflater.from(context).inflate(
                            R.layout.main_list_item_scene_item_three, parent, false
                    )
            );
        }
        else if (viewType == VIEW_TYPE_TOP) {
            return new TopBannerHolder(
                    LayoutInflater.from(context).inflate(
                            R.layout.main_list_item_top, parent, false
                    )
            );
        } else if (viewType == VIEW_TYPE_LOCKED) {
            return new LockedCardHolder(
                    LayoutInflater.from(context).inflate(
                            R.layout.main_list_item_cannot_remove, parent, false
                    )
            );
        } else if (viewType == VIEW_TYPE_REMOVABLE) {
            return new RemovableCardHolder(
                    LayoutInflater.from(context).inflate(
                            R.layout.main_list_item_can_remove, parent, false
                    )
            );
        } else if (viewType == VIEW_TYPE_TOP_SPACE) {
            return new TopSpaceHolder(
                    LayoutInflater.from(context).inflate(
                            R.layout.main_list_item_top_space, parent, false
                    )
            );
        }

        return null;
    }


    /**
     * Scrolls to the last mission card, whose position is the mission header's position plus the
     * number of built mission items. With the header at 3 and two items, the target is 5. Nothing
     * happens when there are no quests, because getMissionCount is then -1.
     */
    public void notifyMissionSectionChanged() {
        if (getMissionCount() >= 0)
            recyclerView.scrollToPosition(getMissionCount()+missionItems.size());
    }

    /**
     * Queues a one-shot lock animation for a scene, which the bind that next shows that scene
     * consumes. A HashSet already ignores duplicates, so the contains check only skips a redundant
     * add.
     */
    public void addPendingAnimation(int sceneIdx) {
        if (!pendingAnimations.contains(sceneIdx))
            pendingAnimations.add(sceneIdx);
    }

    /**
     * Rebuilds missionItems from scratch from the current quests. Each quest's state becomes
     * ready-to-bind resource ids, texts and visibilities, so onBindViewHolder and updateSteps only
     * copy values. Call it before any notify that may rebind a mission card, since binds never
     * read the quests for display.
     */
    public void rebuildMissionItems() {
        missionItems.clear();
        for(int i = 0; i < userData.getQuests().size(); i++) {
            MissionItem mi = new MissionItem();
            QuestManager questItem = (QuestManager) userData.getQuests().get(i);

            // A quest on its first step hides the back button but keeps its space. For any other
            // step, backButtonVisibility keeps its int default 0, which equals View.VISIBLE.
            if (questItem.getCurrentStep() == 0) {
                mi.backButtonVisibility = View.INVISIBLE;
            }
            int mainType = questItem.getQuestState();
            mi.titleBgRes = getTaskIcon(questItem.getCurrentQuestId());
            // A quest without a daily list shows its bare title. Otherwise the title gains a
            // progress count: state 6 shows the current step as it is, and other states show it
            // one-based, so step 2 of 5 reads 2/5 in state 6 and 3/5 elsewhere. Once the step
            // reaches the list size, a completion suffix replaces the count.
            if (questItem.getDailyListSize() < 1) {
                mi.title = questItem.getTitle();
            } else {
                if (questItem.getCurrentStep() < questItem.getDailyListSize()) {
                    if (mainType == 6) {
                        mi.title = String.format("%s %d/%d", questItem.getTitle(), questItem.getCurrentStep(), questItem.getDailyListSize());
                    } else {
                        mi.title = String.format("%s %d/%d", questItem.getTitle(), (questItem.getCurrentStep() + 1), questItem.getDailyListSize());
                    }
                } else {
                    mi.title = String.format("%s 达成", questItem.getTitle());
                }
            }
            mi.pointsText = String.valueOf(questItem.getRewardPoints());
            mi.limitTimeText = questItem.getRemainingTimeText();
            mi.hintText = questItem.getProgressHint();
            // Step rows are listed only for reward states 1 to 5, and only when isBehindOrAhead is
            // false. Other quests keep stepCount 0 and steps null, which bindMissionCard never
            // reads because it tests showSteps first.
            mi.showSteps = isRewardType(mainType) && !questItem.isBehindOrAhead();
            if (mi.showSteps) {
                mi.stepCount = questItem.getStepCount();
                mi.steps = new ArrayList<>();
                for (int j = 0; j < questItem.getStepCount(); j++) {
                    StepData step = new StepData();
                    // Steps with type code 0x07 are built but hidden, so they still take one of
                    // the holder's fixed slots and keep later steps at their own index.
                    if (questItem.getMainTypeCode(j) == 0x07) {
                        step.visibility = View.GONE;
                    } else {
                        step.visibility = View.VISIBLE;
                    }
                    String displayName = questItem.getDisplayName(j);
                    int stepState = questItem.getStepState(j);
                    step.title = displayName;
                    // Picks the step icon from the step's type code, with the info icon for any
                    // code not listed. For the share code, the title is prefixed with the share
                    // label unless the display name already starts with it, so the prefix never
                    // appears twice.
                    switch (questItem.getMainTypeCode(j)) {
                        case 0x02:
                            step.iconRes = R.drawable.mission_card_icon_share;
                            if (displayName.startsWith("分享"))
                                step.title = displayName;
                            else
                                step.title = "分享："+displayName;
                            break;
                        case 0x06:
                        case 0x15:
                            step.iconRes = R.drawable.mission_card_icon_challenge;
                            break;
                        case 0x04:
                        case 0x0a:
                        case 0x0c:
                        case 0x0f:
                        case 0x10:
                        case 0x12:
                            step.iconRes = R.drawable.mission_card_icon_video;
                            break;
                        case 0x0b:
                            step.iconRes = R.drawable.mission_card_icon_info;
                            break;
                        case 0x0d:
                            step.iconRes = R.drawable.mission_card_icon_handwrite;
                            break;
                        case 0x0e:
                            step.iconRes = R.drawable.mission_card_icon_listen;
                            break;
                        case 0x13:
                            step.iconRes = R.drawable.mission_card_icon_voice;
                            break;
                        case 0x14:
                            step.iconRes = R.drawable.mission_card_icon_voice;
                            break;
                        case 0x01:
                            step.iconRes = R.drawable.mission_card_icon_signin;
                            break;
                        case 0x03:
                        case 0x05:
                        case 0x08:
                        case 0x09:
                        case 0x11:
                        case 0x17:
                        case 0x1b:
                        case 0x1d:
                        case 0x1e:
                        case 0x1f:
                        case 0x21:
                            step.iconRes = R.drawable.mission_card_icon_win;
                            break;
                        case 0x19:
                        case 0x1a:
                            step.iconRes = R.drawable.mission_card_icon_practice;
                            break;
                        case 0x22:
                            step.iconRes = R.drawable.mission_card_icon_translate_challenge;
                            break;
                        default:
                            step.iconRes = R.drawable.mission_card_icon_info;
                            break;
                    }
                    step.locked = false;
                    // The step state can override that icon. State 0 marks the step locked and
                    // uses the lock text color with no reward, and 1 is an open step with no
                    // reward. State 2 swaps in the gain-point icon with a fixed reward label.
                    // State 3 swaps in the done icon and shows the step's points, such as +20, or
                    // +N when the step has no positive points.
                    switch (stepState) {
                        case 0:
                            step.titleColorRes = R.color.mission_card_lock_text_color;
                            step.rewardVisibility = View.GONE;
                            step.locked = true;
                            break;
                        case 1:
                            step.titleColorRes = R.color.quest_text_color;
                            step.rewardVisibility = View.GONE;
                            break;
                        case 2:
                            step.iconRes = R.drawable.mission_card_icon_gain_point;
                            step.titleColorRes = R.color.quest_text_color;
                            step.rewardText = "得金";
                            step.rewardVisibility = View.VISIBLE;
                            break;
                        case 3:
                            step.iconRes = R.drawable.ic_done_yellow_24dp;
                            step.titleColorRes = R.color.quest_text_color;
                            if (questItem.getRewardPointOf(j) > 0)
                                step.rewardText = String.format("+%s", questItem.getRewardPointOf(j));
                            else
                                step.rewardText = String.format("+N");
                            step.rewardVisibility = View.VISIBLE;
                            break;
                    }
                    // Only state 0 marks a step locked, and state 0 keeps the type icon, so
                    // toGrayCardIcon always receives one of the type icons chosen above.
                    if (step.locked)
                        step.iconRes = toGrayCardIcon(step.iconRes);
                    mi.steps.add(step);
                }
            }
            else {
                mi.stepCount = 0;
            }
            // Defaults shared by every state. The switch below overrides only the fields that
            // differ, so the visibilities set here hold for any state that does not touch them.
            mi.rewardType = isRewardType(mainType);
            mi.pointsText = String.valueOf(questItem.getRewardPoints());
            mi.finalPrizeVisibility = View.GONE;
            mi.rewardGroupVisibility = View.VISIBLE;
            mi.stepListVisibility = View.VISIBLE;
            mi.firstArrowVisibility = View.GONE;
            mi.submitVisibility = View.GONE;
            mi.highlightAction = false;
            // The quest state picks the reward styling and the single call to action. States 5, 7,
            // 8, 9 and 11 show the action button with a state-specific label, and state 6 shows it
            // only for a remote quest whose time is up. Only state 8 marks the item disabled,
            // which brings the gray gift, coin and points color and later the gray task icon.
            switch (mainType) {
                case 1:
                case 2:
                    mi.disabled = false;
                    mi.giftIconRes = R.drawable.ic_gift_golden;
                    mi.goldIconRes = R.drawable.mission_card_money;
                    mi.pointsColorRes = R.color.reward_text_color_golden;
                    mi.rightArrowVisibility = View.GONE;
                    mi.actionButtonVisibility = View.GONE;
                    mi.firstArrowVisibility = View.VISIBLE;
                    break;
                // States 3 and 4 show the submit link instead of the action button. The
                // hint-container click in MissionCardHolder is also ignored for these two states.
                case 3:
                case 4:
                    mi.disabled = false;
                    mi.giftIconRes = R.drawable.ic_gift_golden;
                    mi.goldIconRes = R.drawable.mission_card_money;
                    mi.pointsColorRes = R.color.reward_text_color_golden;
                    mi.rightArrowVisibility = View.GONE;
                    mi.actionButtonVisibility = View.GONE;
                    mi.submitVisibility = View.VISIBLE;
                    break;
                case 5:
                    mi.disabled = false;
                    mi.giftIconRes = R.drawable.ic_gift_golden;
                    mi.goldIconRes = R.drawable.mission_card_money;
                    mi.pointsColorRes = R.color.reward_text_color_golden;
                    mi.rightArrowVisibility = View.GONE;
                    mi.actionButtonVisibility = View.VISIBLE;
                    mi.actionText = "提交";
                    mi.highlightAction = true;
                    break;
                // State 7 replaces the reward group and step list with the final prize view, so
                // only the prize and the claim button remain in the middle of the card.
                case 7:
                    mi.disabled = false;
                    mi.giftIconRes = R.drawable.ic_gift_golden;
                    mi.goldIconRes = R.drawable.mission_card_money;
                    mi.pointsColorRes = R.color.reward_text_color_golden;
                    mi.rightArrowVisibility = View.GONE;
                    mi.actionButtonVisibility = View.VISIBLE;
                    mi.actionText = "领取";
                    mi.finalPrizeVisibility = View.VISIBLE;
                    mi.rewardGroupVisibility = View.GONE;
                    mi.stepListVisibility = View.GONE;
                    break;
                case 6:
                    mi.disabled = false;
                    mi.giftIconRes = R.drawable.ic_gift_golden;
                    mi.goldIconRes = R.drawable.mission_card_money;
                    mi.pointsColorRes = R.color.reward_text_color_golden;
                    // A remote quest in state 6 shows the right arrow while time remains. Once
                    // isTimeUp is true, it hides the arrow and shows the action button with the
                    // speed-up label instead. A local quest in state 6 always gets the arrow and
                    // no button.
                    if (QuestManager.isRemoteQuest(questItem.getCurrentQuestId())) {
                        mi.rightArrowVisibility = View.GONE;
                        if (questItem.isTimeUp()) {
                            mi.actionButtonVisibility = View.VISIBLE;
                            mi.actionText = "加速";
                        }
                        else {
                            mi.rightArrowVisibility = View.VISIBLE;
                            mi.actionButtonVisibility = View.GONE;
                            mi.actionText = "";
                        }
                    } else {
                        mi.rightArrowVisibility = View.VISIBLE;
                        mi.actionButtonVisibility = View.GONE;
                        mi.actionText = "";
                    }
                    break;
                case 9:
                    mi.disabled = false;
                    mi.giftIconRes = R.drawable.ic_gift_golden;
                    mi.goldIconRes = R.drawable.mission_card_money;
                    mi.pointsColorRes = R.color.reward_text_color_golden;
                    mi.rightArrowVisibility = View.GONE;
                    mi.actionButtonVisibility = View.VISIBLE;
                    mi.actionText = "升级";
                    break;
                case 11:
                    mi.disabled = false;
                    mi.giftIconRes = R.drawable.ic_gift_golden;
                    mi.goldIconRes = R.drawable.mission_card_money;
                    mi.pointsColorRes = R.color.reward_text_color_golden;
                    mi.rightArrowVisibility = View.GONE;
                    mi.actionButtonVisibility = View.VISIBLE;
                    mi.actionText = "领取";
                    break;
                case 8:
                    mi.giftIconRes = R.drawable.ic_gift_gray;
                    mi.goldIconRes = R.drawable.mission_card_money_gray;
                    mi.pointsColorRes = R.color.reward_text_color_gray;
                    mi.disabled = true;
                    mi.rightArrowVisibility = View.GONE;
                    mi.actionButtonVisibility = View.VISIBLE;
                    mi.actionText = "复活";
                    break;
                case 10:
                    mi.disabled = false;
                    mi.giftIconRes = R.drawable.ic_gift_golden;
                    mi.goldIconRes = R.drawable.mission_card_money;
                    mi.pointsColorRes = R.color.reward_text_color_golden;
                    mi.rightArrowVisibility = View.GONE;
                    mi.actionButtonVisibility = View.GONE;
                    mi.actionText = "";
                    break;
            }
            // Disabled items swap in the gray counterpart of the task icon that getTaskIcon chose.
            if (mi.disabled)
                mi.titleBgRes = toGrayTaskIcon(mi.titleBgRes);
            missionItems.add(mi);
        }
    }
    /**
     * Builds the new card from its type and lets non-empty event fields override its name,
     * description and key, where the key is stored in imageUrl. It then scrolls to the top and,
     * half a second later, inserts the card under a slide-in animator so the user sees it arrive.
     */
    public void onCardAdded(AppEvents.CardAddedEvent ev) {
        final QuestData card = CustomCardHelper.buildCardForType(ev.cardType);

        if (!TextUtils.isEmpty(ev.title))
            card.name = ev.title;
        if (!TextUtils.isEmpty(ev.subtitle))
            card.description = ev.subtitle;
        if (!TextUtils.isEmpty(ev.key))
            card.imageUrl = ev.key;

        card.extra = ev.extra;
        CustomCardHelper.applyCardStyle(card);

        // An empty card region gets its spacer first, with its own insert notice, so the delayed
        // insert at index 1 finds something at index 0.
        if (getCardCount() == 0) {
            QuestData bgHolder = new QuestData();
            bgHolder.count = VIEW_TYPE_TOP_SPACE;
            cards.add(0, bgHolder);
            notifyItemInserted(0);
        }
        recyclerView.scrollToPosition(0);
        // new Handler() binds to the calling thread's looper, so this method must be called from
        // the UI thread for the insert to run there 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The slide-in animator replaces the RecyclerView's item animator for all later
                // changes, not only this insert. handleCardRemoved installs its own animator only
                // when it animates.
                jp.wasabeef.recyclerview.animators.SlideInDownAnimator animator = new jp.wasabeef.recyclerview.animators.SlideInDownAnimator();
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setAddDuration(1000L);
                recyclerView.setItemAnimator(animator);

                // Only custom card types are persisted. They go to the front of savedCards,
                // matching their place right under the spacer.
                if (CustomCardHelper.isCustomCardType(card.category)) {
                    savedCards.add(0, card);
                    CustomCardHelper.saveCards(savedCards);
                }
                // Checked again because the card list may have been emptied during the 500 ms
                // delay.
                if (getCardCount() == 0) {
                    QuestData bgHolder = new QuestData();
                    bgHolder.count = VIEW_TYPE_TOP_SPACE;
                    cards.add(0, bgHolder);
                }
                cards.add(1, card);
                notifyItemInserted(1);
            }
        }, 500);
    }

    @Override
    public int getItemCount() {
        return getMissionEndPosition()+1+getSceneRowCount();
    }

    /**
     *
     * @return 场景区标题的position
     */
    public int getMissionEndPosition() {
        // With quests, the mission header sits at getMissionCount and is followed by one card per
        // quest, or by none when folded, and the scene header comes right after. For a header at 3
        // and two quests, unfolded gives 6 and folded gives 4. Without quests there is no mission
        // header, so the scene header takes the first position after the cards.
        if (getMissionCount() >= 0) {
            return (isMissionFolded() ? getMissionCount() : getMissionCount()+userData.getQuests().size())+1;
        }
        else
            return getCardCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getCardCount()) {
            return cards.get(position).count;
        }
        else {
            // Row 0 uses the two-column layout for the book whose normalized name matches this
            // fixed name, and the three-column layout (base camp, first scene, translate quiz) for
            // every other book. PracticeHolder.getNoteBook() must return a book here, because the
            // check runs for every non-card position.
            boolean isFiftyBook = DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName()).equals("日语五十音");
            if (getMissionCount() >= 0) {
                if (position == getCardCount()) {
                    return VIEW_TYPE_HEADER;
                }
                else if (position < getMissionEndPosition()) {
                    return VIEW_TYPE_MISSION_CARD;
                }
                else if (position == getMissionEndPosition()) {
                    return VIEW_TYPE_HEADER;
                }
                else {
                    int pos = (position-(getMissionEndPosition()+1));
                    if (pos == 0) {
                        if (isFiftyBook)
                            return VIEW_TYPE_SCENE_TWO;
                        else
                            return VIEW_TYPE_SCENE_THREE;
                    }
                    else if (pos % 3 == 0) {
                        return VIEW_TYPE_SCENE_ONE;
                    }
                    else {
                        return VIEW_TYPE_SCENE_TWO;
                    }
                }
            }
            else {
                // Without quests, getMissionEndPosition equals getCardCount, so the first position
                // past the cards is the scene header and the row numbering below matches the
                // branch above.
                if (position == getMissionEndPosition()) {
                    return VIEW_TYPE_HEADER;
                }
                else {
                    int pos = (position-(getMissionEndPosition()+1));
                    if (pos == 0) {
                        if (isFiftyBook)
                            return VIEW_TYPE_SCENE_TWO;
                        else
                            return VIEW_TYPE_SCENE_THREE;
                    }
                    else if (pos % 3 == 0) {
                        return VIEW_TYPE_SCENE_ONE;
                    }
                    else {
                        return VIEW_TYPE_SCENE_TWO;
                    }
                }
            }
        }
    }

    /**
     *
     * @return 任务区标题的position, 没有任务时为-1
     */
    public int getMissionCount() {
        // Returns the mission header's position, which is the number of card entries, or -1 when
        // there are no quests. Callers use >= 0 as the test for whether a mission section exists.
        if(userData.getQuests().size() > 0){
            return getCardCount();
        }else{
            return -1;
        }
    }

    /**
     * Builds cards on first use. reloadCards is the only other place that rebuilds the list.
     */
    public int getCardCount() {
        if (cards == null) {
            cards = buildCards();
        }
        return cards.size();
    }

    /**
     * Starts from the persisted custom cards. It then appends the type-12 card when the activity
     * allows it and AppUtils reports scheduled turns, and the type-13 card when
     * isSceneCheckedToday is false. It also updates showCard12 and showCard13 and replaces
     * savedCards, so a call has side effects beyond its return value.
     */
    public ArrayList<QuestData> buildCards() {
        ArrayList<QuestData> cardsData = new ArrayList<>();

        cardsData.addAll(savedCards = CustomCardHelper.loadCustomCards());

        showCard12 = ((ActivityMainU1)context).shouldShowScheduleCard();
        showCard13 = !SyncManagerHolder.getInstance().isSceneCheckedToday();

        if (showCard12 && AppUtils.hasScheduledTurns()) {
            QuestData card = CustomCardHelper.buildCardForType(12);
            card.description = ((ActivityMainU1)context).getNextScheduleText();
            cardsData.add(card);
        }
        if (showCard13) {
            cardsData.add(CustomCardHelper.buildCardForType(13));
        }

        // A spacer goes in front only when at least one card exists, so an empty region takes no
        // positions at all.
        if (cardsData.size() > 0) {
            QuestData bgHolder = new QuestData();
            bgHolder.count = VIEW_TYPE_TOP_SPACE;
            cardsData.add(0, bgHolder);
        }

        return cardsData;
    }

    /**
     * States 1 to 5 count as reward states. They decide both showSteps and whether the step
     * container stays visible when a quest has no step list.
     */
    public boolean isRewardType(int type) {
        switch (type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return true;
            default:
                return false;
        }
    }

    /**
     * Both data sets are rebuilt before the full notify, so every rebind sees the same snapshot.
     */
    public void reloadCards() {
        cards = buildCards();
        rebuildMissionItems();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds every mission item but redraws only the given adapter position, which should be a
     * mission card's position.
     */
    public void refreshMissionAt(int position) {
        rebuildMissionItems();
        notifyItemChanged(position);
    }

    /**
     * For when quests changed but cards did not. missionItems must be refreshed first, because
     * binds read only the snapshot.
     */
    public void reloadMissions() {
        rebuildMissionItems();
        notifyDataSetChanged();
    }

    public void refreshAll() {
        notifyDataSetChanged();
    }

    /**
     * Recomputes both card flags and brings the card list in line. An existing type-12 card gets a
     * fresh description and is redrawn only when the text changed. A flag that went from true to
     * false leads to a posted RemoveCardEvent for that type. A flag turning on adds nothing here;
     * that takes reloadCards. The cards list must already be built.
     */
    public void refreshAccountState() {
        boolean wasShowCard13 = showCard13;
        boolean wasShowCard12= showCard12;
        showCard12 = ((ActivityMainU1)context).shouldShowScheduleCard();
        showCard13 = !SyncManagerHolder.getInstance().isSceneCheckedToday();

        if (showCard12) {
            int position = -1;
            QuestData existingCard = null;
            // Uses the first type-12 entry and stops the search there.
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).category == 12) {
                    position = i;
                    existingCard = cards.get(i);
                    break;
                }
            }
            if (existingCard != null) {
                String nextScheduleText = ((ActivityMainU1)context).getNextScheduleText();
                if (!nextScheduleText.equals(existingCard.description)) {
                    existingCard.description = nextScheduleText;
                    notifyItemChanged(position);
                }
            }
        }

        if (wasShowCard12 && !showCard12) {
            EventBus.getDefault().post(new AppEvents.RemoveCardEvent(12));
        }
        if (wasShowCard13 && !showCard13) {
            EventBus.getDefault().post(new AppEvents.RemoveCardEvent(13));
        }
    }

    private boolean isMissionFolded() {
        return AppPreferences.isFoldMission();
    }

    /**
     * Rebuilds mission data, then refreshes the card at this adapter position if it is on screen,
     * starting at step slot step. An off-screen card is left alone and picks up the new data when
     * it is next bound. The holder at this position must be a MissionCardHolder, or the cast
     * fails.
     */
    public void updateStepProgress(int position, int step) {
        rebuildMissionItems();
        MissionCardHolder vh = (MissionCardHolder)recyclerView.findViewHolderForAdapterPosition(position);
        if (vh != null) {
            vh.updateSteps(step);
        }
    }

    /**
     * Maps a colored task icon to its gray version. Any icon without an entry, such as
     * ic_task_center_bg, ic_task_center_fifty or the ddcj, kaoyan and misc_writing icons, falls
     * back to ic_task_center_fifty_gray.
     */
    private int toGrayTaskIcon(int icon) {
        int gray = R.drawable.ic_task_center_fifty_gray;
        switch (icon) {
            case R.drawable.ic_task_center_n2_class:
                gray = R.drawable.ic_task_center_n2_class_gray;
                break;
            case R.drawable.ic_task_center_n1_class:
                gray = R.drawable.ic_task_center_n1_class_gray;
                break;
            case R.drawable.ic_task_center_word_a:
                gray = R.drawable.ic_task_center_word_a_gray;
                break;
            case R.drawable.ic_task_center_word_b:
                gray = R.drawable.ic_task_center_word_b_gray;
                break;
            case R.drawable.ic_task_center_word_c:
                gray = R.drawable.ic_task_center_word_c_gray;
                break;
            case R.drawable.ic_task_center_handwriting:
                gray = R.drawable.ic_task_center_handwriting_gray;
                break;
            case R.drawable.ic_task_center_pronunciation:
                gray = R.drawable.ic_task_center_pronunciation_gray;
                break;
            case R.drawable.ic_task_center_primary_talk_a:
                gray = R.drawable.ic_task_center_primary_talk_a_gray;
                break;
            case R.drawable.ic_task_center_primary_talk_b:
                gray = R.drawable.ic_task_center_primary_talk_b_gray;
                break;
            case R.drawable.ic_task_center_primary_talk_c:
                gray = R.drawable.ic_task_center_primary_talk_c_gray;
                break;
            case R.drawable.ic_task_center_recite_word_a:
                gray = R.drawable.ic_task_center_recite_word_a_gray;
                break;
            case R.drawable.ic_task_center_recite_word_b:
                gray = R.drawable.ic_task_center_recite_word_b_gray;
                break;
            case R.drawable.ic_task_center_recite_word_c:
                gray = R.drawable.ic_task_center_recite_word_c_gray;
                break;
            case R.drawable.ic_task_center_recite_word_d:
                gray = R.drawable.ic_task_center_recite_word_d_gray;
                break;
            case R.drawable.ic_task_center_brcj1_class:
                gray = R.drawable.ic_task_center_brcj1_class_gray;
                break;
            case R.drawable.ic_task_center_brcj2_class:
                gray = R.drawable.ic_task_center_brcj2_class_gray;
                break;
            case R.drawable.ic_task_center_brzj1_class:
                gray = R.drawable.ic_task_center_brzj1_class_gray;
                break;
            case R.drawable.ic_task_center_brzj2_class:
                gray = R.drawable.ic_task_center_brzj2_class_gray;
                break;
            case R.drawable.ic_task_center_fifty_class:
                gray = R.drawable.ic_task_center_fifty_class_gray;
                break;
            case R.drawable.ic_task_center_v2dj1_class:
                gray = R.drawable.ic_task_center_v2dj1_class_gray;
                break;
            case R.drawable.ic_task_center_v2dj2_class:
                gray = R.drawable.ic_task_center_v2dj2_class_gray;
                break;
            case R.drawable.ic_task_center_gkry_class:
                gray = R.drawable.ic_task_center_gkry_class_gray;
                break;
            case R.drawable.ic_task_center_zhry1_class:
                gray = R.drawable.ic_task_center_zhry1_class_gray;
                break;
            case R.drawable.ic_task_center_zhry2_class:
                gray = R.drawable.ic_task_center_zhry2_class_gray;
                break;
            case R.drawable.ic_task_center_zhry3_class:
                gray = R.drawable.ic_task_center_zhry3_class_gray;
                break;
            case R.drawable.ic_task_center_zhry4_class:
                gray = R.drawable.ic_task_center_zhry4_class_gray;
                break;
        }
        return gray;
    }

    /**
     * Fixed ids map to specific icons. Any other id gets ic_task_center_bg unless
     * QuestManager.isRemoteQuest accepts it, in which case the ten-thousand band the id falls in
     * picks the icon.
     */
    private int getTaskIcon(int id) {
        int iconId;

        switch (id) {
            case 5000:
                iconId = R.drawable.ic_task_center_fifty;
                break;
            case 5004:
                iconId = R.drawable.ic_task_center_handwriting;
                break;
            case 5007:
                iconId = R.drawable.ic_task_center_pronunciation;
                break;
            case 5010:
            case 5020:
            case 5050:
                iconId = R.drawable.ic_task_center_word_a;
                break;
            case 5013:
            case 5023:
            case 5053:
                iconId = R.drawable.ic_task_center_word_b;
                break;
            case 5016:
            case 5026:
            case 5056:
                iconId = R.drawable.ic_task_center_word_c;
                break;
            case 5210:
            case 5250:
            case 5290:
            case 5330:
            case 5370:
            case 5410:
            case 5450:
                iconId = R.drawable.ic_task_center_recite_word_a;
                break;
            case 5220:
            case 5260:
            case 5270:
            case 5340:
            case 5380:
            case 5420:
            case 5460:
                iconId = R.drawable.ic_task_center_recite_word_b;
                break;
            case 5230:
            case 5310:
            case 5314:
            case 5350:
            case 5390:
            case 5430:
                iconId = R.drawable.ic_task_center_recite_word_c;
                break;
            case 5240:
            case 5320:
            case 5360:
            case 5400:
            case 5440:
                iconId = R.drawable.ic_task_center_recite_word_d;
                break;
            case 6010:
            case 6020:
                iconId = R.drawable.ic_task_center_primary_talk_a;
                break;
            case 6013:
            case 6023:
                iconId = R.drawable.ic_task_center_primary_talk_b;
                break;
            case 6016:
            case 6026:
                iconId = R.drawable.ic_task_center_primary_talk_c;
                break;
            default:
                iconId = R.drawable.ic_task_center_bg;
                // 课程任务按编号区间选图标
                if (QuestManager.isRemoteQuest(id)) {
                    // Bands are half-open: 95000 falls in [90000, 100000) and gets
                    // ic_task_center_n2_class, while 90021 in the same band gets its own icon.
                    // Remote ids from 140000 to 159999, and from 220000 up, match no band and keep
                    // ic_task_center_bg.
                    if (id >= 40000 && id < 50000) {
                        iconId = R.drawable.ic_task_center_fifty_class;
                    }
                    else if (id >= 50000 && id < 60000) {
                        iconId = R.drawable.ic_task_center_brcj1_class;
                    }
                    else if (id >= 60000 && id < 70000) {
                        iconId = R.drawable.ic_task_center_brcj2_class;
                    }
                    else if (id >= 70000 && id < 80000) {
                        iconId = R.drawable.ic_task_center_brzj1_class;
                    }
                    else if (id >= 80000 && id < 90000) {
                        iconId = R.drawable.ic_task_center_brzj2_class;
                    }
                    else if (id >= 90000 && id < 100000) {
                        iconId = id == 90021 ? R.drawable.ic_task_center_kaoyan_exam_class : R.drawable.ic_task_center_n2_class;
                    }
                    else if (id >= 100000 && id < 110000) {
                        iconId = R.drawable.ic_task_center_n1_class;
                    }
                    else if (id >= 110000 && id < 120000) {
                        // Within 110000 to 119999, ids 110001 and 110003 reuse the brzj1 icon,
                        // 110015 has its own icon, and every other id shares the gkry icon.
                        if (id == 110001 || id == 110003)
                            iconId = R.drawable.ic_task_center_brzj1_class;
                        else if (id == 110015)
                            iconId = R.drawable.ic_task_center_misc_writing_class;
                        else
                            iconId = R.drawable.ic_task_center_gkry_class;
                    }
                    else if (id >= 120000 && id < 130000) {
                        iconId = R.drawable.ic_task_center_v2dj1_class;
                    }
                    else if (id >= 130000 && id < 140000) {
                        iconId = R.drawable.ic_task_center_v2dj2_class;
                    }
                    else if (id >= 160000 && id < 170000) {
                        iconId = R.drawable.ic_task_center_zhry1_class;
                    }
                    else if (id >= 170000 && id < 180000) {
                        iconId = R.drawable.ic_task_center_zhry2_class;
                    }
                    else if (id >= 180000 && id < 190000) {
                        iconId = R.drawable.ic_task_center_zhry3_class;
                    }
                    else if (id >= 190000 && id < 200000) {
                        iconId = R.drawable.ic_task_center_zhry4_class;
                    }
                    else if (id >= 200000 && id < 210000) {
                        iconId = R.drawable.ic_task_center_ddcj1_class;
                    }
                    else if (id >= 210000 && id < 220000) {
                        iconId = R.drawable.ic_task_center_ddcj2_class;
                    }
                }
                break;
        }
        return iconId;
    }

    /**
     * Gray versions of step icons. Any icon not listed, including the practice icon, maps to
     * mission_card_icon_practice_gray.
     */
    private int toGrayCardIcon(int icon) {
        int gray = R.drawable.mission_card_icon_practice_gray;

        switch (icon) {
            case R.drawable.mission_card_icon_challenge:
                gray = R.drawable.mission_card_icon_challenge_gray;
                break;
            case R.drawable.mission_card_icon_handwrite:
                gray = R.drawable.mission_card_icon_handwrite_gray;
                break;
            case R.drawable.mission_card_icon_info:
                gray = R.drawable.mission_card_icon_info_gray;
                break;
            case R.drawable.mission_card_icon_learn:
                gray = R.drawable.mission_card_icon_learn_gray;
                break;
            case R.drawable.mission_card_icon_listen:
                gray = R.drawable.mission_card_icon_listen_gray;
                break;
            case R.drawable.mission_card_icon_share:
                gray = R.drawable.mission_card_icon_share_gray;
                break;
            case R.drawable.mission_card_icon_signin:
                gray = R.drawable.mission_card_icon_signin_gray;
                break;
            case R.drawable.mission_card_icon_sub:
                gray = R.drawable.mission_card_icon_sub_gray;
                break;
            case R.drawable.mission_card_icon_translate_challenge:
                gray = R.drawable.mission_card_icon_translate_challenge_gray;
                break;
            case R.drawable.mission_card_icon_video:
                gray = R.drawable.mission_card_icon_video_gray;
                break;
            case R.drawable.mission_card_icon_voice:
                gray = R.drawable.mission_card_icon_voice_gray;
                break;
            case R.drawable.mission_card_icon_win:
                gray = R.drawable.mission_card_icon_win_gray;
                break;
        }
        return gray;
    }

    /**
     *
     * @return 场景行数, 每5个场景占3行
     */
    private int getSceneRowCount() {
        // Every five scenes fill three rows, and a remainder r adds ceil((r + 1) / 2) rows: one
        // row for r = 1, two for r = 2 or 3, and three for r = 4. So 12 scenes give 2 * 3 + ceil(3
        // / 2) = 8 rows, and 0 scenes give 0 rows.
        int columns = getSceneCount();

        int columnsOf3 = columns/5;
        int colCount = columnsOf3 * 3;
        int lastCol = columns%5;
        if (lastCol != 0)
            colCount += ((int) Math.ceil((lastCol+1) / 2.0));
        return colCount;
    }

    /**
     * 把场景行号换算成该行第一个场景的序号
     * @param ind 场景行号
     * @return 场景序号
     */
    private int toScenePosition(int ind) {
        // Counts two scenes per row, minus one for each one-scene row and for row 0, using
        // ceil(ind / 3) for that count. Row 1 starts at scene 1, row 2 at 3, row 3 at 5, row 4 at
        // 6 and row 6 at 10. This lines up with getItemViewType, which makes every third row after
        // row 0 a one-scene row.
        return ind*2-(int)Math.ceil(ind/3.0f);
    }

    /**
     * Returns 0 when no session is loaded, which also makes getSceneRowCount 0 and leaves only the
     * scene header.
     */
    private int getSceneCount() {
        LessonBook currentBook = PracticeHolder.session;
        if (currentBook != null)
            return currentBook.getCount();
        return 0;
    }

    /**
     * Dispatches on the holder class rather than on the view type, and recomputes region offsets
     * from the same helpers that getItemViewType uses. Branches reset the visibilities and
     * animations they touch, because holders are recycled across positions and types share nothing
     * else.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SectionHeaderHolder) {
            SectionHeaderHolder vh = (SectionHeaderHolder) holder;
            // A header before getMissionEndPosition can only be the mission header. It gets the
            // fold button, whose image follows the stored fold flag, and stays clickable. The
            // scene header is made unclickable so that taps on it do not reach
            // toggleMissionListener.
            if (getMissionCount() >= 0 && position < getMissionEndPosition()) {
                vh.titleTextView.setText("我的任务");
                vh.foldMissionButton.setVisibility(View.VISIBLE);
                vh.itemView.setClickable(true);
                if (isMissionFolded())
                    vh.foldMissionButton.setImageResource(R.drawable.hide_mission_button);
                else
                    vh.foldMissionButton.setImageResource(R.drawable.show_mission_button);
            }
            else {
                vh.titleTextView.setText("自由闯关");
                vh.foldMissionButton.setVisibility(View.GONE);
                vh.itemView.setClickable(false);
            }
        } else if (holder instanceof MissionCardHolder) {
            // bind mission card
            int idx = position-(getMissionCount()+1);
            MissionCardHolder vh = (MissionCardHolder) holder;
            // idx is the quest index. The mission header sits at getMissionCount, so with the
            // header at 3, position 4 is quest 0. It is stored on the holder for click events, and
            // it is joined with each slot number into quest-step tags that stepClickListener
            // parses back.
            vh.position = idx;
            for (int i = 0; i < vh.stepItems.size(); i++) {
                vh.stepItems.get(i).setTag(String.format("%d-%d", idx, i));
            }
            bindMissionCard(idx, vh);

            // Only the first quest's card can start the one-time press hint.
            if(idx == 0){
                startHintAnimation(vh);
            }

            // The top gap shows only above the first card, and the bottom gap shows under every
            // card except the last quest's.
            if (idx == 0)
                vh.topSpaceView.setVisibility(View.VISIBLE);
            else
                vh.topSpaceView.setVisibility(View.GONE);
            if (idx == userData.getQuests().size()-1)
                vh.bottomSpaceView.setVisibility(View.GONE);
            else
                vh.bottomSpaceView.setVisibility(View.VISIBLE);
        } else if (holder instanceof SceneOneHolder) {
            // bind scene one holder
            final SceneOneHolder vh = (SceneOneHolder) holder;
            // The bottom spacer is reset first, because a recycled holder may have been the last
            // row; only the final row in the list shows it.
            vh.bottomSpace.setVisibility(View.GONE);

            if (position == (getItemCount()-1))
                vh.bottomSpace.setVisibility(View.VISIBLE);

            // ind starts as the scene row number and becomes the scene index for this one-scene
            // row after toScenePosition.
            int ind = position-(getMissionEndPosition()+1);
            LessonBook currentBook = PracticeHolder.session;
            // Without a loaded session, or with zero scenes, a debug line is logged and the holder
            // keeps whatever it showed before.
            if (currentBook == null || currentBook.getCount() == 0) {
                AppUtils.logDebug("场景信息错误");
                return;
            }
            if (ind < 0)
                return;

            String bookType = currentBook.getBookName();

            ind = toScenePosition(ind);

            vh.nameTextView.setText(String.format("%d", ind));

            // The circle's tag is the scene index that sceneClickListener reads.
            vh.circleBg.setTag(ind);

            int metalFlags = currentBook.getMetalFlags(ind);
            boolean isUnlocked = currentBook.isUnlocked(ind);
            String sceneName = currentBook.getDisplayName(ind);
            String ratingText = AppUtils.getRatingText(metalFlags);
            int colorIcon = 0;
            colorIcon = AppUtils.getBookIconRes(bookType, ind);
            int grayIcon = 0;
            grayIcon = AppUtils.getIndexedDrawable(bookType, ind);

            // Unlocked scenes show the colored icon and their rating text. Locked scenes show the
            // gray icon and hide the rating while keeping its space.
            if (isUnlocked) {
                loadCircleIcon(vh.circleBg, colorIcon);
                vh.descriptionTextView.setVisibility(View.VISIBLE);
            } else {
                vh.descriptionTextView.setVisibility(View.INVISIBLE);
                loadCircleIcon(vh.circleBg, grayIcon);
            }

            vh.nameTextView.setText(sceneName);
            vh.descriptionTextView.setText(ratingText);

            // A queued unlock plays once: the gray icon is laid over the colored one, slid away by
            // move_out_to_right and hidden when the animation ends. Any other bind hides the
            // overlay so that a recycled holder does not keep it.
            if (pendingAnimations.contains(ind)) {
                pendingAnimations.remove(ind);
                vh.circleLock.setImageDrawable(ContextCompat.getDrawable(context, grayIcon));
                vh.circleLock.setVisibility(View.VISIBLE);

                Animation an = AnimationUtils.loadAnimation(context, R.anim.move_out_to_right);

                an.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        vh.circleLock.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // ZORDER_BOTTOM draws the moving overlay beneath other content while the animation
                // runs.
                an.setZAdjustment(Animation.ZORDER_BOTTOM);
                an.setInterpolator(new EaseCircularInInterpolator());

                vh.circleLock.startAnimation(an);
            } else
                vh.circleLock.setVisibility(View.GONE);
        } else if (holder instanceof SceneTwoHolder) {
            // bind scene two holder
            final SceneTwoHolder vh = (SceneTwoHolder) holder;
            vh.bottomSpace.setVisibility(View.GONE);

            if (position == (getItemCount()-1))
                vh.bottomSpace.setVisibility(View.VISIBLE);

            int ind = position-(getMissionEndPosition()+1);
            LessonBook currentBook = PracticeHolder.session;
            if (currentBook == null || currentBook.getCount() == 0) {
                AppUtils.logDebug("场景信息错误");
                return;
            }
            String bookType = currentBook.getBookName();

            // The left circle shows scene ind and the right circle shows ind + 1, so row 1 shows
            // scenes 1 and 2.
            ind = toScenePosition(ind);

            // Both circle groups are made visible again first, because an earlier bind of this
            // holder may have hidden either one.
            vh.circleGroup10.setVisibility(View.VISIBLE);
            vh.circleGroup11.setVisibility(View.VISIBLE);

            // A left index outside 0 to count - 1 hides the left group instead of showing a
            // number.
            if (ind >= 0 && ind < getSceneCount())
                vh.nameTextView10.setText(String.format("%d", ind));
            else
                vh.circleGroup10.setVisibility(View.INVISIBLE);

            vh.circleBg10.setTag(ind);

            int metalFlags = currentBook.getMetalFlags(ind);
            boolean isUnlocked = currentBook.isUnlocked(ind);
            String sceneName = currentBook.getDisplayName(ind);
            String ratingText = AppUtils.getRatingText(metalFlags);
            int colorIcon = 0;
            colorIcon = AppUtils.getBookIconRes(bookType, ind);
            int grayIcon = 0;
            grayIcon = AppUtils.getIndexedDrawable(bookType, ind);

            if (isUnlocked) {
                loadCircleIcon(vh.circleBg10, colorIcon);
                vh.descriptionTextView10.setVisibility(View.VISIBLE);
            } else {
                vh.descriptionTextView10.setVisibility(View.INVISIBLE);
                loadCircleIcon(vh.circleBg10, grayIcon);
            }

            vh.nameTextView10.setText(sceneName);
            vh.descriptionTextView10.setText(ratingText);

            if (pendingAnimations.contains(ind)) {
                pendingAnimations.remove(ind);
                vh.circleLock10.setImageDrawable(ContextCompat.getDrawable(context, grayIcon));
                vh.circleLock10.setVisibility(View.VISIBLE);

                Animation an = AnimationUtils.loadAnimation(context, R.anim.move_out_to_right);

                an.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        vh.circleLock10.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                an.setZAdjustment(Animation.ZORDER_BOTTOM);
                an.setInterpolator(new EaseCircularInInterpolator());

                vh.circleLock10.startAnimation(an);
            } else
                vh.circleLock10.setVisibility(View.GONE);

            // Row 0 for the book that gets a two-column first row. The left circle becomes base
            // camp, with its icon chosen by book. The right circle shows scene 0 with its colored
            // icon and rating and no lock overlay, whatever its unlock state. Returning here skips
            // the ind + 1 handling below.
            if (ind == 0) {
                vh.nameTextView10.setText("大本营");
                vh.descriptionTextView10.setText("自选复习");

                vh.circleBg10.setTag(BASE_CAMP_ID);
                boolean isFiftyBook = DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName()).equals("日语五十音");
                if (isFiftyBook)
                    loadCircleIcon(vh.circleBg10, R.drawable.ic_base_camp_fifty);
                else
                    loadCircleIcon(vh.circleBg10, R.drawable.ic_base_camp_textbook);

                vh.nameTextView11.setText(sceneName);
                vh.descriptionTextView11.setText(ratingText);

                vh.circleBg11.setTag(ind);
                loadCircleIcon(vh.circleBg11, colorIcon);
                vh.descriptionTextView11.setVisibility(View.VISIBLE);
                vh.circleLock11.setVisibility(View.GONE);
                return;
            }

            // The right circle shows the next scene. When ind + 1 reaches the scene count, as with
            // a remainder of two or four scenes, the right group is hidden and only the left
            // circle remains.
            ind++;

            if (ind >= 0 && ind < getSceneCount()) {
                colorIcon = AppUtils.getBookIconRes(bookType, ind);
                grayIcon = AppUtils.getIndexedDrawable(bookType, ind);
                metalFlags = currentBook.getMetalFlags(ind);
                isUnlocked = currentBook.isUnlocked(ind);
                sceneName = currentBook.getDisplayName(ind);
                ratingText = AppUtils.getRatingText(metalFlags);

                if (isUnlocked) {
                    loadCircleIcon(vh.circleBg11, colorIcon);
                    vh.descriptionTextView11.setVisibility(View.VISIBLE);
                } else {
                    vh.descriptionTextView11.setVisibility(View.INVISIBLE);
                    loadCircleIcon(vh.circleBg11, grayIcon);
                }

                vh.nameTextView11.setText(sceneName);
                vh.descriptionTextView11.setText(ratingText);
            } else {
                vh.circleGroup11.setVisibility(View.INVISIBLE);
            }
            vh.circleBg11.setTag(ind);

            // Same one-shot overlay as for the left circle, keyed by the right circle's scene
            // index.
            if (pendingAnimations.contains(ind)) {
                pendingAnimations.remove(ind);
                vh.circleLock11.setImageDrawable(ContextCompat.getDrawable(context, grayIcon));
                vh.circleLock11.setVisibility(View.VISIBLE);

                Animation an = AnimationUtils.loadAnimation(context, R.anim.move_out_to_right);

                an.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        vh.circleLock11.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                an.setZAdjustment(Animation.ZORDER_BOTTOM);
                an.setInterpolator(new EaseCircularInInterpolator());

                vh.circleLock11.startAnimation(an);
            } else
                vh.circleLock11.setVisibility(View.GONE);
        } else if (holder instanceof SceneThreeHolder) {
            // bind scene three holder
            final SceneThreeHolder vh = (SceneThreeHolder) holder;
            vh.bottomSpace.setVisibility(View.GONE);

            if (position == (getItemCount()-1))
                vh.bottomSpace.setVisibility(View.VISIBLE);

            int ind = position-(getMissionEndPosition()+1);
            LessonBook currentBook = PracticeHolder.session;
            if (currentBook == null || currentBook.getCount() == 0) {
                AppUtils.logDebug("场景信息错误");
                return;
            }
            String bookType = currentBook.getBookName();

            // This holder is created only for row 0 of books other than the two-column one, so ind
            // is 0. Its three circles become base camp, scene 0 and the translate quiz, each
            // tagged for sceneClickListener.
            ind = toScenePosition(ind);
            int colorIcon = 0;
            colorIcon = AppUtils.getBookIconRes(bookType, ind);
            int metalFlags = currentBook.getMetalFlags(ind);
            String sceneName = currentBook.getDisplayName(ind);
            String ratingText = AppUtils.getRatingText(metalFlags);

            if (ind == 0) {
                vh.nameTextView01.setText("大本营");
                vh.descriptionTextView01.setText("自选复习");

                vh.circleBg01.setTag(BASE_CAMP_ID);
                loadCircleIcon(vh.circleBg01, R.drawable.ic_base_camp_textbook);

                vh.nameTextView10.setText(sceneName);
                vh.descriptionTextView10.setText(ratingText);

                // Scene 0 is shown with its colored icon regardless of its unlock state.
                vh.circleBg10.setTag(ind);
                loadCircleIcon(vh.circleBg10, colorIcon);

                vh.nameTextView11.setText("神奇伙伴");
                vh.descriptionTextView11.setText("人工智能");

                vh.circleBg11.setTag(TRANSLATE_QUIZ_ID);
                loadCircleIcon(vh.circleBg11, R.drawable.ic_base_camp_translate);
            }
        } else if (holder instanceof LockedCardHolder) {
            LockedCardHolder vh = (LockedCardHolder) holder;

            // Cards occupy the first positions, so the adapter position is also the index in
            // cards.
            final QuestData card = cards.get(position);

            // Cards mirror their layout on card.enabled. Enabled puts the title on the left with a
            // 40 dp margin and the icon on the right with 39 dp; otherwise the sides swap. The
            // opposite rule is removed first because the LayoutParams object is reused across
            // binds and RelativeLayout keeps old rules.
            RelativeLayout.LayoutParams tg = (RelativeLayout.LayoutParams) vh.titleViewGroup.getLayoutParams();
            RelativeLayout.LayoutParams ti = (RelativeLayout.LayoutParams) vh.iconImageView.getLayoutParams();
            if (card.enabled) {
                tg.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ti.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                tg.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                ti.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                tg.leftMargin = AppUtils.dpToPx(context, 40.0F);
                tg.rightMargin = 0;
                ti.rightMargin = AppUtils.dpToPx(context, 39.0F);
                ti.leftMargin = 0;
            } else {
                tg.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                ti.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                tg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ti.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                tg.rightMargin = AppUtils.dpToPx(context, 40.0F);
                tg.leftMargin = 0;
                ti.leftMargin = AppUtils.dpToPx(context, 39.0F);
                ti.rightMargin = 0;
            }

            vh.mainTitleTextView.setText(card.name);
            // On these cards, the QuestData field progress holds the icon resource and state holds
            // the background resource.
            vh.iconImageView.setImageResource(card.progress);
            vh.backgroundImageView.setImageResource(card.state);

            // A tap on the card's overlay posts a ShowPageEvent with the card's category, extra,
            // name and key. The listener is replaced on each bind so that it captures the card
            // currently bound.
            vh.darkerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppEvents.ShowPageEvent ev = new AppEvents.ShowPageEvent(card.category);
                    ev.extra = card.extra;
                    ev.title = card.name;
                    ev.key = card.imageUrl;
                    EventBus.getDefault().post(ev);
                }
            });

            // An empty description hides the subtitle line completely rather than leaving a blank
            // line.
            if (TextUtils.isEmpty(card.description)) {
                vh.subTitleTextView.setVisibility(View.GONE);
            }
            else {
                vh.subTitleTextView.setText(card.description);
                vh.subTitleTextView.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof RemovableCardHolder) {
            final RemovableCardHolder vh = (RemovableCardHolder) holder;

            final QuestData card = cards.get(position);

            // Same mirrored layout rule as the locked card above.
            RelativeLayout.LayoutParams tg = (RelativeLayout.LayoutParams) vh.titleViewGroup.getLayoutParams();
            RelativeLayout.LayoutParams ti = (RelativeLayout.LayoutParams) vh.iconImageView.getLayoutParams();
            if (card.enabled) {
                tg.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ti.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                tg.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                ti.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                tg.leftMargin = AppUtils.dpToPx(context, 40.0F);
                tg.rightMargin = 0;
                ti.rightMargin = AppUtils.dpToPx(context, 39.0F);
                ti.leftMargin = 0;
            } else {
                tg.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                ti.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                tg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                ti.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                tg.rightMargin = AppUtils.dpToPx(context, 40.0F);
                tg.leftMargin = 0;
                ti.leftMargin = AppUtils.dpToPx(context, 39.0F);
                ti.rightMargin = 0;
            }

            vh.mainTitleTextView.setText(card.name);
            vh.iconImageView.setImageResource(card.progress);
            vh.backgroundImageView.setImageResource(card.state);

            vh.darkerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppEvents.ShowPageEvent ev = new AppEvents.ShowPageEvent(card.category);
                    ev.extra = card.extra;
                    ev.title = card.name;
                    ev.key = card.imageUrl;
                    EventBus.getDefault().post(ev);
                }
            });

            if (TextUtils.isEmpty(card.description)) {
                vh.subTitleTextView.setVisibility(View.GONE);
            }
            else {
                vh.subTitleTextView.setText(card.description);
                vh.subTitleTextView.setVisibility(View.VISIBLE);
            }

            // The holder keeps the type and key so that postCardRemoved can build the removal
            // event after the confirm dialog closes, when the card may sit at a different
            // position.
            vh.cardType = card.category;
            vh.cardKey = card.imageUrl;

            // The close button only opens the confirmation; nothing is removed until the user
            // agrees.
            vh.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRemoveCard(vh);
                }
            });
        }
    }

    /**
     * Removes a card and undoes its side effects. The position comes from the event or, if that is
     * negative, from the first entry with the event's card type. The side effects below run even
     * when no entry is found.
     */
    public void handleCardRemoved(AppEvents.RemoveCardEvent ev, boolean shouldAnimate) {
        int pos = ev.position;
        if (pos < 0) {
            pos = -1;
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).category == ev.cardType) {
                    pos = i;
                    break;
                }
            }
        }
        // For custom types, the persisted copy is matched by type and key when both keys are
        // non-empty, and by type alone otherwise. Only the first match is removed, and the list is
        // saved right after.
        if (CustomCardHelper.isCustomCardType(ev.cardType)) {
            for (int i = 0; i < savedCards.size(); i++) {
                QuestData sc = savedCards.get(i);
                if (!TextUtils.isEmpty(ev.key) && !TextUtils.isEmpty(sc.imageUrl)) {
                    if (sc.category == ev.cardType && sc.imageUrl.equals(ev.key)) {
                        savedCards.remove(i);
                        CustomCardHelper.saveCards(savedCards);
                        break;
                    }
                }
                else {
                    if (sc.category == ev.cardType) {
                        savedCards.remove(i);
                        CustomCardHelper.saveCards(savedCards);
                        break;
                    }
                }
            }
        }
        // Type 13 records today's tap. Types 28 and 29 clear the pushed flag for their key, and
        // type 28 also passes the part of the key after the first hyphen to
        // AppUtils.deleteFilesWithPrefix: the key a-b-c gives b-c. A type-28 key must therefore
        // contain a hyphen, or the split yields a single part.
        switch (ev.cardType) {
            case 13:
                SyncManagerHolder.getInstance().markDailyTapToday();
                break;
            case 28:
            case 29:
            {
                AppPreferences.setSmallCardPushed(false, ev.key);
                if (ev.cardType == 28) {
                    String fileId = ev.key.split("-", 2)[1];
                    AppUtils.deleteFilesWithPrefix(fileId);
                }
                break;
            }
        }
        if (pos >= 0) {
            // The fade animator replaces the current item animator and stays in place for later
            // changes; its 375 ms remove time matches the card holders' exit fade.
            if (shouldAnimate) {
                jp.wasabeef.recyclerview.animators.FadeInAnimator ani = new jp.wasabeef.recyclerview.animators.FadeInAnimator();
                ani.setInterpolator(new AccelerateInterpolator());
                ani.setRemoveDuration(375L);
                recyclerView.setItemAnimator(ani);
            }
            cards.remove(pos);
            notifyItemRemoved(pos);
            // If only the spacer remains, it is dropped too, so an empty card region takes no
            // positions.
            if (cards.size() == 1) {
                cards.clear();
                notifyItemRemoved(0);
            }
        }
    }

    /**
     * The holder is captured here and located again only when the positive button is pressed,
     * because the list may change while the dialog is open.
     */
    private void confirmRemoveCard(RemovableCardHolder vh) {
        final RemovableCardHolder holder = vh;
        new MaterialDialog.Builder(context)
                .content("您确定要删除该卡片吗？")
                .positiveText("删除卡片")
                .negativeText("取消")
                .negativeColor(context.getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        postCardRemoved(holder);
                    }
                })
                .show();
    }

    /**
     * Finds the first card whose imageUrl equals key and removes it without animation, passing
     * type 30 and the found position so that handleCardRemoved skips its own search. The loop
     * calls equals on each entry's imageUrl, so every entry checked before a match needs a
     * non-null imageUrl.
     */
    public boolean removeCardByKey(String key) {
        int pos = -1;
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).imageUrl.equals(key)) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            handleCardRemoved(new AppEvents.RemoveCardEvent(30, key, pos), false);
            return true;
        }
        else
            return false;
    }

    /**
     * Finds the holder's current adapter position by scanning the card positions for this attached
     * holder. If the holder is no longer attached, for example after scrolling away while the
     * dialog was open, no event is posted.
     */
    private void postCardRemoved(RemovableCardHolder vh) {
        int idx = -1;
        for (int i = 0; i < cards.size(); i++) {
            RecyclerView.ViewHolder dv = recyclerView.findViewHolderForAdapterPosition(i);
            if (dv != null && dv == vh) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            EventBus.getDefault().post(new AppEvents.RemoveCardEvent(vh.cardType, vh.cardKey, idx));
        }
    }

    /**
     * Copies a prebuilt MissionItem into the holder. An index past missionItems, as before the
     * first rebuild, leaves the holder untouched.
     */
    private void bindMissionCard(int missionId, MissionCardHolder vh) {
        if (missionId >= missionItems.size())
            return;
        MissionItem item = missionItems.get(missionId);

        vh.titleBgImageView.setImageResource(item.titleBgRes);
        vh.questTitle.setText(item.title);
        vh.pointsTextView.setText(item.pointsText);
        vh.limitTime.setText(item.limitTimeText);
        vh.limitTime2.setText(item.limitTimeText);
        // Binds up to stepCount slots, capped at the holder's 15, then hides the remaining slots
        // so that a recycled card does not keep extra steps. Reward quests without a step list
        // still show the step container.
        if (item.showSteps) {
            int i = 0;
            for (; i < item.stepCount && i < vh.stepTitles.size(); i++) {
                if (i < item.steps.size())
                    bindStepItem(i, item.steps.get(i), vh);
            }
            for (; i < vh.stepItems.size(); i++) {
                vh.stepItems.get(i).setVisibility(View.GONE);
            }

            showStepContainer(vh);
        }
        else if (item.rewardType) {
            showStepContainer(vh);
        }
        else {
            hideStepContainer(vh);
        }
        vh.firstItemRightArrow.setVisibility(item.firstArrowVisibility);
        vh.missionBackButton.setVisibility(item.backButtonVisibility);
        vh.submitButton.setVisibility(item.submitVisibility);
        // Stops any switch animation left from an earlier bind before the new hint text goes in.
        vh.questHintTextSwitcher.clearAnimation();
        vh.questHintTextSwitcher.setText(item.hintText);
        vh.pointsTextView.setText(item.pointsText);
        vh.finalPrizeViewGroup.setVisibility(item.finalPrizeVisibility);
        vh.questRewardGroup.setVisibility(item.rewardGroupVisibility);
        vh.stepListContainer.setVisibility(item.stepListVisibility);

        vh.giftImageView.setImageDrawable(ContextCompat.getDrawable(context, item.giftIconRes));
        vh.goldImageView.setImageDrawable(ContextCompat.getDrawable(context, item.goldIconRes));
        vh.pointsTextView.setTextColor(context.getResources().getColor(item.pointsColorRes));

        vh.rightArrowViewGroup.setVisibility(item.rightArrowVisibility);
        vh.actionButton.setVisibility(item.actionButtonVisibility);
        vh.actionButton.setText(item.actionText);

        // Pulses the action button between 100% and 120% around its centre, 800 ms each way and
        // without end, until the hint key hint_quest_finish_day_hint is recorded. The else branch
        // is needed because a recycled button would otherwise keep an old pulse.
        if (item.highlightAction && !AppPreferences.hasHint("hint_quest_finish_day_hint")) {
            Animation shakeAn = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            shakeAn.setDuration(800);
            shakeAn.setStartOffset(0);
            shakeAn.setRepeatMode(Animation.REVERSE);
            shakeAn.setRepeatCount(Animation.INFINITE);
            vh.actionButton.startAnimation(shakeAn);
        } else {
            vh.actionButton.clearAnimation();
        }

        vh.giftImageView.invalidate();
        vh.goldImageView.invalidate();
        vh.pointsTextView.invalidate();
        vh.titleBgImageView.invalidate();
        vh.questHintTextSwitcher.invalidate();
        vh.dailyMissionContentGroup.invalidate();
        vh.dailyMissionCardGroup.invalidate();
    }

    /**
     * Shows a one-time hint in which the first step row of the first card is pressed and released
     * every second until a step is tapped. The preference is recorded before the visibility
     * checks, so a card whose first step is hidden uses up the hint without showing it.
     */
    private void startHintAnimation(final MissionCardHolder holder) {
        if(AppPreferences.hasHint("hint_quest_first_click_hint")){
            return;
        }
        AppPreferences.setHint(true, "hint_quest_first_click_hint");
        hintActive = true;

        if(holder.stepItems == null || holder.stepItems.size() == 0 || holder.stepItems.get(0) == null){
            hintActive = false;
            return;
        }
        final ViewGroup stepItemView = holder.stepItems.get(0);

        if(stepItemView.getVisibility() != View.VISIBLE){
            hintActive = false;
            return;
        }

        // 第一个步骤交替按下/松开, 提示可以点击
        pressHintRunnable = new Runnable() {
            @Override
            public void run() {
                if(!hintActive) return;

                // Each runnable posts the other after 1000 ms on the view's animation timing,
                // giving a two-second press-and-release cycle. The hintActive check at the top is
                // what ends the chain.
                stepItemView.setPressed(true);
                ViewCompat.postOnAnimationDelayed(stepItemView, releaseHintRunnable, 1000);
            }
        };

        releaseHintRunnable = new Runnable() {
            @Override
            public void run() {
                if(!hintActive) return;

                stepItemView.setPressed(false);
                ViewCompat.postOnAnimationDelayed(stepItemView, pressHintRunnable, 1000);
            }
        };

        if(hintActive){
            // The first press comes 250 ms after binding. new Handler() uses the calling thread's
            // looper, which is the UI thread for onBindViewHolder.
            new Handler().postDelayed(pressHintRunnable, 250);
        }
    }

    /**
     * i must be below the holder's 15 slots. The four parallel lists share the slot index, so slot
     * i always means the same row in each.
     */
    private void bindStepItem(int i, StepData step, MissionCardHolder holder) {
        TextView rewardTextView = holder.stepRewards.get(i);
        ImageView iconImageView = holder.stepIcons.get(i);
        TextView titleTextView = holder.stepTitles.get(i);

        ViewGroup vg = holder.stepItems.get(i);
        vg.setVisibility(step.visibility);
        titleTextView.setTextColor(context.getResources().getColor(step.titleColorRes));
        titleTextView.setText(step.title);
        rewardTextView.setVisibility(step.rewardVisibility);
        rewardTextView.setText(step.rewardText);
        iconImageView.setImageResource(step.iconRes);
    }

    /**
     * The divider and the middle section are always hidden or shown together.
     */
    private void hideStepContainer(MissionCardHolder vh) {
        vh.missionDivider.setVisibility(View.GONE);
        vh.middleSectionContainer.setVisibility(View.GONE);
    }

    private void showStepContainer(MissionCardHolder vh) {
        vh.missionDivider.setVisibility(View.VISIBLE);
        vh.middleSectionContainer.setVisibility(View.VISIBLE);
    }

    /**
     * 分区标题
     */
    private class SectionHeaderHolder extends RecyclerView.ViewHolder {
        public TextView titleTextView;
        public ImageView foldMissionButton;

        public SectionHeaderHolder(View itemView) {
            super(itemView);

            titleTextView = (TextView) itemView.findViewById(R.id.sectionTitleTextView);
            foldMissionButton = (ImageView) itemView.findViewById(R.id.foldMissionButton);

            // The whole header row carries the fold toggle. onBindViewHolder turns clicks off on
            // the scene header.
            itemView.setOnClickListener(toggleMissionListener);
        }
    }

    /**
     * 自由关卡
     */
    private class SceneOneHolder extends RecyclerView.ViewHolder {
        TextView nameTextView;
        SimpleDraweeView circleBg;
        ImageView circleLock;
        TextView descriptionTextView;
        View bottomSpace;
        public SceneOneHolder(View itemView){
            super(itemView);

            nameTextView = (TextView) itemView.findViewById(R.id.scene_name_textview00);
            circleBg = (SimpleDraweeView) itemView.findViewById(R.id.circle_bg00);
            circleLock = (ImageView) itemView.findViewById(R.id.circle_lock00);
            descriptionTextView = (TextView) itemView.findViewById(R.id.scene_discription_textview00);
            bottomSpace = (View) itemView.findViewById(R.id.bottomSpace);

            // Each circle shares the same touch and click listeners, and the tag set on bind tells
            // the click listener what to open.
            circleBg.setOnTouchListener(sceneTouchListener);
            circleBg.setOnClickListener(sceneClickListener);

            // Lock overlays start hidden and appear only during a queued unlock animation.
            circleLock.setVisibility(View.GONE);
        }
    }

    /**
     * 二列视图
     */
    private class SceneTwoHolder extends RecyclerView.ViewHolder {
        TextView nameTextView10;
        TextView nameTextView11;
        ViewGroup circleGroup10;
        ViewGroup circleGroup11;
        SimpleDraweeView circleBg10;
        SimpleDraweeView circleBg11;
        ImageView circleLock10;
        ImageView circleLock11;
        TextView descriptionTextView10;
        TextView descriptionTextView11;
        View bottomSpace;
        public SceneTwoHolder(View itemView){
            super(itemView);

            nameTextView10 = (TextView) itemView.findViewById(R.id.scene_name_textview10);
            nameTextView11 = (TextView) itemView.findViewById(R.id.scene_name_textview11);

            circleGroup10 = (ViewGroup) itemView.findViewById(R.id.circleGroup10);
            circleGroup11 = (ViewGroup) itemView.findViewById(R.id.circleGroup11);

            circleBg10 = (SimpleDraweeView) itemView.findViewById(R.id.circle_bg10);
            circleBg11 = (SimpleDraweeView) itemView.findViewById(R.id.circle_bg11);

            circleLock10 = (ImageView) itemView.findViewById(R.id.circle_lock10);
            circleLock11 = (ImageView) itemView.findViewById(R.id.circle_lock11);

            descriptionTextView10 = (TextView) itemView.findViewById(R.id.scene_discription_textview10);
            descriptionTextView11 = (TextView) itemView.findViewById(R.id.scene_discription_textview11);

            bottomSpace = (View) itemView.findViewById(R.id.bottomSpace);

            // Both circles share the same listeners and are told apart only by their tags.
            circleBg10.setOnTouchListener(sceneTouchListener);
            circleBg11.setOnTouchListener(sceneTouchListener);

            circleBg10.setOnClickListener(sceneClickListener);
            circleBg11.setOnClickListener(sceneClickListener);

            circleLock10.setVisibility(View.GONE);
            circleLock11.setVisibility(View.GONE);
        }
    }

    /**
     * 三列视图
     */
    private class SceneThreeHolder extends RecyclerView.ViewHolder {
        TextView nameTextView01;
        TextView nameTextView10;
        TextView nameTextView11;
        ViewGroup circleGroup01;
        ViewGroup circleGroup10;
        ViewGroup circleGroup11;
        SimpleDraweeView circleBg01;
        SimpleDraweeView circleBg10;
        SimpleDraweeView circleBg11;
        ImageView circleLock01;
        ImageView circleLock10;
        ImageView circleLock11;
        TextView descriptionTextView01;
        TextView descriptionTextView10;
        TextView descriptionTextView11;
        View bottomSpace;
        public SceneThreeHolder(View itemView){
            super(itemView);

            nameTextView01 = (TextView) itemView.findViewById(R.id.scene_name_textview01);
            nameTextView10 = (TextView) itemView.findViewById(R.id.scene_name_textview10);
            nameTextView11 = (TextView) itemView.findViewById(R.id.scene_name_textview11);

            circleGroup01 = (ViewGroup) itemView.findViewById(R.id.circleGroup01);
            circleGroup10 = (ViewGroup) itemView.findViewById(R.id.circleGroup10);
            circleGroup11 = (ViewGroup) itemView.findViewById(R.id.circleGroup11);

            circleBg01 = (SimpleDraweeView) itemView.findViewById(R.id.circle_bg01);
            circleBg10 = (SimpleDraweeView) itemView.findViewById(R.id.circle_bg10);
            circleBg11 = (SimpleDraweeView) itemView.findViewById(R.id.circle_bg11);

            circleLock01 = (ImageView) itemView.findViewById(R.id.circle_lock01);
            circleLock10 = (ImageView) itemView.findViewById(R.id.circle_lock10);
            circleLock11 = (ImageView) itemView.findViewById(R.id.circle_lock11);

            descriptionTextView01 = (TextView) itemView.findViewById(R.id.scene_discription_textview01);
            descriptionTextView10 = (TextView) itemView.findViewById(R.id.scene_discription_textview10);
            descriptionTextView11 = (TextView) itemView.findViewById(R.id.scene_discription_textview11);

            bottomSpace = (View) itemView.findViewById(R.id.bottomSpace);

            // All three circles share the listeners. Their tags, including the two sentinel ids,
            // are set on bind.
            circleBg01.setOnTouchListener(sceneTouchListener);
            circleBg10.setOnTouchListener(sceneTouchListener);
            circleBg11.setOnTouchListener(sceneTouchListener);

            circleBg01.setOnClickListener(sceneClickListener);
            circleBg10.setOnClickListener(sceneClickListener);
            circleBg11.setOnClickListener(sceneClickListener);

            circleLock01.setVisibility(View.GONE);
            circleLock10.setVisibility(View.GONE);
            circleLock11.setVisibility(View.GONE);
        }
    }

    /**
     * 顶部
     */
    private class TopBannerHolder extends RecyclerView.ViewHolder {
        public ViewPager pager;
        public TabLayout tabLayout;
        public MainPagerAdapter pagerAdapter;
        public TopBannerHolder(View itemView){
            super(itemView);

            pager = (ViewPager) itemView.findViewById(R.id.photos_viewpager);
            tabLayout = (TabLayout) itemView.findViewById(R.id.tab_layout);
            // The pager is set up once per holder with the activity's fragment manager, so the
            // context must be ActivityMainU1. The true argument makes the tab strip refresh itself
            // when the pager's adapter changes.
            pagerAdapter = new MainPagerAdapter(((ActivityMainU1)context).getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(pager, true);
        }
    }

    /**
     * Holder for the spacer entry at the head of the card list; it has nothing to bind.
     */
    private class TopSpaceHolder extends RecyclerView.ViewHolder {
        public TopSpaceHolder(View itemView){
            super(itemView);
        }
    }

    /**
     * Display values for one step row, filled by rebuildMissionItems and copied by bindStepItem.
     * The icon, color, reward text and reward visibility come from the type-code and step-state
     * switches.
     */
    private class StepData {
        int visibility;
        int iconRes;
        boolean locked;
        int titleColorRes;
        int rewardVisibility;
        String title = "";
        String rewardText = "";
    }

    /**
     * Display values for one quest card, built by rebuildMissionItems and read by bindMissionCard
     * and updateSteps. Integer visibility fields default to 0, which equals View.VISIBLE.
     */
    private class MissionItem {
        int titleBgRes;
        boolean disabled;
        int finalPrizeVisibility;
        int rewardGroupVisibility;
        int stepListVisibility;
        int giftIconRes;
        int goldIconRes;
        int pointsColorRes;
        int rightArrowVisibility;
        int actionButtonVisibility;
        boolean rewardType;
        boolean showSteps;
        int stepCount; // step count
        boolean highlightAction;
        ArrayList<StepData> steps; // steps
        int firstArrowVisibility; // arrow
        int submitVisibility; // submit
        int backButtonVisibility;
        String hintText = "";
        String title = "";
        String limitTimeText = "";
        String pointsText = "";
        String actionText = "";
    }

    /**
     * Holds one quest card with 15 fixed step slots. position is the quest index, not the adapter
     * position; it is written on each bind and used for click events and updateSteps.
     */
    private class MissionCardHolder extends RecyclerView.ViewHolder {
        /**
         * Action codes sent in SceneActionEvent. Any view id not matched in clickListener is sent
         * as -1.
         */
        public static final int ACTION_TIME_LIMIT = 0x0001;
        public static final int ACTION_SUBMIT = 0x0002;
        public static final int ACTION_REWARD = 0x0003;
        public static final int ACTION_BACK = 0x0004;
        ImageView firstItemRightArrow;
        TextView submitButton;
        ArrayList<ViewGroup> stepItems; // step container
        ArrayList<TextView> stepTitles; // step title
        ArrayList<TextView> stepRewards; // step reward
        ArrayList<ImageView> stepIcons; // step icon
        int position;
        ViewGroup timeLimitGroup;
        ViewGroup timeLimitGroup2;
        TextView questTitle;
        TextView limitTime2;
        TextView limitTime;
        ViewGroup questRewardGroup;
        RelativeLayout missionBackButton;
        ImageView titleBgImageView;
        ImageView giftImageView;
        ImageView goldImageView;
        TextView pointsTextView;
        ViewGroup finalPrizeViewGroup;
        View missionDivider;
        ViewGroup middleSectionContainer;
        ViewGroup stepListContainer;
        ViewGroup dailyMissionContentGroup;
        CardView dailyMissionCardGroup;
        ViewGroup hintContainer;
        TextSwitcher questHintTextSwitcher;
        TextView questHint1TextView;
        TextView questHint2TextView;
        ViewGroup rightArrowViewGroup;
        Button actionButton;
        View topSpaceView;
        View bottomSpaceView;

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action and submit buttons send ACTION_SUBMIT, and so does the hint area,
                // except in quest states 3 and 4, where the tap is dropped. That state is read
                // from the live quest list at position, not from missionItems.
                int action = ACTION_SUBMIT;
                switch (v.getId()) {
                    case R.id.actionButton:
                    case R.id.submitButton:
                        break;
                    case R.id.hintContainer: {
                        int questKind = ((QuestManager) userData.getQuests().get(position)).getQuestState();
                        if (questKind == 3 || questKind == 4) {
                            return;
                        }
                        break;
                    }
                    case R.id.mission_back_button:
                        action = ACTION_BACK;
                        break;
                    case R.id.questRewardGroup:
                        action = ACTION_REWARD;
                        break;
                    case R.id.timeLimitGroup:
                    case R.id.timeLimitGroup2:
                        action = ACTION_TIME_LIMIT;
                        break;
                    default:
                        action = -1;
                        break;
                }
                EventBus.getDefault().post(new AppEvents.SceneActionEvent(position, action));
            }
        };

        private View.OnClickListener stepClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Any step tap ends the hint loop, whichever card it is on.
                if(hintActive){
                    hintActive = false;
                }
                // Tags are quest-step strings set in onBindViewHolder, so 0-2 posts quest 0, step
                // 2. A tag that does not split into exactly two parts is ignored.
                String tag = (String) view.getTag();
                String parts[] = tag.split("-");
                if (parts.length != 2)
                    return;
                int questIdx = Integer.valueOf(parts[0]);
                int stepIdx = Integer.valueOf(parts[1]);
                EventBus.getDefault().post(new AppEvents.QuestActionEvent(questIdx, stepIdx));
            }
        };

        public MissionCardHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        private void bindViews(View itemView) {
            hintContainer = (ViewGroup) itemView.findViewById(R.id.hintContainer);
            finalPrizeViewGroup = (ViewGroup) itemView.findViewById(R.id.finalPrizeViewGroup);
            questHintTextSwitcher = (TextSwitcher) itemView.findViewById(R.id.questHintTextSwitcher);
            questHint1TextView = (TextView) itemView.findViewById(R.id.questHint1TextView);
            questHint2TextView = (TextView) itemView.findViewById(R.id.questHint2TextView);
            ((ViewGroup) questHint1TextView.getParent()).removeView(questHint1TextView);
            ((ViewGroup) questHint2TextView.getParent()).removeView(questHint2TextView);
            // The two hint TextViews are moved out of their layout parents into the TextSwitcher,
            // because a view can have only one parent. The switcher needs both as its two children
            // so that setText can alternate between them.
            questHintTextSwitcher.addView(questHint1TextView);
            questHintTextSwitcher.addView(questHint2TextView);
            rightArrowViewGroup = (ViewGroup) itemView.findViewById(R.id.rightArrowViewGroup);
            hintContainer.setOnClickListener(clickListener);
            actionButton = (Button) itemView.findViewById(R.id.actionButton);
            actionButton.setOnClickListener(clickListener);
            timeLimitGroup = (ViewGroup) itemView.findViewById(R.id.timeLimitGroup);
            timeLimitGroup.setOnClickListener(clickListener);
            timeLimitGroup2 = (ViewGroup) itemView.findViewById(R.id.timeLimitGroup2);
            timeLimitGroup2.setOnClickListener(clickListener);
            questTitle = (TextView) itemView.findViewById(R.id.quest_title);
            missionBackButton = (RelativeLayout) itemView.findViewById(R.id.mission_back_button);
            missionBackButton.setOnClickListener(clickListener);
            limitTime2 = (TextView) itemView.findViewById(R.id.limitTime2);
            limitTime = (TextView) itemView.findViewById(R.id.limitTime);
            questRewardGroup = (ViewGroup) itemView.findViewById(R.id.questRewardGroup);
            questRewardGroup.setOnClickListener(clickListener);
            titleBgImageView = (ImageView) itemView.findViewById(R.id.titleBgImageView);
            giftImageView = (ImageView) itemView.findViewById(R.id.giftImageView);
            goldImageView = (ImageView) itemView.findViewById(R.id.goldImageView);
            pointsTextView = (TextView) itemView.findViewById(R.id.points);
            missionDivider = (View) itemView.findViewById(R.id.divider_mission);
            stepListContainer = (ViewGroup) itemView.findViewById(R.id.stepList_container);
            middleSectionContainer = (ViewGroup) itemView.findViewById(R.id.middleSectionContainer);
            dailyMissionContentGroup = (ViewGroup) itemView.findViewById(R.id.dailyMissionContentGroup);
            dailyMissionCardGroup = (CardView) itemView.findViewById(R.id.dailyMissionCardGroup);
            // Removing the layout transition keeps visibility changes made on rebind from
            // animating.
            dailyMissionContentGroup.setLayoutTransition(null);
            firstItemRightArrow = (ImageView) itemView.findViewById(R.id.firstItemRightArrow);
            submitButton = (TextView) itemView.findViewById(R.id.submitButton);
            submitButton.setOnClickListener(clickListener);
            // Fifteen step slots, each hidden until bound and all sharing stepClickListener. The
            // three lists that follow are parallel to this one, so their order must match slot for
            // slot.
            stepItems = new ArrayList<>();
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem1));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem2));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem3));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem4));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem5));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem6));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem7));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem8));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem9));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem10));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem11));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem12));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem13));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem14));
            stepItems.add((ViewGroup) itemView.findViewById(R.id.stepItem15));
            for (int i = 0; i < stepItems.size(); i++) {
                stepItems.get(i).setVisibility(View.GONE);
                stepItems.get(i).setOnClickListener(stepClickListener);
            }
            stepTitles = new ArrayList<>();
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem1_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem2_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem3_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem4_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem5_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem6_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem7_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem8_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem9_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem10_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem11_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem12_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem13_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem14_title));
            stepTitles.add((TextView) itemView.findViewById(R.id.stepItem15_title));
            stepRewards = new ArrayList<>();
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem1_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem2_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem3_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem4_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem5_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem6_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem7_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem8_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem9_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem10_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem11_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem12_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem13_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem14_rewardTextView));
            stepRewards.add((TextView) itemView.findViewById(R.id.stepItem15_rewardTextView));
            stepIcons = new ArrayList<>();
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem1_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem2_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem3_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem4_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem5_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem6_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem7_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem8_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem9_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem10_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem11_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem12_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem13_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem14_icon));
            stepIcons.add((ImageView) itemView.findViewById(R.id.stepItem15_icon));
            topSpaceView = (View) itemView.findViewById(R.id.topSpace_View);
            bottomSpaceView = (View) itemView.findViewById(R.id.bottomSpace_View);
        }

        /**
         * Works like bindMissionCard, but the slot loop starts at step and leaves earlier slots as
         * they are. It also does not touch the title, the title icon or the back button. Slots
         * past the end of the step list are hidden.
         */
        public void updateSteps(int step) {
            // The same guard as in bindMissionCard, for a holder whose quest index is past the
            // current snapshot.
            if (position >= missionItems.size())
                return;
            MissionItem item = missionItems.get(position);
            int i = step;
            if (item.showSteps) {
                for (; i < item.stepCount && i < stepTitles.size(); i++) {
                    if (i < item.steps.size())
                        bindStepItem(i, item.steps.get(i), this);
                }
                for (; i < stepItems.size(); i++) {
                    stepItems.get(i).setVisibility(View.GONE);
                }
                showStepContainer(this);
            }
            else if (item.rewardType) {
                showStepContainer(this);
            }
            else {
                hideStepContainer(this);
            }
            limitTime2.setText(item.limitTimeText);
            limitTime.setText(item.limitTimeText);
            firstItemRightArrow.setVisibility(item.firstArrowVisibility);
            submitButton.setVisibility(item.submitVisibility);
            questHintTextSwitcher.clearAnimation();
            questHintTextSwitcher.setText(item.hintText);
            pointsTextView.setText(item.pointsText);
            finalPrizeViewGroup.setVisibility(item.finalPrizeVisibility);
            questRewardGroup.setVisibility(item.rewardGroupVisibility);
            stepListContainer.setVisibility(item.stepListVisibility);
            giftImageView.setImageDrawable(ContextCompat.getDrawable(context, item.giftIconRes));
            goldImageView.setImageDrawable(ContextCompat.getDrawable(context, item.goldIconRes));
            pointsTextView.setTextColor(context.getResources().getColor(item.pointsColorRes));
            rightArrowViewGroup.setVisibility(item.rightArrowVisibility);
            actionButton.setVisibility(item.actionButtonVisibility);
            actionButton.setText(item.actionText);
            // Same pulse rule as in bindMissionCard, so a state change picked up here starts or
            // stops the pulse.
            if (item.highlightAction && !AppPreferences.hasHint("hint_quest_finish_day_hint")) {
                Animation shakeAn = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                shakeAn.setDuration(800);
                shakeAn.setStartOffset(0);
                shakeAn.setRepeatMode(Animation.REVERSE);
                shakeAn.setRepeatCount(Animation.INFINITE);
                actionButton.startAnimation(shakeAn);
            } else {
                actionButton.clearAnimation();
            }
            giftImageView.invalidate();
            goldImageView.invalidate();
            pointsTextView.invalidate();
            questHintTextSwitcher.invalidate();
        }
    }

    private class RemovableCardHolder extends RecyclerView.ViewHolder implements ItemAnimatable {
        /**
         * Type and key of the bound card, kept for building the removal event.
         */
        public int cardType;
        public String cardKey;
        public CardView itemCardView;
        public ImageView iconImageView;
        public ImageView backgroundImageView;
        public ViewGroup titleViewGroup;
        public TextView mainTitleTextView;
        public TextView subTitleTextView;
        public ViewGroup closeButton;
        public View darkerView;

        public RemovableCardHolder(View itemView) {
            super(itemView);
            itemCardView = (CardView) itemView.findViewById(R.id.itemCardView);
            iconImageView = (ImageView) itemView.findViewById(R.id.iconImageView);
            backgroundImageView = (ImageView) itemView.findViewById(R.id.backgroundImageView);
            titleViewGroup = (ViewGroup) itemView.findViewById(R.id.titleViewGroup);
            mainTitleTextView = (TextView) itemView.findViewById(R.id.mainTitleTextView);
            subTitleTextView = (TextView) itemView.findViewById(R.id.subTitleTextView);
            closeButton = (ViewGroup) itemView.findViewById(R.id.closeBtn);
            darkerView = (View) itemView.findViewById(R.id.darkerView);
        }

        /**
         * Before entering, the card is moved up by its own height plus 11 dp, so that animateEnter
         * can slide it down into place over 1000 ms. animateExit fades it out over 375 ms.
         */
        @Override
        public void prepareEnterAnimation(RecyclerView.ViewHolder holder) {
            int extra = AppUtils.dpToPx(context, 11.0F);
            ViewCompat.setTranslationY(this.itemView, -this.itemView.getHeight()-extra);
        }

        @Override
        public void resetAnimation(RecyclerView.ViewHolder holder) {

        }

        @Override
        public void animateEnter(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener) {
            ViewCompat.animate(itemView).translationY(0.0F).setDuration(1000L).setListener(listener).start();
        }

        @Override
        public void animateExit(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener) {
            ViewCompat.animate(itemView).alpha(0.0F).setDuration(375L).setListener(listener).start();
        }
    }

    private class LockedCardHolder extends RecyclerView.ViewHolder implements ItemAnimatable {
        public CardView itemCardView;
        public ImageView iconImageView;
        public ImageView backgroundImageView;
        public ViewGroup titleViewGroup;
        public TextView mainTitleTextView;
        public TextView subTitleTextView;
        public View darkerView;

        public LockedCardHolder(View itemView) {
            super(itemView);
            itemCardView = (CardView) itemView.findViewById(R.id.itemCardView);
            iconImageView = (ImageView) itemView.findViewById(R.id.iconImageView);
            backgroundImageView = (ImageView) itemView.findViewById(R.id.backgroundImageView);
            titleViewGroup = (ViewGroup) itemView.findViewById(R.id.titleViewGroup);
            mainTitleTextView = (TextView) itemView.findViewById(R.id.mainTitleTextView);
            subTitleTextView = (TextView) itemView.findViewById(R.id.subTitleTextView);
            darkerView = (View) itemView.findViewById(R.id.darkerView);
        }

        @Override
        public void prepareEnterAnimation(RecyclerView.ViewHolder holder) {
            int extra = AppUtils.dpToPx(context, 11.0F);
            ViewCompat.setTranslationY(this.itemView, -this.itemView.getHeight()-extra);

            // The icon and title also start fully transparent so that they can fade in while the
            // card slides.
            ViewCompat.setAlpha(iconImageView, 0.0F);
            ViewCompat.setAlpha(mainTitleTextView, 0.0F);
        }

        @Override
        public void resetAnimation(RecyclerView.ViewHolder holder) {

        }

        @Override
        public void animateEnter(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener) {
            // The slide takes 1000 ms and the fades take 2000 ms. The listener is attached only to
            // the title fade, which ends together with the icon fade and after the slide, so it
            // reports the end of the whole entrance.
            ViewCompat.animate(itemView).translationY(0.0F).setDuration(1000L).setListener(null).start();
            ViewCompat.animate(iconImageView).alpha(1.0F).setDuration(2000L).setListener(null).start();
            ViewCompat.animate(mainTitleTextView).alpha(1.0F).setDuration(2000L).setListener(listener).start();
        }

        @Override
        public void animateExit(RecyclerView.ViewHolder holder, ViewPropertyAnimatorListener listener) {
            ViewCompat.animate(itemView).alpha(0.0F).setDuration(375L).setListener(listener).start();
        }
    }
}

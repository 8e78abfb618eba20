/*
 * Shows the user's question-and-answer screen and handles asking new questions and buying coins.
 * onCreate sets up the toolbar, then initData (ask cost and the fragment list), then initViews,
 * whose pager adapter reads that fragment list, and finally loadQuestions. loadQuestions adds the
 * fetched own and friend questions to the shared items list and posts a QuestionsLoadedEvent;
 * countUnsolved, getItems and indexOfItem read that list. Asking is refused when quiz auth is
 * "ban" or too many questions are unsolved, and when it costs coins a confirm dialog shows the
 * balance first. Buying coins runs showBuyCoinDialog, then choosePayMethod, then startPayment, and
 * the chosen package index is carried through every step.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.alipay.AlipayPayer;
import com.bradedex.xz_cidao.ui.widget.QuestionDialogs;

import java.util.ArrayList;
import java.util.List;

import analytics.CourseBookHolder;
import analytics.PaymentHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import androidx.fragment.app.FragmentPagerAdapter;

public class ActivityAnswerQuestion extends AppCompatActivity implements View.OnClickListener {
    /**
     * These three panels are public and switched between by loadQuestions and the retry button.
     */
    public ViewGroup emptyView;
    public ViewGroup loadingView;
    public ViewGroup loadErrorView;
    /**
     * Set from the size of the user's own question list only; friend questions are not counted.
     */
    public int questionCount;

    private ArrayList<Fragment> fragments;
    private CommonTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Created along with the activity, so getItems and countUnsolved never see null even before a
     * fetch finishes.
     */
    private List<AnswerQuestionItem> items = new ArrayList<>();
    private TextView retryButton;
    /**
     * Read once in initData from AppPreferences.getCostPoint; both the ask menu item and
     * showAskDialog compare against it.
     */
    private int askCost;

    /**
     * The which index of the selected row follows the order the rows are added below, so 0 is the
     * WeChat row and 1 the Alipay row; packageIndex passes to startPayment unchanged.
     */
    private static void choosePayMethod(final Activity activity, final int packageIndex) {
        MaterialSimpleListAdapter arrayAdapter = new MaterialSimpleListAdapter(
                new MaterialSimpleListAdapter.Callback() {
                    @Override
                    public void onMaterialListItemSelected(MaterialDialog dialog, int which, MaterialSimpleListItem item) {
                        dialog.dismiss();
                        if (which == 0) {
                            // The WeChat row stops with a message when the WeChat app is missing;
                            // the Alipay row has no such check.
                            boolean isWXsupported = WXAPIFactory.createWXAPI(activity, null).isWXAppInstalled();
                            if (!isWXsupported) {
                                DialogUtils.showMessage("您还未安装微信", "", false, activity);
                                return;
                            } else {
                                startPayment(activity, which, packageIndex);
                            }
                        } else if (which == 1) {
                            startPayment(activity, which, packageIndex);
                        }
                    }
                }
        );
        // 微信支付
        arrayAdapter.add(new MaterialSimpleListItem.Builder(activity)
                .content("微信支付")
                .icon(R.drawable.ic_wxpay)
                .build());

        // 支付宝支付
        arrayAdapter.add(new MaterialSimpleListItem.Builder(activity)
                .content("支付宝支付")
                .icon(R.drawable.ic_alipay)
                .build());

        new MaterialDialog.Builder(activity)
                .adapter(arrayAdapter, null)
                .show();
    }

    /**
     * The payment method picks the provider and the package index picks coin amount, description
     * and price string. For example, method 1 with package 2 calls AlipayPayer.payForGoldCoins
     * with 3000 coins and "44.90". Any other index for either argument does nothing. The WeChat
     * call also gets the activity, but the Alipay call does not.
     */
    private static void startPayment(Activity activity, final int paymentMethod, int packageIndex) {
        switch (paymentMethod) {
            case 0:
                switch (packageIndex) {
                    case 0:
                        PaymentHolder.getInstance().payWithWechat(60, SyncManagerHolder.getInstance().getUserId(), "购买60金币《最最日语金币平价套餐》", "2.00", 4, activity);
                        break;
                    case 1:
                        PaymentHolder.getInstance().payWithWechat(600, SyncManagerHolder.getInstance().getUserId(), "购买600金币《最最日语金币普通套餐》", "9.90", 4, activity);
                        break;
                    case 2:
                        PaymentHolder.getInstance().payWithWechat(3000, SyncManagerHolder.getInstance().getUserId(), "购买3000金币《最最日语金币豪华套餐》", "44.90", 4, activity);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (packageIndex) {
                    case 0:
                        AlipayPayer.payForGoldCoins(60, SyncManagerHolder.getInstance().getUserId(), "购买60金币《最最日语金币平价套餐》", "2.00", 4);
                        break;
                    case 1:
                        AlipayPayer.payForGoldCoins(600, SyncManagerHolder.getInstance().getUserId(), "购买600金币《最最日语金币普通套餐》", "9.90", 4);
                        break;
                    case 2:
                        AlipayPayer.payForGoldCoins(3000, SyncManagerHolder.getInstance().getUserId(), "购买3000金币《最最日语金币豪华套餐》", "44.90", 4);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void showBecomeMemberDialog() {
        new MaterialDialog.Builder(this)
                .title("成为最最课堂用户吧!")
                .titleColor(getResources().getColor(R.color.answer_queston_orange_color))
                .content("报名最最课堂任一付费课程，即可获得专业教师的提问权限～")
                .positiveText("确定")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        openPackageDetail();
                    }
                })
                .show();
    }

    /**
     * Refuses with a toast when offline. The three rows line up with startPayment's package
     * indices 0, 1 and 2, and row 0 is preselected. The selected index reaches onSelection, which
     * closes this dialog and opens the pay-method picker.
     */
    static void showBuyCoinDialog(final Activity activity) {
        if (!DialogUtils.isNetworkAvailable(activity)) {
            AppUtils.showLongToast("请先联网");
            return;
        }
        new MaterialDialog.Builder(activity)
                .title("购买金币")
                .items(new String[]{"60金币 ￥2.00", "600金币 ￥9.90", "3000金币 ￥44.90"})
                .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View v, int which, CharSequence text) {
                        dialog.dismiss();
                        choosePayMethod(activity, which);
                        return true;
                    }
                })
                .positiveText("付款")
                .negativeText("取消")
                .neutralText("联系客服")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        AppUtils.showContactDialog(activity, "FS");
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .show();
    }

    private void openPackageDetail() {
        Intent intent = new Intent(this, ActivityPackageDetail.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", CourseBookHolder.getInstance().getGoodId());
        startActivity(intent);
    }

    private void bindTabAndPager() {
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position, false);
            }

            @Override
            public void onTabReselect(int position) {
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        viewPager.setCurrentItem(0);
    }

    /**
     * Must run before initViews, because TabPagerAdapter's getCount and getItem read fragments as
     * soon as the pager gets the adapter.
     */
    private void initData() {
        askCost = AppPreferences.getCostPoint();

        fragments = new ArrayList<>();
        QuestionTypeFragment allQuestionsFragment = new QuestionTypeFragment();
        fragments.add(allQuestionsFragment);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("一对一答疑");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.containerView);
        // The adapter has to be set before tab data so the pager has pages; the single tab entry
        // below matches the single fragment, so tab and page positions line up one to one.
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        tabLayout = (CommonTabLayout) findViewById(R.id.tabLayout);

        ArrayList<CustomTabEntity> mTabEntries = new ArrayList<>();
        mTabEntries.add(new TabEntry("全部", R.drawable.answer_question_all, R.drawable.answer_question_all_gray));
        tabLayout.setTabData(mTabEntries);

        emptyView = (ViewGroup) findViewById(R.id.empty_view);
        loadErrorView = (ViewGroup) findViewById(R.id.load_error_view);
        loadingView = (ViewGroup) findViewById(R.id.loading_view);
        retryButton = (TextView) findViewById(R.id.retry_btn);
        retryButton.setOnClickListener(this);
    }

    /**
     * When offline it shows a message and returns without opening the ask dialog.
     */
    private void showAskDialog() {
        if (!DialogUtils.isNetworkAvailable(this)) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, this);
            return;
        }

        final int coinBalance = SyncManagerHolder.getInstance().getCurrentPoint();
        // 余额不多时显示购买金币按钮
        boolean showBuyButton = false;

        // The buy button appears once the balance is at most one and a half times the cost; with
        // askCost 10, a balance of 15 shows it and 16 does not.
        if (coinBalance <= askCost * 1.5) {
            showBuyButton = true;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(String.format("您一共拥有%d金币，要花费%d金币进行提问吗？",
                coinBalance, askCost));
        builder.negativeText("取消").positiveText("提问").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                // With askCost 10, a balance of 6 shows the need-more-coins message and stops
                // here, while a balance of 10 goes on to ActivityAskQuestion.
                if (coinBalance > 0 && coinBalance < askCost) {
                    String title = getResources().getString(R.string.s_your_need_more_money);
                    DialogUtils.showMessage(title, "", false, ActivityAnswerQuestion.this);
                    return;
                }

                // 开始提问
                Intent intent = new Intent(ActivityAnswerQuestion.this, ActivityAskQuestion.class);
                startActivity(intent);
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                // Only reachable when showBuyButton added the neutral text.
                showBuyCoinDialog(ActivityAnswerQuestion.this);
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });

        if (showBuyButton) {
            builder.neutralText("购买金币");
        }
        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    public void setQuestionCount(int questionCount) {
        this.questionCount = questionCount;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retry swaps the error panel for the loading panel before fetching again.
            case R.id.retry_btn:
                loadErrorView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);

                loadQuestions();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_question);
        initToolbar();
        initData();
        initViews();
        loadQuestions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.answer_question_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_ask_question:
                // A blank quiz auth skips the ban check; only the exact value "ban" opens the
                // banned dialog.
                if (!AppPreferences.getQuizAuth().isEmpty() && AppPreferences.getQuizAuth().equals("ban")) {
                    QuestionDialogs.showBannedDialog(this);
                    return true;
                }
                // 判断未回复问题数量
                int unsolvedQuestionCount = countUnsolved();
                // countUnsolved covers both own and friend questions in items; with a limit of 3,
                // three unsolved questions already block a new one.
                if (unsolvedQuestionCount >= AppPreferences.getUnclosedQuestionLimit()) {
                    DialogUtils.showMessage("未解决的问题过多", "请您进入已回复的问题中，把问题标记为“已解决”，或者删除一些无用的问题。" +
                            "才能继续提问。", false, this);
                    return true;
                }

                // A cost of zero or less skips the confirm dialog and opens the ask screen
                // directly.
                if (askCost > 0) {
                    showAskDialog();
                } else {
                    Intent intent = new Intent(this, ActivityAskQuestion.class);
                    startActivity(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the question's latest copy before opening its details. A QuestionUpdatedEvent is
     * posted only when the fetched copy has a reply time and the local copy has none or an earlier
     * one. The details screen gets the card position and the fetched copy. On failure the last
     * network error code and message are formatted into an error dialog.
     */
    public void openQuestion(final AnswerQuestionItem question, final int position) {
        QuestionDialogs.fetchQuestion(this, question.getQuestionId(), new QuestionDialogs.FetchCallback<AnswerQuestionItem>() {
            @Override
            public void onFetched(boolean succeed, AnswerQuestionItem result) {
                if (succeed) {
                    if (result.getLastReplyTime() != null) {
                        if (question.getLastReplyTime() == null) {
                            EventBus.getDefault().post(new AppEvents.QuestionUpdatedEvent(result));
                        } else {
                            if (result.getLastReplyTime().compareTo(question.getLastReplyTime()) > 0) {
                                EventBus.getDefault().post(new AppEvents.QuestionUpdatedEvent(result));
                            }
                        }
                    }

                    Intent intent = new Intent(ActivityAnswerQuestion.this, ActivityQuestionDetails.class);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_CARD_POSITION", position);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL", result);
                    startActivity(intent);
                } else {
                    String errorDetail = NetworkUtils.getLastErrorMessage();
                    String errorString = AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), errorDetail);
                    DialogUtils.showMessage("通信错误，请稍候重试", errorString, false, ActivityAnswerQuestion.this);
                }
            }
        });
    }

    /**
     * Returns the live list, so callers see and share every later addAll.
     */
    public List<AnswerQuestionItem> getItems() {
        return items;
    }

    public int countUnsolved() {
        int unsolvedQuestionCount = 0;
        List<AnswerQuestionItem> itemsOfQuestions = getItems();
        for (AnswerQuestionItem item : itemsOfQuestions) {
            // 计算未回复问题数量
            if (item.getStatus() == 1 && item.getReplyStatus() != 10) {
                ++unsolvedQuestionCount;
            }
        }
        return unsolvedQuestionCount;
    }

    /**
     * Linear scan that returns the first index whose question id matches, or -1 for a null list or
     * no match.
     */
    public int indexOfItem(List<AnswerQuestionItem> questions, int itemId) {
        if (questions == null) {
            return -1;
        }
        for (int i = 0; i < questions.size(); ++i) {
            if (itemId == questions.get(i).getQuestionId()) {
                return i;
            }
        }
        return -1;
    }

    public int getQuestionCount() {
        return questionCount;
    }

    /**
     * When offline it only swaps the loading panel for the error panel and posts no event. Online,
     * a successful fetch sets questionCount to the own-question count and appends own then friend
     * questions to items. The QuestionsLoadedEvent is posted whether or not the fetch succeeded,
     * carrying the success flag.
     */
    public void loadQuestions() {
        if (!DialogUtils.isNetworkAvailable(this)) {
            loadingView.setVisibility(View.GONE);
            loadErrorView.setVisibility(View.VISIBLE);
        } else {
            QuestionDialogs.fetchQuestions(new QuestionDialogs.PairFetchCallback<List<AnswerQuestionItem>>() {
                @Override
                public void onFetched(boolean success, List<AnswerQuestionItem> questions, List<AnswerQuestionItem> questionsOfFriend) {
                    if (success) {
                        setQuestionCount(questions.size());

                        items.addAll(questions);
                        items.addAll(questionsOfFriend);
                    }
                    EventBus.getDefault().post(new AppEvents.QuestionsLoadedEvent(success));
                }
            });
        }
    }

    /**
     * Pages come straight from the fragments list, so the page count and order follow initData.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    /**
     * Holds the title and the selected and unselected icon resource ids that CommonTabLayout asks
     * for when drawing a tab.
     */
    private class TabEntry implements CustomTabEntity {
        private String title;
        private int selectedIcon;
        private int unselectedIcon;

        TabEntry(String title, int selectedIcon, int unselectedIcon) {
            this.title = title;
            this.selectedIcon = selectedIcon;
            this.unselectedIcon = unselectedIcon;
        }

        @Override
        public int getTabSelectedIcon() {
            return selectedIcon;
        }

        @Override
        public String getTabTitle() {
            return title;
        }

        @Override
        public int getTabUnselectedIcon() {
            return unselectedIcon;
        }
    }
}

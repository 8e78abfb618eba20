/*
 * Shows an intro page whose images and buttons come from a JSON config downloaded from the URL in
 * the intent extra VAL_MSG_DETAIL. onCreate reads the intent extras and sets up the views, then
 * ConfigLoadTask downloads the file, and applyConfigJson turns it into image URLs, ButtonConfig
 * objects for list rows and the bottom bar, and an optional SceneData sale scene, before refreshUi
 * binds them. Every button click goes through onButtonConfigClicked, which dispatches on the
 * action type to purchase, class-application, APK, quest, QR-code or WeChat-copy flows. For sale
 * scenes, a package bar shows cash-back messages built from server data loaded by SceneFetchTask
 * or SaleSubmitTask. A Timer refreshes the bottom countdown while the activity is resumed, and
 * EventBus events update the page after a purchase.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassInfo;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.zzupdate.ApkInstallUtils;
import com.bradedex.xz_cidao.module.zzupdate.DownloadService;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.tool.alipay.AlipayPayer;

import analytics.AnalyticsReporterHolder;
import analytics.CacheHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;

import de.greenrobot.event.EventBus;

import events.AppEvents;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is written once by applyConfigJson on the main thread, then read by the adapters,
 * click listeners and EventBus handlers.
 */
public class ActivityClassIntro extends AppCompatActivity {

    /**
     * Width-to-height ratio of 4:1 for list images; button rows start with it and then switch to
     * their own buttonBgRatio when bound.
     */
    private final static float ASPECT_RATIO = 4.0f;
    /**
     * Values of the JSON "action_type" key; onButtonConfigClicked treats any value not listed here
     * the same as copy_wechat.
     */
    private static final String ACTION_OPEN_SALE = "open_sale";
    private static final String ACTION_PURCHASE_SALE = "purchase_sale";
    private static final String ACTION_COPY_WECHAT = "copy_wechat";
    private static final String ACTION_SHOW_QRCODE = "show_qrcode";
    private static final String ACTION_SAVE_QRCODE = "save_qrcode";
    private static final String ACTION_APPLY_CLASS = "apply_class";
    private static final String ACTION_DOWNLOAD_APK = "download_apk";
    private static final String ACTION_TAKE_NEW_QUEST = "take_new_quest";
    /**
     * The only two scene_type values applyConfigJson accepts; any other value raises a
     * JSONException and aborts the whole config.
     */
    private static final String SCENE_SALE = "sale";
    private static final String SCENE_SALE_CASH_BACK_V1 = "sale_cash_back_v1";

    /**
     * The UI style both accepted scene types map to in SceneData.getUiStyle; it selects the
     * package sale bar.
     */
    private static final String SCENE_UI_GOOD_PACKAGES_SALE = "ui_good_packages_sale";

    /**
     * The one image_prefix value that makes list rows try bundled drawables before the network
     * URL.
     */
    private static final String CAMPAIGN_C0 = "C0";

    /**
     * Raw "image_prefix" from the config, or "" when the key is missing; read by isCampaignC0 and
     * imageFilePrefix.
     */
    private String imagePrefix;

    private String title;
    /**
     * Intent extra that ConfigLoadTask uses directly as the download URL of the config file.
     */
    private String msgDetailId;

    private RecyclerView imageListView;
    private LinearLayoutManager layoutManager;
    private ImageListAdapter imageAdapter;
    private ActionButton contactButton;

    private RelativeLayout bottomButtonGroup;
    private TextView bottomBtnTextView;
    private TextView bottomTimerView;

    private ViewGroup goodPackageGroup;
    private LinearLayout consultGroup, packagePriceGroup;
    private TextView priceView, oldPriceView, purchaseTextView;
    private FrameLayout purchaseGroup;
    private View splitView;
    private MaterialDialog packageDialog;

    private ImageView arrowIcon;

    private LinearLayout sceneMessageGroup;
    private TextView sceneMessage1View, sceneMessage2View;

    /**
     * Last valid day in yyyyMMdd form from the intent; applyClass checks it as the deadline and
     * parseButtonConfig derives joinDate and the join deadline from it.
     */
    private String lastValidDay;

    /**
     * True only when the config holds floating_contact_button_enable equal to 1; otherwise the
     * floating contact button stays hidden.
     */
    private boolean contactEnabled = false;
    private boolean fromRegisterPage = false;

    private ArrayList<String> imageUrls;
    private ArrayList<String> imageNames;
    /**
     * Buttons keyed by list row index; a key's presence makes ImageListAdapter give that row view
     * type 1.
     */
    private Map<Integer, ButtonConfig> listButtonConfigs;
    private ButtonConfig bottomButtonConfig;
    /**
     * Last button whose action actually ran (blocked buttons are not recorded);
     * PackageSelectedEvent relabels it and copyWechatNumber reads its presetLogic.
     */
    private ButtonConfig currentButtonConfig;
    /**
     * Stays null unless the config has both scene_type and scene_data and they pass validation.
     */
    private SceneData sceneData;
    private Timer countdownTimer;
    private String lastRequestTag;
    private int smallCardItemType;
    String smallCardTag;
    /**
     * Both are set while parsing an apply_class button, so when several such buttons exist the
     * last one parsed wins; applyClass forwards joinWxLastValidTime to the apply screens.
     */
    private String joinDeadlineDay = "";
    private String joinWxLastValidTime = "";
    /**
     * Opens the class application form when no result is saved for the batch, or the saved result
     * screen otherwise, after checking the button's data and the deadline.
     */
    private void applyClass(String batchNickname, String urlQuestionnaire, String joinDate){
        if(TextUtils.isEmpty(batchNickname) || TextUtils.isEmpty(urlQuestionnaire)){
            AppUtils.showLongToast("报名链接获取出错，请联系客服");
            return;
        }
        String lastValidDate = lastValidDay;
        // The deadline is lastValidDay from the intent, not the button's joinDate; the flow
        // continues only while AppUtils.isDateNotAfter accepts it in yyyyMMdd form.
        if(!AppUtils.isDateNotAfter(lastValidDate, "yyyyMMdd")){
            AppUtils.showLongToast("报名已经截止");
            return;
        }

        // The tag passed on gets an "-apply" suffix, e.g. tag "card1" becomes "card1-apply", so
        // the apply screens report under their own tag.
        String smallCardTagWithVer = String.format("%s-apply", smallCardTag);
        // Saved result JSON for this batch; empty means the user has not applied yet, which
        // selects the form screen.
        String jsonPlanData = AppPreferences.getClassApplyResultData(batchNickname);

        if(TextUtils.isEmpty(jsonPlanData)){
            AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button", "enter_apply_info-" + smallCardTag);
            Intent intent = new Intent(ActivityClassIntro.this, ActivityApplyClass.class);

            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME", batchNickname);
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", urlQuestionnaire);
            intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", smallCardTagWithVer);
            intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY", joinDate);
            intent.putExtra("com.bradedex.xz_cidao.VAL_JOIN_WX_LAST_VALID_TIME", joinWxLastValidTime);
            intent.putExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", fromRegisterPage);
            intent.putExtra("com.bradedex.xz_cidao.VAL_APP_REACH_STATICS_ENABLE", true);
            startActivity(intent);
        }else{
            ClassInfo applyClassInfo = ClassInfo.fromJson(jsonPlanData);
            // Fills in a missing join deadline on the saved record from this page's config and
            // writes it back under the same batch nickname, so the result screen gets a value.
            if(applyClassInfo != null && TextUtils.isEmpty(applyClassInfo.joinLastValidTime) && !TextUtils.isEmpty(joinWxLastValidTime)){
                applyClassInfo.joinLastValidTime = joinWxLastValidTime;
                applyClassInfo.save(batchNickname);
            }

            Intent intent = new Intent(ActivityClassIntro.this, ActivityApplyClassResult.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT", applyClassInfo);
            intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", urlQuestionnaire);
            intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", smallCardTagWithVer);
            intent.putExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", fromRegisterPage);
            intent.putExtra("com.bradedex.xz_cidao.VAL_APP_REACH_STATICS_ENABLE", true);
            startActivity(intent);
        }
    }

    /**
     * Installs the APK at once when its file is already downloaded; otherwise hands the URL to
     * DownloadService, which shows progress under notification id 2 with the app name as its
     * title.
     */
    private void downloadApk(String appName, String downloadUrl){
        if(TextUtils.isEmpty(downloadUrl)){
            AppUtils.showLongToast("下载链接获取失败");
            return;
        }

        // The local path is derived from the download URL, so a URL that has already been fetched
        // maps back to the same file and skips the download.
        String filePath = ApkInstallUtils.getApkPath(downloadUrl);
        File file = new File(filePath);
        if (ApkInstallUtils.isApkFileReady(file)){
            ApkInstallUtils.installApk(ActivityClassIntro.this, file, false);
            AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button", "install_apk-" + smallCardTag);
        }else {
            Intent intent = new Intent(ActivityClassIntro.this, DownloadService.class);
            intent.putExtra("tag_download_url", downloadUrl);
            intent.putExtra("tag_notification_id", 0x2);
            intent.putExtra("tag_notification_title", appName);
            startService(intent);

            AppUtils.showLongToast(String.format("开始下载：%s", appName));
            AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button", "download_apk-" + smallCardTag);
        }
    }

    /**
     * Owners of the good get the contact-service dialog; everyone else gets a pay dialog built
     * from only the id, name and price taken from the config.
     */
    private void purchaseGood(int productId, String productName, String price) {
        if(SyncManagerHolder.getInstance().hasGoodId(productId)){
            openContactService(productId);
        }else{
            AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button", "pop_purchase-" + smallCardTag);
            LessonGoodManager.VideoPackage videoPackage = new LessonGoodManager.VideoPackage();
            videoPackage.goodId = productId;
            videoPackage.goodName = productName;
            videoPackage.latestPrice = price;
            LessonGoodManager.showPayDialog(videoPackage);
        }
    }

    /**
     * True only when image_prefix is exactly "C0"; empty or any other value returns false.
     */
    private boolean isCampaignC0(){
        if(TextUtils.isEmpty(imagePrefix))
            return false;

        switch (imagePrefix){
            case CAMPAIGN_C0:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Reports the chosen sale package to the server with a progress dialog. It does nothing
     * without a scene type or a selected package, or when the scene's quest is unknown to
     * SyncManager under both containsQuest and containsQuestId.
     */
    private void submitSaleScene(){

        if(sceneData == null
                || TextUtils.isEmpty(sceneData.getSceneType())
                || sceneData.selectedPackage == null)
            return;

        int questId = sceneData.getQuestId();

        if(!SyncManagerHolder.getInstance().containsQuest(questId)
                && !SyncManagerHolder.getInstance().containsQuestId(questId)){
            return;
        }

        SaleSubmitTask task = new SaleSubmitTask("通信中...");
        task.sceneType = sceneData.getSceneType();
        task.questId = questId;
        task.goodId = sceneData.selectedPackage.goodId;
        task.presale = sceneData.isPresale();
        task.execute();
    }

    /**
     * Builds one ButtonConfig from a button JSON object, returning null for a null or empty
     * object. Action-specific fields come first, then common fields with defaults, then the label,
     * where later rules override earlier ones (owned good, installed app, downloaded APK, already
     * applied).
     */
    private ButtonConfig parseButtonConfig(String urlBase, JSONObject jsonButton){
        if(jsonButton == null || jsonButton.length() == 0)
            return null;

        ButtonConfig config = new ButtonConfig();
        config.goodId = jsonButton.optInt("good_id");
        config.actionType = jsonButton.optString("action_type");
        if(ACTION_SHOW_QRCODE.equals(config.actionType)
                || ACTION_SAVE_QRCODE.equals(config.actionType)){
            // get qrcode urls
            JSONArray jsonQrList = jsonButton.optJSONArray("qrcode_urls");
            if(jsonQrList != null && jsonQrList.length() > 0){
                // Picks one QR code per user by user index modulo the list size; e.g. user index 7
                // with 3 URLs gives index 1, and a given user keeps getting the same code.
                int idx = SyncManagerHolder.getInstance().getUserIndex() % jsonQrList.length();
                String jsonItem = jsonQrList.optString(idx);
                if(!TextUtils.isEmpty(jsonItem)){
                    // QR paths in the config are relative; url_base is prefixed. An empty entry
                    // leaves qrcodeUrl null, and showQrDialog and saveWechatQr then refuse it.
                    config.qrcodeUrl = urlBase + jsonItem;
                }
            }
        }else if(ACTION_PURCHASE_SALE.equals(config.actionType)){
            config.goodId = jsonButton.optInt("good_id");
            config.goodName = jsonButton.optString("good_name");
            config.goodPrice = jsonButton.optString("good_price");
        }else if(ACTION_APPLY_CLASS.equals(config.actionType)){
            config.batchNickname = jsonButton.optString("batch_nickname");
            String apiQuestionnaire = jsonButton.optString("questionnaire_url");
            if(!TextUtils.isEmpty(apiQuestionnaire)){
                config.questionnaireUrl = urlBase + apiQuestionnaire;
            }

            // Defaults are a one-day delay and a join time of "090000" in HHmmss.
            int delayValidDay = jsonButton.optInt("delay_valid_day", 1);
            String joinTime = jsonButton.optString("join_delay_time", "090000");
            // joinDate is lastValidDay moved forward by delay_valid_day days in yyyyMMdd form,
            // e.g. day D with the default delay gives D plus one.
            config.joinDate = AppUtils.shiftDate("yyyyMMdd", this.lastValidDay, delayValidDay);
            config.countdownTargetTime = jsonButton.optString("countdown_target_time");
            config.countdownText = jsonButton.optString("countdown_text", "距离开始还有%s");
            // The deadline is the last second of lastValidDay, written as yyyyMMdd-235959.
            this.joinDeadlineDay = String.format("%s-235959", this.lastValidDay);
            // The WeChat join deadline comes from that deadline with a zero-day shift and the join
            // time applied through AppUtils.shiftDateTime, in yyyyMMdd-HHmmss form.
            this.joinWxLastValidTime = AppUtils.shiftDateTime(this.joinDeadlineDay, "yyyyMMdd-HHmmss", 0, joinTime, "HHmmss");

        }else if(ACTION_DOWNLOAD_APK.equals(config.actionType)){
            config.appName = jsonButton.optString("app_name");
            config.packageName = jsonButton.optString("package_name");
            config.apkUrl = jsonButton.optString("android_app_url");
        }else if(ACTION_TAKE_NEW_QUEST.equals(config.actionType)){
            config.questId = jsonButton.optInt("quest_id");
        }else if(ACTION_COPY_WECHAT.equals(config.actionType)){
            config.presetLogic = jsonButton.optString("preset_logic");
        }

        // Every button gets a WeChat number, falling back to the app's contact_wechat string,
        // because unknown action types also end up in copyWechatNumber.
        config.wechatNumber = jsonButton.optString("wechat", getString(R.string.contact_wechat));
        config.buttonText = jsonButton.optString("text");
        config.textColor = jsonButton.optString("text_color", "#ffffff");
        config.buttonColor = jsonButton.optString("button_color", "#ff0000");
        // Used as the aspect ratio of the image behind a list-row button; 5.0 means five times
        // wider than tall.
        config.buttonBgRatio = (float)jsonButton.optDouble("button_bg_ratio", 5.0f);

        // fill default value while [buttonText] is NULL or EMPTY
        if(TextUtils.isEmpty(config.buttonText)){
            if(ACTION_OPEN_SALE.equals(config.actionType)
                    || ACTION_PURCHASE_SALE.equals(config.actionType)){
                if(SyncManagerHolder.getInstance().hasGoodId(config.goodId)){
                    config.buttonText = "联系客服";
                }else{
                    config.buttonText = "立即购买";
                }
            }else{
                if(ACTION_SAVE_QRCODE.equals(config.actionType)
                        || ACTION_SHOW_QRCODE.equals(config.actionType)){
                    config.buttonText = "获取二维码";
                }else{
                    config.buttonText = "点击复制微信号";
                }
            }
        }

        // This runs even when the JSON supplied a text, so a good the user already owns always
        // shows the contact-service label on sale buttons.
        if(ACTION_OPEN_SALE.equals(config.actionType)
                || ACTION_PURCHASE_SALE.equals((config.actionType))){
            if(SyncManagerHolder.getInstance().hasGoodId(config.goodId)){
                config.buttonText = "联系客服";
            }
        }

        // For download buttons, an installed app with a matching signature gets an open label, and
        // otherwise an already downloaded APK file gets an install label; in all other cases the
        // text is kept.
        if(ACTION_DOWNLOAD_APK.equals(config.actionType)
                && !TextUtils.isEmpty(config.apkUrl)){
            if(!TextUtils.isEmpty(config.packageName)
                    && AppUtils.isSameSignature(this, config.packageName)){
                config.buttonText = "打开应用";
            }else {
                String filePath = ApkInstallUtils.getApkPath(config.apkUrl);
                File file = new File(filePath);
                if (ApkInstallUtils.isApkFileReady(file)) {
                    config.buttonText = "立即安装";
                }
            }
        }

        // A batch already applied for overrides every other label with the applied text.
        if(ACTION_APPLY_CLASS.equals(config.actionType)
                && !TextUtils.isEmpty(config.batchNickname)
                && ClassInfo.isApplied(config.batchNickname)){
            config.buttonText = "已报名";
        }

        // A parseable extra_data.start_time blocks the button until that moment, with a
        // replacement label and a dialog prompt, each defaulted when empty; an unparseable start
        // time leaves the button unblocked.
        JSONObject jsonExtra = jsonButton.optJSONObject("extra_data");
        if(jsonExtra != null){
            Date startTime = AppUtils.parseDateTime(jsonExtra.optString("start_time"));
            if(startTime != null){
                String blockButtonText = jsonExtra.optString("block_button_text");
                String blockDialogPrompt = jsonExtra.optString("block_dialog_prompt");
                if(TextUtils.isEmpty(blockButtonText))
                    blockButtonText = "暂未开始";
                if(TextUtils.isEmpty(blockDialogPrompt))
                    blockDialogPrompt = "还没开始呢，请耐心等待~";

                config.startTime = startTime;
                config.startedText = blockButtonText;
                config.startedDialogPrompt = blockDialogPrompt;
            }
        }

        return config;
    }

    /**
     * Parses the downloaded config and binds it. title, url_base and url_list are required:
     * getString and getJSONArray throw when they are missing, and the catch shows an error dialog.
     * imagePrefix, contactEnabled, listButtonConfigs and bottomButtonConfig may already have
     * changed by then, but imageUrls, imageNames and title are assigned, and refreshUi runs, only
     * after everything parsed.
     */
    private void applyConfigJson(String jsonFile){
        String jsonString = AppUtils.readTextFile(jsonFile);
        try{
            JSONObject config = new JSONObject(jsonString);

            this.imagePrefix = config.optString("image_prefix");

            String title = config.getString("title");
            String urlBase = config.getString("url_base");
            if(config.has("floating_contact_button_enable")){
                int jsonEnabled = config.getInt("floating_contact_button_enable");
                this.contactEnabled = jsonEnabled == 1;
            }
            ArrayList<String> imgUrls = new ArrayList<>();
            ArrayList<String> imgNames = new ArrayList<>();
            JSONArray imgArray = config.getJSONArray("url_list");
            for(int idx = 0; idx < imgArray.length(); idx++){
                String imgUrl = imgArray.getString(idx);
                // Each entry is kept twice: a full URL for loading, and a name with ".png" removed
                // for drawable lookup, e.g. "intro_1.png" gives "intro_1".
                imgUrls.add(urlBase + imgUrl);

                // names without extension are used to look up bundled image resources
                if(!TextUtils.isEmpty(imgUrl) && imgUrl.contains(".png"))
                    imgUrl = imgUrl.replace(".png", "");
                imgNames.add(imgUrl);
            }

            // Cleared first so a repeated load never keeps buttons keyed to rows of an older list.
            this.listButtonConfigs.clear();
            // With ignore_list_buttons set, the rows a button points at are removed instead of
            // getting a button. Each button looks its index up again with indexOf, so removals
            // that shift later rows are accounted for.
            boolean ignoreListButtons = config.optBoolean("ignore_list_buttons", false);
            if(config.has("list_button_configs")){
                JSONArray jsonListButtons = config.getJSONArray("list_button_configs");
                for(int i = 0; i < jsonListButtons.length(); i++){
                    JSONObject jsonButton = jsonListButtons.getJSONObject(i);
                    String position = jsonButton.optString("position");
                    // position must equal one of the url_list paths exactly; buttons whose
                    // position matches no image are dropped.
                    if(!TextUtils.isEmpty(position)
                            && imgUrls.contains(urlBase + position)){
                        int listIdx = imgUrls.indexOf(urlBase + position);
                        if(ignoreListButtons){
                            if(listIdx >= 0 && listIdx < imgUrls.size()
                                    && listIdx < imgNames.size()){
                                imgUrls.remove(listIdx);
                                imgNames.remove(listIdx);
                            }
                        }else{
                            ButtonConfig buttonConfig = parseButtonConfig(urlBase, jsonButton);
                            if(buttonConfig != null){
                                // listIndex lets the PackageSelectedEvent handler refresh just
                                // this row; the bottom button keeps the default -1.
                                buttonConfig.listIndex = listIdx;
                                listButtonConfigs.put(listIdx, buttonConfig);
                            }
                        }
                    }
                }
            }

            // isNull is true both for a missing key and for an explicit JSON null, so either
            // leaves the bottom bar hidden.
            if(!config.isNull("bottom_button_config")){
                JSONObject jsonButton = config.getJSONObject("bottom_button_config");
                ButtonConfig buttonConfig = parseButtonConfig(urlBase, jsonButton);
                if(buttonConfig != null){
                    bottomButtonConfig = buttonConfig;
                }
            }

            // A scene needs both keys. Any other type, or a package-sale scene with no packages,
            // throws, and the catch then aborts the whole config.
            if(!config.isNull("scene_type") && !config.isNull("scene_data")){
                String sceneType = config.getString("scene_type");
                if(!SCENE_SALE.equals(sceneType)
                        && !SCENE_SALE_CASH_BACK_V1.equals(sceneType)){
                    throw new JSONException("scene type not correct");
                }

                SceneData scene = new SceneData();
                scene.type = sceneType;
                scene.data = config.getJSONObject("scene_data");

                // the scene type must map to a ui style
                if(TextUtils.isEmpty(scene.getUiStyle())){
                    throw new JSONException("scene not define ui style");
                }else if(SCENE_UI_GOOD_PACKAGES_SALE.equals(scene.getUiStyle())
                        && scene.getGoodPackages().isEmpty()){
                    throw new JSONException("ui_good_packages_sale need good_packages");
                }

                sceneData = scene;
            }

            // The list data is published only here, after all parsing succeeded, and just before
            // the adapter is notified.
            this.imageUrls = imgUrls;
            this.imageNames = imgNames;
            this.title = title;

            refreshUi();
        } catch (JSONException e) {
            e.printStackTrace();
            DialogUtils.showMessage("数据解析错误，请稍后重试", "", true, ActivityClassIntro.this);
        }
    }

    /**
     * Rebinds the toolbar, bottom bar and sale bar, then redraws every list row, since positions
     * and view types may all have changed.
     */
    private void refreshUi(){
        bindBottomUi();
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Applies the parsed config to the fixed parts of the screen: toolbar title, floating contact
     * button, bottom button with optional countdown, and the package sale bar for sale scenes.
     */
    private void bindBottomUi(){
        ActionBar actionBar = ActivityClassIntro.this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if(contactEnabled){
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.showContactDialog(ActivityClassIntro.this, "");
                }
            });
        }else{
            contactButton.setVisibility(View.GONE);
        }

        if (bottomButtonConfig != null) {
            bottomButtonGroup.setVisibility(View.VISIBLE);
            // Colors are strings from the config, defaulting to "#ff0000" for the background and
            // "#ffffff" for the text.
            bottomButtonGroup.setBackgroundColor(Color.parseColor(bottomButtonConfig.buttonColor));
            // Before the button's start time the blocked label is shown; a click then only shows
            // the prompt dialog, as handled in onButtonConfigClicked.
            if(bottomButtonConfig.isNotYetStarted()){
                bottomBtnTextView.setText(bottomButtonConfig.startedText);
            }else{
                bottomBtnTextView.setText(bottomButtonConfig.buttonText);
            }
            bottomBtnTextView.setTextColor(Color.parseColor(bottomButtonConfig.textColor));

            // Must come after the bar is made visible above, because shouldShowCountdown requires
            // bottomButtonGroup to be VISIBLE.
            if(shouldShowCountdown()){
                bottomTimerView.setVisibility(View.VISIBLE);
                bottomTimerView.setTextColor(Color.parseColor(bottomButtonConfig.textColor));
                startCountdown();
            }else{
                bottomTimerView.setVisibility(View.GONE);
            }

            bottomButtonGroup.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    onButtonConfigClicked(bottomButtonConfig);
                }
            });
        }else{
            bottomButtonGroup.setVisibility(View.GONE);
        }

        // The sale bar is shown only for scenes; without one, goodPackageGroup stays hidden from
        // initViews.
        if(sceneData != null
                && SCENE_UI_GOOD_PACKAGES_SALE.equals(sceneData.getUiStyle())){
            showGoodPackageSale();
        }
    }

    /**
     * Drawable name prefix for the campaign; e.g. name "intro_1" under C0 is looked up as
     * "ic_apply_class_image_c0_intro_1". Any other prefix gives "".
     */
    private String imageFilePrefix(){
        if(TextUtils.isEmpty(this.imagePrefix))
            return "";

        switch (this.imagePrefix){
            case CAMPAIGN_C0:
                return "ic_apply_class_image_c0_";
        }
        return "";
    }

    @androidx.annotation.NonNull
    private String appendChannelSuffix(String prefix){
        if(prefix == null) {
            prefix = "";
        }
        if(TextUtils.isEmpty(smallCardTag)) {
            return prefix;
        }
        return prefix + AppUtils.md5Salted(smallCardTag).substring(0, 4);
    }

    /**
     * Loads server-side scene data without a progress dialog, using the same guards as
     * submitSaleScene except that no selected package is needed.
     */
    private void retrySceneFetch(){
        if(sceneData == null
                || TextUtils.isEmpty(sceneData.getSceneType())){
            return;
        }

        int questId = sceneData.getQuestId();

        if(!SyncManagerHolder.getInstance().containsQuest(questId)
                && !SyncManagerHolder.getInstance().containsQuestId(questId))
            return;

        SceneFetchTask task = new SceneFetchTask();
        task.sceneType = sceneData.getSceneType();
        task.questId = questId;
        task.execute();
    }

    /**
     * When the word book already open matches unitName, or opening it succeeds, posts the join
     * events and finishes this page; otherwise it asks the user to switch manually and stays.
     */
    private void switchWordBook(String unitName, boolean refreshList){
        if(!AppUtils.getBookDirName().equals(unitName)
                && !AppUtils.openNotebookByName(unitName)){
            AppUtils.showLongToast(String.format("词库切换失败，请手动切换到%s词库", unitName));
            return;
        }

        // Only the freshly taken quest path asks for a list refresh; switching to a quest already
        // held does not.
        if(refreshList) {
            EventBus.getDefault().post(new AppEvents.ClassListRefreshEvent());
        }
        AppUtils.showLongToast("任务已领取");
        EventBus.getDefault().post(new AppEvents.ClassJoinedEvent());
        this.finish();
    }

    /**
     * Shows a countdown only for a visible bottom button with a future target time, and never for
     * an apply_class button whose batch has already been applied for.
     */
    private boolean shouldShowCountdown(){
        boolean isApplyClassRegistered = false;
        if(bottomButtonConfig != null
                && !TextUtils.isEmpty(bottomButtonConfig.batchNickname)
                && ACTION_APPLY_CLASS.equals(bottomButtonConfig.actionType)
                && ClassInfo.isApplied(bottomButtonConfig.batchNickname)){
            isApplyClassRegistered = true;
        }
        return bottomButtonConfig != null
                && !isApplyClassRegistered
                && bottomButtonGroup.getVisibility() == View.VISIBLE
                && bottomButtonConfig.isCountdownPending();
    }

    /**
     * Single entry point for both list and bottom buttons. A button blocked by its start time only
     * shows its prompt; otherwise the action type picks the flow.
     */
    private void onButtonConfigClicked(final ButtonConfig buttonConfig){
        if(buttonConfig == null){
            return;
        }

        if(buttonConfig.isNotYetStarted()){
            new MaterialDialog.Builder(ActivityClassIntro.this)
                    .content(buttonConfig.startedDialogPrompt)
                    .positiveText("知道了")
                    .cancelable(true)
                    .show();
            return;
        }

        // Recorded before dispatch so the purchase event handler can relabel this button and
        // copyWechatNumber can read its presetLogic.
        currentButtonConfig = buttonConfig;
        switch (buttonConfig.actionType) {
            case ACTION_OPEN_SALE:
                // An open_sale button sends owners to a group dialog with channel code "S" plus
                // the tag suffix, and others to the package screen for the good.
                if(SyncManagerHolder.getInstance().hasGoodId(buttonConfig.goodId)){
                    AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button", "show_contact-" + smallCardTag);
                    AppUtils.showGroupDialog(0, appendChannelSuffix("S"),  "加入班级");
                }else{
                    AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button", "goto_purchase-" + smallCardTag);
                    AppUtils.openPackageActivity(ActivityClassIntro.this, buttonConfig.goodId, 0);
                }
                break;
            case ACTION_SHOW_QRCODE:
                showQrDialog(buttonConfig.qrcodeUrl);
                break;
            case ACTION_SAVE_QRCODE:
                // Saving needs storage permission; the download starts only in the granted
                // callback.
                PermissionUtils.requestStoragePermission(this, false, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        saveWechatQr(buttonConfig.qrcodeUrl);
                    }
                });
                break;
            case ACTION_PURCHASE_SALE:
                purchaseGood(buttonConfig.goodId, buttonConfig.goodName, buttonConfig.goodPrice);
                break;
            case ACTION_APPLY_CLASS:
                applyClass(buttonConfig.batchNickname, buttonConfig.questionnaireUrl, buttonConfig.joinDate);
                break;
            case ACTION_DOWNLOAD_APK:
                if(!TextUtils.isEmpty(buttonConfig.packageName)
                && AppUtils.isSameSignature(this, buttonConfig.packageName)){
                    AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button", "open_apk-" + smallCardTag);
                    AppUtils.launchApp(this, buttonConfig.packageName);
                }else{
                    downloadApk(buttonConfig.appName, buttonConfig.apkUrl);
                }
                break;
            case ACTION_TAKE_NEW_QUEST:
                addQuestTask(buttonConfig.questId);
                break;
            // copy_wechat shares the default branch, so any unrecognised action type also copies
            // the button's WeChat number.
            case ACTION_COPY_WECHAT:
            default:
                copyWechatNumber(buttonConfig.wechatNumber);
                break;
        }
    }
    /**
     * Runs on the UI thread each tick. While AppUtils.formatTimeUntil returns text, that text
     * fills the first "%s" of countdownText or is appended when there is none; e.g. the default
     * text with a remaining time R becomes the start text followed by R. Empty text stops the
     * timer and hides the view.
     */
    private void updateCountdownText() {
        bottomTimerView.setVisibility(View.VISIBLE);
        String countdown = AppUtils.formatTimeUntil(bottomButtonConfig.countdownTargetTime, "yyyyMMdd-HHmmss");
        if(!TextUtils.isEmpty(countdown)){
            String format = bottomButtonConfig.countdownText;
            String formattedTime = null;
            int idx = format.indexOf("%s");
            if(idx >= 0){
                formattedTime = format.replaceFirst("%s", countdown);
            }else{
                formattedTime = format + countdown;
            }
            bottomTimerView.setText(formattedTime);
        } else {
            // The timer is cancelled but left in the field; stopCountdown clears it on the next
            // pause or start, and startCountdown then builds a fresh one.
            if(countdownTimer != null){
                countdownTimer.cancel();
            }
            bottomTimerView.setVisibility(View.GONE);
        }
    }
    /**
     * Downloads a QR image into a temporary file in the app cache, named from the current
     * timestamp, copies it into the system gallery, then deletes the temporary file.
     */
    public class QrDownloadTask extends AsyncTask<String, Void, Boolean> {
        private String localPath = "";
        private String imageUrl = "";
        @Override
        protected Boolean doInBackground(String... data) {
            imageUrl = data[0];
            localPath = AppUtils.getCacheDir() + DialogUtils.buildFileName(DialogUtils.getTimestamp());
            boolean result = FileDownloader.download(imageUrl, localPath);
            // Up to three retries after the first attempt (i = 3, 2, 1), so four downloads at
            // most; a last error code of 404 ends the retries at once.
            for(int i = 3; !result && i > 0; i--){
                result = FileDownloader.download(imageUrl, localPath);
                if(NetworkUtils.getLastErrorCode() == 404)
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure no gallery entry is made and the user is told to retry.
            if(result) {
                saveImageFileToGallery(localPath);
                AppUtils.deleteFileIfExists(new File(localPath));
            } else {
                DialogUtils.showMessage("二维码图片获取失败，请稍后重试", "", true, ActivityClassIntro.this);
            }
        }
    }

    /**
     * Downloads the config file with a blocking progress dialog; execute takes the config URL as
     * its only parameter.
     */
    public class ConfigLoadTask extends ProgressTask{
        private String localPath = "";
        private String configUrl = "";
        public ConfigLoadTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            configUrl = strings[0];
            localPath = AppUtils.getCacheDir() + DialogUtils.buildFileName(DialogUtils.getTimestamp());
            return FileDownloader.download(configUrl, localPath);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // The base class dismisses the progress dialog before any result handling, so the
            // error dialog or a rebinding never sits behind it.
            super.onPostExecute(result);
            if(result){
                applyConfigJson(localPath);
                // The downloaded copy is deleted only after applyConfigJson has read it; a failed
                // download leaves nothing to parse.
                AppUtils.deleteFileIfExists(new File(localPath));
            }else{
                DialogUtils.showMessage("通信错误，请稍候重试", "", true, ActivityClassIntro.this);
            }
        }
    }

    /**
     * Reports the purchase of a scene package to the server, with a progress dialog; the caller
     * fills the public fields before execute.
     */
    public class SaleSubmitTask extends ProgressTask{
        private String resultJson;
        public String sceneType;
        public int questId;
        public int goodId;
        public boolean presale;
        public SaleSubmitTask(String message){
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            List<String> resultJson = new ArrayList<>();
            // The server's reply JSON, if any, comes back in the list argument; one retry follows
            // only when the first call failed with last error code 2.
            boolean result = SyncManagerHolder.getInstance().reportScenePurchase(sceneType, questId, goodId, presale, resultJson);
            boolean retryResult = result;
            if(!result && NetworkUtils.getLastErrorCode() == 2){
                retryResult = SyncManagerHolder.getInstance().reportScenePurchase(sceneType, questId, goodId, presale, resultJson);
            }
            // Only the first list element is used, and an empty list becomes "", which skips the
            // scene update in onPostExecute.
            this.resultJson = (resultJson.size() > 0)? resultJson.get(0) : "";
            return retryResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(result){
                // handle result json
                if (!TextUtils.isEmpty(this.resultJson)) {
                    try {
                        // The reply replaces sceneInfo, which holds the purchase count and the
                        // user's sale-list flags read by updateSceneMessages; unparseable JSON is
                        // logged and ignored.
                        ActivityClassIntro.this.sceneData.sceneInfo = new JSONObject(this.resultJson);
                        updateSceneMessages();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                String err = NetworkUtils.getLastErrorMessage();
                int code = NetworkUtils.getLastErrorCode();
                // Error code 117 gets the dialog that retries the submission; any other code gets
                // a plain error message with details.
                if (code == 117) {
                    showRetryDialog();
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(code, err), false, ActivityClassIntro.this);
                }
            }
        }
    }

    /**
     * Takes a new quest on the server; execute receives the quest id as a string, which
     * doInBackground parses back.
     */
    public class QuestFetchTask extends ProgressTask{
        public int questId;
        public QuestFetchTask(String message){
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            this.questId = Integer.parseInt(strings[0]);
            return SyncManagerHolder.getInstance().takeQuest(this.questId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(result){
                // When the quest's unit cannot be found after a successful call, nothing further
                // happens and the page stays open.
                ClassQuestManager.CourseUnit unit = SyncManagerHolder.getInstance().findUnitById(this.questId);
                if(unit != null)
                    switchWordBook(unit.lessonName, true);
            }else{
                DialogUtils.showMessage("通信错误，请稍候重试", "", true, ActivityClassIntro.this);
            }
        }
    }

    /**
     * Loads server scene data for the cash-back messages, with no progress dialog and the same
     * single retry on error code 2 as SaleSubmitTask.
     */
    public class SceneFetchTask extends AsyncTask<String, String, Boolean>{
        private String resultJson;
        public String sceneType;
        public int questId;
        @Override
        protected Boolean doInBackground(String... strings) {
            List<String> resultJson = new ArrayList<>();
            boolean result = SyncManagerHolder.getInstance().loadSceneInfo(sceneType, questId, resultJson);
            boolean retryResult = result;
            if(!result && NetworkUtils.getLastErrorCode() == 2){
                retryResult = SyncManagerHolder.getInstance().loadSceneInfo(sceneType, questId, resultJson);
            }
            this.resultJson = (resultJson.size() > 0)? resultJson.get(0) : "";
            return retryResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Results are dropped unless this activity type is the app's current activity, which
            // onResume records.
            if(!(CiDaoApplication.getCurrentActivity() instanceof ActivityClassIntro))
                return ;

            if(result){
                // handle result json
                if (!TextUtils.isEmpty(this.resultJson)) {
                    try {
                        ActivityClassIntro.this.sceneData.sceneInfo = new JSONObject(this.resultJson);
                        updateSceneMessages();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                String err = NetworkUtils.getLastErrorMessage();
                int code = NetworkUtils.getLastErrorCode();
                // Failures offer retry or exit; exit finishes the page.
                showErrorRetry("通信错误，请稍后重试",
                        AppUtils.formatErrorMessage(code, err));
            }
        }
    }

    /**
     * Rows for the package chooser dialog, each showing a name and a price formatted as ¥ amount
     * 元; a tapped row reports its adapter position to the listener.
     */
    public static class GoodPackageAdapter extends RecyclerView.Adapter<GoodPackageAdapter.PriceViewHolder> {
        private Context context;
        private List<GoodPackage> packages;
        private OnPackageSelectListener packageListener;

        interface OnPackageSelectListener{
            void onPackageSelected(int idx);
        }


        public GoodPackageAdapter(Context context, List<GoodPackage> packages, OnPackageSelectListener listener){
            this.context = context;
            this.packages = packages;
            this.packageListener = listener;
        }

        @Override
        public void onBindViewHolder(PriceViewHolder holder, int position) {
            GoodPackage good = this.packages.get(position);
            if(good != null){
                holder.goodNameView.setText(good.goodName);
                holder.goodPriceView.setText(String.format("¥%s元", good.goodPrice));
            }
        }

        @Override
        public PriceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PriceViewHolder holder = new PriceViewHolder(LayoutInflater.from(context).inflate(R.layout.item_good_package_price_info, parent, false));

            return holder;
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows instead of failing.
            if(this.packages != null)
                return this.packages.size();
            return 0;
        }

        class PriceViewHolder extends RecyclerView.ViewHolder {
            public TextView goodNameView, goodPriceView;
            public PriceViewHolder(View view){
                super(view);

                goodNameView = (TextView)view.findViewById(R.id.goodNameTextView);
                goodPriceView = (TextView)view.findViewById(R.id.goodPriceTextView);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(packageListener != null){
                            // The position passed is the row's adapter position at tap time;
                            // showPackageChooser uses it to index its own package list.
                            packageListener.onPackageSelected(getAdapterPosition());
                        }
                    }
                });
            }
        }
    }

    /**
     * Holder for a list row that carries a button over an image; the image starts at the 4:1 ratio
     * and takes the config's buttonBgRatio when bound.
     */
    public class ButtonViewHolder extends RecyclerView.ViewHolder{
        public SimpleDraweeView qrImageView;
        public Button copyButton;
        public ButtonViewHolder(View view){
            super(view);
            this.qrImageView = (SimpleDraweeView)view.findViewById(R.id.draweeView);
            this.qrImageView.setAspectRatio(ASPECT_RATIO);
            this.copyButton = (Button)view.findViewById(R.id.copyButton);
        }
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView draweeView;
        public ImageViewHolder(View view) {
            super(view);
            draweeView = (SimpleDraweeView) view.findViewById(R.id.draweeView);
            draweeView.setAspectRatio(ASPECT_RATIO);
        }
    }

    /**
     * Drives the main list: view type 0 is a plain image row, view type 1 is an image with a
     * configured button. The row count equals the number of image URLs.
     */
    public class ImageListAdapter extends RecyclerView.Adapter{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 0) {
                return new ImageViewHolder(LayoutInflater.from(ActivityClassIntro.this).inflate(R.layout.item_drawee_view, parent, false));
            }else if(viewType == 1) {
                return new ButtonViewHolder(LayoutInflater.from(ActivityClassIntro.this).inflate(R.layout.item_button_view, parent, false));
            }
            return null;
        }

        @Override
        public int getItemCount() {
            // An empty or null URL list gives zero rows, which keeps onBindViewHolder from
            // indexing into it.
            if(imageUrls == null || imageUrls.size() == 0)
                return 0;
            return imageUrls.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // A row is a button row exactly when listButtonConfigs has its index as a key.
            if(listButtonConfigs != null && !listButtonConfigs.isEmpty()) {
                return listButtonConfigs.containsKey(position)? 1 : 0;
            }else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if(holder instanceof ImageViewHolder) {
                ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                // use a fixed aspect ratio
                imageViewHolder.draweeView.setAspectRatio(ASPECT_RATIO);
                // get identifier for image name
                int id = 0;
                Uri uri = null;
                // Bundled drawables are tried only under the C0 prefix and only when
                // AppUtils.getDrawableId finds a positive id for the prefixed name; the assignment
                // inside the condition keeps that id.
                if(isCampaignC0()
                        && position >= 0 && position < imageNames.size()
                        && (id = (AppUtils.getDrawableId(String.format("%s%s", imageFilePrefix(), imageNames.get(position))))) > 0){
                    uri = AppUtils.resIdToUri(id);
                }
                // if the image name has no bundled resource, load image from url
                if(uri == null)
                    uri = Uri.parse(CacheHolder.getCache().getCachedUrl(imageUrls.get(position)));
                // FIT_XY stretches each image to the fixed 4:1 box, so the config's images need
                // that shape to avoid distortion.
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(ActivityClassIntro.this.getResources())
                        .setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
                        .build();
                imageViewHolder.draweeView.setHierarchy(hierarchy);
                imageViewHolder.draweeView.setImageURI(uri);
            }else if(holder instanceof ButtonViewHolder){
                // Never null here, because view type 1 is given only to positions that are keys of
                // this map.
                final ButtonConfig config = listButtonConfigs.get(position);
                ButtonViewHolder buttonViewHolder = (ButtonViewHolder)holder;
                if(config.isNotYetStarted()){
                    buttonViewHolder.copyButton.setText(config.startedText);
                }else{
                    buttonViewHolder.copyButton.setText(config.buttonText);
                }
                buttonViewHolder.copyButton.setTextColor(Color.parseColor(config.textColor));
                buttonViewHolder.copyButton.setBackgroundColor(Color.parseColor(config.buttonColor));

                // The row's own image, resolved through the URL cache, is the background of the
                // button row.
                String qrUrl = imageUrls.get(position);
                if(!TextUtils.isEmpty(qrUrl)){
                    String file = CacheHolder.getCache().getCachedUrl(qrUrl);
                    buttonViewHolder.qrImageView.setImageURI(Uri.parse(file));
                    buttonViewHolder.qrImageView.setAspectRatio(config.buttonBgRatio);
                }

                // List buttons share the same dispatch as the bottom button, so blocking by start
                // time and action routing behave identically.
                buttonViewHolder.copyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onButtonConfigClicked(config);
                    }
                });
            }
        }
    }

    /**
     * Base for tasks that block the screen: a non-cancelable progress dialog opens in onPreExecute
     * and closes in onPostExecute. Subclasses must call super.onPostExecute so the dialog goes
     * away.
     */
    public class ProgressTask extends AsyncTask<String, String, Boolean>{
        private ProgressDialog progressDialog;
        public ProgressTask(String message) {
            progressDialog = new ProgressDialog(ActivityClassIntro.this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... data) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) progressDialog.show();
        }
    }
    /**
     * Resolves a content URI to a file path through the MediaStore DATA column. It returns null
     * for a null URI, a null cursor, or any row count other than one, and closes the cursor in
     * every case.
     */
    public String getFilePathFromUri(Uri contentUri) {
        if (null == contentUri) return null;
        Cursor cursor = this.getContentResolver().query(contentUri, null, null, null, null);
        if (null == cursor) return null;
        String filepath = null;
        try {
            if (1 == cursor.getCount() && cursor.moveToFirst()) {
                filepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } finally {
            cursor.close();
        }
        return filepath;
    }
    /**
     * msgDetailId is used as the config URL without further checks.
     */
    public void loadConfig(){
        ConfigLoadTask task = new ConfigLoadTask("获取数据中...");
        task.execute(this.msgDetailId);
    }

    /**
     * Returns result code 6 with the card's item type and tag to the caller; both back and toolbar
     * home set it before finishing.
     */
    protected void setSmallCardResult() {
        Intent intent = new Intent();
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", smallCardItemType);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", smallCardTag);
        setResult(6, intent);
    }

    /**
     * Sale scene from the config: type and raw scene_data, the package the user chose, and server
     * sceneInfo. Each getter re-reads the JSON, so each getGoodPackages call returns new
     * GoodPackage objects; compare packages by goodId rather than by identity.
     */
    public class SceneData{
        public String type;
        public JSONObject data;

        public GoodPackage selectedPackage;
        public JSONObject sceneInfo;

        public boolean isCashBackSupported(){
            List<Integer> supportCashBackGoods = getCashBackGoodIds();
            // True only when a package is selected and its goodId appears in
            // support_cash_back_goods.
            return selectedPackage != null && supportCashBackGoods.contains(selectedPackage.goodId);
        }

        /**
         * @return list of integer array [class_purchaser_count, cash]
         */
        public List<Integer[]> getCashBackLevels(){
            // Levels keep the JSON order, which updateSceneMessages relies on as ascending
            // purchase counts; a malformed level stops parsing and the levels read so far are
            // returned.
            List<Integer[]> levels = new ArrayList<>();

            if(data != null && data.has("class_cash_back_level")) {
                try{
                    JSONArray ccbLevels = data.getJSONArray("class_cash_back_level");

                    for(int i = 0; i < ccbLevels.length(); i ++){
                        JSONObject level = ccbLevels.getJSONObject(i);
                        int purchaserCount = level.getInt("purchase_count");
                        int cashBack = level.getInt("cash_back");
                        levels.add(new Integer[]{purchaserCount, cashBack});
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            return levels;
        }

        public String getClassNickname(){
            return hasSceneInfo() ? sceneInfo.optString("class_nickname") : "";
        }

        public GoodPackage findPurchasedPackage(){

            // Returns the first package in JSON order that the user owns, through its goodId or
            // its serveGoodId.
            for(GoodPackage item : getGoodPackages()) {
                if(item == null){
                    continue;
                }

                if(item.isPurchased()){
                    return item;
                }
            }

            return null;
        }

        public List<GoodPackage> getGoodPackages() {

            List<GoodPackage> packages = new ArrayList<>();

            if(data != null && data.has("good_packages")) {
                try{
                    JSONArray goodPackages = data.getJSONArray("good_packages");

                    for(int i = 0; i < goodPackages.length(); i ++) {
                        JSONObject packageObj = goodPackages.getJSONObject(i);
                        GoodPackage package_ = new GoodPackage();

                        // good_id, good_name and good_price are required; a package missing one
                        // ends the loop and only earlier packages are returned.
                        package_.goodId = packageObj.getInt("good_id");
                        package_.goodName = packageObj.getString("good_name");
                        package_.goodPrice = packageObj.getString("good_price");
                        package_.oldGoodPrice = packageObj.optString("old_good_price");
                        // When no serve_good_id is given it equals goodId, so isPurchased then
                        // checks the same id twice.
                        package_.serveGoodId = packageObj.optInt("serve_good_id", package_.goodId);

                        packages.add(package_);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return packages;
        }

        public int getPresaleCashBack(){
            return data != null ? data.optInt("presale_cash_back", 0) : 0;
        }

        public String getButtonText(){
            return data != null ? data.optString("button_text", "立即购买") : "立即购买";
        }

        public int getPurchaseCount(){
            return hasSceneInfo() ? sceneInfo.optInt("purchase_count", 0) : 0;
        }

        public int getQuestId(){
            // optInt yields 0 when quest_id is missing; -1 only results when scene_data itself is
            // null.
            return data != null ? data.optInt("quest_id") : -1;
        }

        public String getSceneType(){
            return type;
        }

        public List<Integer> getCashBackGoodIds(){
            List<Integer> goods = new ArrayList<>();
            if(data != null && data.has("support_cash_back_goods")) {
                try{
                    JSONArray array = data.getJSONArray("support_cash_back_goods");
                    for(int i = 0; i < array.length(); i ++){
                        int item = array.getInt(i);
                        goods.add(item);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return goods;
        }

        public String getUiStyle(){
            // Both accepted scene types share one UI style; other types give "", which
            // applyConfigJson rejects.
            switch (type){
                case SCENE_SALE:
                case SCENE_SALE_CASH_BACK_V1:
                    return SCENE_UI_GOOD_PACKAGES_SALE;
                default:
                    break;
            }

            return "";
        }

        public boolean hasSceneInfo(){
            return this.sceneInfo != null;
        }
        public boolean isUserInFormalSaleList() {
            return hasSceneInfo() && this.sceneInfo.optBoolean("is_user_in_formalsale_list", false);
        }

        public boolean isUserInPresaleList(){
            return hasSceneInfo() && this.sceneInfo.optBoolean("is_user_in_presale_list", false);
        }

        public boolean isPresale(){
            return data != null ? data.optBoolean("is_presale", false) : false;
        }

        /**
         * Only cash-back v1 scenes need server data. With an owned package the answer is whether
         * that package is cash-back eligible; without one, whether any good is eligible.
         */
        public boolean needsSceneInfo(){
            if(!SCENE_SALE_CASH_BACK_V1.equals(this.type)) {
                return false;
            }
            GoodPackage packageDefault = findPurchasedPackage();
            List<Integer> supportGoods = getCashBackGoodIds();
            return packageDefault != null? supportGoods.contains(packageDefault.goodId) : supportGoods.size() > 0;
        }
    }

    /**
     * Parsed form of one button entry; which fields are set depends on actionType, as filled in by
     * parseButtonConfig.
     */
    class ButtonConfig{
        int goodId;
        String actionType;
        String qrcodeUrl;
        String buttonText;
        String buttonColor;
        String textColor;
        String appName;
        String apkUrl;
        String packageName;
        String presetLogic;
        String wechatNumber;
        /**
         * -1 marks the bottom button; list buttons get their row index, which the purchase event
         * uses to refresh the row.
         */
        int listIndex = -1;
        int questId;
        float buttonBgRatio;
        String goodName;
        String countdownTargetTime;
        String countdownText;
        String startedText;
        String startedDialogPrompt;
        String batchNickname;
        String questionnaireUrl;
        String joinDate;
        Date startTime = null;
        String goodPrice;
        /**
         * Blocked only while a parsed start time lies in the future; no start time means never
         * blocked.
         */
        Boolean isNotYetStarted() {
            if (this.startTime == null)
                return false;
            return this.startTime.compareTo(new Date()) > 0;
        }
        /**
         * Compares time strings as text, which orders them in time only when
         * AppUtils.currentTimeText uses the same fixed-width layout as countdownTargetTime
         * (yyyyMMdd-HHmmss elsewhere in this class). An empty target or an empty current time
         * returns false.
         */
        Boolean isCountdownPending() {
            if(TextUtils.isEmpty(this.countdownTargetTime))
                return false;

            String now = AppUtils.currentTimeText();
            if(!TextUtils.isEmpty(now)){
                return this.countdownTargetTime.compareTo(now) > 0;
            }
            return false;
        }
    }

    /**
     * One sale package from scene_data. isPurchased is true when the user owns either goodId or
     * serveGoodId.
     */
    public class GoodPackage{
        public int goodId;
        public String goodName;
        public String goodPrice;
        public String oldGoodPrice;
        public int serveGoodId;

        public boolean isPurchased(){
            return
                    SyncManagerHolder.getInstance().hasGoodId(this.goodId)
                    || SyncManagerHolder.getInstance().hasGoodId(this.serveGoodId);
        }
    }

    /**
     * Shows and wires the package sale bar. The default package is the one the user owns,
     * otherwise the first; the chooser arrow and dialog appear only when none is owned and there
     * are several packages. applyConfigJson guarantees at least one package, so selectedPackage is
     * set before any click.
     */
    private void showGoodPackageSale(){
        goodPackageGroup.setVisibility(View.VISIBLE);

        purchaseTextView.setText(sceneData.getButtonText());
        consultGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The consult button opens contact service for whichever of the two ids the user
                // owns, and otherwise shows the generic contact dialog.
                if(SyncManagerHolder.getInstance().hasGoodId(sceneData.selectedPackage.goodId)){
                    openContactService(sceneData.selectedPackage.goodId);
                }else{
                    if(SyncManagerHolder.getInstance().hasGoodId(sceneData.selectedPackage.serveGoodId)) {
                        openContactService(sceneData.selectedPackage.serveGoodId);
                    }else{
                        AppUtils.showContactDialog(ActivityClassIntro.this, "");
                    }
                }
            }
        });

        GoodPackage defaultPackage = sceneData.findPurchasedPackage();
        if(defaultPackage != null){
            bindGoodPackage(defaultPackage);
        }else {
            // getGoodPackages re-parses each time, so the chooser receives its own fresh list.
            if(sceneData.getGoodPackages().size() == 1){
                arrowIcon.setVisibility(View.GONE);
                bindGoodPackage(sceneData.getGoodPackages().get(0));
            }else if(sceneData.getGoodPackages().size() > 1){
                arrowIcon.setVisibility(View.VISIBLE);
                bindGoodPackage(sceneData.getGoodPackages().get(0));

                packagePriceGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPackageChooser(sceneData.getGoodPackages());
                    }
                });
            }
        }

        purchaseGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase button falls through to the pay dialog only when neither the good
                // nor its serve good is owned.
                if(SyncManagerHolder.getInstance().hasGoodId(sceneData.selectedPackage.goodId)){
                    openContactService(sceneData.selectedPackage.goodId);
                }else{
                    if(SyncManagerHolder.getInstance().hasGoodId(sceneData.selectedPackage.serveGoodId)){
                        openContactService(sceneData.selectedPackage.serveGoodId);
                    }else{
                        purchaseGood(sceneData.selectedPackage.goodId, sceneData.selectedPackage.goodName, sceneData.selectedPackage.goodPrice);
                    }
                }
            }
        });

        // Cash-back v1 scenes load their group purchase data now; the reply redraws the messages
        // through SceneFetchTask.
        if(sceneData.needsSceneInfo()){
            retrySceneFetch();
        }
    }

    /**
     * Makes the package the selection and shows its price, with a struck-through original price
     * when one is given. An owned package hides consult, divider and chooser and turns the main
     * button into contact service.
     */
    private void bindGoodPackage(GoodPackage package_){
        if(package_ == null)
            return;

        this.sceneData.selectedPackage = package_;

        priceView.setText(package_.goodPrice);
        if(!TextUtils.isEmpty(package_.oldGoodPrice)){
            oldPriceView.setVisibility(View.VISIBLE);
            oldPriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            oldPriceView.setText(String.format("原价%s元", package_.oldGoodPrice));
        }else{
            oldPriceView.setVisibility(View.GONE);
        }

        if(sceneData.selectedPackage.isPurchased()){
            consultGroup.setVisibility(View.GONE);
            splitView.setVisibility(View.GONE);
            packagePriceGroup.setVisibility(View.GONE);
            purchaseTextView.setText("联系客服");
        }else{
            purchaseTextView.setText(sceneData.getButtonText());
        }

        // Only cash-back v1 scenes show messages, which are recomputed for the newly selected
        // package.
        if(SCENE_SALE_CASH_BACK_V1.equals(sceneData.type)){
            updateSceneMessages();
        }
    }

    /**
     * Picks the group channel code by scene: "xC" for cash-back v1, "xS" for plain sale, otherwise
     * the good id in upper-case hex (e.g. 255 gives "FF"); appendChannelSuffix then adds the tag
     * suffix.
     */
    private void openContactService(int goodId){
        AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button", "show_contact-" + smallCardTag);
        if(sceneData != null
                && SCENE_SALE_CASH_BACK_V1.equals(sceneData.type)){
            AppUtils.showGroupDialog(goodId, appendChannelSuffix("xC"),  "联系客服");
        }else if(sceneData != null
                && SCENE_SALE.equals(sceneData.type)){
            AppUtils.showGroupDialog(goodId, appendChannelSuffix("xS"),  "联系客服");
        }else{
            AppUtils.showGroupDialog(goodId, appendChannelSuffix(String.format("%s", Integer.toString(goodId, 16).toUpperCase())),  "加入班级");
        }
    }

    private void showPackageChooser(final List<GoodPackage> packages){
        // The dialog and its adapter are built once; later calls reshow it with the list captured
        // the first time.
        if(this.packageDialog == null){
            GoodPackageAdapter adapter = new GoodPackageAdapter(this, packages, new GoodPackageAdapter.OnPackageSelectListener() {
                @Override
                public void onPackageSelected(int idx) {
                    bindGoodPackage(packages.get(idx));
                    // packageDialog is assigned before any row can be tapped, so it is set when
                    // this runs.
                    packageDialog.dismiss();
                }
            });

            this.packageDialog = new MaterialDialog.Builder(this)
                    .title("选择套餐")
                    .adapter(adapter, new LinearLayoutManager(ActivityClassIntro.this))
                    .show();
        }
        this.packageDialog.show();
    }

    /**
     * Non-cancelable, so the user must pick; retry resubmits through submitSaleScene with the
     * current scene and package.
     */
    private void showRetryDialog(){
        new MaterialDialog.Builder(this)
                .title("提示")
                .content("返现活动参与失败，请稍后重试\n\n若多次重试后，仍失败，请联系客服")
                .cancelable(false)
                .positiveText("重试")
                .negativeText("取消")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@androidx.annotation.NonNull MaterialDialog dialog, @androidx.annotation.NonNull DialogAction which) {
                        submitSaleScene();
                    }
                }).show();
    }


    /**
     * Blocks the page until the user retries the scene fetch or leaves the activity.
     */
    private void showErrorRetry(String title, String prompt){
        new MaterialDialog.Builder(this)
                .title(title)
                .content(prompt)
                .cancelable(false)
                .positiveText("重试")
                .negativeText("退出")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@androidx.annotation.NonNull MaterialDialog dialog, @androidx.annotation.NonNull DialogAction which) {
                        retrySceneFetch();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@androidx.annotation.NonNull MaterialDialog dialog, @androidx.annotation.NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * stopCountdown nulls both the timer and the task, so a fresh Timer and TimerTask are made
     * here each time; a cancelled java.util.Timer cannot schedule again.
     */
    private void startCountdown(){
        this.stopCountdown();
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }

        if(countdownTask == null){
            countdownTask = new TimerTask() {
                @Override
                public void run() {
                    ActivityClassIntro.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCountdownText();
                        }
                    });
                }
            };
        }

        // Ticks every second after a one-second delay, each tick hopping to the UI thread; the
        // direct call below fills the text at once instead of waiting for the first tick.
        countdownTimer.schedule(countdownTask, 1000, 1000);
        updateCountdownText();
    }

    private void stopCountdown(){
        if(countdownTimer != null){
            countdownTimer.cancel();
            countdownTimer = null;
            countdownTask = null;
        }
    }

    private TimerTask countdownTask;

    /**
     * Binds views and hides every config-driven part (contact button, bottom bar, countdown, sale
     * bar, scene messages) until applyConfigJson shows what the config asks for.
     */
    private void initViews(){
        setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar_actionbar));
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        View toolbarShadowView = findViewById(R.id.toolbar_shadow);
        toolbarShadowView.setVisibility(View.GONE);
        // The title set here is the empty one from resetFields; bindBottomUi sets the real title
        // once the config is parsed.
        toolbarShadowView.setVisibility(View.GONE);

        imageListView = (RecyclerView)findViewById(R.id.imageListView);
        layoutManager = new LinearLayoutManager(this);
        imageListView.setLayoutManager(layoutManager);
        imageAdapter = new ImageListAdapter();
        imageListView.setAdapter(imageAdapter);
        contactButton = (ActionButton)findViewById(R.id.contactActionButton);
        contactButton.setVisibility(View.GONE);

        bottomButtonGroup = (RelativeLayout)findViewById(R.id.bottomButtonGroup);
        bottomBtnTextView = (TextView)findViewById(R.id.bottomBtnTextView);
        bottomTimerView = (TextView)findViewById(R.id.bottomTimerTextView);
        bottomButtonGroup.setVisibility(View.GONE);
        bottomTimerView.setVisibility(View.GONE);

        goodPackageGroup = (ViewGroup)findViewById(R.id.goodPackageSaleGroup);
        consultGroup = (LinearLayout)findViewById(R.id.consultBtn_goodPackagesSaleGroup);
        packagePriceGroup = (LinearLayout)findViewById(R.id.packagePriceGroup);
        priceView = (TextView) findViewById(R.id.priceTextView);
        oldPriceView = (TextView) findViewById(R.id.oldPriceTextView);
        arrowIcon = (ImageView) findViewById(R.id.goodPackageArrowIcon);
        purchaseGroup = (FrameLayout) findViewById(R.id.purchaseBtn_goodPackagesSaleGroup);
        purchaseTextView = (TextView) findViewById(R.id.purchaseTextView_goodPackagesSaleGroup);
        splitView = (View) findViewById(R.id.splitView_goodPackagesSaleGroup);
        goodPackageGroup.setVisibility(View.GONE);

        sceneMessageGroup = (LinearLayout) findViewById(R.id.sceneMessageGroup);
        sceneMessage1View = (TextView) findViewById(R.id.sceneMessage1TextView);
        sceneMessage2View = (TextView) findViewById(R.id.sceneMessage2TextView);
        sceneMessageGroup.setVisibility(View.GONE);
    }

    /**
     * Writes the two cash-back lines for the selected package by walking the levels in order.
     * prevCash starts at the presale cash back for presale scenes or presale users, and each level
     * already reached adds its cash. The first level not yet reached produces the messages and
     * stops the walk; passing every level shows the total. With no levels the texts are left
     * unchanged.
     */
    private void updateSceneMessages(){
        if(sceneData == null || sceneData.selectedPackage == null){
            sceneMessageGroup.setVisibility(View.GONE);
            return;
        }

        sceneMessageGroup.setVisibility(View.VISIBLE);
        sceneMessage1View.setVisibility(View.VISIBLE);
        sceneMessage2View.setVisibility(View.VISIBLE);
        if(sceneData.isCashBackSupported() && sceneData.hasSceneInfo()){

            boolean isPurchased = sceneData.selectedPackage.isPurchased();
            boolean isPresale = isPurchased && sceneData.isUserInPresaleList();
            boolean isFormalSale = isPurchased && sceneData.isUserInFormalSaleList();

            // Buyers see presaleCash, which starts from the presale amount only for users on the
            // presale list and grows only for presale or formal-sale users. Non-buyers see
            // prevCash.
            int prevCash = (sceneData.isPresale() || isPresale) ? sceneData.getPresaleCashBack() : 0;
            int presaleCash = isPresale ? sceneData.getPresaleCashBack() : 0;
            String className = sceneData.getClassNickname();
            int counter = sceneData.getPurchaseCount();
            List<Integer[]> levelData = sceneData.getCashBackLevels();
            for(int i = 0; i < levelData.size(); i ++){
                Integer[] item = sceneData.getCashBackLevels().get(i);
                int count = item[0];
                int cash = item[1];

                // e.g. levels [10,20],[20,30] with 12 buyers and no presale: level one is reached,
                // so prevCash becomes 20; level two is not (12 < 20), so the message says 8 more
                // are needed and that buying now returns 20.
                if(counter < count){
                    if(isPurchased){
                        sceneMessage1View.setText(String.format("%s班，%d人团已购%d人，还差%d人，可再返%d元", className, count, counter, count - counter, cash));
                        sceneMessage2View.setText(String.format("当前返现：%d元（加客服微信，参与活动）", presaleCash));
                    }else{
                        sceneMessage1View.setText(String.format("%s班，%d人团已购%d人，还差%d人", className, count, counter, count - counter));
                        // When the next buyer cannot complete the level (fewer than count minus
                        // one buyers), only cash already earned is offered, or the level's cash if
                        // none is earned; otherwise the purchase would complete the level, so it
                        // is added, e.g. 19 of 20 offers 20 + 30 = 50.
                        if(counter < (count - 1)) {
                            if(prevCash == 0) {
                                sceneMessage2View.setText(String.format("现在购课，若成%d人团，可返现%d元", count, cash));
                            }else {
                                sceneMessage2View.setText(String.format("现在购课，可返现%d元", prevCash));
                            }
                        }else {
                            sceneMessage2View.setText(String.format("现在购课，可返现%d元", prevCash + cash));
                        }
                    }
                    return;
                }else{
                    prevCash += cash;
                    if(isPresale || isFormalSale){
                        presaleCash += cash;
                    }

                    // Reached only when every level is met, e.g. 25 buyers with the levels above
                    // give a total of 50.
                    if(i == levelData.size() - 1){
                        sceneMessage1View.setText(String.format("%s班，%d人团已购%d人", className, count, counter));
                        if(isPurchased){
                            sceneMessage2View.setText(String.format("当前返现：%d元（加客服微信，参与活动）", presaleCash));
                        }else{
                            sceneMessage2View.setText(String.format("现在购课，可返现%d元", prevCash));
                        }
                    }
                }
            }
        }else{
            // A cash-back package without server data yet hides the messages until SceneFetchTask
            // or SaleSubmitTask fills sceneInfo; a package without cash back shows a single
            // no-cash-back line.
            if(sceneData.isCashBackSupported()){
                sceneMessageGroup.setVisibility(View.GONE);
            }else{
                sceneMessage1View.setText(String.format("%s无返现活动", sceneData.selectedPackage.goodName));
                sceneMessage2View.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives lists and the button map non-null values before any view or task can read them, since
     * the adapter reads imageUrls as soon as it is attached.
     */
    private void resetFields(){
        title = "";
        imageUrls = new ArrayList<>();
        imageNames = new ArrayList<>();
        smallCardTag = "";
        smallCardItemType = 0;
        listButtonConfigs = new HashMap<>();
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setSmallCardResult();

        super.onBackPressed();
    }

    @Override
    protected void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_class_intro);

        this.fromRegisterPage = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", false);
        if(!this.fromRegisterPage && PracticeHolder.isEmpty()) {
            finish();
            return ;
        }

        resetFields();

        smallCardTag = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG");
        smallCardItemType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE",0);
        msgDetailId = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL");
        lastValidDay = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY");
        initViews();
        AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_opencard", smallCardTag);
        loadConfig();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Handles a finished purchase. The lessons for the package are served (the selected scene
     * package's serveGoodId when a scene has a selection, else the event's good) and contact
     * service opens, but only while this page is in front. The toast, button relabel and sale bar
     * update run whether or not it is.
     */
    public void onEvent(AppEvents.PackageSelectedEvent event){
        if(CiDaoApplication.getCurrentActivity() instanceof ActivityClassIntro){
            LessonGoodManager.VideoPackage goodPackage = null;
            if(sceneData != null && sceneData.selectedPackage != null){
                goodPackage = LessonGoodManager.getInstance().findPackage(this.sceneData.selectedPackage.serveGoodId);
            }else{
                goodPackage = LessonGoodManager.getInstance().findPackage(event.goodId);
            }

            if(goodPackage != null && goodPackage.goodIds != null){
                AlipayPayer.serveLessons(event.goodId, goodPackage.goodIds);
            }else{
                AlipayPayer.serveLesson(event.goodId);
            }

            openContactService(event.goodId);
        }

        AppUtils.showLongToast("您已购买本产品，进一步操作，请联系客服。");

        if(this.currentButtonConfig != null){
            this.currentButtonConfig.buttonText = "联系客服";
            // A list button is refreshed through the adapter by row; the bottom button has
            // listIndex -1 and its text is set directly.
            if(this.currentButtonConfig.listIndex >= 0){
                this.imageAdapter.notifyItemChanged(this.currentButtonConfig.listIndex);
            }else{
                bottomBtnTextView.setText(this.currentButtonConfig.buttonText);
            }
        }

        if(this.sceneData != null){

            if(SCENE_UI_GOOD_PACKAGES_SALE.equals(this.sceneData.getUiStyle())){
                packagePriceGroup.setVisibility(View.GONE);
                splitView.setVisibility(View.GONE);
                consultGroup.setVisibility(View.GONE);
                purchaseTextView.setText("联系客服");
            }

            // For cash-back v1 the messages are redrawn and, for eligible packages, the purchase
            // is reported so the server can return updated group data.
            if(SCENE_SALE_CASH_BACK_V1.equals((this.sceneData.type))){
                updateSceneMessages();
                if(this.sceneData.isCashBackSupported()) {
                    submitSaleScene();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The countdown timer runs only while the page is visible; onResume starts it again when
        // still needed.
        stopCountdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
        // After returning from the apply screens, a batch now applied for stops the countdown and
        // shows the applied label in place of the button text.
        if (bottomButtonConfig != null
                && ACTION_APPLY_CLASS.equals(bottomButtonConfig.actionType)
                && ClassInfo.isApplied(bottomButtonConfig.batchNickname)) {
            stopCountdown();
            bottomTimerView.setVisibility(View.GONE);
            bottomBtnTextView.setText("已报名");
        } else if (shouldShowCountdown()) {
            startCountdown();
        }
    }

    /**
     * Lets other screens close this page through the event bus.
     */
    public void onEvent(AppEvents.CloseActivityEvent event){
        finish();
    }

    public void copyWechatNumber(final String wechatNumber) {
        if(TextUtils.isEmpty(wechatNumber))
            return;
        // Relies on currentButtonConfig, which onButtonConfigClicked sets before calling here. The
        // "download_zzhanzi" preset logic opens the app market instead of the copy dialog.
        if ("download_zzhanzi".equals(this.currentButtonConfig.presetLogic)) {
            AppUtils.openAppMarket(this);
            return;
        }

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title("复制微信号").content("微信号：" + wechatNumber)
                .positiveText("复制")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        AppUtils.copyToClipboard(wechatNumber);
                        AppUtils.showLongToast("复制成功");
                        AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button", "copy_wechat-" + smallCardTag);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                });
        builder.cancelable(true);
        final MaterialDialog dialog = builder.build();
        dialog.show();
    }


    /**
     * Asks for confirmation first. A quest the user already holds switches the word book straight
     * away; otherwise QuestFetchTask takes the quest from the server and then switches.
     */
    public void addQuestTask(final int questId){
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title("添加任务").positiveText("添加").negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        if(SyncManagerHolder.getInstance().containsQuest(questId)){
                            // switch quest directly
                            ClassQuestManager.CourseUnit unit = SyncManagerHolder.getInstance().findUnitById(questId);
                            switchWordBook(unit.lessonName, false);
                        }else{
                            // take new quest
                            QuestFetchTask task = new QuestFetchTask("获取数据中...");
                            task.execute(String.valueOf(questId));
                            AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button", "take_new_quest-" + smallCardTag);
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                });
        builder.cancelable(true);
        final MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Shows the QR image in a dialog. The image is stretched to a box whose ratio is corrected to
     * the image's real width over height once it loads, e.g. 400 by 400 gives 1.0. Save is handled
     * by SaveQrDialogListener, and the image is evicted from Fresco's cache when the dialog
     * closes.
     */
    public void showQrDialog(String imageUrl) {
        if(TextUtils.isEmpty(imageUrl))
            return ;

        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_item_image_view, null, false);
        final SimpleDraweeView draweeView = (SimpleDraweeView)contentView.findViewById(R.id.draweeView);
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(this.getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
                .build();
        draweeView.setHierarchy(hierarchy);
        final Uri uri = Uri.parse(imageUrl);
        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    @androidx.annotation.Nullable ImageInfo imageInfo,
                    @androidx.annotation.Nullable Animatable anim) {
                if (imageInfo == null) {
                    return;
                }
                float aspectRatio = imageInfo.getWidth() * 1.0f / imageInfo.getHeight();
                draweeView.setAspectRatio(aspectRatio);
            }
        };
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(uri).build();
        draweeView.setController(controller);

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title("保存二维码图片到相册，使用微信扫描即可加群")
                .titleColor(Color.parseColor("#4d4d4d"))
                .customView(contentView, false)
                .positiveText("保存")
                .negativeText("取消")
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Fresco.getImagePipeline().evictFromCache(uri);
                    }
                })
                .callback(new SaveQrDialogListener(this, uri));
        builder.cancelable(true);
        final MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * insertImage returns the new image's content URI as a string, or an empty or null value on
     * failure; success is followed by a media scan of the stored file.
     */
    private void saveBitmapToGallery(final Bitmap bitmap) {
        // Titles are "IMG_" followed by the current Date's text form.
        String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "IMG_" + Calendar.getInstance().getTime(), "");
        if(TextUtils.isEmpty(url)) {
            AppUtils.showLongToast("图片保存失败，请重试");
        } else {
            scanMediaFile(url);
            AppUtils.showLongToast("二维码已保存到系统相册，打开微信选取图片扫描即可");
        }
    }
    /**
     * Toolbar home behaves like back: it sets the small-card result, then finishes.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
            {
                setSmallCardResult();
                ActivityClassIntro.this.finish();
            }
            return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Copies an image file into the gallery by path; a missing file ends in FileNotFoundException
     * and a failure toast.
     */
    private void saveImageFileToGallery(final String bitmapFile){
        try{
            String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmapFile, "IMG_" + Calendar.getInstance().getTime(), "");
            if(TextUtils.isEmpty(url)) {
                AppUtils.showLongToast("图片保存失败，请重试");
            } else {
                scanMediaFile(url);
                AppUtils.showLongToast("二维码已保存到系统相册，打开微信选取图片扫描即可");
            }
        }catch (FileNotFoundException e){
            e.printStackTrace();
            AppUtils.showLongToast("二维码保存失败，请重试");
        }
    }

    /**
     * Fetches the decoded QR bitmap through Fresco's pipeline, usually the image the dialog just
     * showed, and saves it on the calling thread. Non-bitmap images are skipped without a message.
     */
    final void downloadAndSaveQr(Uri qrUri){
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(qrUri)
                .setProgressiveRenderingEnabled(true)
                .build();

        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);

        BaseDataSubscriber<CloseableReference<CloseableImage>> subscriber = new
                BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        AppUtils.showLongToast(getString(R.string.failed_to_save_qrcode));
                    }

                    @Override
                    protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        // The reference is closed in finally after the bitmap is stored, so the
                        // pipeline can release it; a missing result returns without saving.
                        CloseableReference<CloseableImage> imageReference = dataSource.getResult();
                        if (imageReference == null) {
                            return;
                        }
                        try {
                            CloseableImage closeableImage = imageReference.get();
                            if (closeableImage instanceof CloseableBitmap) {
                                Bitmap bitmap = ((CloseableBitmap) closeableImage).getUnderlyingBitmap();
                                saveBitmapToGallery(bitmap);
                            }
                        } finally {
                            CloseableReference.closeSafely(imageReference);
                        }
                    }
                };
        dataSource.subscribe(subscriber, CallerThreadExecutor.getInstance());
    }
    /**
     * Downloads the QR from its URL rather than from the image cache; an empty URL only shows the
     * failure toast.
     */
    private void saveWechatQr(String qrUrl) {
        if(TextUtils.isEmpty(qrUrl)) {
            AppUtils.showLongToast(getString(R.string.failed_to_save_qrcode));
            return ;
        }
        QrDownloadTask task = new QrDownloadTask();
        task.execute(qrUrl);
        AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button", "save_wechat_qrcode-v2-" + smallCardTag);
    }
    /**
     * Resolves the inserted image's content URI to a file path and broadcasts a media-scanner
     * request for it; an unresolved path shows the failure toast instead.
     */
    private void scanMediaFile(String url){
        String filePath = getFilePathFromUri(Uri.parse(url));
        if(TextUtils.isEmpty(filePath)) {
            AppUtils.showLongToast(getString(R.string.failed_to_save_qrcode));
            return;
        }
        Uri fileUri = Uri.fromFile(new File(filePath));
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(fileUri);
        sendBroadcast(scanIntent);
    }}

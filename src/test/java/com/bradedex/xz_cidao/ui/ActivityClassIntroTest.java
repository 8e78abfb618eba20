/*
 * Exercises the class intro page, reached through the drawer's class service. Helpers open the
 * service, tap a batch's button and wait until the page's bottom button shows;
 * ActivityApplyClassTest reuses them to apply for batches. The free batch's page is checked for
 * its two posters and the questionnaire intent. The sale batch's page has eight poster buttons,
 * and tests tap each one to reach a package screen, a pay dialog, a QR dialog or save, a download,
 * a quest, the clipboard or a web page. Later tests check what a reopened page shows. Images and
 * server answers arrive off the main thread, so waits poll the main looper through idleUntil.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.FragmentSceneListNewTest.dialogText;
import static com.bradedex.xz_cidao.ui.FragmentSceneListNewTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.zzupdate.DownloadService;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import analytics.SyncManagerHolder;


@RunWith(RobolectricTestRunner.class)
public class ActivityClassIntroTest {

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /** The drawer's 报班学习 lists the batches of the classes open to the book; the free one opens its intro page, built from its layout. */
    static ActivityClassIntro introOfTheFreeBatch() throws Exception {
        ActivityClassService service = classes(AppStart.loginToMain());
        // Taps the first button of the service list's first row, the free batch, which opens its
        // intro page.
        AppStart.tap(ActivityClassServiceTest.button(ActivityClassServiceTest.row((RecyclerView) service.findViewById(R.id.classServiceRecyclerView), 0), 0));
        return opened(service);
    }

    /** The intro page that the service's batch button started, loaded. */
    static ActivityClassIntro opened(ActivityClassService service) throws Exception {
        final ActivityClassIntro intro = AppStart.next(service, ActivityClassIntro.class);
        // The page counts as loaded once its bottom button group is visible. idleUntil gives up
        // after its tries without failing, so callers assert what they need afterwards.
        ActivityApplyClassTest.idleUntil(() -> intro.findViewById(R.id.bottomButtonGroup).getVisibility() == View.VISIBLE);
        return intro;
    }

    @Test
    public void theFreeBatchsIntroPageShowsItsImagesAndItsButtonOpensTheQuestionnaire() throws Exception {
        ActivityClassIntro intro = introOfTheFreeBatch();
        RecyclerView images = intro.findViewById(R.id.imageListView);
        assertEquals(2, images.getAdapter().getItemCount());
        // Lays the list out at 1080×4000, so both rows are bound. Without a layout,
        // findViewHolderForAdapterPosition returns null.
        images.measure(0, 0);
        images.layout(0, 0, 1080, 4000);
        // each poster as served: intro_1.png orange, intro_2.png purple
        ImageView first = images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.draweeView);
        ImageView second = images.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.draweeView);
        // each loads on its own image thread
        ActivityApplyClassTest.idleUntil(() -> ActivityApplyClassResultTest.shownColour(first) == 0xffe08020
                && ActivityApplyClassResultTest.shownColour(second) == 0xff8020c0);
        // The checks are repeated after the wait because idleUntil returns quietly on timeout. A
        // poster that never loaded fails here, naming the colour it showed.
        assertEquals(0xffe08020, ActivityApplyClassResultTest.shownColour(first));
        assertEquals(0xff8020c0, ActivityApplyClassResultTest.shownColour(second));
        assertEquals("立即报名", ((TextView) intro.findViewById(R.id.bottomBtnTextView)).getText().toString());

        AppStart.tap(intro.findViewById(R.id.bottomButtonGroup));
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(ActivityApplyClass.class.getName(), next.getComponent().getClassName());
        // The questionnaire intent carries the batch nickname, and a questionnaire URL built from
        // the test server's base URL.
        assertEquals("B20", next.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME"));
        assertEquals(AppStart.server().getBaseUrl() + "/push/class/apply_40002.json", next.getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL"));
    }

    /** The drawer's 报班学习: the class service with the batches of the classes open to the book. */
    static ActivityClassService classes(ActivityMainU1 main) {
        AppStart.openDrawer(main);
        // Opens the drawer's class group, which starts the class service.
        AppStart.tap(main.findViewById(R.id.classGroup));
        return AppStart.next(main, ActivityClassService.class);
    }

    /** The service's S batch (the sale batch) opens its intro page, loaded. */
    static ActivityClassIntro saleIntro(ActivityClassService service) throws Exception {
        // The sale batch is found by its nickname S20, not by row position.
        AppStart.tap(ActivityClassServiceTest.batchButton(service, "S20"));
        return opened(service);
    }

    static ActivityClassIntro saleIntro() throws Exception {
        // Logs in fresh each time; tests that reopen the page keep a service and call the
        // one-argument form instead.
        return saleIntro(classes(AppStart.loginToMain()));
    }

    /** The row of the intro's list at position: its poster and, on a button row, its button. */
    private static View listRow(ActivityClassIntro intro, int position) {
        return ActivityClassServiceTest.row((RecyclerView) intro.findViewById(R.id.imageListView), position).itemView;
    }

    private static TextView listButton(ActivityClassIntro intro, int position) {
        // Every poster row's button has the copyButton id, whatever its action, so rows are told
        // apart by position.
        return listRow(intro, position).findViewById(R.id.copyButton);
    }

    private static String toastAfter(View tapped) throws Exception {
        // Resets recorded toasts so the wait below reacts only to a toast that this tap produced.
        ShadowToast.reset();
        AppStart.tap(tapped);
        ActivityApplyClassTest.idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theSaleBatchsPageShowsAButtonOnEachPosterTheApplyCountdownAndAButtonNotYetOpen() throws Exception {
        ActivityClassIntro intro = saleIntro();
        assertEquals(8, ((RecyclerView) intro.findViewById(R.id.imageListView)).getAdapter().getItemCount());
        // The labels and colours run in parallel, position by position; a failing check names the
        // poster it reached.
        String[] labels = {"立即购买", "获取二维码", "获取二维码", "立即购买", "下载新版", "领取发音任务", "点击复制微信号", "暂未开始"};
        int[] colours = {0xff40c080, 0xff00a0a0, 0xff406080, 0xffc02040, 0xff808000, 0xffa06030, 0xff3030c0, 0xff606060};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], listButton(intro, i).getText().toString());
            ImageView poster = listRow(intro, i).findViewById(R.id.draweeView);
            int colour = colours[i];
            ActivityApplyClassResultTest.assertShownColour(colour, poster);
        }
        assertEquals("立即报名", ((TextView) intro.findViewById(R.id.bottomBtnTextView)).getText().toString());
        TextView timer = intro.findViewById(R.id.bottomTimerTextView);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The countdown is visible, and its text begins with the apply-deadline prefix before the
        // remaining time.
        assertTrue(timer.getText().toString().startsWith("距离报名截止还有 "));
        AppStart.assertShown(intro.findViewById(R.id.bottomBtnTextView), timer);

        // the last button opens in 2099: a tap shows only its prompt, not its QR code
        AppStart.tap(listButton(intro, 7));
        AccountScreens.idle();
        assertTrue(dialogText().startsWith("还没开始呢，请耐心等待~|"));
        // The prompt dialog has no image view, so no QR code is shown before the opening time.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.draweeView));
    }

    @Test
    public void openSaleOpensThePackageScreenOfItsGood() throws Exception {
        ActivityClassIntro intro = saleIntro();
        AppStart.tap(listButton(intro, 0));
        ActivityPackageDetail detail = AppStart.next(intro, ActivityPackageDetail.class);
        // The package screen is checked twice: by the good id the intent carries (9), and by the
        // package name it shows.
        assertEquals(9, detail.getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_PACKAGE_DETAIL_GOOD_ID", 0));
        assertEquals("日语五十音套餐", ((TextView) detail.findViewById(R.id.packageName_TextView)).getText().toString());
    }

    /** purchase_sale pays by Alipay, the sale panel's button by WeChat: both stay unpaid. */
    @Test
    public void purchaseSaleAndThePanelsButtonEndAtTheUnpaidAnswers() throws Exception {
        ActivityClassIntro intro = saleIntro();
        AppStart.tap(listButton(intro, 3));
        AccountScreens.idle();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertEquals("五十音视频课", ((TextView) pay.findViewById(R.id.orderGoodName_TextView)).getText().toString());
        assertEquals("¥30.00", ((TextView) pay.findViewById(R.id.orderGoodPrice_TextView)).getText().toString());
        // Tapping the pay dialog's purchase button ends in the failure toast, and no payment
        // completes.
        assertEquals("支付失败", toastAfter(pay.findViewById(R.id.purchaseButton)));

        AppStart.tap(intro.findViewById(R.id.purchaseBtn_goodPackagesSaleGroup));
        AccountScreens.idle();
        pay = ShadowDialog.getLatestDialog();
        assertEquals("五十音视频课", ((TextView) pay.findViewById(R.id.orderGoodName_TextView)).getText().toString());
        // Chooses the dialog's other payment option before paying; the app cannot use it here and
        // says so in a dialog title.
        AppStart.tap(pay.findViewById(R.id.wxpayButton_RelativeLayout));
        AppStart.tap(pay.findViewById(R.id.purchaseButton));
        AccountScreens.idle();
        assertEquals("您还未安装微信", AccountScreens.dialogTitle());
        // After both attempts the user still doesn't own good 9.
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(9));
    }

    @Test
    public void showQrcodeShowsTheServedCodeAndItsSaveWritesIt() throws Exception {
        ActivityClassIntro intro = saleIntro();
        AppStart.tap(listButton(intro, 1));
        AccountScreens.idle();
        ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.draweeView);
        // The QR dialog shows the served image; its colour is checked once it has loaded.
        ActivityApplyClassResultTest.assertShownColour(0xff2040c0, qr);

        File album = ActivityApplyClassResultTest.album(intro);
        press(DialogAction.POSITIVE);
        // Saving runs off the main thread, so the test waits until the album file has content
        // before reading it.
        ActivityApplyClassTest.idleUntil(() -> album.length() > 0);
        byte[] saved = Files.readAllBytes(album.toPath());
        // The saved bytes must decode to a bitmap 64 pixels wide, so a real image was written and
        // not an empty or broken file.
        assertEquals(64, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
    }

    /** Robolectric's ImageDecoder, plus the file decode that SDK 35's MediaStore.insertImage(path) calls and it leaves out. */
    @Implements(ImageDecoder.class)
    public static class ShadowFileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            // Passes the file-descriptor overload on to ShadowImageDecoder's stream-based one,
            // reading the descriptor through a FileInputStream with a 4096-byte buffer; length is
            // not used.
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, src);
        }
    }

    @Test
    @Config(shadows = ShadowFileImageDecoder.class)
    public void saveQrcodeAsksForStorageThenWritesTheServedCode() throws Exception {
        ActivityClassIntro intro = saleIntro();
        // Nothing grants storage permission first, so the first tap ends in the permission toast.
        assertEquals("相册写入权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。", toastAfter(listButton(intro, 2)));

        File album = ActivityApplyClassResultTest.album(intro);
        // A second tap on the same button saves the code to the album file and shows the saved
        // toast.
        assertEquals("二维码已保存到系统相册，打开微信选取图片扫描即可", toastAfter(listButton(intro, 2)));
        byte[] saved = Files.readAllBytes(album.toPath());
        assertEquals(64, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
    }

    @Test
    public void downloadApkEndsAtTheSignatureCheckAndThePageThenOffersToInstall() throws Exception {
        ActivityClassService service = classes(AppStart.loginToMain());
        ActivityClassIntro intro = saleIntro(service);
        assertEquals("开始下载：词道新版", toastAfter(listButton(intro, 4)));
        Intent download = shadowOf(intro).getNextStartedService();
        // The page starts the download service with the update package's URL on the test server.
        assertEquals(AppStart.server().getBaseUrl() + "/app/cidao-update.apk", download.getStringExtra("tag_download_url"));
        // Robolectric doesn't run started services: the test runs the intent the page started
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until notification 2 carries the signature-failure text, the state that the
        // download reaches.
        ActivityApplyClassTest.idleUntil(() -> shadowOf(notifications).getNotification(2) != null
                && "安装包签名认证失败".equals(String.valueOf(shadowOf(notifications).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT))));
        assertEquals("安装包签名认证失败", String.valueOf(shadowOf(notifications).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT)));

        intro.finish();
        // The page is reopened through the same service, and after the download its fifth button
        // offers to install.
        assertEquals("立即安装", listButton(saleIntro(service), 4).getText().toString());
    }

    @Test
    public void takeNewQuestTakesTheQuestAndOpensItsBook() throws Exception {
        ActivityClassIntro intro = saleIntro();
        AppStart.tap(listButton(intro, 5));
        AccountScreens.idle();
        // The confirmation dialog's text starts with the add-task title, and confirming it takes
        // the quest.
        assertTrue(dialogText().startsWith("添加任务|"));
        ShadowToast.reset();
        press(DialogAction.POSITIVE);
        // Taking the quest finishes the page, so the test waits for that before checking the
        // toast.
        ActivityApplyClassTest.idleUntil(intro::isFinishing);
        assertTrue(intro.isFinishing());
        assertTrue(ShadowToast.showedToast("任务已领取"));
        assertTrue(SyncManagerHolder.getInstance().containsQuest(5007));
        // Taking quest 5007 also switches the last book to the one the quest belongs to.
        assertEquals("日语五十音", AppPreferences.getLastNotebookName());
        // the stand-in holds it: a new start's home list shows it
        AppStart.newProcess();
        // A new process logs in again, and the home list shows the quest, taken from the server's
        // login reply.
        ActivityMainU1 main = AppStart.next(AppStart.keep(Robolectric.buildActivity(ActivityLogin.class).setup()), ActivityMainU1.class);
        // The quest card's title shows the quest name and its day count.
        assertEquals("《日语五十音》发音任务 1/2", ((TextView) main.findViewById(R.id.main_list_view).findViewById(R.id.quest_title)).getText().toString());
    }

    @Test
    public void copyWechatCopiesTheDatasId() throws Exception {
        ActivityClassIntro intro = saleIntro();
        AppStart.tap(listButton(intro, 6));
        AccountScreens.idle();
        // The dialog shows the batch's account id, which confirming copies.
        assertTrue(dialogText().startsWith("复制微信号|微信号：stand_in_s20|"));
        ShadowToast.reset();
        press(DialogAction.POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard's first item holds exactly the id, with no label text.
        assertEquals("stand_in_s20", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theContactButtonsQuestionsOpenTheServedPage() throws Exception {
        ActivityClassIntro intro = saleIntro();
        // The page's contact button must be visible before it is tapped.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.contactActionButton).getVisibility());
        AppStart.tap(intro.findViewById(R.id.contactActionButton));
        AccountScreens.idle();
        // The contact dialog's FAQ button opens the web page screen.
        AppStart.tap(ShadowDialog.getLatestDialog().findViewById(R.id.FAQButton));
        ActivityWebPage page = AppStart.next(intro, ActivityWebPage.class);
        String url = shadowOf((WebView) page.findViewById(R.id.webPage_WebView)).getLastLoadedUrl();
        // The loaded URL must point at the test server's qa.html; query parameters may follow.
        assertTrue(url, url.startsWith(AppStart.server().getBaseUrl() + "/qa.html"));
        // A real request to that URL must answer 200, so the page is served and not only named.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
    }

    @Test
    public void theApplyButtonAppliesForTheBatchAndThePageThenReadsApplied() throws Exception {
        ActivityClassService service = classes(AppStart.loginToMain());
        ActivityClassIntro intro = saleIntro(service);
        AppStart.tap(intro.findViewById(R.id.bottomButtonGroup));
        ActivityApplyClass questionnaire = AppStart.next(intro, ActivityApplyClass.class);
        assertEquals("S20", questionnaire.getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME"));
        // Answers and sends the questionnaire, which starts the result page.
        ActivityApplyClassTest.answerAndSubmit(questionnaire);
        assertEquals(ActivityApplyClassResult.class.getName(), shadowOf(questionnaire).getNextStartedActivity().getComponent().getClassName());

        intro.finish();
        intro = saleIntro(service);
        // Once applied, the reopened page's bottom button reads as applied and its countdown is
        // hidden.
        assertEquals("已报名", ((TextView) intro.findViewById(R.id.bottomBtnTextView)).getText().toString());
        assertEquals(View.GONE, intro.findViewById(R.id.bottomTimerTextView).getVisibility());
    }

    /** Left for another screen and come back to, the page's apply countdown ticks on: it rewrites a label gone stale. */
    @Test
    public void theApplyCountdownRunsOnWhenTheUserComesBack() throws Exception {
        ActivityClassService service = classes(AppStart.loginToMain());
        AppStart.tap(ActivityClassServiceTest.batchButton(service, "S20"));
        // The controller is built here rather than through AppStart.next, so the test can drive
        // the page's lifecycle itself.
        ActivityController<ActivityClassIntro> page = Robolectric.buildActivity(ActivityClassIntro.class, shadowOf(service).getNextStartedActivity()).setup();
        ActivityClassIntro intro = AppStart.keep(page);
        TextView timer = intro.findViewById(R.id.bottomTimerTextView);
        ActivityApplyClassTest.idleUntil(() -> timer.getText().length() > 0);
        // Takes the page through a full pause, stop, restart and resume, the way leaving and
        // coming back does.
        page.pause().stop().restart().resume();
        String stale = "距离报名截止还有 9999 天";
        timer.setText(stale);
        // A ticking countdown overwrites the stale text; if the timer stopped on pause, the text
        // would stay.
        ActivityApplyClassTest.idleUntil(() -> !stale.equals(timer.getText().toString()));
        assertNotEquals(stale, timer.getText().toString());
    }

    /** Once the page's take_new_quest took the panel's quest, the reopened page asks the stand-in for its cash-back state. */
    @Test
    public void theSalePanelShowsPricesSwitchesPackagesAndShowsTheCashBackLevels() throws Exception {
        ActivityClassService service = classes(AppStart.loginToMain());
        ActivityClassIntro taking = saleIntro(service);
        // Takes the panel's quest first through button 5, because the cash-back lines below come
        // from a request made once that quest is held.
        AppStart.tap(listButton(taking, 5));
        AccountScreens.idle();
        press(DialogAction.POSITIVE);
        ActivityApplyClassTest.idleUntil(taking::isFinishing);
        ActivityClassIntro intro = saleIntro(service);
        TextView price = intro.findViewById(R.id.priceTextView);
        TextView oldPrice = intro.findViewById(R.id.oldPriceTextView);
        TextView line1 = intro.findViewById(R.id.sceneMessage1TextView);
        TextView line2 = intro.findViewById(R.id.sceneMessage2TextView);
        assertEquals("30.00", price.getText().toString());
        assertEquals("原价60.00元", oldPrice.getText().toString());
        // The old price is drawn struck through.
        assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The cash-back lines arrive from a request after the page opens, so the test waits for
        // the first one.
        ActivityApplyClassTest.idleUntil(() -> line1.getText().length() > 0);
        assertEquals("S20班，10人团已购0人，还差10人", line1.getText().toString());
        assertEquals("现在购课，若成10人团，可返现20元", line2.getText().toString());
        AppStart.assertShown(price, oldPrice, intro.findViewById(R.id.consultBtn_goodPackagesSaleGroup), intro.findViewById(R.id.purchaseTextView_goodPackagesSaleGroup), line1, line2);

        AppStart.tap(intro.findViewById(R.id.packagePriceGroup));
        AccountScreens.idle();
        RecyclerView packages = ActivityCollectBookTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        // The package dialog lists two packages, and tapping the second updates the panel in
        // place.
        assertEquals(2, packages.getAdapter().getItemCount());
        AppStart.tap(ActivityClassServiceTest.row(packages, 1).itemView);
        assertEquals("98.00", price.getText().toString());
        assertEquals("原价128.00元", oldPrice.getText().toString());
        assertEquals("标日初级上视频课无返现活动", line1.getText().toString());
        // The second package has no cash-back offer: its first line says so, and the second line
        // is hidden.
        assertEquals(View.GONE, line2.getVisibility());
    }
}

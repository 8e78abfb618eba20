/*
 * Tests the class application result screen. It checks the join countdown and tutorial video while
 * joining is open, and the group QR code card and saving that code into a faked media store. It
 * also checks reopening the result from the home list after a new process, and the claim-task
 * label once the deadline is past. Images and the questionnaire load on their own threads, so
 * checks wait with ActivityApplyClassTest.idleUntil before asserting. shownColour,
 * assertShownColour and album are package-visible so other screen tests can use them.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityApplyClassResultTest {

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    @Test
    public void openJoinCountsDownAndTheJoinTutorialPlaysThroughThePlayersCache() throws Exception {
        // applyForTheFreeBatch ends on the application screen, and next picks up the result
        // activity it started.
        final ActivityApplyClassResult screen = AppStart.next(ActivityApplyClassTest.applyForTheFreeBatch(), ActivityApplyClassResult.class);
        final TextView timer = (TextView) screen.findViewById(R.id.timerTextView);
        // The timer text is set after the screen loads, so this idles until the countdown prefix
        // appears.
        ActivityApplyClassTest.idleUntil(() -> timer.getText().toString().startsWith("距离加群截止还有"));
        assertTrue(timer.getText().toString().startsWith("距离加群截止还有"));
        AppStart.assertShown(screen.findViewById(R.id.qrCodeTextView), timer);

        // the tutorial link comes with the questionnaire, which loads on its own thread
        RecyclerView messages = screen.findViewById(R.id.messageRecyclerView);
        // More than one item means the questionnaire's messages have arrived after the QR card,
        // which is when the tutorial link can be used.
        ActivityApplyClassTest.idleUntil(() -> messages.getAdapter().getItemCount() > 1);
        AppStart.tap(screen.findViewById(R.id.joinWechatGroupGuide));
        ActivityDirectVideoFullscreen player = AppStart.next(screen, ActivityDirectVideoFullscreen.class);
        SeekBar seek = player.findViewById(R.id.playStatSeekbar);
        // Secondary progress of 100 means the player's cache holds the whole video.
        ActivityApplyClassTest.idleUntil(() -> seek.getSecondaryProgress() == 100);
        assertEquals(100, seek.getSecondaryProgress());
        VideoView video = player.findViewById(R.id.videoView);
        assertEquals(AppStart.server().getBaseUrl() + "/push/class/join_tutorial.mp4", shadowOf(video).getVideoPath());
        AppStart.tap(player.findViewById(R.id.displayButton));
        assertFalse(video.isPlaying());
    }

    /** The colour at the centre of what an image view shows, drawn at 64 x 64. */
    static int shownColour(ImageView view) {
        // A fixed 64 by 64 target makes the centre pixel (32, 32) the same spot whatever the
        // drawable's own size.
        Bitmap shown = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Drawable drawable = view.getDrawable();
        // Zero stands for no image yet; it never equals an opaque colour, so the wait in
        // assertShownColour keeps going.
        if (drawable == null) return 0;
        // The bounds are saved and restored so that drawing here does not change how the view
        // itself places the drawable.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, 64, 64);
        drawable.draw(new Canvas(shown));
        drawable.setBounds(bounds);
        return shown.getPixel(32, 32);
    }

    /** Waits for view to show colour (images load on their own thread), then asserts it. */
    static void assertShownColour(int colour, ImageView view) throws Exception {
        // idleUntil drives the looper until the centre pixel matches; the assert then reports the
        // last colour if it never did.
        ActivityApplyClassTest.idleUntil(() -> shownColour(view) == colour);
        assertEquals(colour, shownColour(view));
    }

    /** The device's media store, storage granted: its first new image is written to the returned file, whose path the gallery scan reads. */
    static File album(android.app.Activity screen) throws Exception {
        File album = File.createTempFile("album", ".jpg");
        // The app's first image insert is expected at this URI, and anything written there goes
        // into the temp file.
        Uri first = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ShadowContentResolver media = shadowOf(screen.getContentResolver());
        media.registerOutputStream(first, new FileOutputStream(album));
        // A one-row cursor with only the DATA column answers the path lookup on that URI.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Collections.singletonList(MediaStore.MediaColumns.DATA));
        row.setResults(new Object[][]{{album.getPath()}});
        media.setCursor(first, row);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return album;
    }

    /** The card shows the class group's QR code; a tap saves the code to the album. From the next start the home list's progress card reopens it. */
    @Test
    public void theCardShowsTheGroupsQrCodeAndATapSavesItAndTheHomeListsProgressCardReopensIt() throws Exception {
        ActivityApplyClassResult screen = AppStart.next(ActivityApplyClassTest.applyForTheFreeBatch(), ActivityApplyClassResult.class);
        RecyclerView messages = screen.findViewById(R.id.messageRecyclerView);
        // Measuring and laying out the list at a fixed size makes it bind its rows, so a holder
        // exists at position 0.
        messages.measure(0, 0);
        messages.layout(0, 0, 1080, 4000);
        ImageView qr = messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.draweeView);
        // 0xff2040c0 is the opaque colour the served QR image shows at its centre.
        assertShownColour(0xff2040c0, qr);

        File album = album(screen);
        AppStart.tap(screen.findViewById(R.id.showQRCodeGroup));
        // It waits for the toast, which marks that saving has finished.
        ActivityApplyClassTest.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("二维码已保存到相册，使用微信扫一扫即可加群", ShadowToast.getTextOfLatestToast());
        byte[] saved = Files.readAllBytes(album.toPath());
        assertEquals(64, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());

        // B20 applied from its intro page: the card that the application added opens the same result
        AppStart.newProcess();
        ActivityMainU1 main = AppStart.next(AppStart.keep(Robolectric.buildActivity(ActivityLogin.class).setup()), ActivityMainU1.class);
        FragmentSceneListNewTest.tapCard(main, "B20期报名进度");
        ActivityApplyClassResult again = AppStart.next(main, ActivityApplyClassResult.class);
        assertShownColour(0xff2040c0, (ImageView) ActivityClassServiceTest.row(again.findViewById(R.id.messageRecyclerView), 0).itemView.findViewById(R.id.draweeView));
    }

    /** The result page as ActivityApplyClass opens it after user_apply_class, with another deadline. */
    private ActivityApplyClassResult open(String deadline) throws Exception {
        // Logging in first starts the server whose base URL the info and questionnaire extras are
        // built from.
        AppStart.loginToMain();
        StubServer server = AppStart.server();
        ClassInfo info = new ClassInfo("{\"success\":true,\"class_id\":1,\"name\":\"新版标准日本语初级上\","
                + "\"qr_code_url\":\"" + server.getBaseUrl() + "/push/class/qr.png\",\"deadline\":\"" + deadline + "\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityApplyClassResult.class)
                .putExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT", info)
                .putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", server.getBaseUrl() + "/push/class/apply_40002.json")
                .putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", "live-apply");
        return Robolectric.buildActivity(ActivityApplyClassResult.class, intent).setup().get();
    }

    @Test
    public void closedJoinOffersToClaimTheClassTask() throws Exception {
        // A deadline in the past closes joining: the countdown hides and the QR label offers the
        // class task instead.
        ActivityApplyClassResult screen = open("20200101-000000");
        assertEquals(View.GONE, screen.findViewById(R.id.timerTextView).getVisibility());
        assertEquals("领取班级任务", ((TextView) screen.findViewById(R.id.qrCodeTextView)).getText().toString());
    }
}

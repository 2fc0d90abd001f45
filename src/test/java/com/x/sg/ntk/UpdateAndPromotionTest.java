/*
 * Checks what the splash activity shows after login: an update dialog when the server reports
 * version code 2, and promotion dialogs with downloaded images before the game starts. Each test
 * sets server fields and promotions before launching, then waits on ShadowDialog's latest dialog.
 * It clicks buttons while draining the main looper and inspects the intents the splash starts. A
 * second start goes through relaunch, which clears the running flag so the splash runs its checks
 * again. The server state and whatever the app stored from the first start carry over.
 */
package com.x.sg.ntk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.app.SelravanSplashActivity;
import com.selravan.game.sdk.util.PromotionDialog;
import com.x.dim2.WasteLandActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class UpdateAndPromotionTest extends AppTestBase {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * PAST and FUTURE bracket any current time, so a promotion given both is active; both use the
     * yyyy-MM-dd HH:mm:ss form the server takes.
     */
    private static final String PAST = "2000-01-01 00:00:00";
    private static final String FUTURE = "2999-12-31 23:59:59";

    @Before
    public void roomForTheApk() {
        // StatFs is given blocks for the external files dir, where the APK is saved, so the
        // download finds space there.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000, 1000, 1000);
    }

    private ActivityController<SelravanSplashActivity> relaunch() {
        // Cleared again because the previous splash of the same test may have set it.
        SelravanSdk.isGameRunning = false;
        return launch();
    }

    private static <T extends Dialog> T awaitDialog(Class<T> type, Dialog previous) {
        // A dialog counts only if it has the type, is not the one passed as previous and is
        // showing; passing the last seen dialog keeps a stale one from matching.
        waitFor("a new " + type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private PromotionDialog awaitPromotion(Dialog previous) {
        PromotionDialog d = awaitDialog(PromotionDialog.class, previous);
        // The container turns visible only after the image has loaded, so this waits out the
        // download.
        waitFor("the promotion image", () -> d.findViewById(R.id.containerView).getVisibility() == View.VISIBLE);
        return d;
    }

    private void assertEntersGame(ActivityController<SelravanSplashActivity> splash) {
        Intent game = waitForStartedActivity(splash.get(), "the game activity");
        assertEquals(WasteLandActivity.class.getName(), game.getComponent().getClassName());
    }

    private static void click(View v) {
        v.performClick();
        // Runs whatever the click posted to the main looper before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image whose size is all that matters, e.g. png(60, 40) decodes to a 60 by 40
        // bitmap.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void updateDownloadsTheApkAndOpensTheInstaller() throws Exception {
        // Seeded random bytes so the saved file can be compared byte for byte.
        byte[] apk = new byte[20000];
        new Random(7).nextBytes(apk);
        server.versionCode = 2;
        server.description = "WasteLand 2: new zones";
        server.updateUrl = server.serveFile("wasteland.apk", apk, APK_TYPE);
        ActivityController<SelravanSplashActivity> splash = launch();
        loginInBrowser(splash);

        AlertDialog dialog = awaitDialog(AlertDialog.class, null);
        assertEquals("WasteLand 2: new zones",
                ((TextView) dialog.findViewById(R.id.update_dialog_description)).getText().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The positive click creates the progress dialog and keeps it in this static field.
        ProgressDialog progress = SelravanSplashActivity.apkUpdateDownloadProgressDialog;
        assertTrue(progress.isShowing());

        Intent install = waitForStartedActivity(splash.get(), "the installer");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets a content URI from the app's provider for the saved file, not a file
        // path, with read permission granted.
        assertEquals("content://com.x.sg.ntk.provider/selravan_apk_updates/wasteland.apk", install.getData().toString());
        assertEquals(APK_TYPE, install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File saved = new File(app.getExternalFilesDir(null), "selravan_apk_updates/wasteland.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        assertEquals(100, progress.getProgress());
        assertTrue(splash.get().isFinishing());
        // The flag stays clear because the splash finishes for the install instead of starting the
        // game.
        assertFalse(SelravanSdk.isGameRunning);
    }

    @Test
    public void forcedUpdateFinishEndsTheSplashAndAFailedDownloadShowsTheErrorDialog() {
        server.versionCode = 2;
        // A forced update hides the don't-show-again box and turns the negative button into
        // Finish.
        server.forceUpdate = true;
        // A path the server never serves, so the download in the second launch fails.
        server.updateUrl = server.url("/files/missing.apk");
        ActivityController<SelravanSplashActivity> splash = launch();
        loginInBrowser(splash);
        AlertDialog dialog = awaitDialog(AlertDialog.class, null);
        assertEquals(View.GONE, dialog.findViewById(R.id.update_dialog_checkbox).getVisibility());
        Button finish = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.update_finish), finish.getText().toString());
        click(finish);
        assertTrue(splash.get().isFinishing());
        // Finish ends the splash without starting the game.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        splash = relaunch();
        // Passing the first dialog makes the wait skip it and find the one this launch shows.
        dialog = awaitDialog(AlertDialog.class, dialog);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The latest dialog before the failure is the progress dialog, so the error dialog must
        // differ from it.
        AlertDialog error = awaitDialog(AlertDialog.class, SelravanSplashActivity.apkUpdateDownloadProgressDialog);
        assertEquals("Connection Error", shadowOf(error).getTitle().toString());
        click(error.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(splash.get().isFinishing());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void laterWithDontShowAgainSkipsThisVersionOnTheNextStart() {
        server.versionCode = 2;
        server.updateUrl = server.url("/files/wasteland.apk");
        ActivityController<SelravanSplashActivity> splash = launch();
        loginInBrowser(splash);
        AlertDialog dialog = awaitDialog(AlertDialog.class, null);
        CheckBox box = dialog.findViewById(R.id.update_dialog_checkbox);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Later with the box checked records this version as skipped.
        box.setChecked(true);
        Button later = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.update_later), later.getText().toString());
        click(later);
        assertEntersGame(splash);

        splash = relaunch();
        assertEntersGame(splash);
        // The second start showed no new dialog, so the latest alert is still the first one.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void promotionShowsItsImageAndClosingItEntersTheGame() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The zone is set far from UTC while the window is written in UTC. If the splash read the
        // times in the default zone, now ±1 hour would shift 9 hours back and end 8 hours before
        // now, so the promotion shows only when UTC is used.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            server.addPromotion(1, utc.format(new Date(now - 3600_000)), utc.format(new Date(now + 3600_000)),
                    "https://promo.example/event", server.serveFile("promo.png", png(60, 40), "image/png"), "", 0);
            ActivityController<SelravanSplashActivity> splash = launch();
            loginInBrowser(splash);

            PromotionDialog dialog = awaitPromotion(null);
            Bitmap image = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.ivImage)).getDrawable()).getBitmap();
            assertEquals(60, image.getWidth());
            assertEquals(40, image.getHeight());
            // The game is held back while the promotion shows.
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
            click(dialog.findViewById(R.id.ivClose));
            assertFalse(dialog.isShowing());
            assertEntersGame(splash);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void promotionsShowByOrderOnceEachSkippingExpiredAndImagelessOnes() throws Exception {
        String img = server.serveFile("promo.png", png(40, 60), "image/png");
        // Two active promotions with images (orders 2 and 1), one that ended in 2001, and one
        // without an image; the launches below show one per start.
        server.addPromotion(2, PAST, FUTURE, "https://promo.example/a", img, img, 2);
        server.addPromotion(1, PAST, FUTURE, "https://promo.example/b?src=app", img, "", 0);
        server.addPromotion(0, PAST, "2001-01-01 00:00:00", "https://promo.example/old", img, img, 0);
        server.addPromotion(0, PAST, FUTURE, "https://promo.example/blank", "", "", 0);

        ActivityController<SelravanSplashActivity> splash = launch();
        loginInBrowser(splash);
        // The first start reaches the game while the latest dialog's container is still invisible,
        // because the imageless promotion has nothing to show.
        assertEntersGame(splash);
        assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.containerView).getVisibility());

        splash = relaunch();
        PromotionDialog b = awaitPromotion(ShadowDialog.getLatestDialog());
        click(b.findViewById(R.id.ivImage));
        Intent browser = shadowOf(splash.get()).getNextStartedActivity();
        // The link gets the package name appended: after an existing query with & here, starting
        // one with ? for a below.
        assertEquals("https://promo.example/b?src=app&packagename=com.x.sg.ntk", browser.getData().toString());
        // Pausing and resuming the splash, as on return from the browser, lets it go on into the
        // game.
        splash.pause().resume();
        assertEntersGame(splash);

        splash = relaunch();
        PromotionDialog a = awaitPromotion(b);
        TextView countdown = a.findViewById(R.id.tvContinue);
        // The countdown starts at the promotion's last field, 2 seconds.
        assertEquals(app.getString(R.string.continue_to_game) + " (2s)", countdown.getText().toString());
        click(a.findViewById(R.id.ivImage));
        assertEquals("https://promo.example/a?packagename=com.x.sg.ntk",
                shadowOf(splash.get()).getNextStartedActivity().getData().toString());
        // Three seconds of looper time run out the 2-second countdown, which closes the dialog and
        // enters the game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(a.isShowing());
        assertEntersGame(splash);
    }

    @Test
    public void promotionCancelledWhileItsImageLoadsEntersTheGameOnce() throws Exception {
        // The image server holds each request until released, so the image is still loading when
        // the dialog is cancelled.
        CountDownLatch release = new CountDownLatch(1);
        MockWebServer images = new MockWebServer();
        images.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                release.await();
                return new MockResponse().setResponseCode(404);
            }
        });
        images.start();
        try {
            server.addPromotion(1, PAST, FUTURE, "https://promo.example/slow", images.url("/promo.png").toString(), "", 0);
            ActivityController<SelravanSplashActivity> splash = launch();
            loginInBrowser(splash);
            awaitDialog(PromotionDialog.class, null).onBackPressed();
            assertEntersGame(splash);

            // Releasing the request lets the image load end with a 404 after the game has already
            // been entered.
            release.countDown();
            // Gives up after 500 rounds of 20 ms, about 10 seconds, if nothing is ever posted.
            for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(20); // until the image thread posts its completion
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The late completion must not start the game a second time.
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
        } finally {
            images.shutdown();
        }
    }
}

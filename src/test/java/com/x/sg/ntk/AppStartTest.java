/*
 * Robolectric tests that launch the splash activity against a stub platform server and check how
 * each start ends. The cases are browser login, auto-login, a refused auto-login falling back to
 * the browser, no network, a failed config call, maintenance, and a login result that does not
 * decrypt. SelravanSdk.isGameRunning and the saved user info carry over between launches within
 * one test, so tests reset the flag where a second launch needs it.
 */
package com.x.sg.ntk;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.app.SelravanSplashActivity;
import com.selravan.game.sdk.auth.SelravanUserInfo;
import com.x.dim2.WasteLandActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import com.selravan.game.sdk.osapi.SelravanApi;
import com.selravan.game.stub.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {

    @Test
    public void startLogsInThroughTheBrowserAndEntersTheGame() {
        // Presets the account the stub server signs in, so the login below yields user 20001.
        server.signIn("20001", "wanderer");
        ActivityController<SelravanSplashActivity> splash = launch();

        Intent browser = waitForStartedActivity(splash.get(), "the browser login");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The login URL carries the consent prompt, the app's scheme for the redirect back, and
        // app id 1001.
        assertEquals("https://sbox-www.gameportal.example/login/?prompt=consent&scheme=com.x.sg.ntk&appId=1001",
                browser.getData().toString());

        // followLogin plays the browser and returns the redirect to the app's scheme; handing it
        // to the splash as a new intent finishes the login.
        String redirect = server.followLogin(browser.getData().toString());
        splash.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));

        // The login is checked three ways: the saved user id, a token on the shared consumer, and
        // the success toast.
        assertEquals("20001", SelravanUserInfo.getUserId());
        assertNotNull(SelravanSdk.getOAuthConsumer().getToken());
        assertEquals(app.getString(R.string.msg_login_success), ShadowToast.getTextOfLatestToast());
        Intent game = waitForStartedActivity(splash.get(), "the game activity");
        assertEquals(WasteLandActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(SelravanSdk.isGameRunning);
    }

    @Test
    public void laterStartLogsInWithTheSavedAutoLoginData() {
        ActivityController<SelravanSplashActivity> first = launch();
        loginInBrowser(first);
        waitForStartedActivity(first.get(), "the game activity");
        String firstToken = SelravanSdk.getOAuthConsumer().getToken();
        // The static flag outlives the activity, so it is reset before the second launch.
        SelravanSdk.isGameRunning = false;

        ActivityController<SelravanSplashActivity> later = launch();
        // No browser step this time, because the saved auto-login data gets the user back in.
        Intent game = waitForStartedActivity(later.get(), "the game activity");
        assertEquals(WasteLandActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("10001", SelravanUserInfo.getUserId());
        // Auto-login issued a new token rather than reusing the saved one.
        assertNotEquals(firstToken, SelravanSdk.getOAuthConsumer().getToken());
    }

    @Test
    public void autoLoginThatThePlatformRefusesOpensTheBrowser() throws Exception {
        ActivityController<SelravanSplashActivity> first = launch();
        loginInBrowser(first);
        waitForStartedActivity(first.get(), "the game activity");
        SelravanSdk.isGameRunning = false;
        // A fresh server with the app's own credentials lets the config call pass, while the
        // auto-login data saved from the first server is refused.
        restartPlatform("1001", app.getString(com.selravan.game.R.string.selravan_consumer_key),
                app.getString(com.selravan.game.R.string.selravan_consumer_secret));

        // The next screen is the browser login again, not the game.
        Intent next = waitForStartedActivity(launch().get(), "the next screen");
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertTrue(next.getData().toString().startsWith("https://sbox-www.gameportal.example/login/"));
    }

    @Test
    public void withoutNetworkTheNetworkDialogShows() {
        setWifi(false);
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.server_network_dialog_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void failedConfigCallShowsTheSplashErrorWithItsMessage() throws Exception {
        // A server expecting other consumer credentials than the app's resources hold makes the
        // config call fail. The dialog message carries the platform's error, which mentions the
        // consumer.
        restartPlatform("1001", "another-consumer-key", "another-consumer-secret-0123");
        launch();
        waitFor("the splash error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.splash_error_dialog_title), shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("The game could not start: ") && message.contains("consumer"));
    }

    @Test
    public void maintenanceShowsTheServerMessageOrTheDefault() {
        server.maintenance = true;
        server.maintenanceMessage = "Back at 12:00 UTC";
        assertEquals("Back at 12:00 UTC", maintenanceMessage());

        // An empty server message falls back to the app's own maintenance text.
        server.maintenanceMessage = "";
        assertEquals(app.getString(R.string.maintenance_message), maintenanceMessage());
    }

    @Test
    public void resultThatDoesNotDecryptLogsInNobody() {
        ActivityController<SelravanSplashActivity> splash = launch();
        waitForStartedActivity(splash.get(), "the browser login");
        // Neither a result that does not decrypt nor an empty result may log anyone in.
        splash.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.x.sg.ntk://login?result=bm90LWEtbG9naW4")));
        splash.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.x.sg.ntk://login?result=")));
        waitFor("the splash to settle", () -> true);

        assertNull(SelravanUserInfo.getUserId());
        assertNull(ShadowToast.getLatestToast());
        // The browser intent was already taken above, so any further started activity would mean
        // the splash moved on.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    private String maintenanceMessage() {
        // Reset so that the dialog found below comes from this launch and not from the previous
        // call.
        ShadowAlertDialog.reset();
        ActivityController<SelravanSplashActivity> splash = launch();
        waitFor("the maintenance dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.maintenance_title), shadowOf(dialog).getTitle().toString());
        // Under maintenance the splash starts no activity.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        return shadowOf(dialog).getMessage().toString();
    }

    private void restartPlatform(String appId, String key, String secret) throws Exception {
        server.shutdown();
        // The old server's interceptor is removed from the SDK's shared client before the new
        // server routes it, so requests reach only the new server.
        SelravanApi.getOkHttpClient().interceptors().clear();
        server = new PlatformServer(appId, key, secret);
        server.start();
        server.route(SelravanApi.getOkHttpClient());
    }
}

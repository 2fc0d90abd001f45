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

public class AppStartTest extends AppTestBase {

    @Test
    public void startLogsInThroughTheBrowserAndEntersTheGame() {
        server.signIn("20001", "wanderer");
        ActivityController<SelravanSplashActivity> splash = launch();

        Intent browser = waitForStartedActivity(splash.get(), "the browser login");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://sbox-www.gameportal.example/login/?prompt=consent&scheme=com.x.sg.ntk&appId=1001",
                browser.getData().toString());

        String redirect = server.followLogin(browser.getData().toString());
        splash.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));

        assertEquals("20001", SelravanUserInfo.getUserId());
        assertNotNull(SelravanSdk.getOAuthConsumer().getToken());
        assertEquals(app.getString(R.string.msg_login_success), ShadowToast.getTextOfLatestToast());
        Intent game = waitForStartedActivity(splash.get(), "the game activity");
        assertEquals(WasteLandActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(SelravanSdk.isGameRunning);
    }
}

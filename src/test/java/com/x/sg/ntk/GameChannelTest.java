/*
 * Drives the game's publish channel end to end, with every test entering the game as user 20001
 * through play(). play() signs the user in, completes the browser login and builds the game
 * activity. The tests then check what the channel hands to Native, to the TapDB static fields and
 * to the OS as started intents, toasts and an exit status. These are static fields shared across
 * tests, so each test first records a baseline or clears the ones it asserts. nextStarted pops the
 * game activity's next started intent and requires it to be a VIEW.
 */
package com.x.sg.ntk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.selravan.game.sdk.app.SelravanSplashActivity;
import com.selravan.game.sdk.auth.SelravanUserInfo;
import com.selravan.game.sdk.util.SelravanUtil;
import com.tapdb.sdk.TapDB;
import com.x.dim2.PublishChannelSelravan;
import com.x.dim2.WasteLandActivity;
import com.xizegame.zombie.AbstractPublishChannel;
import com.xizegame.zombie.GameContext;
import com.xizegame.zombie.Native;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Map;

public class GameChannelTest extends AppTestBase {

    private ActivityController<WasteLandActivity> play() {
        server.signIn("20001", "wanderer");
        ActivityController<SelravanSplashActivity> splash = launch();
        loginInBrowser(splash);
        return enterGame(splash);
    }

    private AbstractPublishChannel loggedInChannel() {
        play();
        AbstractPublishChannel channel = GameContext.getGamePublisher();
        // Cleared so the wait below sees the uid written by this login and not one left over from
        // entering the game.
        Native.platformUid = null;
        channel.doPlatformLogin();
        // hasLoggedIn alone is not enough; the uid check shows the profile actually reached
        // Native.
        waitFor("the platform login", () -> channel.hasLoggedIn() && "20001".equals(Native.platformUid));
        return channel;
    }

    private Uri nextStarted() {
        // Each call removes and returns the next started intent, so successive calls check
        // successive launches in order.
        Intent started = shadowOf(GameContext.getGameActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getData();
    }

    @Test
    public void enteringTheGameRegistersTheChannelAndStartsTapDB() {
        // Clearing these first lets the asserts below prove that entering the game sets them.
        GameContext.setGamePublisher(null);
        TapDB.appId = TapDB.channel = TapDB.gameVersion = null;
        // The counters are compared against their values here, since earlier tests in the same JVM
        // may already have raised them.
        int resumed = TapDB.resumeCount;
        int stopped = TapDB.stopCount;

        ActivityController<WasteLandActivity> game = play();

        assertTrue(GameContext.getGamePublisher() instanceof PublishChannelSelravan);
        assertSame(GameContext.getGamePublisher(), GameContext.getGamePublisherExt());
        assertSame(game.get(), GameContext.getGameActivity());
        assertEquals(app.getString(R.string.tapdb_app_id), TapDB.appId);
        assertEquals("in_selravan", TapDB.channel);
        assertEquals("1.0", TapDB.gameVersion);
        // One resume comes from setup() building the game activity.
        assertEquals(resumed + 1, TapDB.resumeCount);
        game.pause().stop();
        assertEquals(stopped + 1, TapDB.stopCount);
        // The restart cycle must add exactly one more resume, e.g. a baseline of 3 ends at 5.
        game.restart().start().resume();
        assertEquals(resumed + 2, TapDB.resumeCount);
    }

    @Test
    public void quitClearsAutoLoginOpensTheLogoutPageAndExits() {
        AbstractPublishChannel channel = loggedInChannel();
        // The login must have stored auto-login data, or the check that quitting clears it would
        // prove nothing.
        assertNotNull(SelravanUserInfo.getAutoLoginData());
        int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission but turns System.exit into a SecurityException after recording
        // the status, so doPlatformQuit can run to its exit without ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) { }

            @Override
            public void checkPermission(Permission perm, Object context) { }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            assertThrows(SecurityException.class, channel::doPlatformQuit);
        } finally {
            // Restored in finally so later tests run under the previous manager even if the quit
            // does not throw.
            System.setSecurityManager(previous);
        }
        // -1 would mean checkExit was never reached; 0 is the status the channel exits with.
        assertEquals(0, exitStatus[0]);
        assertFalse(channel.hasLoggedIn());
        assertNull(SelravanUserInfo.getAutoLoginData());
        assertEquals("https://sbox-www.gameportal.example/logout/?appId=1001&sdkVersion=3.5.0&prompt=consent"
                + "&scheme=com.x.sg.ntk", nextStarted().toString());
        assertTrue(GameContext.getGameActivity().isFinishing());
    }

    @Test
    public void customerServiceOpensThePropUrlOrToastsWithoutOne() {
        play();
        ShadowToast.reset();
        AbstractPublishChannel channel = GameContext.getGamePublisher();
        // The channel reads the help URL from the web_url entry of this prop id.
        Native.props.put("17562031", Map.of("web_url", "https://help.gameportal.example/cs"));
        channel.openCustomerService();
        assertEquals("https://help.gameportal.example/cs", nextStarted().toString());

        // An empty web_url here and a missing prop below each give a toast instead of an intent,
        // which is why two toasts are awaited after the reset.
        Native.props.put("17562031", Map.of("web_url", ""));
        channel.openCustomerService();
        Native.props.remove("17562031");
        channel.openCustomerService();
        waitFor("the toasts", () -> ShadowToast.shownToastCount() == 2);
        // The toast names the prop id it looked under.
        assertEquals("Incorrect URL @17562031", ShadowToast.getTextOfLatestToast());
        // Neither failing case started anything after the first intent, which nextStarted already
        // consumed.
        assertNull(shadowOf(GameContext.getGameActivity()).getNextStartedActivity());
    }

    @Test
    public void statisticsReachTapDB() {
        TapDB.user = TapDB.name = TapDB.server = null;
        TapDB.level = 0;
        AbstractPublishChannel channel = loggedInChannel();
        channel.onMainCityLevelChanged(12);
        assertEquals(12, TapDB.level);
        channel.onRoleLoggedInSucceeded("s7", "r99", "Ash");
        // The TapDB user is the platform uid from the login, not the role id r99 passed in.
        assertEquals("20001", TapDB.user);
        assertEquals("Ash", TapDB.name);
        assertEquals("s7", TapDB.server);
    }

    @Test
    public void memoryWarningsPurgeOnlyOnceTheNativeLibraryIsReady() throws Exception {
        // The ready flag is set through reflection to model the time before the native library has
        // loaded.
        Field ready = GameContext.class.getDeclaredField("nativeLibraryReady");
        ready.setAccessible(true);
        ready.setBoolean(null, false);
        int purged = Native.purgeCount;
        app.onLowMemory();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // While the flag is false, neither a low-memory call nor a trim causes a purge.
        assertEquals(purged, Native.purgeCount);

        play();
        // Entering the game sets the flag, after which onLowMemory and a UI_HIDDEN trim each purge
        // once.
        app.onLowMemory();
        assertEquals(purged + 1, Native.purgeCount);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(purged + 2, Native.purgeCount);
    }

    @Test
    public void crossPromotionOpensTheAppOnlyWhenInstalledAndHandlingTheLink() {
        play();
        String deepLink = "com.project.selravan://deeplink.gamedetails/param?titleId=42";
        String webPage = "https://www.gameportal.example/games/42/";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());

        // No handler for the deep link and no installed package, so the web game page opens.
        SelravanUtil.crossDeeplinkToNASOrWebGamePage(GameContext.getGameActivity(), "42");
        assertEquals(webPage, nextStarted().toString());

        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.project.selravan";
        handler.activityInfo.name = "com.project.selravan.DeepLinkActivity";
        // A handler for the deep link alone still falls back to the web page; the package must be
        // installed as well.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)), handler);
        SelravanUtil.crossDeeplinkToNASOrWebGamePage(GameContext.getGameActivity(), "42");
        assertEquals(webPage, nextStarted().toString());

        PackageInfo nas = new PackageInfo();
        nas.packageName = "com.project.selravan";
        nas.applicationInfo = new ApplicationInfo();
        nas.applicationInfo.packageName = nas.packageName;
        pm.installPackage(nas);
        // With both the handler and the installed package, the deep link itself is started.
        SelravanUtil.crossDeeplinkToNASOrWebGamePage(GameContext.getGameActivity(), "42");
        assertEquals(deepLink, nextStarted().toString());
    }
}

/*
 * Gives each Robolectric test a fresh application, a running PlatformServer built from the app's
 * id, key and secret string resources, and an active Wi-Fi network. The server is routed into the
 * SDK's shared OkHttp client, so SDK requests reach it. Tests launch the splash activity from the
 * package's launcher intent and finish the browser login through the server. They then build the
 * game activity from the exact intent the splash starts. Each wait goes through waitFor, which
 * drains the main looper repeatedly because SDK work on background threads posts its results
 * there.
 */
package com.x.sg.ntk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.app.SelravanSplashActivity;
import com.selravan.game.sdk.osapi.SelravanApi;
import com.selravan.game.stub.PlatformServer;
import com.x.dim2.WasteLandActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.function.BooleanSupplier;

/** Boots the app as the manifest names it, against the platform stand-in, with Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected PlatformServer server;

    @Before
    public void startPlatform() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The flag is static, so it carries over between tests in the same JVM; clearing it makes
        // every test launch from a not-running state.
        SelravanSdk.isGameRunning = false;
        server = new PlatformServer(app.getString(com.selravan.game.R.string.selravan_app_id),
                app.getString(com.selravan.game.R.string.selravan_consumer_key),
                app.getString(com.selravan.game.R.string.selravan_consumer_secret));
        server.start();
        // Must come after start(): it points the SDK's shared client at the live server, so the
        // login and API requests of the test land on it.
        server.route(SelravanApi.getOkHttpClient());
        setWifi(true);
    }

    @After
    public void stopPlatform() throws Exception {
        // Shut down after every test so the next @Before can start a new server from scratch.
        server.shutdown();
    }

    protected void setWifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A brand-new capabilities object replaces the active network's: with on false it carries
        // no transport type at all, not a cellular one.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A 15-second deadline; with a 20 ms sleep per round that is at most about 750 checks
        // before the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idles before checking so runnables posted by background threads have run when the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected Intent waitForStartedActivity(Activity from, String what) {
        // A one-element array lets the lambda keep the intent it found; getNextStartedActivity
        // removes each intent it returns, so the first non-null one must be stored, not fetched
        // again.
        Intent[] started = new Intent[1];
        waitFor(what, () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    protected ActivityController<SelravanSplashActivity> launch() {
        // Taken from the installed package's launcher entry, so a manifest without one fails here
        // rather than deep in the flow.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        return Robolectric.buildActivity(SelravanSplashActivity.class, launcher).setup();
    }

    /** Follows the browser login as the browser would, then hands the redirect to the splash. */
    protected void loginInBrowser(ActivityController<SelravanSplashActivity> splash) {
        Intent browser = waitForStartedActivity(splash.get(), "the browser login");
        // followLogin takes the login URL the splash opened and returns the redirect the browser
        // would land on; newIntent then delivers it as the OS reopening the splash with that link
        // would.
        String redirect = server.followLogin(browser.getData().toString());
        splash.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
    }

    /** Waits for the splash to start the game activity, and starts it. */
    protected ActivityController<WasteLandActivity> enterGame(ActivityController<SelravanSplashActivity> splash) {
        Intent game = waitForStartedActivity(splash.get(), "the game activity");
        // Built from the intent the splash started, so any extras it put there reach the game
        // activity.
        return Robolectric.buildActivity(WasteLandActivity.class, game).setup();
    }
}

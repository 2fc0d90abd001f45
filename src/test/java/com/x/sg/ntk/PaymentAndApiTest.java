/*
 * Checks the payment flow and the SDK's REST calls against the platform server. enterAs signs a
 * given user in and builds the game activity. Calling pay on the channel then creates a payment on
 * the server and starts SelravanPaymentActivity with the transaction URL in its URL extra, and
 * paymentId reads the id back from that URL to look up the stored payment. A payment page is
 * closed the way its web content would close it, by calling the JavaScript bridge from a worker
 * thread. The tests then check the listener events, toasts, result codes and
 * Native.finishedPayments that follow. The API tests call SelravanApi directly, some through an
 * interceptor or with a separate MockWebServer as the destination.
 */
package com.x.sg.ntk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.app.SelravanPaymentActivity;
import com.selravan.game.sdk.app.SelravanSplashActivity;
import com.selravan.game.sdk.auth.SelravanUserInfo;
import com.selravan.game.sdk.event.SelravanEventPayment;
import com.selravan.game.sdk.osapi.SelravanApi;
import com.selravan.game.sdk.osapi.makeRequest.SelravanMakeResponse;
import com.selravan.game.sdk.osapi.model.SelravanPayment;
import com.selravan.game.sdk.osapi.model.SelravanPaymentItem;
import com.selravan.game.sdk.osapi.model.SelravanPerson;
import com.selravan.game.sdk.osapi.people.SelravanPeopleRequest;
import com.selravan.game.sdk.webkit.SelravanJavascriptInterface;
import com.x.dim2.PublishChannelSelravan;
import com.x.dim2.WasteLandActivity;
import com.xizegame.zombie.GameContext;
import com.xizegame.zombie.Native;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class PaymentAndApiTest extends AppTestBase {

    private WasteLandActivity enterAs(String userId) {
        // Each user id gets its own display name, e.g. 20008 signs in as player20008.
        server.signIn(userId, "player" + userId);
        ActivityController<SelravanSplashActivity> splash = launch();
        loginInBrowser(splash);
        return enterGame(splash).get();
    }

    private static PublishChannelSelravan channel() {
        // The cast holds only once the game activity has registered this channel as the publisher.
        return (PublishChannelSelravan) GameContext.getGamePublisher();
    }

    private static String paymentId(Intent page) {
        // Reads the paymentId query parameter of the URL extra, e.g. a URL ending in ?paymentId=x
        // gives x.
        return Uri.parse(page.getStringExtra("URL")).getQueryParameter("paymentId");
    }

    private static ShadowWebView web(Activity page) {
        // The WebView's shadow exposes the loaded URL, the extra headers and the JavaScript
        // interfaces registered on it.
        return shadowOf((WebView) page.findViewById(com.selravan.game.R.id.web_view));
    }

    private static void close(Activity page, String json) throws InterruptedException {
        // The bridge is looked up under the name the page's JavaScript uses, selravan.
        SelravanJavascriptInterface bridge = (SelravanJavascriptInterface) web(page).getJavascriptInterface("selravan");
        // WebView calls bridge methods off the main thread, so this does too; joining the thread
        // and then waiting on the looper lets the work it posts finish the activity.
        Thread js = new Thread(() -> bridge.call("close", json));
        js.start();
        js.join();
        waitFor("the page to close", page::isFinishing);
    }

    @Test
    public void platformLoginHandsTheProfileToNativeAndRetriesAfterANetworkFailure() {
        enterAs("20007");
        Native.platformUid = null;
        // Clears pooled connections before the server drops the next request, so the login starts
        // on a new connection and meets the drop.
        SelravanApi.getOkHttpClient().build().connectionPool().evictAll();
        server.dropNextRequest();
        long start = System.currentTimeMillis();
        channel().doPlatformLogin();
        waitFor("the platform login", () -> "20007".equals(Native.platformUid) && channel().hasLoggedIn());
        // At least three seconds must pass, showing the channel waited before retrying after the
        // failure.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        // Native receives the OAuth token and secret the SDK holds after the login.
        assertEquals(SelravanSdk.getOAuthConsumer().getToken(), Native.platformToken);
        assertEquals(SelravanSdk.getOAuthConsumer().getTokenSecret(), Native.platformSecret);
    }

    @Test
    public void payOpensTheTransactionPageAndOkFinishesThePayment() throws Exception {
        WasteLandActivity game = enterAs("20008");
        // The channel looks up the item image by product id in Native.productIcons.
        Native.productIcons.put("gems", "https://img.example/gems.png");
        channel().setPaymentCallbackUrl("https://game.example/paid");
        channel().pay("20008", "gems", "Gems", "order-8", 4.99f);

        Intent intent = waitForStartedActivity(game, "the payment page");
        assertEquals(SelravanPaymentActivity.class.getName(), intent.getComponent().getClassName());
        String id = paymentId(intent);
        JsonObject stored = server.getPayment(id);
        assertEquals(intent.getStringExtra("URL"), stored.get("transactionUrl").getAsString());
        assertEquals("https://game.example/paid", stored.get("callbackUrl").getAsString());
        assertEquals("20008", stored.get("userId").getAsString());
        JsonObject item = stored.getAsJsonObject("paymentItem");
        assertEquals("gems", item.get("itemId").getAsString());
        assertEquals("Gems", item.get("itemName").getAsString());
        // The price reaches the server as a whole number with the fraction dropped: 4.99 gives 4,
        // not 5.
        assertEquals(4, item.get("unitPrice").getAsInt());
        assertEquals("https://img.example/gems.png", item.get("imageUrl").getAsString());

        Activity page = Robolectric.buildActivity(SelravanPaymentActivity.class, intent).setup().get();
        // Before loading, the page sets the session cookie on the portal domain.
        assertEquals("NUTAKUID=" + SelravanUserInfo.getSessionId(),
                CookieManager.getInstance().getCookie("https://sbox-www.gameportal.example"));
        assertEquals(intent.getStringExtra("URL"), web(page).getLastLoadedUrl());
        // Only the prefix of this header is fixed by the test: SDK name, version and Android.
        assertTrue(web(page).getLastAdditionalHttpHeaders().get("NATIVE-APP-TYPE").startsWith("com.selravan.game 3.5.0 Android "));

        // An ok response_code with a string payment_id matching the created payment is what marks
        // it finished in Native.
        close(page, "{\"response_code\":\"ok\",\"payment_id\":\"" + id + "\"}");
        waitFor("the finished payment", () -> Native.finishedPayments.contains(id));
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void rejectedPaymentIsOnlyLoggedAndAnEmptyNameIsSentAsPack() {
        WasteLandActivity game = enterAs("20018");
        int toasts = ShadowToast.shownToastCount();
        // The server rejects this order with code 400; the channel only logs it, starting no page
        // and showing no toast.
        channel().pay("20018", "trinket", "Trinket", "order-0", 0.5f);
        // The channel logs under its full class name as the tag.
        waitFor("the rejection in the log", () -> ShadowLog.getLogsForTag(PublishChannelSelravan.class.getName()).stream()
                .anyMatch(l -> l.msg.startsWith("Payment fails, code=400")));
        assertNull(shadowOf(game).getNextStartedActivity());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // An empty item name reaches the server as Pack.
        channel().pay("20018", "box", "", "order-1", 2f);
        String id = paymentId(waitForStartedActivity(game, "the payment page"));
        assertEquals("Pack", server.getPayment(id).getAsJsonObject("paymentItem").get("itemName").getAsString());
    }

    @Test
    public void closeWithoutOkOrWithANumericIdFinishesNoPayment() throws Exception {
        // Only the game activity is set up, with no login, because the payment pages below are
        // built directly.
        Robolectric.buildActivity(WasteLandActivity.class).setup();
        List<String> events = new CopyOnWriteArrayList<>();
        // Each event is recorded as text so every case can compare the exact list it produced.
        SelravanEventPayment.addEventListener(new SelravanEventPayment.PaymentEventListener() {
            public void onCreatePayment() { }
            public void onCompletePayment(Map<String, Object> args) { events.add("complete " + args); }
            public void onCancelPayment(Map<String, Object> args) { events.add("cancel " + args); }
            public void onErrorPayment(Exception error) { events.add("error " + error.getMessage()); }
            public void onDestroyPayment() { }
        });
        int finished = Native.finishedPayments.size();
        // Each case holds the close JSON, the one expected event or null for none, and the
        // expected latest toast or null for no new toast. A JSON number id arrives as a double, so
        // 12345 shows up as 12345.0 and is reported as not a string. A close without response_code
        // gives no event at all.
        String[][] cases = {
                {"{\"response_code\":\"cancel\",\"payment_id\":\"p1\"}", "cancel {__RESULT=p1}", null},
                {"{\"response_code\":\"ng\",\"payment_id\":\"p2\"}", "error payment failed: {__RESULT=p2}",
                        "Payment error: payment failed: {__RESULT=p2}"},
                {"{\"payment_id\":\"p3\"}", null, null},
                {"{\"response_code\":\"ok\",\"payment_id\":12345}", "complete {__RESULT=12345.0}",
                        "onCompletePayment: paymentId variable inside args map is NOT a string object"}};
        for (String[] c : cases) {
            events.clear();
            int toasts = ShadowToast.shownToastCount();
            // A new page per case with a fixed URL; the events carry the payment_id from the close
            // JSON, not from the URL.
            Intent intent = new Intent(app, SelravanPaymentActivity.class)
                    .putExtra("URL", "https://sbox-www.gameportal.example/payment/transaction/?paymentId=x");
            Activity page = Robolectric.buildActivity(SelravanPaymentActivity.class, intent).setup().get();
            close(page, c[0]);
            // c[0] is the failure message, so a mismatch names its case.
            assertEquals(c[0], c[1] == null ? List.of() : List.of(c[1]), events);
            if (c[2] != null) {
                assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals(toasts, ShadowToast.shownToastCount());
            }
            // Only the numeric-id case contains ok and is skipped; each of the others must close
            // with RESULT_CANCELED.
            if (!c[0].contains("ok")) {
                assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
            }
        }
        // A short grace period for late background work before checking that no case added to
        // finishedPayments.
        Thread.sleep(200);
        assertEquals(finished, Native.finishedPayments.size());
    }

    @Test
    public void apiCallsReturnWhatThePlatformHolds() throws Exception {
        server.signIn("20013", "caller");
        server.addUser("30013", "friend");
        // API calls need only the browser login; the game activity is never entered here.
        loginInBrowser(launch());

        // A user added to the server but not signed in can still be fetched by id.
        SelravanPerson friend = SelravanApi.requestPerson("30013").execute().getPerson();
        assertEquals("30013", friend.getId());
        SelravanPerson me = SelravanApi.requestProfileAndActiveSub().execute().getPerson();
        assertEquals("20013", me.getId());

        SelravanPayment payment = new SelravanPayment();
        SelravanPaymentItem item = new SelravanPaymentItem();
        item.setItemName("Crate");
        item.setUnitPrice(3);
        payment.setPaymentItem(item);
        // The id the server assigns on creation is used to fetch the same payment back as user
        // 20013.
        String id = SelravanApi.postPayment(payment).execute().getPayment().getPaymentId();
        SelravanPayment held = SelravanApi.requestPayment("20013", id).execute().getPayment();
        assertEquals(id, held.getPaymentId());

        MockWebServer destination = new MockWebServer();
        // The destination answers 202 with a body, so the checks show the platform relays both the
        // code and the body back.
        destination.enqueue(new MockResponse().setResponseCode(202).setBody("queued"));
        destination.start();
        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("order", "13");
            SelravanMakeResponse made = SelravanApi.postMakeRequest(destination.url("/hook").toString(), data).execute();
            assertEquals("queued", made.getDestinationResponseBody());
            assertEquals(202, made.getDestinationResponseCode());
            // The data map reaches the destination form-encoded, e.g. order mapped to 13 becomes
            // order=13.
            assertEquals("order=13", destination.takeRequest().getBody().readUtf8());
        } finally {
            destination.shutdown();
        }
    }

    @Test
    public void aListOfPeopleAndAnEmptyMakeRequestBodyStillGiveResponses() throws Exception {
        loginInBrowser(launch());
        // Added to the shared client, so the /@all and /makeRequest paths get canned 200 responses
        // while every other path still goes to the platform server.
        SelravanApi.getOkHttpClient().addInterceptor(chain -> {
            String path = chain.request().url().encodedPath();
            String body = path.endsWith("/@all") ? "{\"entry\":[{\"id\":\"10001\"},{\"id\":\"10002\"}]}"
                    : path.endsWith("/makeRequest") ? "" : null;
            return body == null ? chain.proceed(chain.request()) : new Response.Builder().request(chain.request())
                    .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(body, MediaType.get("application/json"))).build();
        });
        SelravanPeopleRequest everyone = SelravanApi.requestProfile();
        everyone.setSelector("@all");
        // A list body yields its first entry as the person, here 10001.
        assertEquals("10001", everyone.execute().getPerson().getId());

        // An empty 200 body for makeRequest still counts as success, with no destination body.
        SelravanMakeResponse made = SelravanApi.postMakeRequest("https://hooks.example/order", new HashMap<>()).execute();
        assertTrue(made.isSuccess());
        assertNull(made.getDestinationResponseBody());
    }
}

/*
 * Drives MainActivity under Robolectric and talks to its BdrPlay bridge as the page would, posting
 * JSON requests through ShadowWebViewCompat and reading the replies, while PlayStandIn answers for
 * the Play Store. Each test starts from a reset PlayStandIn and a fresh activity. Each test posts
 * a message, idles the main looper so the posted billing answers run, and collects the replies in
 * one shared list. The tests pin the bridge's contract: which origins and pages are answered, the
 * id and order checks, the limits on requests in flight, timeouts, and the error names and fields
 * of each reply.
 */
package com.calrirex.binadepremraporum;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStandIn;
import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BdrPlayCatalogTest {
    /**
     * 32 characters, used as the order id and by default as the profile id, and doubled into the
     * 64-character account id.
     */
    private static final String ORDER_ID = "0123456789abcdef0123456789abcdef";
    private static final String ACCOUNT_ID = ORDER_ID + ORDER_ID;
    /**
     * Catalog entry for the referral-40 offer on the 1-month base plan of the subscription; the
     * tests pair it with the bridge product premium_monthly.
     */
    private static final String REFERRAL = "{\"productId\":\"com.deprem.month\",\"type\":\"subs\","
            + "\"basePlanId\":\"1-month\",\"offerId\":\"referral-40\"}";
    /**
     * Catalog entry for the 1-rapor purchase option of the one-time product; the tests pair it
     * with pdf_report.
     */
    private static final String REPORT = "{\"productId\":\"com.deprem.rapor\",\"type\":\"inapp\","
            + "\"purchaseOptionId\":\"1-rapor\"}";

    private ActivityController<MainActivity> controller;
    /**
     * One list for the whole test, so replies that arrive later, while idleFor advances the clock,
     * still land here for the timeout, navigation and close tests to read.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void start() {
        // PlayStandIn keeps its state in static fields, so it is reset before the activity is
        // built; otherwise a catalog, purchases or connection answer from an earlier test would
        // carry over.
        PlayStandIn.reset();
        // setup runs the activity through create, start and resume, so the bridge exists before
        // any message is sent.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * origin and mainFrame say where the message claims to come from. Idling the main looper runs
     * the billing answers that PlayStandIn's BillingClient posts, and any reply they cause, before
     * the list is returned. An empty list means the message got no reply, either because it is
     * still in flight or because it was dropped.
     */
    private List<String> send(String origin, boolean mainFrame, String message) {
        replies.clear();
        ShadowWebViewCompat.postMessage(controller.get().webView, "BdrPlay", origin, mainFrame,
                message, replies);
        shadowOf(getMainLooper()).idle();
        return replies;
    }

    /**
     * For requests that must be answered at once: exactly one reply is required, and a failed
     * assertion prints every reply received.
     */
    private JSONObject ask(String message) throws Exception {
        List<String> answers = send("https://reports.example", true, message);
        assertEquals(answers.toString(), 1, answers.size());
        return new JSONObject(answers.get(0));
    }

    /**
     * Leaves the closing brace off so callers can append fields or a lone brace;
     * request("status-0001", "status") + "}" gives {"id":"status-0001","action":"status"}.
     */
    private static String request(String id, String action) {
        return "{\"id\":\"" + id + "\",\"action\":\"" + action + "\"";
    }

    /**
     * The order object has exactly six keys: environment, product, orderId, profileId, accountId
     * and catalog. catalog is spliced in as raw JSON, unquoted. The bad-order test adds a seventh
     * key to get INVALID_ORDER.
     */
    private static String order(String id, String action, String product, String catalog,
                                String profileId) {
        return request(id, action) + ",\"order\":{\"environment\":\"test\",\"product\":\"" + product
                + "\",\"orderId\":\"" + ORDER_ID + "\",\"profileId\":\"" + profileId
                + "\",\"accountId\":\"" + ACCOUNT_ID + "\",\"catalog\":" + catalog + "}}";
    }

    /**
     * Uses a profile id equal to ORDER_ID, which the bridge accepts; the bad-order test passes a
     * different one.
     */
    private static String order(String id, String action, String product, String catalog) {
        return order(id, action, product, catalog, ORDER_ID);
    }

    /**
     * Moves the main looper's clock forward and runs each delayed task that falls due, such as a
     * timeout.
     */
    private static void idleFor(long seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startShowsThePageFromTheLauncherActivity() {
        // Checks the manifest: the launch intent for the package resolves to MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.reports");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(MainActivity.PAGE, controller.get().webView.getUrl());
        assertTrue(controller.get().webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void statusReportsTheBridgeAndWhetherPlayIsConnected() throws Exception {
        JSONObject status = ask(request("status-0001", "status") + "}");
        assertEquals(4, status.getInt("bridgeVersion"));
        assertEquals("com.example.reports", status.getString("packageName"));
        // No billing request has been made yet, so the client is not connected. An owned request
        // makes the bridge connect, PlayStandIn answers OK, and the next status reports it ready.
        assertFalse(status.getBoolean("connectionReady"));
        ask(request("owned-0001", "owned") + "}");
        assertTrue(ask(request("status-0002", "status") + "}").getBoolean("connectionReady"));
    }

    @Test
    public void catalogGivesThePriceThatPlayReports() throws Exception {
        JSONObject reply = ask(request("catalog-0001", "catalog") + ",\"product\":\"pdf_report\"}");
        assertEquals("catalog-0001", reply.getString("id"));
        // The price travels as a string of micros, taken from PlayStandIn's catalog entry for the
        // pdf_report product.
        assertEquals("149990000", reply.getJSONArray("products").getJSONObject(0).getString("priceMicros"));
    }

    @Test
    public void quoteGivesTheReferralPrice() throws Exception {
        // The referral offer's first phase gives priceMicros, and the base plan gives the renewal
        // price. 99990000 - 59990000 = 40000000, which is 40.004 percent of 99990000 and rounds to
        // 40.
        JSONObject price = ask(order("quote-0001", "quote", "premium_monthly", REFERRAL))
                .getJSONObject("price");
        assertEquals("59990000", price.getString("priceMicros"));
        assertEquals("99990000", price.getString("renewalPriceMicros"));
        assertEquals(40, price.getInt("discountPercent"));
    }

    @Test
    public void checkoutIsCancelledUnpaidAndReturnsThePurchaseWhenPaid() throws Exception {
        // With no outcome set, PlayStandIn's payment sheet ends cancelled, so the bridge answers
        // USER_CANCELED.
        assertEquals("USER_CANCELED",
                ask(order("checkout-0001", "checkout", "pdf_report", REPORT)).getString("error"));
        // Applies to one flow only: launchBillingFlow clears it once read.
        PlayStandIn.nextFlowEnds(Purchase.PurchaseState.PURCHASED);
        JSONObject bought = ask(order("checkout-0002", "checkout", "premium_monthly", REFERRAL));
        assertEquals("purchased", bought.getString("state"));
        assertEquals("com.deprem.month", bought.getString("productId"));
        // The purchase token is a random UUID string, so only its length is checked.
        assertTrue(bought.getString("purchaseToken").length() >= 16);
        // The account and profile ids set in the order come back in the reply for the new
        // purchase.
        assertEquals(ACCOUNT_ID, bought.getString("accountId"));
        assertEquals(ORDER_ID, bought.getString("profileId"));
    }

    @Test
    public void ownedListsThePurchases() throws Exception {
        assertEquals(0, ask(request("owned-0001", "owned") + "}").getJSONArray("purchases").length());
        // A pending checkout is stored as owned, so the next owned request lists it with state
        // pending.
        PlayStandIn.nextFlowEnds(Purchase.PurchaseState.PENDING);
        ask(order("checkout-0001", "checkout", "pdf_report", REPORT));
        JSONObject owned = ask(request("owned-0002", "owned") + "}").getJSONArray("purchases")
                .getJSONObject(0);
        // The purchase is listed under the bridge's product name, not the Play product id.
        assertEquals("pdf_report", owned.getString("product"));
        assertEquals("pending", owned.getString("state"));
    }

    @Test
    public void unknownActionIsNamed() throws Exception {
        assertEquals("UNKNOWN_ACTION", ask(request("refund-0001", "refund") + "}").getString("error"));
    }

    @Test
    public void navigationDropsRequestsInFlight() {
        // With a null answer, startConnection never calls back, so the owned request stays in
        // flight with no reply.
        PlayStandIn.connectionAnswers(null);
        assertTrue(send("https://reports.example", true, request("owned-0001", "owned") + "}").isEmpty());
        // The system WebView tells the client of each navigation, here to the same allowed page.
        shadowOf(controller.get().webView).getWebViewClient()
                .onPageStarted(controller.get().webView, MainActivity.PAGE, null);
        // Waits well past the 20-second connection timeout seen in
        // aConnectionThatNeverAnswersTimesOut. No TIMEOUT reply comes, because the navigation
        // dropped the request.
        idleFor(60);
        assertTrue(replies.isEmpty());
    }

    @Test
    public void closeDropsRequestsInFlightAndAnswersNoMore() {
        PlayStandIn.connectionAnswers(null);
        send("https://reports.example", true, request("owned-0001", "owned") + "}");
        // Destroying the activity runs onDestroy, which closes the catalog.
        controller.pause().stop().destroy();
        idleFor(60);
        assertTrue(replies.isEmpty());
        // After close, even a status request gets no reply.
        assertTrue(send("https://reports.example", true, request("status-0001", "status") + "}").isEmpty());
    }

    @Test
    public void onlyTheAllowedPagesInTheMainFrameAreAnswered() {
        // Origins: a www host with the default port 443 written out passes. Another port, plain
        // http, or a host that only begins with the allowed name each fail.
        assertTrue(BdrPlayCatalog.allowedOrigin(Uri.parse("https://www.reports.example:443")));
        assertFalse(BdrPlayCatalog.allowedOrigin(Uri.parse("https://reports.example:8443")));
        assertFalse(BdrPlayCatalog.allowedOrigin(Uri.parse("http://reports.example")));
        assertFalse(BdrPlayCatalog.allowedOrigin(Uri.parse("https://reports.example.evil")));
        // Pages: a file directly inside the bdr-app-manager-v1 folder passes. The folder name
        // without its trailing slash, and a subfolder, each fail.
        assertTrue(BdrPlayCatalog.allowedPage("https://reports.example/bdr-app-manager-v1/app.php"));
        assertFalse(BdrPlayCatalog.allowedPage("https://reports.example/bdr-app-manager-v1"));
        assertFalse(BdrPlayCatalog.allowedPage("https://reports.example/bdr-app-manager-v1/x/"));
        String status = request("status-0001", "status") + "}";
        // Through the bridge: a foreign origin, a message from outside the main frame, and an
        // allowed origin on a page outside the folder each get no reply.
        assertTrue(send("https://other.example", true, status).isEmpty());
        assertTrue(send("https://reports.example", false, status).isEmpty());
        controller.get().webView.loadUrl("https://reports.example/other/");
        assertTrue(send("https://reports.example", true, status).isEmpty());
    }

    @Test
    public void badIdsGetNoReplyAndBadOrdersAreRefused() throws Exception {
        // An id too short for the bridge's check gets no reply at all, not even an error.
        assertTrue(send("https://reports.example", true, request("short", "status") + "}").isEmpty());
        // A product name the bridge does not know is refused with INVALID_PRODUCT.
        assertEquals("INVALID_PRODUCT",
                ask(request("catalog-0001", "catalog") + ",\"product\":\"gold\"}").getString("error"));
        // Inserting the extra key gives the order seven keys.
        String sevenKeys = order("quote-0001", "quote", "pdf_report", REPORT)
                .replace("{\"environment\"", "{\"extra\":1,\"environment\"");
        assertEquals("INVALID_ORDER", ask(sevenKeys).getString("error"));
        // The profile id no longer equals ORDER_ID.
        assertEquals("INVALID_ORDER", ask(order("quote-0002", "quote", "pdf_report", REPORT,
                ORDER_ID.replace('0', '1'))).getString("error"));
        // An offerId on a one-time purchase option is refused.
        assertEquals("INVALID_ORDER", ask(order("quote-0003", "quote", "pdf_report",
                REPORT.replace("}", ",\"offerId\":\"referral-40\"}"))).getString("error"));
    }

    @Test
    public void duplicateIdsAndTooManyRequestsAreRefused() throws Exception {
        // Connections are never answered, so each owned request stays in flight; four are accepted
        // and none is answered yet.
        PlayStandIn.connectionAnswers(null);
        for (int i = 1; i <= 4; i++) {
            assertTrue(send("https://reports.example", true, request("owned-000" + i, "owned") + "}").isEmpty());
        }
        // With four in flight, reusing owned-0001 gives DUPLICATE_REQUEST, while a fifth new id
        // gives BUSY.
        assertEquals("DUPLICATE_REQUEST", ask(request("owned-0001", "owned") + "}").getString("error"));
        assertEquals("BUSY", ask(request("owned-0005", "owned") + "}").getString("error"));
        // A checkout is still accepted while the four owned requests wait. A second checkout, sent
        // while the first waits, is refused with BUSY.
        assertTrue(send("https://reports.example", true,
                order("checkout-0001", "checkout", "pdf_report", REPORT)).isEmpty());
        assertEquals("BUSY", ask(order("checkout-0002", "checkout", "pdf_report", REPORT)).getString("error"));
    }

    @Test
    public void aConnectionThatNeverAnswersTimesOut() throws Exception {
        PlayStandIn.connectionAnswers(null);
        send("https://reports.example", true, request("owned-0001", "owned") + "}");
        // Nothing at 19 seconds; at 20 seconds the request fails with TIMEOUT at the connection
        // stage.
        idleFor(19);
        assertTrue(replies.isEmpty());
        idleFor(1);
        JSONObject timeout = new JSONObject(replies.get(0));
        assertEquals("TIMEOUT", timeout.getString("error"));
        assertEquals("connection", timeout.getString("stage"));
    }

    @Test
    public void unavailablePlayIsReported() throws Exception {
        // BILLING_UNAVAILABLE is 3; the bridge passes the code on next to PLAY_UNAVAILABLE.
        PlayStandIn.connectionAnswers(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        JSONObject reply = ask(request("owned-0001", "owned") + "}");
        assertEquals("PLAY_UNAVAILABLE", reply.getString("error"));
        assertEquals(3, reply.getInt("billingResponseCode"));
    }

    @Test
    public void offersThatDoNotFitAreDiagnosed() throws Exception {
        // A base plan at 99990000 TRY and a referral-40 offer at 60990000 for one finite cycle.
        // (99990000 - 60990000) / 99990000 is 39.004 percent, which rounds to 39, not 40, so the
        // bridge reports DISCOUNT_MISMATCH.
        String base = "{\"basePlanId\":\"1-month\",\"phases\":[{\"priceAmountMicros\":99990000,"
                + "\"priceCurrencyCode\":\"TRY\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}],"
                + "\"offers\":[{\"offerId\":\"referral-40\",\"phases\":[{\"priceAmountMicros\":60990000,"
                + "\"priceCurrencyCode\":\"TRY\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":2,"
                + "\"billingCycleCount\":1}]}]}";
        String month = "{\"productId\":\"com.deprem.month\",\"type\":\"subs\",\"basePlans\":[" + base;
        // The catalog now holds only the subscription, so the pdf_report query comes back
        // unfetched, which the bridge reports as ITEM_UNAVAILABLE with unfetchedStatusCode 3.
        PlayStandIn.useProducts("{\"products\":[" + month + "]}]}");
        JSONObject item = ask(request("catalog-0001", "catalog") + ",\"product\":\"pdf_report\"}");
        assertEquals("ITEM_UNAVAILABLE", item.getString("error"));
        assertEquals(3, item.getInt("unfetchedStatusCode"));
        JSONObject discount = ask(order("quote-0001", "quote", "premium_monthly", REFERRAL));
        assertEquals("OFFER_UNAVAILABLE", discount.getString("error"));
        assertEquals("offer", discount.getString("stage"));
        assertEquals("DISCOUNT_MISMATCH", discount.getString("offerReason"));
        // The base plan is added a second time, so two plans share the 1-month id and the bridge
        // reports AMBIGUOUS_BASE.
        PlayStandIn.useProducts("{\"products\":[" + month + "," + base + "]}]}");
        assertEquals("AMBIGUOUS_BASE", ask(request("catalog-0002", "catalog")
                + ",\"product\":\"premium_monthly\"}").getString("offerReason"));
    }
}

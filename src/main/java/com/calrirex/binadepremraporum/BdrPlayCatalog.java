/*
 * Connects a web page shown in a WebView to Google Play Billing. Page scripts post JSON requests
 * through a web message listener, and each valid request becomes a Pending operation keyed by its
 * id. The operation moves through stages (connection, then product or owned, then possibly offer
 * or checkout) and ends in at most one JSON reply. All bookkeeping runs on the main looper:
 * listener and billing callbacks post to the main handler before touching the operation map, the
 * shared BillingClient or the connecting flag. A page generation counter makes work stale after
 * navigation or close. A separate connection generation does the same for old connection
 * callbacks.
 */
package com.calrirex.binadepremraporum;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the BillingClient purchases listener, so checkout results arrive through
 * onPurchasesUpdated, not through the launchBillingFlow return value.
 */
final class BdrPlayCatalog implements PurchasesUpdatedListener {
    static final String MONTHLY = "com.deprem.month";
    static final String REPORT = "com.deprem.rapor";
    /**
     * Bounds the connection stage, which is armed in handle before connect is called.
     */
    private static final long CONNECTION_TIMEOUT_MS = 20_000L;
    /**
     * Bounds the product and owned query stages and replaces the connection timer when run starts.
     */
    private static final long QUERY_TIMEOUT_MS = 25_000L;
    /**
     * Bounds the checkout stage and also caps the whole lifetime of a checkout operation, measured
     * from when its Pending was created.
     */
    private static final long CHECKOUT_TIMEOUT_MS = 300_000L;

    private final Activity activity;
    private final WebView webView;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds in-flight operations by request id, including the checkout one. LinkedHashMap keeps
     * arrival order, so connection callbacks resume waiters in the order they came.
     */
    private final Map<String, Pending> operations = new LinkedHashMap<>();
    private BillingClient client;
    /**
     * True while a startConnection call is outstanding, so later requests wait for that attempt
     * instead of starting another.
     */
    private boolean connecting;
    private boolean closed;
    /**
     * Page generation, raised by navigated. Each Pending and each queued message captures it, and
     * any mismatch turns later work into a no-op.
     */
    private int generation;
    /**
     * Identifies the current startConnection attempt; raising it makes listener callbacks from
     * older attempts return without effect.
     */
    private int connectionGeneration;
    /**
     * The single running checkout, or null. It is volatile because onPurchasesUpdated reads it
     * before posting to the main thread.
     */
    private volatile Pending checkout;

    BdrPlayCatalog(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // Without web message listener support no listener is registered, and respond also refuses
        // to post, so the bridge stays inert.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        // Only main-frame messages from the allowed origins and pages are handled.
        WebViewCompat.addWebMessageListener(webView, "BdrPlay", new HashSet<>(Arrays.asList(
                "https://reports.example", "https://www.reports.example")),
                (view, message, source, mainFrame, reply) -> {
                    if (!mainFrame || !allowedOrigin(source) || !allowedPage(view.getUrl())) return;
                    String data = message.getData();
                    // Oversized or missing payloads are dropped before parsing, and nothing is
                    // replied.
                    if (data == null || data.length() > 8192) return;
                    final JSONObject request;
                    try {
                        request = new JSONObject(data);
                    } catch (Exception ignored) {
                        return;
                    }
                    // The generation is captured when the message arrives and compared on the main
                    // thread. A message that arrives before a navigation is therefore not handled
                    // after it.
                    int epoch = generation;
                    main.post(() -> {
                        // The page URL is checked again because the WebView may have moved to
                        // another page between receipt and this posted run.
                        if (!closed && epoch == generation && allowedPage(view.getUrl())) handle(request, reply);
                    });
                });
    }

    /**
     * Requires https, the default or explicit 443 port, and one of two exact host strings. For
     * example, the same host on port 8443, or any subdomain other than the listed one, is
     * rejected.
     */
    static boolean allowedOrigin(Uri uri) {
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("reports.example".equals(uri.getHost())
                || "www.reports.example".equals(uri.getHost()));
    }

    /**
     * Only the path is compared, so query strings and fragments do not matter. It must match one
     * of two exact values, so the directory without its trailing slash is rejected.
     */
    static boolean allowedPage(String raw) {
        if (raw == null) return false;
        Uri uri = Uri.parse(raw);
        String path = uri.getPath();
        return allowedOrigin(uri) && path != null && (
                path.equals("/bdr-app-manager-v1/") || path.equals("/bdr-app-manager-v1/app.php"));
    }

    /**
     * Validates a parsed request and either replies at once (status, errors, busy) or registers a
     * Pending and starts the connection. It runs on the main thread, as posted by the listener.
     */
    private void handle(JSONObject request, JavaScriptReplyProxy reply) {
        String id = request.optString("id", "");
        // A missing or malformed id gets no reply at all, since the reply could not be tagged with
        // a valid id.
        if (!id.matches("[a-zA-Z0-9_-]{8,80}")) return;
        String action = request.optString("action", "");
        // Status creates no operation and reports whether the shared client is currently ready.
        if ("status".equals(action)) {
            respond(reply, id, generation, object("ok", true, "bridgeVersion",
                    4,
                    "packageName", "com.example.reports",
                    "checkoutEnabled", true,
                    "quoteEnabled", true,
                    "connectionReady", client != null && client.isReady()));
            return;
        }
        if (!"catalog".equals(action) && !"checkout".equals(action)
                && !"quote".equals(action) && !"owned".equals(action)) {
            respond(reply, id, generation,
                    error("UNKNOWN_ACTION", "Google Play işlemi tanınmıyor."));
            return;
        }
        if (closed) return;
        // Ids are unique only among in-flight operations; an id can be reused once its operation
        // has finished.
        if (operations.containsKey(id)) {
            respond(reply, id, generation,
                    error("DUPLICATE_REQUEST", "Google Play istek kimliği zaten kullanılıyor."));
            return;
        }
        // The running checkout is excluded from this count, so up to four non-checkout operations
        // plus one checkout can run together. With one checkout and four queries in flight, size
        // is 5, nonCheckoutActive is 4, and a new catalog request gets BUSY.
        int nonCheckoutActive = operations.size() - (checkout == null ? 0 : 1);
        if ("checkout".equals(action) && checkout != null
                || !"checkout".equals(action) && nonCheckoutActive >= 4) {
            respond(reply, id, generation, object("ok", false, "error", "BUSY",
                    "stage", "busy",
                    "message", "Bir Google Play işlemi sürüyor. Kısa süre sonra yeniden deneyin."));
            return;
        }
        // The epoch is captured now, so a navigation before this operation finishes discards its
        // reply.
        Pending pending = new Pending(reply, id, action, generation);
        if ("catalog".equals(action)) {
            pending.alias = request.optString("product", "");
            // Maps the page's product alias to the store product id; any other alias is rejected
            // before registration.
            pending.productId = "pdf_report".equals(pending.alias) ? REPORT
                    : "premium_monthly".equals(pending.alias) ? MONTHLY : null;
            if (pending.productId == null) {
                respond(reply, id, generation,
                        error("INVALID_PRODUCT", "Google Play ürünü tanınmıyor."));
                return;
            }
        }
        // Quote and checkout share the same order validation; quote stops after pricing and never
        // opens the payment screen.
        if (("checkout".equals(action) || "quote".equals(action)) && !readCheckout(request, pending)) {
            respond(reply, id, pending.epoch,
                    error("INVALID_ORDER", "Güvenli sipariş bilgisi geçersiz."));
            return;
        }
        // The operation is registered before connect, so a connection already in progress finds it
        // in the map when its callback fires.
        operations.put(id, pending);
        if ("checkout".equals(action)) checkout = pending;
        // The connection timer is armed first, so a connection that never reports back still ends
        // the operation.
        armTimeout(pending, "connection", CONNECTION_TIMEOUT_MS);
        connect(pending);
    }

    /**
     * A Pending is live only while the bridge is open, the page generation is unchanged, and the
     * map still holds this exact object under its id. Late callbacks for finished or superseded
     * operations therefore do nothing.
     */
    private boolean active(Pending pending) {
        return !closed && pending.epoch == generation && operations.get(pending.id) == pending;
    }

    /**
     * Replaces any previous timer and sets the stage. Query and purchase callbacks check the
     * stage, so moving to a new stage also makes callbacks for the old stage irrelevant.
     */
    private void armTimeout(Pending pending, String stage, long delayMs) {
        if (pending.timeout != null) main.removeCallbacks(pending.timeout);
        pending.stage = stage;
        // Checkout delays are clipped to the remaining overall deadline. For example, with a
        // deadline at uptime 1,300,000 and the product stage armed at 1,290,000, the delay is
        // min(25,000, 10,000) = 10,000. Past the deadline the delay is 0 and the timer fires at
        // once.
        long delay = "checkout".equals(pending.action)
                ? Math.max(0L, Math.min(delayMs,
                pending.checkoutDeadline - SystemClock.uptimeMillis())) : delayMs;
        pending.timeout = () -> {
            if (!active(pending)) return;
            // The message is chosen from the stage this timer was armed with; checkout and any
            // other stage get the last, payment-result message.
            String message = "connection".equals(stage)
                    ? "Google Play bağlantısı zamanında kurulamadı. Yeniden deneyin."
                    : "product".equals(stage)
                    ? "Google Play ürün fiyatı zamanında alınamadı. Yeniden deneyin."
                    : "owned".equals(stage)
                    ? "Google Play satın alma kayıtları zamanında alınamadı. Yeniden deneyin."
                    : "Google Play ödeme sonucu zamanında alınamadı. Satın almalarınızı yenileyin.";
            finish(pending, failure(pending, "TIMEOUT", message, null, null));
        };
        main.postDelayed(pending.timeout, delay);
    }

    /**
     * Builds an error reply that carries the current stage, plus the billing response code and
     * unfetched-product status when they are given.
     */
    private JSONObject failure(Pending pending, String code, String message,
                               BillingResult result, Integer productStatus) {
        JSONObject response = object("ok", false, "error", code,
                "message", message, "stage", pending.stage);
        try {
            if (result != null) response.put("billingResponseCode", result.getResponseCode());
            if (productStatus != null) response.put("unfetchedStatusCode", productStatus);
        } catch (Exception ignored) {
        }
        return response;
    }

    /**
     * Accepts only an order object with exactly six keys: environment, product, orderId,
     * accountId, profileId and catalog. A missing one reads as empty or null and fails below, so
     * an extra key cannot take its place.
     */
    private boolean readCheckout(JSONObject request, Pending pending) {
        JSONObject order = request.optJSONObject("order");
        if (order == null || order.length() != 6) return false;
        String environment = order.optString("environment", "");
        // The environment is validated but not stored or used further.
        if (!"production".equals(environment) && !"test".equals(environment)) return false;
        String product = order.optString("product", "");
        String orderId = order.optString("orderId", "");
        String accountId = order.optString("accountId", "");
        String profileId = order.optString("profileId", "");
        JSONObject catalog = order.optJSONObject("catalog");
        if (!orderId.matches("[a-f0-9]{32}") || !profileId.equals(orderId)
                || !accountId.matches("[a-f0-9]{64}") || catalog == null) return false;
        String productId = catalog.optString("productId", "");
        String offerId = catalog.optString("offerId", "");
        // A monthly order needs the subs type, the 1-month base plan and either no offer or the
        // referral-40 offer. A report order needs the inapp type, the 1-rapor option and no offer.
        // Other keys inside catalog are not checked.
        boolean monthly = "premium_monthly".equals(product) && MONTHLY.equals(productId)
                && "subs".equals(catalog.optString("type"))
                && "1-month".equals(catalog.optString("basePlanId"))
                && (offerId.isEmpty() || "referral-40".equals(offerId));
        boolean report = "pdf_report".equals(product) && REPORT.equals(productId)
                && "inapp".equals(catalog.optString("type"))
                && "1-rapor".equals(catalog.optString("purchaseOptionId"))
                && offerId.isEmpty();
        if (!monthly && !report) return false;
        pending.alias = product;
        pending.productId = productId;
        pending.accountId = accountId;
        pending.profileId = profileId;
        // An empty offer id is stored as null, which select treats as a request for the plain base
        // plan.
        pending.offerId = offerId.isEmpty() ? null : offerId;
        return true;
    }

    /**
     * Creates the client lazily and runs the operation at once if the client is ready. If a
     * connection attempt is already running, it returns and lets that attempt's callback pick this
     * operation up from the map.
     */
    private void connect(Pending pending) {
        try {
            if (!active(pending)) return;
            if (client == null) {
                client = BillingClient.newBuilder(activity).setListener(this)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts().build())
                        .enableAutoServiceReconnection().build();
            }
            if (client.isReady()) {
                run(pending);
                return;
            }
            if (connecting) return;
            connecting = true;
            // Tags this attempt so its callbacks can tell whether they are still current.
            int epoch = ++connectionGeneration;
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    main.post(() -> {
                        if (closed || epoch != connectionGeneration) return;
                        connecting = false;
                        // A copy is iterated because run and finish change the map during the
                        // loop.
                        for (Pending waiting : new ArrayList<>(operations.values())) {
                            if (!active(waiting)) continue;
                            // Only operations still waiting for a connection are resumed; those
                            // already querying are left alone.
                            if (!"connection".equals(waiting.stage)) continue;
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                run(waiting);
                            } else {
                                finish(waiting, failure(waiting, "PLAY_UNAVAILABLE",
                                        "Google Play bağlantısı kurulamadı.", result, null));
                            }
                        }
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    main.post(() -> {
                        if (closed || epoch != connectionGeneration) return;
                        connecting = false;
                        BillingResult result = BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                                .build();
                        for (Pending waiting : new ArrayList<>(operations.values())) {
                            // A disconnect fails every operation except one already in the
                            // checkout stage. That one keeps waiting for onPurchasesUpdated or its
                            // own timer, and finish skips entries that are no longer active.
                            if ("checkout".equals(waiting.stage)) continue;
                            finish(waiting, failure(waiting, "PLAY_DISCONNECTED",
                                    "Google Play bağlantısı kesildi. Yeniden deneyin.", result, null));
                        }
                    });
                }
            });
        } catch (Exception ignored) {
            // Clearing the flag lets the next request try to connect again; only the operation
            // that triggered this attempt is failed here.
            connecting = false;
            finish(pending, failure(pending, "PLAY_CONNECTION_FAILED", "Google Play bağlantısı başlatılamadı.", null, null));
        }
    }

    /**
     * Arms the query timer, replacing the connection one, and sets the stage that the query
     * callbacks require, then dispatches by action.
     */
    private void run(Pending pending) {
        if (!active(pending)) return;
        armTimeout(pending, "owned".equals(pending.action) ? "owned" : "product",
                QUERY_TIMEOUT_MS);
        try {
            if ("owned".equals(pending.action)) {
                queryOwned(pending);
                return;
            }
            if ("catalog".equals(pending.action)) {
                queryCatalog(pending);
                return;
            }
            // Both quote and checkout go through the product query and offer selection.
            queryCheckoutProduct(pending);
        } catch (Exception ignored) {
            finish(pending, failure(pending, "PLAY_QUERY_FAILED",
                    "Google Play sorgusu başlatılamadı.", null, null));
        }
    }

    private void queryCatalog(Pending pending) {
        // The catalog reply wraps the one selected price description in a products array.
        queryOne(pending, selected -> finish(pending,
                object("ok", true, "products", new JSONArray().put(selected.json),
                        "checkoutEnabled", true)));
    }

    private void queryCheckoutProduct(Pending pending) {
        queryOne(pending, selected -> {
            // Checked again because this callback runs later, after a posted query result.
            if (!active(pending)) return;
            if ("quote".equals(pending.action)) {
                // The quote echoes profileId, which readCheckout required to equal orderId.
                finish(pending, object("ok", true, "orderId", pending.profileId,
                        "price", selected.json));
                return;
            }
            BillingFlowParams.ProductDetailsParams.Builder params =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(selected.details);
            // The offer token is set only when the selected offer supplied one.
            if (selected.offerToken != null) params.setOfferToken(selected.offerToken);
            BillingFlowParams flow = BillingFlowParams.newBuilder()
                    .setObfuscatedAccountId(pending.accountId)
                    .setObfuscatedProfileId(pending.profileId)
                    .setProductDetailsParamsList(Collections.singletonList(params.build()))
                    .build();
            // The checkout stage is armed before launch, so onPurchasesUpdated accepts a result
            // even if it arrives immediately; the deadline clip still applies.
            armTimeout(pending, "checkout", CHECKOUT_TIMEOUT_MS);
            BillingResult result = client.launchBillingFlow(activity, flow);
            // An OK launch leaves the operation waiting for onPurchasesUpdated or its timer; any
            // other code fails it immediately.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                finish(pending, failure(pending, "PLAY_LAUNCH_FAILED",
                        "Google Play ödeme ekranı açılamadı.", result, null));
            }
        });
    }

    /**
     * Tries the strict selection first. Only on a miss does it run the diagnosis, which always
     * returns a rejection and exists to explain which rule failed.
     */
    private SelectionOutcome selectWithDiagnosis(ProductDetails details, String offerId) {
        Selected exact = select(details, offerId);
        if (exact != null) return new SelectionOutcome(exact, null, "");
        try {
            return diagnoseSelection(details, offerId);
        } catch (Exception ignored) {
            return rejected(OfferReason.DIAGNOSTIC_UNAVAILABLE, "Güvenli tanı özeti alınamadı.");
        }
    }

    private static SelectionOutcome rejected(OfferReason reason, String detail) {
        return new SelectionOutcome(null, reason, detail);
    }

    /**
     * Re-walks the monthly selection rules in a fixed order and returns the first failing reason
     * with a short phase summary. A non-monthly product yields PURCHASE_OPTION_NOT_RETURNED.
     */
    private SelectionOutcome diagnoseSelection(ProductDetails details, String offerId) {
        if (!MONTHLY.equals(details.getProductId())) {
            return rejected(OfferReason.PURCHASE_OPTION_NOT_RETURNED,
                    "Beklenen satın alma seçeneği dönmedi.");
        }
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null) {
            return rejected(OfferReason.BASE_NOT_RETURNED, "Abonelik teklif listesi dönmedi.");
        }
        ProductDetails.PricingPhase standard = null;
        List<ProductDetails.PricingPhase> firstBaseShape = null;
        int matches = 0;
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            // Base offers are the 1-month plan with no offer id. A one-phase offer passing the
            // standard check is counted; the first other base offer is kept to explain a miss.
            if (!"1-month".equals(offer.getBasePlanId()) || offer.getOfferId() != null) continue;
            List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
            if (phases.size() == 1
                    && BdrReferralPricing.standardMonthly(pricingPhase(phases.get(0)))) {
                matches++;
                standard = phases.get(0);
            } else if (firstBaseShape == null) {
                firstBaseShape = phases;
            }
        }
        // More than one standard base offer is refused, just as select returns null when it meets
        // a second one.
        if (matches > 1) {
            return rejected(OfferReason.AMBIGUOUS_BASE, "Uygun taban sayısı=" + safeCount(matches));
        }
        if (standard == null) {
            if (firstBaseShape == null) {
                return rejected(OfferReason.BASE_NOT_RETURNED, "Beklenen aylık taban dönmedi.");
            }
            if (firstBaseShape.size() != 1) {
                return rejected(OfferReason.BASE_PHASE_COUNT,
                        "Taban faz sayısı=" + safeCount(firstBaseShape.size()));
            }
            ProductDetails.PricingPhase base = firstBaseShape.get(0);
            // Reports the first failing check in this order: price, currency, period, and
            // otherwise recurrence. A zero price therefore yields BASE_PRICE even if the currency
            // is also bad.
            OfferReason reason = base.getPriceAmountMicros() <= 0L
                    ? OfferReason.BASE_PRICE
                    : !validCurrency(base.getPriceCurrencyCode()) ? OfferReason.BASE_CURRENCY
                    : !"P1M".equals(base.getBillingPeriod()) ? OfferReason.BASE_PERIOD
                    : OfferReason.BASE_RECURRENCE;
            return rejected(reason, "B=" + phaseDiagnostic(base));
        }
        ProductDetails.SubscriptionOfferDetails selected = null;
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (!"1-month".equals(offer.getBasePlanId())) continue;
            String returned = offer.getOfferId();
            // A null requested offer id matches an offer whose own id is null, i.e. the base
            // offer.
            if (offerId == null ? returned == null : offerId.equals(returned)) {
                selected = offer;
                break;
            }
        }
        if (selected == null) {
            return rejected(OfferReason.OFFER_NOT_RETURNED,
                    "Beklenen teklif dönmedi; B=" + phaseDiagnostic(standard));
        }
        List<ProductDetails.PricingPhase> phases = selected.getPricingPhases().getPricingPhaseList();
        // The requested offer must have exactly two phases: introductory and renewal.
        if (phases.size() != 2) {
            return rejected(OfferReason.PHASE_COUNT,
                    "Faz sayısı=" + safeCount(phases.size())
                            + "; B=" + phaseDiagnostic(standard));
        }
        ProductDetails.PricingPhase intro = phases.get(0);
        ProductDetails.PricingPhase renewal = phases.get(1);
        String diagnostic = "B=" + phaseDiagnostic(standard)
                + "; I=" + phaseDiagnostic(intro)
                + "; R=" + phaseDiagnostic(renewal);
        // All three phases must share the standard base currency.
        if (!standard.getPriceCurrencyCode().equals(renewal.getPriceCurrencyCode())
                || !standard.getPriceCurrencyCode().equals(intro.getPriceCurrencyCode())) {
            return rejected(OfferReason.CURRENCY_MISMATCH, diagnostic);
        }
        // The renewal phase must pass the standard monthly check and have exactly the base price
        // in micros.
        if (!BdrReferralPricing.standardMonthly(pricingPhase(renewal))
                || standard.getPriceAmountMicros() != renewal.getPriceAmountMicros()) {
            return rejected(OfferReason.RENEWAL_MISMATCH, diagnostic);
        }
        if (!"P1M".equals(intro.getBillingPeriod())) {
            return rejected(OfferReason.INTRO_PERIOD, diagnostic);
        }
        if (intro.getPriceAmountMicros() <= 0L) {
            return rejected(OfferReason.INTRO_PRICE, diagnostic);
        }
        // The introductory phase must be finite with one billing cycle, or non-recurring with zero
        // cycles.
        boolean validRecurrence = intro.getRecurrenceMode()
                == ProductDetails.RecurrenceMode.FINITE_RECURRING
                && intro.getBillingCycleCount() == 1
                || intro.getRecurrenceMode()
                == ProductDetails.RecurrenceMode.NON_RECURRING
                && intro.getBillingCycleCount() == 0;
        if (!validRecurrence) return rejected(OfferReason.INTRO_RECURRENCE, diagnostic);
        if (!BdrReferralPricing.referral40(
                pricingPhase(intro), pricingPhase(renewal), pricingPhase(standard))) {
            return rejected(OfferReason.DISCOUNT_MISMATCH, diagnostic);
        }
        // Reached when every diagnostic check passes but select still refused the offer, so only a
        // generic reason is given.
        return rejected(OfferReason.SELECTION_REJECTED,
                "Teklif güvenli seçim koşullarını karşılamadı.");
    }

    /**
     * Requires exactly three uppercase ASCII letters.
     */
    private static boolean validCurrency(String value) {
        return value != null && value.matches("[A-Z]{3}");
    }

    /**
     * Values outside 0..999 are shown as "?" to keep diagnostics short.
     */
    private static String safeCount(int value) {
        return value >= 0 && value <= 999 ? String.valueOf(value) : "?";
    }

    /**
     * Formats micros, currency, period, recurrence mode and cycle count, for example "4990000µ
     * EUR/P1M/r1/c0". An invalid currency, or a period not shaped like P, one to three digits and
     * a unit letter, prints as "?".
     */
    private static String phaseDiagnostic(ProductDetails.PricingPhase phase) {
        if (phase == null) return "?";
        String currency = phase.getPriceCurrencyCode();
        String period = phase.getBillingPeriod();
        return phase.getPriceAmountMicros() + "\u00b5 "
                + (validCurrency(currency) ? currency : "?") + "/"
                + (period != null && period.matches("P[0-9]{1,3}[DWMY]") ? period : "?")
                + "/r" + safeCount(phase.getRecurrenceMode())
                + "/c" + safeCount(phase.getBillingCycleCount());
    }

    /**
     * Receives the chosen offer on the main thread from queryOne.
     */
    private interface SelectedCallback {
        void done(Selected selected);
    }

    /**
     * Either selected is set with a null reason, or selected is null with a reason and a detail.
     */
    private static final class SelectionOutcome {
        final Selected selected;
        final OfferReason reason;
        final String detail;

        SelectionOutcome(Selected selected, OfferReason reason, String detail) {
            this.selected = selected;
            this.reason = reason;
            this.detail = detail;
        }

        String message() {
            String value = "Uygulama teklif seçimi: " + reason.name() + ". " + detail;
            // Caps the message at 360 characters by truncation.
            return value.length() <= 360 ? value : value.substring(0, 360);
        }
    }

    /**
     * Rejection reasons; the name is sent to the page as offerReason.
     */
    private enum OfferReason {
        BASE_NOT_RETURNED,
        BASE_PHASE_COUNT,
        BASE_PRICE,
        BASE_CURRENCY,
        BASE_PERIOD,
        BASE_RECURRENCE,
        AMBIGUOUS_BASE,
        OFFER_NOT_RETURNED,
        PHASE_COUNT,
        INTRO_PERIOD,
        INTRO_PRICE,
        INTRO_RECURRENCE,
        CURRENCY_MISMATCH,
        RENEWAL_MISMATCH,
        DISCOUNT_MISMATCH,
        PURCHASE_OPTION_NOT_RETURNED,
        SELECTION_REJECTED,
        DIAGNOSTIC_UNAVAILABLE
    }

    /**
     * Pairs the ProductDetails and offer token needed to launch the flow with the JSON price
     * description sent to the page.
     */
    private static final class Selected {
        final ProductDetails details;
        final String offerToken;
        final JSONObject json;

        Selected(ProductDetails details, String offerToken, JSONObject json) {
            this.details = details;
            this.offerToken = offerToken;
            this.json = json;
        }
    }

    /**
     * Queries a single product. The type follows the alias, so the report is queried as inapp and
     * the monthly product as subs.
     */
    private void queryOne(Pending pending, SelectedCallback callback) {
        String productId = pending.productId;
        String type = "premium_monthly".equals(pending.alias)
                ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId).setProductType(type).build()))
                .build();
        client.queryProductDetailsAsync(params, (result, query) -> main.post(() -> {
            // Results are discarded if the operation ended or left the product stage, for example
            // after its timer fired.
            if (!active(pending) || !"product".equals(pending.stage)) return;
            try {
                Integer unavailableStatus = null;
                // Records the unfetched status for this exact product and type so a failure reply
                // can include it.
                if (query != null && query.getUnfetchedProductList() != null) {
                    for (UnfetchedProduct unfetched : query.getUnfetchedProductList()) {
                        if (productId.equals(unfetched.getProductId())
                                && type.equals(unfetched.getProductType())) {
                            unavailableStatus = unfetched.getStatusCode();
                            break;
                        }
                    }
                }
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    finish(pending, failure(pending, "PLAY_QUERY_FAILED",
                            "Google Play ürün sorgusu başarısız oldu.", result,
                            unavailableStatus));
                    return;
                }
                SelectionOutcome finalDiagnosis = null;
                boolean catalogHasProduct = false;
                if (query != null && query.getProductDetailsList() != null) {
                    // The first matching ProductDetails that yields a selection wins; otherwise
                    // the first diagnosis is kept for the reply.
                    for (ProductDetails details : query.getProductDetailsList()) {
                        if (!productId.equals(details.getProductId())
                                || !type.equals(details.getProductType())) continue;
                        catalogHasProduct = true;
                        SelectionOutcome outcome = selectWithDiagnosis(details, pending.offerId);
                        if (outcome.selected != null) {
                            callback.done(outcome.selected);
                            return;
                        }
                        if (finalDiagnosis == null) finalDiagnosis = outcome;
                    }
                }
                // Moves the stage to offer so the failure says the product was returned but no
                // acceptable offer was found.
                if (catalogHasProduct) pending.stage = "offer";
                JSONObject failureResponse = failure(pending,
                        catalogHasProduct ? "OFFER_UNAVAILABLE" : "ITEM_UNAVAILABLE",
                        catalogHasProduct && finalDiagnosis != null
                                ? finalDiagnosis.message()
                                : "Google Play ürünü bu hesap veya bölgede kullanılamıyor.",
                        result, unavailableStatus);
                if (finalDiagnosis != null) {
                    failureResponse.put("offerReason", finalDiagnosis.reason.name());
                }
                finish(pending, failureResponse);
            } catch (Exception ignored) {
                finish(pending, failure(pending, "PLAY_RESPONSE_INVALID",
                        "Google Play ürün yanıtı işlenemedi.", result, null));
            }
        }));
    }

    /**
     * Returns the acceptable offer for the product, or null when none qualifies, when the product
     * is unknown, or when the standard base is ambiguous.
     */
    private Selected select(ProductDetails details, String offerId) {
        if (MONTHLY.equals(details.getProductId())) {
            List<ProductDetails.SubscriptionOfferDetails> offers =
                    details.getSubscriptionOfferDetails();
            if (offers == null) return null;
            ProductDetails.PricingPhase standard = null;
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                List<ProductDetails.PricingPhase> phases =
                        offer.getPricingPhases().getPricingPhaseList();
                if ("1-month".equals(offer.getBasePlanId()) && offer.getOfferId() == null
                        && phases.size() == 1
                        && BdrReferralPricing.standardMonthly(pricingPhase(phases.get(0)))) {
                    // A second qualifying base offer makes the result ambiguous, so nothing is
                    // selected.
                    if (standard != null) return null;
                    standard = phases.get(0);
                }
            }
            if (standard == null) return null;
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                if (!"1-month".equals(offer.getBasePlanId())) continue;
                String returnedOfferId = offer.getOfferId();
                // With a null request only offers with a null id are considered; otherwise only
                // the offer with exactly the requested id.
                if (offerId == null ? returnedOfferId != null : !offerId.equals(returnedOfferId)) {
                    continue;
                }
                List<ProductDetails.PricingPhase> phases =
                        offer.getPricingPhases().getPricingPhaseList();
                // A base request needs one standard phase. A referral request needs the
                // referral-40 id, two phases, and the referral check against the base phase found
                // above.
                boolean matches = offerId == null
                        ? phases.size() == 1
                        && BdrReferralPricing.standardMonthly(pricingPhase(phases.get(0)))
                        : "referral-40".equals(offerId)
                        && phases.size() == 2
                        && BdrReferralPricing.referral40(
                        pricingPhase(phases.get(0)), pricingPhase(phases.get(1)),
                        pricingPhase(standard));
                if (matches) {
                    // The first phase is shown as the price and the last as the renewal; for a
                    // one-phase base offer both are the same phase.
                    ProductDetails.PricingPhase first = phases.get(0);
                    ProductDetails.PricingPhase renewal = phases.get(phases.size() - 1);
                    JSONObject json = object(
                            "product", "premium_monthly",
                            "productId", MONTHLY,
                            "basePlanId", "1-month",
                            "formattedPrice", first.getFormattedPrice(),
                            "currency", first.getPriceCurrencyCode(),
                            "priceMicros", String.valueOf(first.getPriceAmountMicros()),
                            "period", "P1M",
                            "autoRenew", true,
                            "discountPercent", offerId == null ? 0 : 40,
                            "introductoryCycles", offerId == null ? 0 : 1,
                            "renewalFormattedPrice", renewal.getFormattedPrice(),
                            "renewalPriceMicros", String.valueOf(renewal.getPriceAmountMicros()),
                            "renewalPeriod", "P1M");
                    if (offerId != null) {
                        try {
                            json.put("offerId", offerId);
                        } catch (Exception ignored) {
                        }
                    }
                    return new Selected(details, offer.getOfferToken(), json);
                }
            }
            return null;
        }
        if (!REPORT.equals(details.getProductId())) return null;
        List<ProductDetails.OneTimePurchaseOfferDetails> offers =
                details.getOneTimePurchaseOfferDetailsList();
        if (offers == null) return null;
        for (ProductDetails.OneTimePurchaseOfferDetails offer : offers) {
            // The first 1-rapor option without an offer id, rental or preorder details is
            // selected.
            if (!"1-rapor".equals(offer.getPurchaseOptionId())) continue;
            if (offer.getOfferId() != null || offer.getRentalDetails() != null
                    || offer.getPreorderDetails() != null) continue;
            JSONObject json = object("product", "pdf_report",
                    "productId", REPORT,
                    "purchaseOptionId", "1-rapor",
                    "formattedPrice", offer.getFormattedPrice(),
                    "currency", offer.getPriceCurrencyCode(),
                    "priceMicros", String.valueOf(offer.getPriceAmountMicros()),
                    "autoRenew", false,
                    "discountPercent", 0);
            return new Selected(details, offer.getOfferToken(), json);
        }
        return null;
    }

    /**
     * Copies the five pricing fields into the BdrReferralPricing phase type used by its checks.
     */
    private static BdrReferralPricing.Phase pricingPhase(
            ProductDetails.PricingPhase phase) {
        return new BdrReferralPricing.Phase(phase.getPriceAmountMicros(),
                phase.getPriceCurrencyCode(), phase.getBillingPeriod(),
                phase.getRecurrenceMode(), phase.getBillingCycleCount());
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The checkout is read on the calling thread, and the posted code acts only if that same
        // operation is still live and in the checkout stage.
        Pending pending = checkout;
        main.post(() -> {
            if (pending == null || !active(pending) || !"checkout".equals(pending.stage)) return;
            int code = result.getResponseCode();
            // A cancel reply has no stage here; finish adds it.
            if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                finish(pending, error("USER_CANCELED", "Satın alma iptal edildi."));
                return;
            }
            if (code != BillingClient.BillingResponseCode.OK || purchases == null) {
                finish(pending, failure(pending, "PLAY_PURCHASE_FAILED",
                        "Google Play satın alma sonucu alınamadı.", result, null));
                return;
            }
            // Only a purchase that matches the product and both identifiers finishes the checkout.
            // If none matches, no reply is sent and the operation waits for its timer.
            for (Purchase purchase : purchases) {
                if (matches(purchase, pending)) {
                    finish(pending, purchaseJson(purchase, pending.alias));
                    return;
                }
            }
        });
    }

    private boolean matches(Purchase purchase, Pending pending) {
        if (!purchase.getProducts().contains(pending.productId)) return false;
        AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
        return identifiers != null && pending.accountId.equals(identifiers.getObfuscatedAccountId())
                && pending.profileId.equals(identifiers.getObfuscatedProfileId());
    }

    /**
     * Builds a purchase reply, or an INVALID_RECEIPT error if the token is under 16 or over 4096
     * characters or contains control characters or spaces.
     */
    private JSONObject purchaseJson(Purchase purchase, String alias) {
        String token = purchase.getPurchaseToken();
        if (token == null || token.length() < 16 || token.length() > 4096
                || token.matches(".*[\\x00-\\x20\\x7f].*")) {
            return error("INVALID_RECEIPT", "Google Play satın alma kaydı geçersiz.");
        }
        AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
        // States other than purchased and pending are reported as unknown.
        String state = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? "purchased"
                : purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ? "pending" : "unknown";
        String productId = "premium_monthly".equals(alias) ? MONTHLY : REPORT;
        // Under the Android org.json rule that putting null removes the key, missing identifiers
        // leave those keys absent.
        return object("ok", true, "product", alias, "productId", productId,
                "purchaseToken", token, "state", state,
                "accountId", identifiers == null ? null : identifiers.getObfuscatedAccountId(),
                "profileId", identifiers == null ? null : identifiers.getObfuscatedProfileId());
    }

    /**
     * Starts both purchase queries at once; their posted callbacks share output and answeredTypes
     * on the main thread.
     */
    private void queryOwned(Pending pending) {
        JSONArray output = new JSONArray();
        Set<String> answeredTypes = new HashSet<>();
        queryOwnedType(pending, BillingClient.ProductType.SUBS, output, answeredTypes);
        if (!active(pending)) return;
        queryOwnedType(pending, BillingClient.ProductType.INAPP, output, answeredTypes);
    }

    private void queryOwnedType(Pending pending, String type, JSONArray output, Set<String> answeredTypes) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(type).build();
        client.queryPurchasesAsync(params, (result, purchases) -> main.post(() -> {
            // `answeredTypes.add` ensures each type's result is handled once. The reply is sent
            // only after both types have arrived.
            if (!active(pending) || !"owned".equals(pending.stage) || !answeredTypes.add(type)) return;
            try {
                if (result == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || purchases == null) {
                    finish(pending, failure(pending, "PLAY_OWNED_FAILED",
                            "Google Play satın alma kayıtları alınamadı.", result, null));
                    return;
                }
                for (Purchase purchase : purchases) {
                    // The list is capped at eight entries across both types, and subscriptions are
                    // listed first.
                    if (output.length() >= 8) break;
                    // Monthly is checked before report, and purchases of any other product are
                    // skipped.
                    String alias = purchase.getProducts().contains(MONTHLY) ? "premium_monthly"
                            : purchase.getProducts().contains(REPORT) ? "pdf_report" : null;
                    if (alias != null) output.put(purchaseJson(purchase, alias));
                }
                // The reply is sent once both types have answered; a failure from either type ends
                // the whole operation.
                if (answeredTypes.size() == 2) finish(pending, object("ok", true, "purchases", output));
            } catch (Exception ignored) {
                finish(pending, failure(pending, "PLAY_OWNED_RESPONSE_INVALID",
                        "Google Play satın alma yanıtı işlenemedi.", result, null));
            }
        }));
    }

    /**
     * The single exit for an operation. The active check makes a second finish a no-op, such as a
     * timer firing after a reply was already sent.
     */
    private void finish(Pending pending, JSONObject response) {
        if (!active(pending)) return;
        operations.remove(pending.id);
        if (checkout == pending) checkout = null;
        if (pending.timeout != null) main.removeCallbacks(pending.timeout);
        // Failure replies built without a stage get the current one added.
        if (!response.optBoolean("ok", false) && !response.has("stage")) {
            try {
                response.put("stage", pending.stage);
            } catch (Exception ignored) {
            }
        }
        respond(pending.reply, pending.id, pending.epoch, response);
        // Drops the client if a connection attempt is still outstanding and nothing is waiting for
        // it.
        retireIdleConnection();
    }

    /**
     * Acts only when a connection attempt is outstanding and no operations remain. It abandons the
     * attempt by raising connectionGeneration and ends the client, so the next request builds a
     * new one. An idle client that is ready is kept.
     */
    private void retireIdleConnection() {
        if (!connecting || !operations.isEmpty()) return;
        connecting = false;
        connectionGeneration++;
        BillingClient old = client;
        client = null;
        if (old != null) {
            try {
                old.endConnection();
            } catch (Exception ignored) {
            }
        }
    }

    private void respond(JavaScriptReplyProxy reply, String id, int epoch, JSONObject response) {
        // Replies are dropped after close, for a stale generation, off the allowed pages, or
        // without listener support.
        if (closed || epoch != generation || !allowedPage(webView.getUrl())
                || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        try {
            response.put("id", id);
            reply.postMessage(response.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Treats the arguments as key/value pairs. An odd count throws on the missing value, which is
     * caught, so the pairs before it are kept.
     */
    static JSONObject object(Object... values) {
        JSONObject output = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                output.put((String) values[index], values[index + 1]);
            }
        } catch (Exception ignored) {
        }
        return output;
    }

    static JSONObject error(String code, String message) {
        return object("ok", false, "error", code, "message", message);
    }

    /**
     * Raises the generation so queued messages and callbacks become stale, cancels the timers, and
     * drops every operation without replying.
     */
    void navigated() {
        generation++;
        for (Pending pending : operations.values()) {
            if (pending.timeout != null) main.removeCallbacks(pending.timeout);
        }
        operations.clear();
        checkout = null;
        retireIdleConnection();
    }

    void resumed() {
    }

    /**
     * Sets closed before clearing state, invalidates connection callbacks, removes all posted work
     * on the main handler, and ends any client.
     */
    void close() {
        closed = true;
        navigated();
        connectionGeneration++;
        main.removeCallbacksAndMessages(null);
        if (client != null) {
            try {
                client.endConnection();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Mutable state of one request; it is changed only on the main thread.
     */
    private static final class Pending {
        final JavaScriptReplyProxy reply;
        final String id;
        final String action;
        final int epoch;
        final long checkoutDeadline;
        /**
         * Every operation starts waiting for a connection; armTimeout and queryOne change the
         * stage.
         */
        String stage = "connection";
        String alias;
        String productId;
        String accountId;
        String profileId;
        String offerId;
        Runnable timeout;

        Pending(JavaScriptReplyProxy reply, String id, String action, int epoch) {
            this.reply = reply;
            this.id = id;
            this.action = action;
            this.epoch = epoch;
            // The deadline is set for every action but is used only for checkout, in armTimeout.
            checkoutDeadline = SystemClock.uptimeMillis() + CHECKOUT_TIMEOUT_MS;
        }
    }
}

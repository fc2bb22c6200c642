/*
 * Coordinates billing work for one payment backend: it chains subsystem initialization onto the
 * authentication future, polls invoice status through a retry scheduler until a final state
 * appears, and turns that invoice into a billing flow result. Purchase consumption runs only when
 * the stored connection state is authenticated; its result is delivered to the listener on the
 * main thread. Helpers for order creation build the custom parameters, locale values, browser type
 * and desktop header, then complete the order future with an OrderInfo or a BillingResult. The
 * connection state is read through getBillingConnectionStateInternal and replaced through
 * setBillingConnectionState, and most asynchronous steps run on the threadPool executor.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.util.Pair;
import androidx.annotation.NonNull;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.store.entity.request.payment.BrowserType;
import com.privonor.android.store.entity.request.payment.CustomParameters;
import com.privonor.android.store.entity.request.payment.DesktopSettings;
import com.privonor.android.store.entity.request.payment.TrackingId;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Billing client for this backend. Asynchronous results use Either, with a BillingResult or Error
 * on the left and the successful value on the right.
 */
final class BillingClientImplPrivonor extends IBillingClientImpl {
    /**
     * Its executor runs the auth-future mapping, and the pool itself is handed to the purchase
     * manager during consumption.
     */
    @NonNull
    private final ThreadPool threadPool;

    /**
     * Only a right value (an AuthPayload) goes on to initSubsystemsForNewAuthToken. A left
     * authentication failure passes through unchanged, so anyone waiting on the auth future still
     * sees the original error.
     */
    private Either initializeIfAuthenticationSucceeded(
            Config.Integration.Privonor.Authentication authenticationConfig,
            Consumer watchConsumer,
            BillingConnectionStatePrivonor.IAuthenticated prevState,
            Either eAuthPayload
    ) {
        return eAuthPayload
                .flatMapRight((Function<AuthPayload, Either>) authPayload -> initSubsystemsForNewAuthToken(authenticationConfig, watchConsumer, prevState, authPayload));
    }

    private CompletableFuture chainInitializationOntoAuthFuture(
            Config.Integration.Privonor.Authentication authenticationConfig,
            Consumer watchConsumer,
            BillingConnectionStatePrivonor.IAuthenticated prevState
    ) {
        // Swaps the state's auth future for one that first authenticates and then initializes. The
        // new state is stored before the future is returned, so code that reads the connection
        // state afterwards waits on the combined future and not the bare authentication one.
        BillingConnectionStatePrivonor.IAuthenticated authenticated = prevState.withAuthFutureI(FutureUtils.map(
                prevState.getAuthFuture(),
                eAuthPayload -> initializeIfAuthenticationSucceeded(authenticationConfig, watchConsumer, prevState, eAuthPayload),
                threadPool.getExecutorService()
        ));
        setBillingConnectionState(authenticated);
        return authenticated.getAuthFuture();
    }

    /**
     * Pass-through step for a future chain: hands the watch to the consumer for timing output and
     * returns the result untouched.
     */
    private static Either reportAuthenticationTime(
            Consumer watchConsumer,
            StartStopWatch watch,
            Either result
    ) {
        watchConsumer.accept(watch);
        return result;
    }

    /**
     * Used once the retry scheduler gives up without a final status. It logs the token and the
     * expected id ("n/a" when null) and returns an error BillingResult with code 1.
     */
    private static BillingResult _lambda$checkInvoiceStatusAsync$224(AccessToken accessToken, Long expectedInvoiceId) {
        Logger.warn("Were unable to get a final invoice status after multiple attempts, the order was either unexpectedly canceled or got stuck in processing (access_token=%s expected_invoice_id=%s)",
            accessToken.getToken(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));

        return Error.of("Payment flow has been cancelled (token=%s)", accessToken.getToken())
            .toBillingResult(1);
    }

    /**
     * A failed status request becomes a terminate action, which makes the scheduler stop polling
     * at once instead of trying again.
     */
    private static Either _lambda$checkInvoiceStatusAsync$225(AccessToken accessToken, Long expectedInvoiceId, Error failure) {
        return Either.left(AsyncRetryScheduler.Action.forTerminate(
            Error.of("Failed to fetch invoice status (access_token=%s expected_invoice_id=%s): '%s'",
                accessToken.getToken(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"), failure)
        ));
    }

    /**
     * An invoice counts as final when it is CANCELED or its status reports itself as finished.
     */
    private static boolean _lambda$checkInvoiceStatusAsync$226(Server.OrderStatusInfo.Invoice it) {
        return it.getStatus() == InvoicesDataResponse.Status.CANCELED || it.getStatus().isFinishedStatus();
    }

    // Remembers the latest status and how many times in a row it has been seen.
    private static Optional<Server.OrderStatusInfo.Invoice> _lambda$checkInvoiceStatusAsync$227(
            List<Server.OrderStatusInfo.Invoice> invoices,
            AtomicReference<Pair<InvoicesDataResponse.Status, Integer>> lastKnownInvoiceStatusRef,
            AccessToken accessToken
    ) {
        // The last invoice in the list is taken as the freshest status, so the list must hold at
        // least one element here.
        InvoicesDataResponse.Status freshStatus = invoices.get(invoices.size() - 1).getStatus();
        Pair<InvoicesDataResponse.Status, Integer> lastKnownInvoice = lastKnownInvoiceStatusRef.get();
        Logger.debug("Received invoice status: %s (token=%s)", freshStatus, accessToken.getToken());

        // Example: PROCESSING seen first is stored as (PROCESSING, 0), and PROCESSING again
        // becomes (PROCESSING, 1). Any different status resets the count to 0. The method always
        // returns empty, so the caller keeps waiting.
        if (lastKnownInvoice != null && lastKnownInvoice.first == freshStatus) {
            lastKnownInvoiceStatusRef.set(Pair.create(freshStatus, lastKnownInvoice.second + 1));
        } else {
            lastKnownInvoiceStatusRef.set(Pair.create(freshStatus, 0));
        }
        return Optional.empty();
    }

    /**
     * Returns the first final invoice in list order. Only when none is final does the supplier run
     * to record the latest status, which always gives empty.
     */
    private static Optional _lambda$checkInvoiceStatusAsync$228(
            AtomicReference<Pair<InvoicesDataResponse.Status, Integer>> lastKnownInvoiceStatusRef,
            AccessToken accessToken,
            List<Server.OrderStatusInfo.Invoice> invoices
    ) {
        return OptionalUtils.or(
            invoices.stream().filter(invoice -> _lambda$checkInvoiceStatusAsync$226(invoice)).findFirst(),
            () -> _lambda$checkInvoiceStatusAsync$227(invoices, lastKnownInvoiceStatusRef, accessToken)
        );
    }

    private static boolean _lambda$checkInvoiceStatusAsync$229(Long expectedInvoiceId, Server.OrderStatusInfo.Invoice invoice) {
        return invoice.getInvoiceId() == expectedInvoiceId.longValue();
    }

    /**
     * Gives the status name used in the "last_known_status" log field.
     */
    private static String _lambda$checkInvoiceStatusAsync$230(Pair pair) {
        return ((InvoicesDataResponse.Status) pair.first).toString();
    }

    private static Either _lambda$checkInvoiceStatusAsync$231(
            AtomicReference<Pair<InvoicesDataResponse.Status, Integer>> lastKnownInvoiceStatusRef,
            AccessToken accessToken,
            Long expectedInvoiceId,
            Server.OrderStatusInfo fresh
    ) {
        Collection<Server.OrderStatusInfo.Invoice> invoices;
        // An order with no invoices is replaced by a single CANCELED placeholder invoice, which
        // the final-status check then accepts as final.
        if (fresh.getInvoices().isEmpty()) {
            invoices = Collections.singletonList(new Server.OrderStatusInfo.Invoice(InvoicesDataResponse.Status.CANCELED, -1L, null));
        } else {
            invoices = fresh.getInvoices();
        }
        // With an expected id, only invoices whose id matches are considered. Example: ids 10 and
        // 11 with expected 11 leave just invoice 11. Without an expected id, every invoice is a
        // candidate.
        List<Server.OrderStatusInfo.Invoice> candidates = expectedInvoiceId != null
            ? invoices.stream().filter(invoice -> _lambda$checkInvoiceStatusAsync$229(expectedInvoiceId, invoice)).collect(Collectors.toList())
            : (List<Server.OrderStatusInfo.Invoice>) invoices;
        // Uses the status-tracking reference shared across attempts, so a repeated status raises
        // the stored count instead of starting over.
        Optional finalInvoice = _lambda$checkInvoiceStatusAsync$228(lastKnownInvoiceStatusRef, accessToken, candidates);
        if (!finalInvoice.isPresent()) {
            Logger.debug(
                "Waiting on a definitive invoice status, will attempt to query the status again (token=%s last_known_status=%s)",
                accessToken.getToken(),
                Optional.ofNullable((Pair) lastKnownInvoiceStatusRef.get()).map(pair -> _lambda$checkInvoiceStatusAsync$230(pair)).orElse("n/a")
            );
        }
        // A found invoice becomes a right value and ends polling with success. Empty becomes a
        // left try-again action, which asks the scheduler for another attempt.
        return Either.ofOptional(finalInvoice, AsyncRetryScheduler.Action::forTryAgain);
    }

    private static CompletableFuture _lambda$checkInvoiceStatusAsync$232(
            AccessToken accessToken,
            Long expectedInvoiceId,
            boolean migrationAllowed,
            ThreadPool pool,
            AtomicReference<Pair<InvoicesDataResponse.Status, Integer>> lastKnownInvoiceStatusRef
    ) {
        Logger.debug("Trying to acquire invoice status (access_token=%s expected_invoice_id=%s)",
            accessToken.getToken(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
        return FutureUtils.fold(
            Server.getOrderStatusAsync(accessToken, migrationAllowed, pool.getExecutorService()),
            failure -> _lambda$checkInvoiceStatusAsync$225(accessToken, expectedInvoiceId, failure),
            fresh -> _lambda$checkInvoiceStatusAsync$231(lastKnownInvoiceStatusRef, accessToken, expectedInvoiceId, fresh),
            pool.getExecutorService()
        );
    }

    /**
     * Logging pass-through. When no completed order id exists, the log shows -1.
     */
    private static Server.OrderStatusInfo.Invoice _lambda$checkInvoiceStatusAsync$233(
            Long expectedInvoiceId,
            Server.OrderStatusInfo.Invoice invoice
    ) {
        Logger.debug("Received an invoice status: '%s' (completed_order_id=%d invoice_id=%d expected_invoice_id=%s)",
            invoice.getStatus(), invoice.getCompletedOrderId().orElse(-1L),
            invoice.getInvoiceId(), Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
        return invoice;
    }

    private static Either _lambda$checkInvoiceStatusAsync$234(
            Long expectedInvoiceId,
            Either eInvoice
    ) {
        // Turns a scheduler failure into its BillingResult and logs each successful invoice before
        // passing it on unchanged.
        return eInvoice
                .mapLeft((Function<AsyncRetryScheduler.Failure, BillingResult>) AsyncRetryScheduler.Failure::toBillingResult)
                .mapRight((Function<Server.OrderStatusInfo.Invoice, Server.OrderStatusInfo.Invoice>) invoice -> _lambda$checkInvoiceStatusAsync$233(expectedInvoiceId, invoice));
    }

    private static Either _lambda$checkOrderStatusAsync$235(
            OrderInfo orderInfo,
            Server.OrderStatusInfo.Invoice invoice
    ) {
        // The level check avoids evaluating the log arguments when debug output is off.
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug("Received an order status from the server: '%s' (order_id=%d completed_order_id=%d sku=%s invoice_id=%d)",
                invoice.getStatus(), orderInfo.orderId, invoice.getCompletedOrderId().orElse(-1L), orderInfo.skuNe, invoice.getInvoiceId());
        }

        // DONE leads to createBillingFlowResult with the invoice id. CANCELED gives a "canceled"
        // error, and any other status gives a "failed" error that includes the status. Both errors
        // use code 1.
        return invoice.getStatus() == InvoicesDataResponse.Status.DONE
                ? createBillingFlowResult(orderInfo, invoice.getInvoiceId())
                : invoice.getStatus() == InvoicesDataResponse.Status.CANCELED
                    ? Either.left(
                        Error.of("Payment flow has been canceled (order_id=%d sku=%s)", orderInfo.orderId, orderInfo.skuNe)
                            .toBillingResult(1)
                    )
                    : Either.left(
                        Error.of("Payment flow has failed (order_id=%d sku=%s status=%s)", orderInfo.orderId, orderInfo.skuNe, invoice.getStatus())
                            .toBillingResult(1)
                    );
    }

    /**
     * Debug-logs a failure and returns it unchanged.
     */
    private static BillingResult _lambda$checkOrderStatusAsync$236(BillingResult result) {
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug(result.toString());
        }
        return result;
    }

    private static Either _lambda$checkOrderStatusAsync$237(
            OrderInfo orderInfo,
            Either eInvoiceBiEither
    ) {
        return eInvoiceBiEither
            .flatMapRight((Function<Server.OrderStatusInfo.Invoice, Either>) invoice -> _lambda$checkOrderStatusAsync$235(orderInfo, invoice))
            .mapLeft((Function<BillingResult, BillingResult>) result -> _lambda$checkOrderStatusAsync$236(result));
    }

    private static void logConsumeAuthenticatedTime(String str) {
        Logger.verbose(str);
    }

    private static void stopConsumeAuthenticatedWatch(StartStopWatch watch) {
        // Stops the watch under the "[Consume] Authenticated" label and writes the timing line at
        // verbose level.
        watch.stop("[Consume] Authenticated", str -> logConsumeAuthenticatedTime(str));
    }

    /**
     * A purchase-token parse error ends consumption at once as an already-completed left future.
     */
    private static CompletableFuture failConsumeOnTokenParseError(Error parseFailure) {
        return FutureUtils.completedAsLeft(parseFailure.toBillingResult());
    }

    private static void logConsumePurchaseManagerTime(String str) {
        Logger.verbose(str);
    }

    private static void stopConsumePurchaseManagerWatch(StartStopWatch watch) {
        // Stops the watch under the purchase-manager label. It is passed to the purchase manager
        // only when total timing is active.
        watch.stop("[Consume] Purchase manager consumption", str -> logConsumePurchaseManagerTime(str));
    }

    private CompletableFuture consumeDecodedPurchaseToken(
            IBillingConnectionStatePrivonor state,
            AuthPayload payload,
            ConsumeParams consumeParams,
            StartStopWatch totalWatch,
            DecodedPurchaseTokenPrivonor t
    ) {
        Logger.debug("[Consume] Decoded a purchase token: (%s)", t);
        // The cast holds because the only caller checks instanceof IAuthenticated under the same
        // lock. The retry policy comes from the common config: the consume-specific override if
        // one is set, otherwise the default profile.
        return ((BillingConnectionStatePrivonor.IAuthenticated) state).getPurchaseManager().consume(
            payload.authenticatorWithToken.authToken,
            consumeParams,
            t,
            AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                    getConfig().getCommon().getRetryPolicies(),
                    RetryPolicies::getConsumePurchasesRetryProfileOverride,
                    RetryProfile::getDefault
            ),
            threadPool,
            totalWatch != null ? (watch -> stopConsumePurchaseManagerWatch(watch)) : null
        );
    }

    /**
     * Already-completed failure for when the token string decodes to no purchase token.
     */
    private static CompletableFuture failConsumeWithoutPurchaseToken() {
        return FutureUtils.completedAsLeft(
            Error.of("A valid purchase token is required for consumption").toBillingResult()
        );
    }

    private CompletableFuture consumeIfPurchaseTokenPresent(
            IBillingConnectionStatePrivonor state,
            AuthPayload payload,
            ConsumeParams consumeParams,
            StartStopWatch totalWatch,
            Optional<DecodedPurchaseTokenPrivonor> ot
    ) {
        // A present token leads to consumption and an absent one to the error above, so each call
        // gives exactly one future.
        return OptionalUtils.fold(
            ot,
            t -> consumeDecodedPurchaseToken(state, payload, consumeParams, totalWatch, t),
            () -> failConsumeWithoutPurchaseToken()
        );
    }

    private static void logConsumeWrongState(BillingResult result) {
        Logger.errorD(result.toString());
    }

    private CompletableFuture consumeWhenAuthenticated(
            ConsumeParams consumeParams,
            StartStopWatch totalWatch,
            AuthPayload payload
    ) {
        synchronized (this) {
            final IBillingConnectionStatePrivonor state = getBillingConnectionStateInternal();
            if (state instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                // Parsing has three outcomes: an Error (completed left future), an empty Optional
                // (missing-token error), or a decoded token that is passed on for consumption.
                return DecodedPurchaseTokenPrivonor.parse(consumeParams.getPurchaseToken()).fold(
                        parseFailure -> failConsumeOnTokenParseError(parseFailure),
                        ot -> consumeIfPurchaseTokenPresent(state, payload, consumeParams, totalWatch, ot)
                );
            }
            // Wrong-state result. It is logged only while the state is not closed, but it is
            // returned either way.
            BillingResult result = BillingResult.forWrongState("Consume", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), state);
            state.ifNotClosed(() -> logConsumeWrongState(result));
            return FutureUtils.completedAsLeft(result);
        }
    }

    private static void logConsumeTotalTime(String str) {
        Logger.verbose(str);
    }

    /**
     * On failure the listener gets the BillingResult and a null token.
     */
    private static void notifyConsumeFailure(ConsumeResponseListener listener, BillingResult billingResult) {
        listener.onConsumeResponse(billingResult, null);
    }

    private static void notifyConsumeSuccess(ConsumeResponseListener listener, ConsumeParams consumeParams, DecodedPurchaseToken t) {
        // On success the listener receives the caller's original token string from consumeParams,
        // not the decoded token.
        listener.onConsumeResponse(BillingResultHelper.OK, consumeParams.getPurchaseToken());
    }

    private static void deliverConsumeResult(
            Either eToken,
            ConsumeResponseListener consumeListener,
            ConsumeParams consumeParams
    ) {
        // Calls exactly one listener path, depending on which side of the Either is set.
        eToken.voidFold(
            (Consumer<BillingResult>) billingResult -> notifyConsumeFailure(consumeListener, billingResult),
            (Consumer<DecodedPurchaseToken>) t -> notifyConsumeSuccess(consumeListener, consumeParams, t)
        );
    }

    private void deliverConsumeResultIfNotClosed(
            Either eToken,
            ConsumeResponseListener consumeListener,
            ConsumeParams consumeParams
    ) {
        // The closed check runs at delivery time on the main thread. A client closed while
        // consumption was still running therefore does not call the listener.
        getBillingConnectionStateInternal().ifNotClosed(() -> deliverConsumeResult(eToken, consumeListener, consumeParams));
    }

    private void onConsumeCompleted(
            StartStopWatch totalWatch,
            ConsumeResponseListener consumeListener,
            ConsumeParams consumeParams,
            Either eToken
    ) {
        if (totalWatch != null) {
            totalWatch.stop("[Consume] Total", str -> logConsumeTotalTime(str));
        }
        // The watch stops on the completing thread, while the listener is always called later
        // through the main-thread scheduler.
        scheduleOnMainThread(() -> deliverConsumeResultIfNotClosed(eToken, consumeListener, consumeParams));
    }

    private static String orderDefaultRedirectUrl(Context c) {
        return "app://xpayment." + c.getPackageName();
    }

    private static Optional orderFallbackDeviceLocale(ConfigWithoutIntegration.Common common) {
        // Gives the device locale only when the common config enables fallback, otherwise empty.
        return OptionalUtils.of(common.isFallbackToDeviceLocale(), LocaleInfo::getDefault);
    }

    private static Optional orderCurrencyCodeFromLocale(LocaleInfo localeInfo) {
        // Empty when the locale info carries no currency code.
        return localeInfo.getCurrencyCode().map(NonEmptyString::getString);
    }

    private static String orderLanguageFromLocale(LocaleInfo localeInfo) {
        // The language code comes from java.util.Locale and is an empty string when the locale has
        // none.
        return localeInfo.getLocale().getLanguage();
    }

    private static String orderCountryFromLocale(LocaleInfo localeInfo) {
        // The country code is likewise an empty string when the locale names no country.
        return localeInfo.getLocale().getCountry();
    }

    private static TrackingId parseTrackingIdOrNull(NonEmptyString id) {
        // Any exception from parsing is logged together with the raw id and its message, and
        // turned into null instead of being thrown.
        try {
            return TrackingId.parse(id.getString());
        } catch (Exception e) {
            Logger.error(Error.of("Invalid tracking ID (id=%s):\n  %s", id, e.getMessage()));
            return null;
        }
    }

    /**
     * Each add helper stores one string-valued custom parameter under its fixed key.
     */
    private static void addCustomUserIdParam(CustomParameters.Builder builder, NonEmptyString id) {
        builder.addParam("custom_user_id", new CustomParameters.Value.String(id.getString()));
    }

    private static void addCustomPayloadParam(CustomParameters.Builder builder, NonEmptyString payload) {
        builder.addParam("custom_payload", new CustomParameters.Value.String(payload.getString()));
    }

    private static void addCustomOaidParam(CustomParameters.Builder builder, NonEmptyString oaid) {
        builder.addParam("custom_oaid", new CustomParameters.Value.String(oaid.getString()));
    }

    private static void addCustomOpidParam(CustomParameters.Builder builder, NonEmptyString opid) {
        builder.addParam("custom_opid", new CustomParameters.Value.String(opid.getString()));
    }

    private static void addCustomEtidParam(CustomParameters.Builder builder, NonEmptyString etid) {
        builder.addParam("custom_etid", new CustomParameters.Value.String(etid.getString()));
    }

    private static void addCustomTidParam(CustomParameters.Builder builder, TrackingId tid) {
        builder.addParam("custom_tid", new CustomParameters.Value.String(tid.getValue()));
    }

    private static CustomParameters buildOrderCustomParameters(
            Optional<NonEmptyString> userId,
            Optional<NonEmptyString> payload,
            Optional<NonEmptyString> oaid,
            Optional<NonEmptyString> opid,
            Optional<NonEmptyString> etid,
            Optional<TrackingId> tid
    ) {
        // Only present values are added, in the fixed order user id, payload, oaid, opid, etid,
        // tid. If all are absent, the builder builds with no parameters.
        CustomParameters.Builder builder = new CustomParameters.Builder();
        userId.ifPresent(id -> addCustomUserIdParam(builder, id));
        payload.ifPresent(p -> addCustomPayloadParam(builder, p));
        oaid.ifPresent(id -> addCustomOaidParam(builder, id));
        opid.ifPresent(id -> addCustomOpidParam(builder, id));
        etid.ifPresent(id -> addCustomEtidParam(builder, id));
        tid.ifPresent(id -> addCustomTidParam(builder, id));
        return builder.build();
    }

    private static Boolean orderCloseButtonVisibleByDefault(ConfigWithoutIntegration.Payments payments) {
        // The close button is shown unless an activity is configured and it uses custom tabs. A
        // null activity therefore gives true.
        return !Optional.ofNullable(payments.getActivity())
            .filter(ConfigWithoutIntegration.Payments.Activity::isCustomTabs)
            .isPresent();
    }

    /**
     * Builds new header and settings objects and does not change the given header.
     */
    private static DesktopSettings desktopSettingsWithShowLogo(com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader uiDesktopProjectSettingHeader, Boolean showLogo) {
        // Copies the header field by field, replacing only the second field with showLogo.
        return new DesktopSettings(
            new com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader(
                uiDesktopProjectSettingHeader.isVisible(),
                showLogo,
                uiDesktopProjectSettingHeader.getVisibleName(),
                uiDesktopProjectSettingHeader.getVisiblePurchase(),
                uiDesktopProjectSettingHeader.getType(),
                uiDesktopProjectSettingHeader.getCloseButton(),
                uiDesktopProjectSettingHeader.getCloseButtonIcon()
            )
        );
    }

    /**
     * Each of the four helpers below returns one fixed BrowserType. The trusted-web-activity one
     * takes its config object but returns the same constant whatever it holds.
     */
    private static BrowserType externalBrowserForOrder() {
        return BrowserType.EXTERNAL;
    }

    private static BrowserType webViewForOrder() {
        return BrowserType.WEB_VIEW;
    }

    private static BrowserType customTabsForOrder() {
        return BrowserType.CUSTOM_TABS;
    }

    private static BrowserType trustedWebActivityForOrder(ConfigWithoutIntegration.Payments.Activity.TrustedWebActivity trustedWebActivity) {
        return BrowserType.TRUSTED_WEB_ACTIVITY;
    }

    private static String externalTransactionIdHint() {
        // Both class names are taken from the class objects at runtime and fill the two %s slots.
        return StringUtils.format(
            "This might be related to the fact that the item you're trying to purchase has the " +
            "`Use transaction's external ID` setting enabled in the Publisher Account, " +
            "but you're not specifying the ID via `%s.%s`, " +
            "see https://developers.privonor.com/doc/pay-station/references/faq/#faq_payments_q_new_transaction_external_id " +
            "for more information",
            BillingFlowParams.class.getSimpleName(),
            BillingFlowParams.ProductDetailsParams.class.getSimpleName()
        );
    }

    private static Optional<String> externalTransactionIdHintFor(String msg) {
        // Only messages containing this bracketed code get the hint. Any other message gives
        // empty.
        return OptionalUtils.of(msg.contains("[0401-2000]"), () -> externalTransactionIdHint());
    }

    private static String parenthesizeOrderErrorHint(String it) {
        return " (" + it + ")";
    }

    private static void onCreateOrderFailed(ProductDetails productDetails, CompletableFuture<Either<BillingResult, OrderInfo>> future, Error failure) {
        // The hint goes only into the log line, wrapped in parentheses. The BillingResult returned
        // through the future carries just the sku and the failure.
        Optional<String> externalIdHint = Optional.of(failure.message)
            .flatMap(msg -> externalTransactionIdHintFor(msg));
        Logger.error("Failed to create an order on Privonor (sku=%s): %s%s", productDetails.getProductId(), failure,
                externalIdHint.map(it -> parenthesizeOrderErrorHint(it)).orElse(""));
        FutureUtils.completeAsLeft(future,
            Error.of("Failed to create order for an item (sku=%s): %s", productDetails.getProductId(), failure)
                .toBillingResult()
        );
    }

    private static void completeCreatedOrder(CompletableFuture<Either<BillingResult, OrderInfo>> future, CreateOrderResponse response, BillingFlowParams billingFlowParams, ConfigWithoutIntegration.Payments.Activity activity, NonEmptyString skuNe) {
        // Completes the future with an OrderInfo that combines the server's order id and access
        // token, the checked sku, and the caller's payload, transaction and account fields from
        // BillingFlowParams.
        FutureUtils.completeAsRight(future, new OrderInfo(
            response.getOrderId(),
            new AccessToken(response.getToken()),
            skuNe,
            billingFlowParams.developerPayload,
            billingFlowParams.externalTransactionId,
            billingFlowParams.obfuscatedAccountId,
            billingFlowParams.obfuscatedProfileId,
            activity
        ));
    }

    private static void failCreateOrderWithoutSku(CompletableFuture<Either<BillingResult, OrderInfo>> future) {
        // Code 4 is used for a product whose id does not yield a NonEmptyString.
        FutureUtils.completeAsLeft(future, BillingResult.create(4, "Product doesn't have a valid SKU specified"));
    }

    private static void onCreateOrderSucceeded(
            ProductDetails productDetails,
            Consumer<StartStopWatch> watchConsumer,
            StartStopWatch watch,
            CompletableFuture<Either<BillingResult, OrderInfo>> future,
            final BillingFlowParams billingFlowParams,
            final ConfigWithoutIntegration.Payments.Activity activity,
            CreateOrderResponse response
    ) {
        Logger.debug("Successfully created an order on Privonor (sku=%s order_id=%d access_token=%s)",
            productDetails.getProductId(), response.getOrderId(), response.getToken());

        // The watch is reported only when a consumer was given.
        if (watchConsumer != null) {
            watchConsumer.accept(watch);
        }
        // The sku is checked only after the server has returned an order, so a product without a
        // valid id still ends in a left result with code 4.
        OptionalUtils.voidFold(
            NonEmptyString.of(productDetails.getProductId()),
            skuNe -> completeCreatedOrder(future, response, billingFlowParams, activity, skuNe),
            () -> failCreateOrderWithoutSku(future)
        );
    }
}

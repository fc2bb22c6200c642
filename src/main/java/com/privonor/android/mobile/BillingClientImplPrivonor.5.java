/*
 * Runs two billing operations: launching a payment flow and querying product details. The payment
 * flow works only in an authenticated connection state. It opens a proxy activity, which starts
 * the XPayments activity for a result. When the proxy closes, the invoice status is queried with
 * retries; for a completed invoice the order details are fetched too. Every outcome completes the
 * caller's `orderInfoFut` as either a `BillingResult` failure or an invoice paired with purchases.
 * Product queries synchronize on `this` to read or change the connection state and its request
 * cache, and they deliver listener callbacks on the main thread only while the connection is not
 * closed.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.utils.NavigationEventManager;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import lombok.val;

final class BillingClientImplPrivonor extends IBillingClientImpl {
    /**
     * Holds the redirect scheme and host given to the payment intent builder; a null part is
     * simply not set on the builder.
     */
    private static final class RedirectUrl {
        @Nullable
        public final String scheme;
        @Nullable
        public final String host;

        public RedirectUrl(@Nullable String scheme, @Nullable String host) {
            this.scheme = scheme;
            this.host = host;
        }
    }

    @NonNull
    private final ThreadPool threadPool;

    /**
     * Every path completes `orderInfoFut` exactly once: wrong state, a launch exception, an
     * unexpected proxy close, a status or details query failure, cancellation, an unknown status,
     * or success. Callers should wait on the future rather than on this method, because most
     * completions happen later on the thread pool.
     */
    private void launchBillingFlowInternal(
            @NonNull Activity activity,
            boolean isSandbox,
            @NonNull BillingFlowTokenParams billingFlowTokenParams,
            @NonNull ConfigWithoutIntegration.Payments payments,
            @Nullable ConfigWithoutIntegration.Payments.EventListeners listeners,
            @NonNull String token,
            @NonNull ConfigWithoutIntegration.Common common,
            @NonNull AsyncRetryScheduler.Canceller retryCanceler,
            @NonNull CompletableFuture<Either<BillingResult, Pair<Server.OrderStatusInfo.Invoice, List<Purchase>>>> orderInfoFut,
            @NonNull Supplier<Error> errProducer,
            @NonNull AuthPayload authPayload) {
        // Builds an XPayments intent with a fixed access token and throws it away, so that the
        // payment module is initialized before the real launch.
        Logger.debug("[LaunchBillingFlow] Warming up the payments module..");

        try {
            new XPayments.IntentBuilder(activity)
                    .accessToken(new AccessToken("dummy"))
                    .isSandbox(isSandbox)
                    .setPayStationClosedCallback(BillingClientImplPrivonor::onPayStationClosed)
                    .build();
        } catch (Exception e) {
            // A failed warm-up is ignored.
        }

        // The state is read once, and the same snapshot is passed to `forWrongState` when it is
        // not authenticated.
        val currentState = this.getBillingConnectionStateInternal();
        if (currentState.isAuthenticated()) {
            // The payment token from the flow params authorizes the payment activity and also the
            // later order status and order details queries.
            final val paymentToken = new AccessToken(billingFlowTokenParams.getPaymentToken());

            final val activityConfig = ActivityUtils.adjustForOptimalActivity(activity, payments.getActivity());

            // A navigation listener exists only if `listeners` is non-null and yields a loaded
            // listener; otherwise the Optional is empty and the add and remove calls below do
            // nothing.
            final val maybeNavigationEventListener = Optional.ofNullable(listeners)
                    .flatMap(BillingClientImplPrivonor::getLoadedListenerOptional)
                    .map(this::createNavigationListener);

            try {
                // The proxy activity sends two callbacks: `onProxyActivityOpened` starts the
                // payment activity, and `onProxyActivityClosed` handles its result.
                ProxyActivity.open(activity, new ProxyActivity.IListener() {
                    private void startPrivonorPayments(@NonNull Activity proxy) {
                        Logger.debug("Starting a proxy activity for payment (token=%s activity=%s)", token, activityConfig);

                        // Register the listener before calling `startActivityForResult()`.
                        maybeNavigationEventListener.ifPresent(NavigationEventManager::addListener);

                        // Uses the scheme and host of the configured redirect URL, or
                        // `defaultRedirectUrl` if none is set.
                        val redirectUrl = BillingClientImplPrivonor.makePaymentRedirectUrl(proxy, payments);
                        val builder = XPayments.createIntentBuilder(proxy)
                                .accessToken(paymentToken)
                                .isSandbox(isSandbox);
                        if (redirectUrl.scheme != null) {
                            builder.setRedirectUriScheme(redirectUrl.scheme);
                        }
                        if (redirectUrl.host != null) {
                            builder.setRedirectUriHost(redirectUrl.host);
                        }
                        // The activity type and the forced system browser flag both come from
                        // `activityConfig`, which was already adjusted to the activity that works
                        // best on this device.
                        builder.setActivityType(ActivityUtils.convActivityToActivityType(activityConfig));
                        builder.setForceSystemBrowser(activityConfig.isSystem());
                        // 0 locks to portrait, 1 to landscape, anything else leaves the orientation unlocked.
                        builder.setActivityOrientationLock(Optional.ofNullable(payments.getActivityOrientationLock())
                                .flatMap(orientation -> {
                                    switch (orientation) {
                                        case 0:
                                            return Optional.of(ActivityOrientationLock.PORTRAIT);
                                        case 1:
                                            return Optional.of(ActivityOrientationLock.LANDSCAPE);
                                        default:
                                            return Optional.<ActivityOrientationLock>empty();
                                    }
                                })
                                .orElse(null));

                        // This image applies only when the config is a Trusted Web Activity. A
                        // configured image maps to a drawable id, a file path, or the library
                        // default. With no image at all, `R.drawable.square` is used.
                        builder.setTrustedWebActivityImage(activityConfig.mapIfTrustedWebActivity(twa ->
                                Optional.ofNullable(twa.getImage())
                                        .map(image -> image.fold(
                                                id -> TrustedWebActivityImageRef.forDrawableId(id.getId()),
                                                filepath -> TrustedWebActivityImageRef.forFilepath(filepath.getPath()),
                                                TrustedWebActivityImageRef::getDefault))
                                        .orElseGet(() -> TrustedWebActivityImageRef.forDrawableId(R.drawable.square))));

                        // The request code sent here is checked again in `onProxyActivityClosed`,
                        // and any other code is treated as an unexpected close.
                        proxy.startActivityForResult(builder.build(), BillingClientImplPrivonor.getPaymentRequestCode());

                        // The opened callback is posted to the main thread after the payment
                        // activity has been requested. It does not wait for that activity to
                        // actually appear.
                        if (listeners != null && listeners.getOpenedListener() != null) {
                            scheduleOnMainThread(() -> listeners.getOpenedListener().onOpened());
                        }
                    }

                    // Queries the details of a completed order with the same retry policy and
                    // canceller as the status query. A failure is logged and completes the future
                    // as a failure; a success continues in `onOrderDetailsFetched`.
                    private void fetchOrderDetails(
                            @NonNull Long completedOrderId,
                            @NonNull Server.OrderStatusInfo.Invoice invoice,
                            @NonNull AsyncRetryScheduler.RetryPolicy retryPolicy) {
                        FutureUtils.voidFold(
                                FutureUtils.runWithRetry(
                                        () -> FutureUtils.mapLeft(
                                                Server.getOrderDetailsAsync(
                                                        completedOrderId.intValue(),
                                                        BillingClientImplPrivonor.getIntegrationConfig(BillingClientImplPrivonor.this).getAuthentication().getProjectId(),
                                                        paymentToken,
                                                        BillingClientImplPrivonor.getThreadPool(BillingClientImplPrivonor.this).getExecutorService()),
                                                Error::toBillingResult,
                                                BillingClientImplPrivonor.getThreadPool(BillingClientImplPrivonor.this).getExecutorService()),
                                        retryPolicy,
                                        retryCanceler,
                                        BillingClientImplPrivonor.getThreadPool(BillingClientImplPrivonor.this).getExecutorService()),
                                orderDetailsQueryResult -> {
                                    // The server's debug message goes into the error text, so the
                                    // error log and the returned result both show why the query
                                    // failed.
                                    final Error error = Error.of("Failed to query information for an order (token=%s):\n  %s", token, orderDetailsQueryResult.getDebugMessage());
                                    Logger.errorD(error);
                                    FutureUtils.completeAsLeft(orderInfoFut, error.toBillingResult());
                                },
                                orderDetails -> this.onOrderDetailsFetched(completedOrderId, invoice, orderDetails),
                                BillingClientImplPrivonor.getThreadPool(BillingClientImplPrivonor.this).getExecutorService());
                    }

                    private void onOrderDetailsFetched(
                            @NonNull Long completedOrderId,
                            @NonNull Server.OrderStatusInfo.Invoice invoice,
                            @NonNull Server.OrderDetails orderDetails) {
                        // Only the first SKU of the order is used. An order with no SKUs completes
                        // the future as a failure.
                        OptionalUtils.voidFold(orderDetails.getSkus().stream().findFirst(),
                                sku -> {
                                    // `processOrderInfo` builds the purchases from the order and
                                    // invoice id. On success, the invoice is paired with those
                                    // purchases; on failure, its `BillingResult` is passed through
                                    // unchanged.
                                    orderInfoFut.complete(BillingClientImplPrivonor.processOrderInfo(
                                                    new OrderInfo(completedOrderId, paymentToken, sku, billingFlowTokenParams.getDeveloperPayload(), null, null, null, activityConfig),
                                                    invoice.getInvoiceId())
                                            .mapRight(orderItems -> new Pair<>(invoice, orderItems)));
                                },
                                () -> {
                                    final Error error = Error.of("Payment status doesn't contain the item information (token=%s)", token);
                                    Logger.errorD(error);
                                    FutureUtils.completeAsLeft(orderInfoFut, error.toBillingResult());
                                });
                    }

                    @Override
                    public void onProxyActivityOpened(@NonNull Activity proxy) {
                        this.startPrivonorPayments(proxy);
                    }

                    @Override
                    public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
                        // A null result, or a result with another request code, completes the
                        // future as a failure and skips the status query. The navigation listener
                        // is still removed below.
                        if (result == null || result.getRequestCode() != BillingClientImplPrivonor.getPaymentRequestCode()) {
                            FutureUtils.completeAsLeft(orderInfoFut, Error.of("Payments activity closed unexpectedly").toBillingResult());
                        } else {
                            Logger.debug("Proxy activity received a payment result (resultCode=%d resultData=%s)", result.getCode(), result.getData());
                            // If parsing fails, the result stays null, so no invoice id is taken
                            // from it and the status query gets null instead.
                            XPayments.Result paymentResult = null;
                            try {
                                paymentResult = XPayments.Result.fromResultIntent(result.getData());
                            } catch (Exception e) {
                                Logger.debug(e, "Failed to parse the payment activity's result for a billing flow with the token (token=%s)", token);
                            }
                            final Optional<Long> maybeInvoiceId = Optional.ofNullable(paymentResult)
                                    .flatMap(MiscUtils::extractInvoiceIdFromResult);

                            // Uses the retry profile override for pending order status queries if
                            // one is configured, and the default profile otherwise. The same
                            // policy is reused for the order details query.
                            final AsyncRetryScheduler.RetryPolicy statusQueryRetryPolicy =
                                    AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(common.getRetryPolicies(),
                                            RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
                                            RetryProfile::getDefault);

                            // The status query runs whatever the activity's result code was,
                            // because the server's invoice status decides the outcome.
                            FutureUtils.voidFold(BillingClientImplPrivonor.fetchOrderStatus(paymentToken, maybeInvoiceId.orElse(null), isSandbox, statusQueryRetryPolicy, retryCanceler, BillingClientImplPrivonor.getThreadPool(BillingClientImplPrivonor.this)),
                                    statusQueryResult -> {
                                        // Only the log level depends on the response code: code 1
                                        // is logged as a warning and any other code as an error.
                                        // In both cases the future completes with this result.
                                        if (statusQueryResult.getResponseCode() != 1) {
                                            Logger.errorD(statusQueryResult.toString());
                                        } else {
                                            Logger.warnD("Invoice status query failed: %s", statusQueryResult.toString());
                                        }
                                        FutureUtils.completeAsLeft(orderInfoFut, statusQueryResult);
                                    },
                                    invoice -> {
                                        final XPayments.Status status;
                                        // Only DONE and CANCELED get their own mapping; every
                                        // other invoice status becomes UNKNOWN and ends as a
                                        // failure below.
                                        switch (invoice.getStatus()) {
                                            case DONE:
                                                status = XPayments.Status.COMPLETED;
                                                break;
                                            case CANCELED:
                                                status = XPayments.Status.CANCELLED;
                                                break;
                                            default:
                                                Logger.debug("Unexpected invoice status: " + invoice.getStatus());
                                                status = XPayments.Status.UNKNOWN;
                                                break;
                                        }

                                        if (status == XPayments.Status.COMPLETED) {
                                            // A completed invoice with an order id goes on to the
                                            // order details query. Without an order id, the flags
                                            // below choose the result.
                                            OptionalUtils.voidFold(invoice.getCompletedOrderId(),
                                                    completedOrderId -> {
                                                        this.fetchOrderDetails(completedOrderId, invoice, statusQueryRetryPolicy);
                                                    },
                                                    () -> {
                                                        // A non-null override in the flow's token params
                                                        // wins over the payments config. For example, an
                                                        // override of false returns an empty purchase list
                                                        // even if the config is true.
                                                        if (Optional.ofNullable(billingFlowTokenParams.getInvokePurchasesUpdatedIfOrderIdMissingOverride())
                                                                .orElse(payments.isInvokePurchasesUpdatedIfOrderIdMissing())) {
                                                            final long invoiceId = invoice.getInvoiceId();
                                                            // The invoice id is passed as both arguments. A null
                                                            // signature completes the future as a failure with a
                                                            // message that includes the invoice id.
                                                            val signature = Purchase.generateSignature(invoiceId, invoiceId);
                                                            if (signature != null) {
                                                                // Builds a purchase from the invoice id and
                                                                // developer payload only, with -1 as the order id
                                                                // argument and the rest left null. If creation
                                                                // fails, its error becomes the `BillingResult`.
                                                                val maybePurchase = Purchase.create(
                                                                        null,
                                                                        signature,
                                                                        invoiceId,
                                                                        -1L,
                                                                        billingFlowTokenParams.getDeveloperPayload(),
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null
                                                                );
                                                                orderInfoFut.complete(
                                                                        maybePurchase.mapBoth(
                                                                                Error::toBillingResult,
                                                                                purchaseItem -> new Pair<>(invoice, Collections.singletonList(purchaseItem))
                                                                        ));
                                                            } else {
                                                                final Error error = Error.of("Failed to generate a purchase signature for a customized payment token without an order ID (invoice_id=%d token=%s)", invoiceId, token);
                                                                FutureUtils.completeAsLeft(orderInfoFut, error.toBillingResult());
                                                            }
                                                        } else {
                                                            // The flow counts as a success, but no purchase is
                                                            // reported for it.
                                                            FutureUtils.completeAsRight(orderInfoFut,
                                                                    new Pair<>(invoice, Collections.emptyList()));
                                                        }
                                                    });
                                        } else {
                                            final Error error;
                                            // A cancellation uses the caller's `errProducer` so
                                            // the caller decides its error. Both this branch and
                                            // the unknown-status branch convert with
                                            // `toBillingResult(1)`.
                                            if (status == XPayments.Status.CANCELLED) {
                                                error = errProducer.get();
                                            } else {
                                                error = Error.of("Unknown payment status (token=%s last_known_status=%s)", token, invoice.getStatus());
                                            }
                                            FutureUtils.completeAsLeft(orderInfoFut, error.toBillingResult(1));
                                        }
                                    },
                                    BillingClientImplPrivonor.getThreadPool(BillingClientImplPrivonor.this).getExecutorService());
                        }
                        // Runs in both branches once the close has been handled. The status query
                        // may still be running on the thread pool after the listener is removed.
                        maybeNavigationEventListener.ifPresent(NavigationEventManager::removeListener);
                    }
                });
            } catch (Exception e) {
                // Any exception thrown while opening the proxy ends here. The listener is removed
                // because `startPrivonorPayments` may already have added it.
                Logger.errorD("Failed to start a proxy activity for payment flow: ", e);
                // Undo `addListener()`.
                maybeNavigationEventListener.ifPresent(NavigationEventManager::removeListener);
                FutureUtils.completeAsLeft(orderInfoFut, Error.of(e, "Failed to start payment flow").toBillingResult());
            }
        } else {
            // In any state that is not authenticated, no activity opens and the future fails with
            // the name of the required state and the current state.
            FutureUtils.completeAsLeft(orderInfoFut, BillingResult.forWrongState("LaunchBillingFlow", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), currentState));
        }
    }

    @NonNull
    private static RedirectUrl redirectUrlFromUri(@NonNull Uri uri) {
        // Either part may be null if the URI has no scheme or no host, and a null part is left
        // unset on the builder.
        return new RedirectUrl(uri.getScheme(), uri.getHost());
    }

    @NonNull
    private static RedirectUrl defaultRedirectUrl(@NonNull Context context) {
        // For a package `com.example.shop`, the result has scheme `app` and host
        // `xpayment.com.example.shop`.
        return new RedirectUrl("app", "xpayment." + context.getPackageName());
    }

    /**
     * Requests with the same params signature share one pending request, whose reference count is
     * raised for each caller. Every listener is called back exactly once, either through
     * `onRequestCreated` or `postRequestCreationFailure`.
     */
    private void queryProductDetailsInternal(
            @NonNull QueryProductDetailsParams params,
            @NonNull ConfigWithoutIntegration.Common configCommon,
            @NonNull StartStopWatch sw,
            @NonNull ProductDetailsResponseListener listener,
            @NonNull AuthPayload authPayload) {
        final val key = params.getSignature();
        // The state read, the cache lookup and replace, and any state transition all happen under
        // this monitor, so two callers with the same signature cannot both create a request.
        synchronized (this) {
            final @NonNull IBillingConnectionStatePrivonor currentState = this.getBillingConnectionStateInternal();

            final Optional<Either<BillingConnectionStatePrivonor.AuthenticatedWithProducts, QueryProductsDetailsRequest>> productsStateOrCachedRequest;

            if (currentState instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
                // The `productsRequests` model is guarded by the monitor of `this`.
                final BillingConnectionStatePrivonor.AuthenticatedWithProducts withProducts = (BillingConnectionStatePrivonor.AuthenticatedWithProducts) currentState;
                val reqCache = withProducts.productsRequests;

                final QueryProductsDetailsRequest cachedRequest = reqCache.get(key);
                if (cachedRequest != null) {
                    // We've found a request in the cache, so we reuse it.
                    final QueryProductsDetailsRequest reusedRequest = cachedRequest.withIncRefCount();
                    // Replaces the cached entry with its copy that has the higher reference count,
                    // so later lookups see that count.
                    reqCache.replace(key, reusedRequest);
                    productsStateOrCachedRequest = Optional.of(Either.right(reusedRequest));

                    Logger.debug("Found an existing pending request for products details in the cache (signature=%s refCount=%d)", key, reusedRequest.refCount);
                } else {
                    // We haven't found a request in the cache, so we create a new one.
                    productsStateOrCachedRequest = Optional.of(Either.left(withProducts));

                    Logger.debug("No existing pending request for products details could be found in the cache (signature=%s)", key);
                }
            } else if (currentState instanceof BillingConnectionStatePrivonor.Authenticated) {
                final BillingConnectionStatePrivonor.Authenticated authenticated = (BillingConnectionStatePrivonor.Authenticated) currentState;
                // Uses the locale override when present and the default locale for the config
                // otherwise. The result may still be empty.
                final @NonNull Optional<String> localeOpt = OptionalUtils.or(
                        configCommon.getLocaleOverride(),
                        () -> getDefaultLocale(configCommon));

                // Starts fetching products with the retry profile for product queries. The future
                // is then stored in the new `AuthenticatedWithProducts` state, so later calls
                // reuse this fetch instead of starting another.
                final val fetchedItemsFuture = FutureUtils.runWithRetry(
                        () -> this.fetchProductDetails(localeOpt, authenticated, configCommon, sw),
                        AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(configCommon.getRetryPolicies(),
                                RetryPolicies::getQueryProductsRetryProfileOverride,
                                RetryProfile::getDefault),
                        threadPool.getExecutorService());

                final BillingConnectionStatePrivonor.AuthenticatedWithProducts withProducts =
                        new BillingConnectionStatePrivonor.AuthenticatedWithProducts(authenticated, fetchedItemsFuture);
                this.setBillingConnectionState(withProducts);

                productsStateOrCachedRequest = Optional.of(Either.left(withProducts));

                Logger.debug("Fetching virtual items from the server (request_signature=%s)", key);
            } else {
                // Any other state yields no request, so the listener gets the failure callback.
                // The unexpected state is logged only if the connection is not closed.
                currentState.ifNotClosed(() -> logUnexpectedState(currentState));
                productsStateOrCachedRequest = Optional.empty();
            }

            // `getOrCreateProductsRequest` receives either the state (when no request was cached)
            // or the reused request, together with the signature key.
            final Optional<QueryProductsDetailsRequest> request = productsStateOrCachedRequest.map(stateOrRequest -> getOrCreateProductsRequest(params, configCommon, sw, key, stateOrRequest));

            // These calls only register a completion callback or post to the main thread, so no
            // listener code runs while this monitor is held.
            OptionalUtils.voidFold(request,
                    req -> this.onRequestCreated(key, sw, listener, req),
                    () -> this.postRequestCreationFailure(listener));
        }
    }

    private static void logVerbose(String message) {
        Logger.verbose(message);
    }

    /**
     * Stops the stopwatch under the "[QueryProductDetails] Authenticated" label and writes the
     * timing at verbose level.
     */
    private static void stopAuthenticatedWatch(StartStopWatch sw) {
        sw.stop("[QueryProductDetails] Authenticated", BillingClientImplPrivonor::logVerbose);
    }

    private static void notifyProductDetailsFailure(ProductDetailsResponseListener listener, BillingResult result) {
        listener.onProductDetailsResponse(result, null);
    }

    /**
     * The failure is delivered only if the connection is not closed when this runs, so a closed
     * client sends no callback.
     */
    private void notifyProductDetailsFailureIfOpen(ProductDetailsResponseListener listener, BillingResult result) {
        this.getBillingConnectionStateInternal().ifNotClosed(() -> notifyProductDetailsFailure(listener, result));
    }

    /**
     * Posts the failure to the main thread and checks the connection state there, not at the time
     * of posting.
     */
    private void postProductDetailsFailure(ProductDetailsResponseListener listener, BillingResult result) {
        this.scheduleOnMainThread(() -> notifyProductDetailsFailureIfOpen(listener, result));
    }

    /**
     * `onProductDetailsRequestDone` runs on the thread pool once the shared request future
     * completes, with the signature key and this caller's listener and stopwatch.
     */
    private void onRequestCreated(
            QueryProductDetailsParams.Signature key,
            @NonNull StartStopWatch sw,
            @NonNull ProductDetailsResponseListener listener,
            @NonNull QueryProductsDetailsRequest req) {
        FutureUtils.ifCompleted(
                req.future,
                fut -> this.onProductDetailsRequestDone(key, sw, listener, fut),
                threadPool.getExecutorService());
    }

    /**
     * Delivery is posted to the main thread, and the not-closed check happens there as well.
     */
    private void postRequestCreationFailure(ProductDetailsResponseListener listener) {
        this.scheduleOnMainThread(() -> notifyRequestCreationFailedIfOpen(listener));
    }

    private void notifyRequestCreationFailedIfOpen(ProductDetailsResponseListener listener) {
        this.getBillingConnectionStateInternal().ifNotClosed(() -> notifyRequestCreationFailed(listener));
    }

    private static void notifyRequestCreationFailed(ProductDetailsResponseListener listener) {
        // The listener receives response code 6 with this message and no product list.
        listener.onProductDetailsResponse(BillingResult.create(6, "Failed to create a product details query request"), null);
    }
}

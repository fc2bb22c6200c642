/*
 * Runs the product purchase flow of a billing client. Once the client is authenticated, it creates
 * an order with retries, opens a proxy activity that launches the payment screen, and turns that
 * screen's result into purchases or a BillingResult failure. Order creation runs on the thread
 * pool, and its Either result is passed to the main thread, which starts the payment and later
 * completes a CompletableFuture created for that one flow. When that future completes, the total
 * time is logged. The outcome then goes, on the main thread, to the purchases listener and to the
 * optional completed, cancelled, opened and loaded listeners, but only while the connection state
 * is not closed. Authentication is checked again at each step, so losing it between steps produces
 * a wrong-state result instead of a payment.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.utils.NavigationEvent;
import com.privonor.android.payments.ui.utils.NavigationEventManager;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class BillingClientImplPrivonor extends IBillingClientImpl {
    /**
     * Starts disconnected. It is volatile so that the main thread and the pool threads both see
     * the latest state written to it.
     */
    @NonNull
    private volatile IBillingConnectionStatePrivonor connectionState = BillingConnectionStatePrivonor.Disconnected.getInstance();

    /**
     * Supplies the executor for order-creation retries, server status queries and the future
     * callbacks, for every flow started here.
     */
    @NonNull
    private final ThreadPool threadPool;

    /**
     * Holds the scheme and host for the payment redirect URI. Either part may be null, and then
     * that part is simply not set on the payment intent builder.
     */
    private static final class RedirectUrl {
        @Nullable
        public final String scheme;

        @Nullable
        public final String host;

        public RedirectUrl(
                @Nullable String scheme,
                @Nullable String host
        ) {
            this.scheme = scheme;
            this.host = host;
        }
    }

    /**
     * Does no work itself. It passes every argument to handleTokenBillingFlowAuthResult on the
     * main thread, so that handler can work with activities and listeners directly.
     */
    private void onTokenBillingFlowAuthResult(Activity activity, boolean sandboxEnabled, BillingFlowTokenParams tokenParams,
            ConfigWithoutIntegration.Payments payments, ConfigWithoutIntegration.Payments.EventListeners eventListeners,
            String paymentToken, ConfigWithoutIntegration.Common common, AsyncRetryScheduler.Canceller canceller,
            Supplier cancellationError, StartStopWatch watch, Either either) {
        scheduleOnMainThread(() -> handleTokenBillingFlowAuthResult(either, activity, sandboxEnabled, tokenParams, payments,
                eventListeners, paymentToken, common, canceller, cancellationError, watch));
    }

    private static Error createProductBillingFlowCancelledError(ProductDetails product) {
        // For example, product id coins_100 gives the message "Payment flow has been cancelled
        // (sku=coins_100)".
        return Error.of("Payment flow has been cancelled (sku=%s)", product.getProductId());
    }

    /**
     * Links the flow-level canceller to the retry scheduler: cancelling billingFlowCanceller also
     * cancels the returned Canceller, which the retry loop checks. The second parameter is never
     * read.
     */
    private static AsyncRetryScheduler.Canceller createProductBillingFlowRetryCanceller(BillingFlowCanceller billingFlowCanceller,
            BillingFlowCanceller ignored) {
        AsyncRetryScheduler.Canceller actualCanceller = new AsyncRetryScheduler.Canceller();
        // Attach to the main canceller
        billingFlowCanceller.setCallback(actualCanceller::cancel);
        return actualCanceller;
    }

    private static void logTokenBillingFlowAuthenticatedTime(String message) {
        Logger.verbose(message);
    }

    private static void logProductBillingFlowAuthenticatedTime(String message) {
        Logger.verbose(message);
    }

    /**
     * Stops the watch under the "Authenticated" label and writes the reported text at verbose
     * level. The token flow does the same through its own helper.
     */
    private static void stopProductBillingFlowAuthWatch(StartStopWatch watch) {
        watch.stop("[LaunchBillingFlow] Authenticated", (s) -> logProductBillingFlowAuthenticatedTime(s));
    }

    private static void logProductBillingFlowOrderFormedTime(String message) {
        Logger.verbose(message);
    }

    /**
     * Stops the watch under the "Formed an order" label. It is reached only when timing is on,
     * because createProductBillingFlowOrder passes null instead of this callback when the watch is
     * null.
     */
    private static void stopProductBillingFlowOrderWatch(StartStopWatch watch) {
        watch.stop("[LaunchBillingFlow] Formed an order", (s) -> logProductBillingFlowOrderFormedTime(s));
    }

    /**
     * Creates an order only for the first ProductDetailsParams. Any further entries are ignored,
     * and an empty list throws from get(0) before any order is attempted.
     */
    private CompletableFuture createProductBillingFlowOrder(BillingFlowParams params, List productParams, AuthPayload auth,
            ConfigWithoutIntegration.Common common, ConfigWithoutIntegration.Payments payments,
            ConfigWithoutIntegration.Payments.Activity paymentActivity,
            BillingConnectionStatePrivonor.IAuthenticated authenticated, StartStopWatch watch) {
        return createOrderAsync(
                params,
                (BillingFlowParams.ProductDetailsParams) productParams.get(0),
                getContext(),
                auth.authenticatorWithToken,
                common,
                payments,
                paymentActivity,
                authenticated.getStoreManager(),
                threadPool,
                watch != null ? orderWatch -> stopProductBillingFlowOrderWatch(orderWatch) : null
        );
    }

    private static void logProductBillingFlowWrongState(BillingResult retval) {
        Logger.errorD(retval.toString());
    }

    /**
     * Reads the connection state once, before any attempt. Every retry therefore reuses the same
     * authenticated state and the same activity type, which is adjusted to the calling activity
     * only once.
     */
    private CompletableFuture createProductBillingFlowOrderWithRetry(Activity activity,
            ConfigWithoutIntegration.Payments payments, BillingFlowParams params, List productParams,
            ConfigWithoutIntegration.Common common, StartStopWatch watch, AsyncRetryScheduler.Canceller canceller,
            AuthPayload auth) {
        final IBillingConnectionState billingConnectionState = getBillingConnectionStateInternal();
        if (billingConnectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
            final BillingConnectionStatePrivonor.IAuthenticated authenticated = (BillingConnectionStatePrivonor.IAuthenticated) billingConnectionState;
            final ConfigWithoutIntegration.Payments.Activity paymentActivity = ActivityUtils.adjustForOptimalActivity(activity,
                    payments.getActivity());
            // The retry policy is built from common's retry policies, using the create-order
            // override getter and the default profile. Retries run on the pool executor and stop
            // when canceller is cancelled.
            return FutureUtils.runWithRetry(
                    () -> createProductBillingFlowOrder(params, productParams, auth, common, payments, paymentActivity,
                            authenticated, watch),
                    AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                            common.getRetryPolicies(),
                            RetryPolicies::getCreateOrderRetryProfileOverride,
                            RetryProfile::getDefault
                    ),
                    canceller,
                    threadPool.getExecutorService()
            );
        }
        // Not authenticated: the result names the expected state and the actual one. It is logged
        // only while the state is not closed and is returned as an already-completed Left, so
        // callers handle it like any failed order.
        final BillingResult retval =
                BillingResult.forWrongState("LaunchBillingFlow", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), billingConnectionState);
        billingConnectionState.ifNotClosed(() -> logProductBillingFlowWrongState(retval));
        return FutureUtils.completedAsLeft(retval);
    }

    private static void failProductBillingFlow(CompletableFuture future, BillingResult retval) {
        FutureUtils.completeAsLeft(future, retval);
    }

    /**
     * A null loaded listener becomes empty, so no navigation listener is registered for the flow.
     */
    private static Optional<ConfigWithoutIntegration.Payments.EventListeners.ILoadedListener> getProductBillingFlowLoadedListener(ConfigWithoutIntegration.Payments.EventListeners eventListeners) {
        return Optional.ofNullable(eventListeners.getLoadedListener());
    }

    private void notifyProductBillingFlowPageLoaded(ConfigWithoutIntegration.Payments.EventListeners.ILoadedListener listener,
            NavigationEvent event) {
        // Any end of page loading counts as loaded: finished, failed or aborted. The listener
        // fires once for each such event, and all other navigation events are ignored.
        if (event instanceof NavigationEvent.LoadingFinished || event instanceof NavigationEvent.LoadingFailed
                || event instanceof NavigationEvent.LoadingAborted) {
            scheduleOnMainThread(listener::onLoaded);
        }
    }

    private static void stopTokenBillingFlowAuthWatch(StartStopWatch watch) {
        watch.stop("[LaunchBillingFlow] Authenticated", (s) -> logTokenBillingFlowAuthenticatedTime(s));
    }

    private NavigationEventManager.IEventListener createProductBillingFlowNavigationListener(ConfigWithoutIntegration.Payments.EventListeners.ILoadedListener listener) {
        return event -> notifyProductBillingFlowPageLoaded(listener, event);
    }

    /**
     * Runs on the main thread after an order exists. It opens a proxy activity whose callbacks
     * launch the payment intent and, on close, complete asyncBillingFlow. Every path must complete
     * asyncBillingFlow, because finishProductBillingFlow waits on it; without that, the purchases
     * listener would never be called.
     */
    private void startProductBillingFlowPayment(ConfigWithoutIntegration.Payments.EventListeners eventListeners,
            Activity activity, boolean sandbox, ConfigWithoutIntegration.Payments payments,
            ConfigWithoutIntegration.Common common, CompletableFuture asyncBillingFlow,
            AsyncRetryScheduler.Canceller actualCanceller, OrderInfo orderInfo) {
        Logger.debug(
                "Created an order for a product (sku=%s order_id=%d)",
                orderInfo.skuNe, orderInfo.orderId
        );

        // Read again because the state may have changed while the order was being created. If it
        // is no longer authenticated, the flow fails with a wrong-state result in the last branch.
        final IBillingConnectionStatePrivonor billingConnectionState = getBillingConnectionStateInternal();
        if (billingConnectionState.isAuthenticated()) {
            final PrivonorPurchaseManager purchaseManager = ((BillingConnectionStatePrivonor.IAuthenticated) connectionState).getPurchaseManager();
            // Built once per flow, so the same listener instance is added when the proxy opens and
            // removed when it closes or when opening throws. It is empty when eventListeners or
            // its loaded listener is null.
            final Optional<NavigationEventManager.IEventListener> navigationEventListener = Optional.ofNullable(eventListeners)
                    .flatMap(listeners -> getProductBillingFlowLoadedListener(listeners))
                    .map(listener -> createProductBillingFlowNavigationListener(listener));
            try {
                ProxyActivity.open(
                        activity,
                        new ProxyActivity.IListener() {

                            @Override
                            public void onProxyActivityOpened(@NonNull final Activity proxyActivity) {
                                final ConfigWithoutIntegration.Payments.Activity activityType = orderInfo.activity;

                                Logger.debug(
                                        "Starting a proxy activity for payment (order_id=%d activity=%s)",
                                        orderInfo.orderId, activityType
                                );

                                navigationEventListener.ifPresent(NavigationEventManager::addListener);

                                // The order's access token and the sandbox flag are what the
                                // payment screen is opened with.
                                final XPayments.IntentBuilder intentBuilder = XPayments.createIntentBuilder(proxyActivity)
                                        .accessToken(orderInfo.accessToken)
                                        .isSandbox(sandbox);
                                final RedirectUrl redirectUrl = makePaymentRedirectUrl(proxyActivity, payments);
                                if (redirectUrl.scheme != null) {
                                    intentBuilder.setRedirectUriScheme(redirectUrl.scheme);
                                }
                                if (redirectUrl.host != null) {
                                    intentBuilder.setRedirectUriHost(redirectUrl.host);
                                }
                                // The activity type chosen for the order decides the screen type,
                                // and system types also force the system browser.
                                intentBuilder.setActivityType(ActivityUtils.convActivityToActivityType(activityType));
                                intentBuilder.setForceSystemBrowser(activityType.isSystem());
                                // 0 locks portrait, 1 locks landscape, anything else leaves the orientation free
                                intentBuilder.setActivityOrientationLock(
                                        Optional.ofNullable(payments.getActivityOrientationLock())
                                                .flatMap(v -> v == 0 ? Optional.of(ActivityOrientationLock.PORTRAIT)
                                                        : v == 1 ? Optional.of(ActivityOrientationLock.LANDSCAPE)
                                                        : Optional.<ActivityOrientationLock>empty()
                                                )
                                                .orElse(null)
                                );
                                // Applies only to a trusted web activity type. A configured image
                                // becomes a drawable id, a file path or the library default; an
                                // unset image falls back to the bundled square drawable.
                                intentBuilder.setTrustedWebActivityImage(
                                        activityType.mapIfTrustedWebActivity(twa -> {
                                            return Optional.ofNullable(twa.getImage())
                                                    .map(v -> v.fold(
                                                            drawableId -> TrustedWebActivityImageRef.forDrawableId(drawableId.getId()),
                                                            filepath -> TrustedWebActivityImageRef.forFilepath(filepath.getPath()),
                                                            TrustedWebActivityImageRef::getDefault
                                                    ))
                                                    .orElseGet(() -> TrustedWebActivityImageRef.forDrawableId(R.drawable.square));
                                        })
                                );

                                // The same request code is checked in onProxyActivityClosed to
                                // recognise this payment's result.
                                startActivityForResultSafe(
                                        proxyActivity, intentBuilder.build(), getPaymentRequestCode());

                                // Opened is posted to the main thread as soon as the start call
                                // returns. It does not wait for the page, whose loading the
                                // navigation listener reports separately.
                                if (eventListeners != null && eventListeners.getOpenedListener() != null) {
                                    BillingClientImplPrivonor.this.scheduleOnMainThread(() -> eventListeners.getOpenedListener().onOpened());
                                }
                            }

                            @Override
                            public void onProxyActivityClosed(@Nullable final ProxyActivity.Result returnResult) {
                                // A null result or a different request code means the screen
                                // returned nothing usable, so the flow fails at once with code 6
                                // and no server query.
                                if (returnResult != null && returnResult.getRequestCode() == getPaymentRequestCode()) {
                                    Logger.debug(
                                            "Proxy activity received a payment result (resultCode=%d resultData=%s)",
                                            returnResult.getCode(), returnResult.getData()
                                    );

                                    final XPayments.Result paymentResult = XPayments.Result.fromResultIntent(returnResult.getData());
                                    // Used only by the two branches that are not completed, both
                                    // of which ask the server for the order status.
                                    final AsyncRetryScheduler.RetryPolicy retryPolicy = AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(
                                            common.getRetryPolicies(),
                                            RetryPolicies::getPendingOrderStatusQueryRetryProfileOverride,
                                            RetryProfile::getDefault
                                    );

                                    // Completed: the purchase manager builds the purchases from
                                    // the result and the order. If it returns nothing, the flow
                                    // still ends as Right with an empty Optional, so no purchases
                                    // are reported.
                                    if (paymentResult.getStatus() == XPayments.Status.COMPLETED) {
                                        final Either ret = purchaseManager.completeBillingFlow(
                                                        paymentResult, orderInfo, (info, invoiceId) -> createPurchases(info, invoiceId)
                                                )
                                                .map(v -> v.mapRight(Optional::of))
                                                .orElseGet(() -> Either.right(Optional.empty()));
                                        asyncBillingFlow.complete(ret);

                                        Logger.debug(
                                                "Payment activity has closed with `completed` (sku=%s order_id=%d)",
                                                orderInfo.skuNe.toString(), orderInfo.orderId
                                        );
                                    } else if (paymentResult.getStatus() == XPayments.Status.CANCELLED) {
                                        // A cancel from the screen is not taken as final. The
                                        // server is asked whether the order was paid anyway, using
                                        // the invoice id found in the result if there is one, else
                                        // null.
                                        final Long expectedInvoiceId = (Long) MiscUtils.extractInvoiceIdFromResult(paymentResult).orElse(null);

                                        // The Optional and the string conversion are only built
                                        // when debug logging is enabled.
                                        if (Logger.isAllowed(LogLevel.DEBUG)) {
                                            Logger.debug(
                                                    "Payment activity has closed with `canceled`, but will double-check with the server (sku=%s order_id=%s expected_invoice_id=%s)",
                                                    orderInfo.skuNe, orderInfo.orderId, Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a")
                                            );
                                        }

                                        // The query shares actualCanceller, so cancelling the flow
                                        // stops its retries. Its Either gets Optional.of on the
                                        // right side and completes the flow on the pool executor.
                                        FutureUtils.ifCompleted(
                                                queryIfPurchaseWasActuallyCompleted(
                                                        orderInfo,
                                                        expectedInvoiceId,
                                                        sandbox,
                                                        retryPolicy,
                                                        actualCanceller,
                                                        threadPool
                                                ),
                                                v -> asyncBillingFlow.complete(v.mapRight(Optional::of)),
                                                threadPool.getExecutorService()
                                        );
                                    } else {
                                        // The screen gave no status at all, so the same server
                                        // check runs with no expected invoice id.
                                        Logger.debug(
                                                "Payment activity didn't return any result, will check order status with the server (sku=%s order_id=%d)..",
                                                orderInfo.skuNe, orderInfo.orderId
                                        );

                                        FutureUtils.ifCompleted(
                                                queryIfPurchaseWasActuallyCompleted(
                                                        orderInfo,
                                                        null,
                                                        sandbox,
                                                        retryPolicy,
                                                        actualCanceller,
                                                        threadPool
                                                ),
                                                v -> asyncBillingFlow.complete(v.mapRight(Optional::of)),
                                                threadPool.getExecutorService()
                                        );
                                    }
                                } else {
                                    FutureUtils.completeAsLeft(
                                            asyncBillingFlow,
                                            BillingResult.create(6, "Payments activity closed unexpectedly (no result was provided)")
                                    );
                                }

                                // Removed after every close, whatever the result, so later page
                                // loads do not call this flow's loaded listener.
                                navigationEventListener.ifPresent(NavigationEventManager::removeListener);
                            }

                            // Does nothing if the intent is null. Otherwise it starts the intent
                            // for a result under the given request code.
                            public void startActivityForResultSafe(Activity activity,
                                    Intent intent, int requestCode) {
                                com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
                                if (intent == null) {
                                    return;
                                }
                                activity.startActivityForResult(intent, requestCode);
                            }
                        }
                );
            } catch (final Exception exception) {
                // Opening the proxy threw. The loaded listener is removed in case it was already
                // added, and the flow fails with code 6 so that finishProductBillingFlow still
                // runs.
                Logger.errorD("Failed to start a proxy activity for payment flow: ", exception);
                navigationEventListener.ifPresent(NavigationEventManager::removeListener);
                FutureUtils.completeAsLeft(
                        asyncBillingFlow,
                        BillingResult.create(6, "Failed to start payment flow", exception)
                );
            }
        } else {
            // Authentication was lost during order creation, so the flow fails with a wrong-state
            // result instead of opening the payment screen.
            FutureUtils.completeAsLeft(
                    asyncBillingFlow,
                    BillingResult.forWrongState("LaunchBillingFlow", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), billingConnectionState)
            );
        }
    }

    private static void logProductBillingFlowTotalTime(String message) {
        Logger.verbose(message);
    }

    /**
     * Runs on the main thread through finishProductBillingFlow. A result with code 1 and the
     * message "cancelled" (any letter case) is replaced by the supplier's error, still with code
     * 1; all other results pass through unchanged.
     */
    private void reportProductBillingFlowFailure(Supplier cancellationError,
            ConfigWithoutIntegration.Payments.EventListeners eventListeners, BillingResult result) {
        final BillingResult billingResult = result.getResponseCode() == 1 && result.getDebugMessage().equalsIgnoreCase("cancelled")
                ? ((Error) cancellationError.get()).toBillingResult(result.getResponseCode()) : result;
        getListener().onPurchasesUpdated(billingResult, null);

        // Fires for any code-1 result, even one whose message is not "cancelled"; for example,
        // code 1 with "closed" keeps its message but still calls onCancelled.
        if (result.getResponseCode() == 1 && eventListeners != null && eventListeners.getCancelledListener() != null) {
            eventListeners.getCancelledListener().onCancelled();
        }
    }

    /**
     * Reports OK with the purchases first, then calls the completed listener if one is set.
     */
    private void reportProductBillingFlowPurchases(ConfigWithoutIntegration.Payments.EventListeners eventListeners, List purchases) {
        getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases);
        if (eventListeners != null && eventListeners.getCompletedListener() != null) {
            eventListeners.getCompletedListener().onCompleted();
        }
    }

    /**
     * An empty Optional means the flow ended with nothing to report, so neither the purchases
     * listener nor the completed listener is called.
     */
    private void reportProductBillingFlowPurchasesIfPresent(ConfigWithoutIntegration.Payments.EventListeners eventListeners,
            Optional optionalPurchases) {
        optionalPurchases.ifPresent((Consumer<List>) purchases -> reportProductBillingFlowPurchases(eventListeners, purchases));
    }

    /**
     * Left holds a BillingResult failure, and Right holds an Optional list of purchases.
     */
    private void reportProductBillingFlowResult(Either either, Supplier cancellationError,
            ConfigWithoutIntegration.Payments.EventListeners eventListeners) {
        either.voidFold(
                (Consumer<BillingResult>) result -> reportProductBillingFlowFailure(cancellationError, eventListeners, result),
                (Consumer<Optional>) optionalPurchases -> reportProductBillingFlowPurchasesIfPresent(eventListeners, optionalPurchases)
        );
    }

    /**
     * Nothing is reported once the connection state is closed, so a closed client gets no callback
     * from a flow still in progress.
     */
    private void reportProductBillingFlowResultIfNotClosed(Either either, Supplier cancellationError,
            ConfigWithoutIntegration.Payments.EventListeners eventListeners) {
        getBillingConnectionStateInternal()
                .ifNotClosed(() -> reportProductBillingFlowResult(either, cancellationError, eventListeners));
    }

    /**
     * Called on a pool thread when the flow's future completes. It logs the total time when timing
     * is on, then moves reporting to the main thread.
     */
    private void finishProductBillingFlow(StartStopWatch watch, Supplier cancellationError,
            ConfigWithoutIntegration.Payments.EventListeners eventListeners, Either either) {
        if (watch != null) {
            watch.stop("[LaunchBillingFlow] Total", (s) -> logProductBillingFlowTotalTime(s));
        }
        scheduleOnMainThread(() -> reportProductBillingFlowResultIfNotClosed(either, cancellationError, eventListeners));
    }

    /**
     * Each order result gets a new future. A Left fails it at once, and a Right starts the
     * payment, which completes it later. Either way, finishProductBillingFlow runs on the pool
     * executor once the future is done.
     */
    private void handleProductBillingFlowOrderResult(ConfigWithoutIntegration.Payments payments, Either orderInfoOrBillingResult,
            Activity activity, boolean sandbox, ConfigWithoutIntegration.Common common,
            AsyncRetryScheduler.Canceller actualCanceller, StartStopWatch watch, Supplier cancellationError) {
        final CompletableFuture<Either> asyncBillingFlow = new CompletableFuture<>();
        final ConfigWithoutIntegration.Payments.EventListeners eventListeners = payments.getEventListeners();
        orderInfoOrBillingResult.voidFold(
                (Consumer<BillingResult>) retval -> failProductBillingFlow(asyncBillingFlow, retval),
                (Consumer<OrderInfo>) orderInfo -> startProductBillingFlowPayment(eventListeners, activity, sandbox,
                        payments, common, asyncBillingFlow, actualCanceller, orderInfo)
        );
        FutureUtils.ifCompleted(
                asyncBillingFlow,
                v -> finishProductBillingFlow(watch, cancellationError, eventListeners, v),
                threadPool.getExecutorService()
        );
    }

    private static void failTokenBillingFlowOnAuthError(CompletableFuture future, BillingResult retval) {
        FutureUtils.completeAsLeft(future, retval);
    }

    /**
     * Receives the Either of OrderInfo or BillingResult from order creation and hands it to the
     * main thread, because starting the payment opens activities.
     */
    private void onProductBillingFlowOrderResult(ConfigWithoutIntegration.Payments payments, Activity activity, boolean sandbox,
            ConfigWithoutIntegration.Common common, AsyncRetryScheduler.Canceller actualCanceller, StartStopWatch watch,
            Supplier cancellationError, Either orderInfoOrBillingResult) {
        scheduleOnMainThread(() -> handleProductBillingFlowOrderResult(payments, orderInfoOrBillingResult, activity, sandbox,
                common, actualCanceller, watch, cancellationError));
    }

    private static void onPayStationClosed(boolean ignored) {}

    private static Optional<ConfigWithoutIntegration.Payments.EventListeners.ILoadedListener> getLoadedListenerOptional(ConfigWithoutIntegration.Payments.EventListeners eventListeners) {
        return Optional.ofNullable(eventListeners.getLoadedListener());
    }

    /**
     * Same rule as the product flow: a finished, failed or aborted load schedules onLoaded on the
     * main thread, once for each such event.
     */
    private void notifyTokenBillingFlowPageLoaded(ConfigWithoutIntegration.Payments.EventListeners.ILoadedListener listener,
            NavigationEvent event) {
        if (event instanceof NavigationEvent.LoadingFinished || event instanceof NavigationEvent.LoadingFailed
                || event instanceof NavigationEvent.LoadingAborted) {
            scheduleOnMainThread(listener::onLoaded);
        }
    }

    /**
     * Wraps the loaded listener in a navigation listener that reacts only to the end-of-load
     * events above.
     */
    private NavigationEventManager.IEventListener createNavigationListener(ConfigWithoutIntegration.Payments.EventListeners.ILoadedListener listener) {
        return event -> notifyTokenBillingFlowPageLoaded(listener, event);
    }
}

/*
 * Runs billing against the Privonor backend by moving one connection state from connected to
 * authenticated and by providing the asynchronous steps that billing needs. Authentication builds
 * an authenticated state that holds an auth future, an optional event manager, a purchase manager
 * and a store manager; once a new token arrives, subsystems are initialized and the event manager
 * is started. The state lives in one volatile field that any thread reads without locking, while
 * `authenticateAsync` decides the next state under the instance lock. Static helpers create
 * orders, poll invoice and order status with retries, and fetch virtual items page by page into
 * product details requests; every asynchronous step runs on the shared thread pool's executor.
 */
package com.privonor.android.mobile;

import android.app.Application;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.login.util.AnalyticsUtils;
import com.privonor.android.payments.data.AccessToken;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The Privonor-specific implementation of the `IBillingClientImpl` class.
 */
final class BillingClientImplPrivonor extends IBillingClientImpl {

    private static final boolean FORCE_DOUBLE_CHECK_PAYMENT_CANCELLATION = true;

    /**
     * Evaluated once at class load; `Math.abs` turns the negative literal into its positive
     * counterpart, which cannot overflow because the literal's magnitude is below
     * `Integer.MAX_VALUE`.
     */
    private static final int RC_PRIVONOR_PAYMENT = Math.abs(-1881982296);

    /**
     * Integration settings: the source of the authentication config, the project id and the
     * optional events config that chooses the purchase manager type.
     */
    @NonNull
    private final Config.Integration.Privonor integration;

    /**
     * Its executor service runs every mapping, retry and background task started by this class and
     * by its static helpers.
     */
    @NonNull
    private final ThreadPool threadPool;

    /**
     * Built once per client and handed to each event manager created during authentication.
     */
    @NonNull
    private final FocusMonitor focusMonitor;

    /**
     * Volatile so that a state written on one thread is seen by readers on any other thread
     * without taking the instance lock; every client starts out disconnected.
     */
    @NonNull
    private volatile IBillingConnectionStatePrivonor connectionState =
            BillingConnectionStatePrivonor.Disconnected.getInstance();

    /**
     * Keeps the integration config apart from the integration-free config passed to the base
     * class, and takes the thread pool from the same args.
     */
    BillingClientImplPrivonor(
            @NonNull Config.Integration.Privonor integration,
            @NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        super(args);
        this.integration = integration;
        this.threadPool = args.getThreadPool();
        // Uses the application-wide context instead of the one in the args, cast to `Application`,
        // which is what `FocusMonitor` takes.
        this.focusMonitor = new FocusMonitor((Application) args.getContext().getApplicationContext());
    }

    /**
     * Returns true, which stops paging, as soon as the given state is no longer authenticated, and
     * logs why together with the item class name. The page offset and limit are received but not
     * consulted, so for example a state that has fallen back to Connected stops the fetch at
     * whatever page it has reached.
     */
    @AnyThread
    private static boolean checkIfInterruptedForPagedFetcher(
            int pageOffset,
            int pageLimit,
            @NonNull IBillingConnectionStatePrivonor state,
            @NonNull String itemsClassName) {
        if (!state.isAuthenticated()) {
            Logger.verbose(
                    "[%s] Stopping the fetching process due to the connection state not being '%s' anymore",
                    itemsClassName,
                    BillingConnectionStatePrivonor.Authenticated.getStaticName());
            return true;
        }
        return false;
    }

    /**
     * Authenticates an account, creating all necessary services on the way.
     */
    @AnyThread
    @NonNull
    private CompletableFuture<Either<BillingResult, AuthPayload>> authenticateAsync(
            @Nullable Consumer<StartStopWatch> initTimeReporter) {
        // The stopwatch exists only when a reporter was given; later uses of it sit behind the
        // same null check, so a null watch is never read.
        final StartStopWatch initTimeWatch = initTimeReporter != null ? new StartStopWatch() : null;
        final Config.Integration.Privonor.Authentication authConfig = this.integration.getAuthentication();
        // Uses the authenticate-specific override from the common retry policies when there is
        // one, otherwise the default retry profile; the same policy serves first authentication
        // and re-authentication.
        final AsyncRetryScheduler.RetryPolicy authRetryPolicy = AsyncRetryScheduler.RetryPolicy
                .fromRetryPolicies(
                        this.getConfig().getCommon().getRetryPolicies(),
                        RetryPolicies::getAuthenticateRetryProfileOverride,
                        RetryProfile::getDefault);
        // Reading the current state and building the next one happen under one lock, so two
        // concurrent callers cannot both act on the same Connected state at once.
        synchronized (this) {
            // Raw `Either`: the left side holds a future that is returned as it is, while the
            // right side holds an authenticated state onto which initialization is chained further
            // down.
            final Either eitherAuthStateOrFuture;
            final IBillingConnectionStatePrivonor currentState =
                    this.getBillingConnectionStateInternal();
            // First authentication: only the plain Connected state gets fresh managers and a new
            // auth attempt.
            if (currentState instanceof BillingConnectionStatePrivonor.Connected) {
                final BillingConnectionStatePrivonor.Connected connectedState =
                        (BillingConnectionStatePrivonor.Connected) currentState;
                Logger.debug("Performing initial authentication.");
                // The attempt starts at once and is retried under the auth policy, on the
                // executor, while the managers below are being built.
                final CompletableFuture<Either<BillingResult, AuthPayload>> mainAuthFuture =
                        FutureUtils.runWithRetry(
                                () -> this.runAuthenticationAttempt(authConfig),
                                authRetryPolicy,
                                this.threadPool.getExecutorService());
                final PrivonorEventManager eventManager;
                final PrivonorPurchaseManager purchaseManager;
                // Whether events are configured decides the purchase manager: event-driven when
                // they are, inventory-query based when they are not.
                final Optional<Config.Integration.Privonor.Events> maybeEventsConfig =
                        Optional.ofNullable(this.integration.getEvents());
                if (maybeEventsConfig.isPresent()) {
                    final Config.Integration.Privonor.Events eventsConfig = maybeEventsConfig.get();
                    // Each query setting prints "off" when it is not configured, and the max tick
                    // count prints "n/a" unless it is greater than zero.
                    Logger.debug("Created an event manager:" +
                                    "\n\tDefaultQueryPeriod=%s" +
                                    "\n\tQueryPeriodWhenExpecting=%s" +
                                    "\n\tHandleExternalFreePurchases=%s" +
                                    "\n\tHasCustomListener=%s",
                            eventsConfig.getDefaultQueryPeriod() != null ?
                                    eventsConfig.getDefaultQueryPeriod().getPeriodMillis() + "ms" :
                                    "off",
                            eventsConfig.getQueryProfileIfExpectingPurchases() != null ?
                                    StringUtils.format("%dms (timeout=%dms max_tick_count=%s)",
                                            eventsConfig.getQueryProfileIfExpectingPurchases().getPeriod().getPeriodMillis(),
                                            eventsConfig.getQueryProfileIfExpectingPurchases().getTimeoutMillis(),
                                            eventsConfig.getQueryProfileIfExpectingPurchases().getMaxTickCount() > 0L ?
                                                    eventsConfig.getQueryProfileIfExpectingPurchases().getMaxTickCount() : "n/a") :
                                    "off",
                            eventsConfig.isExternalFreePurchaseHandlingEnabled() ? "yes" : "no",
                            eventsConfig.getEventListener() != null);
                    // The event manager is only constructed here; it is started later, once a new
                    // token exists.
                    eventManager = new PrivonorEventManager(
                            this.getConfig().getCommon(),
                            this.focusMonitor,
                            this.threadPool);
                    // With a default query period, an infinite profile is installed under an
                    // internal name, so queries run for as long as the manager lives.
                    if (eventsConfig.getDefaultQueryPeriod() != null) {
                        eventManager.applyQueryProfile(
                                "__internal_default_query_profile__",
                                EventQueryProfile.createInfinite(eventsConfig.getDefaultQueryPeriod()));
                    }
                    // Purchase results from events go to `onEventPurchaseResult`, which logs
                    // failures and posts successes to the client listener on the main thread.
                    purchaseManager = new PrivonorPurchaseManagerEvents(
                            eventsConfig,
                            eventManager,
                            (res) -> this.onEventPurchaseResult(res));
                    // The custom listener is attached only when one is configured; otherwise the
                    // event manager has no listener from this class.
                    if (eventsConfig.getEventListener() != null) {
                        eventManager.addListener(
                                (e) -> dispatchAuthEventToCustomListener(eventsConfig, e));
                    }
                } else {
                    eventManager = null;
                    // The interrupt callback reads the live connection state on every page, so a
                    // downgrade after an auth failure stops inventory paging that is already
                    // running.
                    purchaseManager = new PrivonorPurchaseManagerInventory(50,
                            (pageOffset, pageLimit, itemsClassName) -> this.isInventoryPurchaseQueryInterrupted(
                                    pageOffset, pageLimit, itemsClassName));
                }
                Logger.debug("Purchase query manager: " + purchaseManager.getClass().getSimpleName());
                // The auth future stored in the state has its left side routed through
                // `onAuthenticationFailed`, which passes the error through unchanged but also
                // schedules the drop back to Connected.
                final BillingConnectionStatePrivonor.Authenticated authenticatedState =
                        new BillingConnectionStatePrivonor.Authenticated(
                                connectedState,
                                FutureUtils.mapLeft(
                                        mainAuthFuture,
                                        (err) -> this.onAuthenticationFailed(err),
                                        this.threadPool.getExecutorService()),
                                eventManager,
                                purchaseManager,
                                new PrivonorStoreManager(this.integration.getAuthentication().getProjectId()));
                eitherAuthStateOrFuture = Either.right(authenticatedState);
            } else if (currentState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                final BillingConnectionStatePrivonor.IAuthenticated authState =
                        (BillingConnectionStatePrivonor.IAuthenticated) currentState;
                Logger.debug("Already authenticated, re-using current state (or re-authenticating if needed)");
                final CompletableFuture<Either<BillingResult, AuthPayload>> currentFuture =
                        authState.getAuthFuture();
                // A finished attempt is refreshed: `flatMapRight` re-authenticates only when it
                // ended in success, so an earlier failure stays as the left value of the new
                // future. An attempt still running is handed back as it is, with no new state and
                // no second initialization.
                if (currentFuture.isDone()) {
                    // Re-authenticating when possible.
                    final CompletableFuture<Either<BillingResult, AuthPayload>> refreshedFuture =
                            FutureUtils.flatMapRight(
                                    currentFuture,
                                    (payload) -> this.reauthenticateWithRetry(authRetryPolicy, payload),
                                    this.threadPool.getExecutorService());
                    eitherAuthStateOrFuture = Either.right(authState.withAuthFutureI(refreshedFuture));
                } else {
                    eitherAuthStateOrFuture = Either.left(currentFuture);
                }
            } else {
                // Illegal `currentState`.
                eitherAuthStateOrFuture = Either.left(FutureUtils.completedAsLeft(
                        BillingResult.forWrongState(
                                "Authentication",
                                BillingConnectionStatePrivonor.Connected.getStaticName(),
                                currentState)));
            }
            // `getLeftOr` returns a left future directly, or maps the authenticated state through
            // `chainInitializationOntoAuthFuture`; the raw casts bridge the two sides of the
            // untyped `Either`.
            CompletableFuture finalResult = (CompletableFuture) eitherAuthStateOrFuture.getLeftOr(
                    (Function<BillingConnectionStatePrivonor.IAuthenticated, CompletableFuture>) (authState) ->
                            this.chainInitializationOntoAuthFuture(authConfig, initTimeReporter, authState));
            // Timing wraps both kinds of result, including the wrong-state failure and the reused
            // future that is still running.
            if (initTimeReporter != null) {
                finalResult = FutureUtils.map(
                        finalResult,
                        (res) -> reportAuthenticationTime(initTimeReporter, initTimeWatch, res),
                        this.threadPool.getExecutorService());
            }
            // The future is returned while the lock is still held, but it completes later on the
            // executor, outside the lock.
            return finalResult;
        }
    }

    /**
     * Without a retry policy the default profile is used. Every attempt runs under
     * `AsyncRetryScheduler`, which the canceller may stop early and which calls the on-exhausted
     * handler when the policy runs out. The same `AtomicReference` instance goes to every attempt,
     * so a value stored by one attempt can be read by later ones. The final result is mapped once
     * with the expected invoice id on the executor.
     */
    @NonNull
    private static CompletableFuture<Either<BillingResult, Server.OrderStatusInfo.Invoice>> checkInvoiceStatusAsync(
            @NonNull AccessToken accessToken,
            @Nullable Long expectedInvoiceId,
            boolean checkCancellation,
            @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
            @Nullable AsyncRetryScheduler.Canceller canceller,
            @NonNull ThreadPool threadPool) {
        Logger.debug(
                "Requesting invoice status (expected_invoice_id=%s)..",
                Optional.ofNullable(expectedInvoiceId).map(String::valueOf).orElse("n/a"));
        final AsyncRetryScheduler.RetryPolicy actualRetryPolicy =
                retryPolicy == null ? AsyncRetryScheduler.RetryPolicy.fromProfile(
                        RetryProfile.getDefault()) : retryPolicy;
        // Created once per call, not once per attempt, so its contents outlive a single retry.
        final AtomicReference sharedReference = new AtomicReference<>();
        return FutureUtils.map(
                AsyncRetryScheduler.run(
                        actualRetryPolicy.withOnExhausted(
                                () -> _lambda$checkInvoiceStatusAsync$224(accessToken, expectedInvoiceId)),
                        canceller,
                        () -> _lambda$checkInvoiceStatusAsync$232(
                                accessToken, expectedInvoiceId, checkCancellation, threadPool, sharedReference)),
                (res) -> _lambda$checkInvoiceStatusAsync$234(expectedInvoiceId, res),
                threadPool.getExecutorService());
    }

    /**
     * Reuses the invoice status check with the order's access token and passes the other arguments
     * through unchanged, then maps the invoice result, together with the order info, into a list
     * of purchases.
     */
    private static CompletableFuture<Either<BillingResult, List<Purchase>>> checkOrderStatusAsync(
            @NonNull OrderInfo orderInfo,
            @Nullable Long expectedInvoiceId,
            boolean checkCancellation,
            @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy,
            @Nullable AsyncRetryScheduler.Canceller canceller,
            @NonNull ThreadPool threadPool) {
        Logger.debug(
                "Requesting order status (order_id=%d sku=%s)..",
                orderInfo.orderId,
                orderInfo.skuNe);
        return FutureUtils.map(
                checkInvoiceStatusAsync(
                        orderInfo.accessToken,
                        expectedInvoiceId,
                        checkCancellation,
                        retryPolicy,
                        canceller,
                        threadPool),
                (res) -> _lambda$checkOrderStatusAsync$237(orderInfo, res),
                threadPool.getExecutorService());
    }

    /**
     * A signature derived from the invoice id and the order id is needed before a purchase can be
     * built; a null signature gives a left error that names the sku and both ids, and any
     * exception thrown on the way is caught and gives a left error as well.
     */
    private static Either<BillingResult, List<Purchase>> createBillingFlowResult(
            @NonNull OrderInfo orderInfo,
            long invoiceId) {
        try {
            final UUID signature = Purchase.generateSignature(invoiceId, orderInfo.orderId);
            if (signature != null) {
                // On success the single purchase is wrapped in a one-element list, the shape that
                // purchase listeners receive.
                return Purchase.createForPrivonor(
                                orderInfo.skuNe,
                                signature,
                                invoiceId,
                                orderInfo.orderId,
                                orderInfo.developerPayload,
                                orderInfo.externalTransactionId,
                                orderInfo.obfuscatedAccountId,
                                orderInfo.obfuscatedProfileId,
                                null,
                                null)
                        .mapRight(Collections::singletonList);
            } else {
                return Either.left(Error.of(
                        "Failed to generate a signature for a payment result (sku=%s invoice_id=%d order_id=%d)",
                        orderInfo.skuNe,
                        invoiceId,
                        orderInfo.orderId).toBillingResult());
            }
        } catch (Exception e) {
            // The caught exception is not passed to `Error.of`; only the sku appears in the
            // message.
            return Either.left(Error.of(
                    "Failed to create a payment result (sku=%s)",
                    orderInfo.skuNe).toBillingResult());
        }
    }

    /**
     * Creates an order for the given product asynchronously.
     */
    @AnyThread
    @NonNull
    private static CompletableFuture<Either<BillingResult, OrderInfo>> createOrderAsync(
            @NonNull BillingFlowParams flowParams,
            @NonNull BillingFlowParams.ProductDetailsParams details,
            @NonNull Context context,
            @NonNull AuthenticatorWithToken authenticator,
            @NonNull ConfigWithoutIntegration.Common commonConfig,
            @NonNull ConfigWithoutIntegration.Payments paymentsConfig,
            @NonNull ConfigWithoutIntegration.Payments.Activity activityConfig,
            @NonNull PrivonorStoreManager storeManager,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> createOrderTimeReporter) {
        // Timed only when a reporter is supplied, in the same way as the other async steps.
        final StartStopWatch orderCreationTimeWatch =
                createOrderTimeReporter != null ? new StartStopWatch() : null;
        // The caller receives this future, not the one from `runAsync`; it completes only when
        // `createOrderForProduct` completes it.
        final CompletableFuture<Either<BillingResult, OrderInfo>> resultFuture =
                new CompletableFuture<>();
        final ProductDetails requestedProduct = details.getProductDetails();
        // The order is built on the executor, so the calling thread, possibly the main thread,
        // never waits for the network.
        CompletableFuture.runAsync(
                () -> createOrderForProduct(
                        requestedProduct,
                        paymentsConfig,
                        context,
                        commonConfig,
                        flowParams,
                        activityConfig,
                        storeManager,
                        resultFuture,
                        createOrderTimeReporter,
                        orderCreationTimeWatch,
                        threadPool),
                threadPool.getExecutorService());
        // Completed by the task started above.
        return resultFuture;
    }

    /**
     * Turns the fetched virtual items into a product details request.
     */
    @AnyThread
    @NonNull
    private static QueryProductsDetailsRequest createQueryProductsDetailsRequest(
            @NonNull QueryProductDetailsParams origParams,
            @NonNull CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchedItemsFuture,
            boolean doNotFailOnMissingProducts,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> queryProductsDetailsRequestTimeReporter) {
        // The watch is created now but passed into the mapping, so the time it measures runs up to
        // the point where the fetched items are turned into product details.
        final StartStopWatch queryProductsDetailsRequestTimeWatch =
                queryProductsDetailsRequestTimeReporter != null ? new StartStopWatch() : null;
        // Raw future: its type comes from `buildProductDetailsFromFetchResult`, which gets the
        // original params and the flag that decides whether missing products count as failure.
        final CompletableFuture productDetailsFuture =
                FutureUtils.map(
                        fetchedItemsFuture,
                        (result) -> buildProductDetailsFromFetchResult(
                                origParams,
                                doNotFailOnMissingProducts,
                                queryProductsDetailsRequestTimeReporter,
                                queryProductsDetailsRequestTimeWatch,
                                result),
                        threadPool.getExecutorService());
        // The request wraps the future at once, so it is created before any item has arrived.
        return new QueryProductsDetailsRequest(productDetailsFuture);
    }

    /**
     * Fetches virtual items page by page.
     */
    @AnyThread
    @NonNull
    private static CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchVirtualItemsAsync(
            int maxItemCount,
            @Nullable LocaleInfo localeParams,
            @NonNull BiFunction<Integer, Integer, Boolean> checkIfInterrupted,
            @NonNull PrivonorStoreManager storeManager,
            boolean fetchPersonalizedProductsOnly,
            boolean useGeoSensibleAPI,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> fetchItemsTimeReporter) {
        // Same rule as elsewhere: the watch exists only alongside a reporter.
        final StartStopWatch fetchItemsTimeWatch =
                fetchItemsTimeReporter != null ? new StartStopWatch() : null;
        // Clamps the requested count into 0..50; for example 120 becomes 50, -5 becomes 0 and 30
        // stays 30.
        final int finalMaxItemCount = Math.max(0, Math.min(maxItemCount, 50));
        final Optional<LocaleInfo> maybeLocaleParams = Optional.ofNullable(localeParams);
        // Language and country are taken from the locale once, before paging starts, and are null
        // when no locale was given.
        final String localeLanguage =
                maybeLocaleParams.map((p) -> virtualItemsRequestLanguage(p)).orElse(null);
        final String localeCountry =
                maybeLocaleParams.map((p) -> virtualItemsRequestCountry(p)).orElse(null);
        Logger.debug(
                "Fetching all virtual items (requested_locale=%s request_geo_locale=%s)",
                maybeLocaleParams.map(LocaleInfo::toString).orElse("n/a"),
                useGeoSensibleAPI);
        // `PagedFetcher` requests pages by offset and limit up to the clamped count; each page
        // call gets the interrupt check, the store manager and the locale values, and the combined
        // items go through `finishFetchingVirtualItems` for timing.
        return FutureUtils.map(
                PagedFetcher.fetch(
                        finalMaxItemCount,
                        threadPool.getExecutorService(),
                        (pageOffset, pageLimit) -> fetchVirtualItemsPage(
                                checkIfInterrupted,
                                storeManager,
                                localeLanguage,
                                localeCountry,
                                useGeoSensibleAPI,
                                fetchPersonalizedProductsOnly,
                                maybeLocaleParams,
                                threadPool,
                                pageOffset,
                                pageLimit)),
                (items) -> finishFetchingVirtualItems(fetchItemsTimeReporter, fetchItemsTimeWatch, items),
                threadPool.getExecutorService());
    }

    @AnyThread
    @NonNull
    private IBillingConnectionStatePrivonor getBillingConnectionStateInternal() {
        // A plain volatile read with no lock, so callers outside `authenticateAsync` may see a
        // state that is about to change.
        return connectionState;
    }

    @AnyThread
    @NonNull
    private static Either<BillingResult, AuthPayload> initPrivonor(
            @NonNull AuthPayload.WithNewToken payload,
            @NonNull ProjectId projectId,
            @NonNull ConfigWithoutIntegration.Analytics analyticsConfig,
            @Nullable Consumer<StartStopWatch> initTimeReporter) {
        // Analytics is set up before `XInventory.init`; an exception from either gives a left
        // result that keeps the cause, and in that case the reporter is not called.
        final StartStopWatch initTimeWatch = initTimeReporter != null ? new StartStopWatch() : null;
        final AuthToken authToken = payload.authenticatorWithToken.authToken;
        try {
            initPrivonorAnalytics(analyticsConfig);
            // Inventory is initialized with the project id and the raw token string from the new
            // payload.
            XInventory.init(projectId.value, authToken.getToken());
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to initialize Privonor subsystems").toBillingResult());
        }
        Logger.verbose("Initialized Privonor subsystems.");
        if (initTimeReporter != null) {
            initTimeReporter.accept(initTimeWatch);
        }
        // The input payload comes back unchanged, so later steps still see it as carrying a new
        // token.
        return Either.right(payload);
    }

    /**
     * Missing engine name or version become empty strings. The same four values are written in
     * turn into the login, store, inventory and payments analytics utilities.
     */
    private static void initPrivonorAnalytics(@NonNull ConfigWithoutIntegration.Analytics analyticsConfig) {
        final String gameEngine = Optional.ofNullable(analyticsConfig.getGameEngine()).orElse("");
        final String gameEngineVersion = Optional.ofNullable(analyticsConfig.getGameEngineVersion()).orElse("");
        AnalyticsUtils.setSdk("mobile");
        AnalyticsUtils.setSdkVersion("3.0.35");
        AnalyticsUtils.setGameEngine(gameEngine);
        AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
        com.privonor.android.store.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.store.util.AnalyticsUtils.setSdkVersion("3.0.35");
        com.privonor.android.store.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.store.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
        com.privonor.android.inventory.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.inventory.util.AnalyticsUtils.setSdkVersion("3.0.35");
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
        com.privonor.android.payments.util.AnalyticsUtils.setSdk("mobile");
        com.privonor.android.payments.util.AnalyticsUtils.setSdkVersion("3.0.35");
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
    }

    /**
     * Replies right away with NOT_SUPPORTED; no request is made.
     */
    private static void notifyAcknowledgePurchaseNotSupported(AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(BillingResultHelper.NOT_SUPPORTED);
    }

    /**
     * A single attempt; callers wrap it in `FutureUtils.runWithRetry` to get retries.
     */
    private CompletableFuture runAuthenticationAttempt(Config.Integration.Privonor.Authentication authConfig) {
        return AuthenticatorFactory.authenticate(authConfig, getContext(), threadPool);
    }

    private void notifyEventPurchaseUpdated(Purchase purchase) {
        // Reports OK with a one-element list for each event purchase, one call per purchase.
        getListener().onPurchasesUpdated(BillingResultHelper.OK, Collections.singletonList(purchase));
    }

    private void postEventPurchaseUpdated(Purchase purchase) {
        // Moves to the main thread before calling the client listener, because event results
        // arrive on background threads.
        MainThreadScheduler.schedule(() -> this.notifyEventPurchaseUpdated(purchase));
    }

    /**
     * A left value is only logged; a right value is posted to the listener.
     */
    private void onEventPurchaseResult(Either result) {
        result.voidFold(
                (Consumer<Error>) Logger::error,
                (Consumer<Purchase>) purchase -> this.postEventPurchaseUpdated(purchase));
    }

    /**
     * The fallback result used when a custom listener gives none.
     */
    private static PrivonorEventManager.ListenerResult defaultAuthEventListenerResult() {
        return PrivonorEventManager.ListenerResult.CONSUME;
    }

    /**
     * Passes the custom listener's result, together with a supplier of the CONSUME default, to
     * `OptionalUtils.of`.
     */
    private static Optional dispatchAuthEventToCustomListener(Config.Integration.Privonor.Events eventsConfig, PrivonorEvent event) {
        return OptionalUtils.of(eventsConfig.getEventListener().onEvent(event), () -> defaultAuthEventListenerResult());
    }

    /**
     * Binds the paged interrupt check to the live state field; offset and limit are passed along
     * but not used by the check.
     */
    private boolean isInventoryPurchaseQueryInterrupted(int pageOffset, int pageLimit, String itemsClassName) {
        return checkIfInterruptedForPagedFetcher(pageOffset, pageLimit, getBillingConnectionStateInternal(), itemsClassName);
    }

    /**
     * Runs on the main thread some time after the failure; it downgrades only if the state is
     * still authenticated, so a state that has since become disconnected is left alone.
     */
    private void downgradeToConnectedAfterAuthFailure() {
        if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
            setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
        }
    }

    /**
     * Returns the error unchanged so the auth future keeps its left value; the downgrade is only
     * scheduled, not done here.
     */
    private BillingResult onAuthenticationFailed(BillingResult err) {
        Logger.errorD("Authentication failed: " + err.toString());
        scheduleOnMainThread(() -> this.downgradeToConnectedAfterAuthFailure());
        return err;
    }

    /**
     * Re-authenticates with the authenticator and token from the previous payload instead of
     * starting from the config.
     */
    private CompletableFuture runReauthenticationAttempt(AuthPayload payload) {
        return payload.authenticatorWithToken.reauthenticate(getContext(), threadPool);
    }

    /**
     * Same retry policy and executor as the first authentication.
     */
    private CompletableFuture reauthenticateWithRetry(AsyncRetryScheduler.RetryPolicy authRetryPolicy, AuthPayload payload) {
        return FutureUtils.runWithRetry(() -> this.runReauthenticationAttempt(payload), authRetryPolicy,
                threadPool.getExecutorService());
    }

    /**
     * Logging sink for the measured init duration.
     */
    private static void logAuthenticationInitTime(String message) {
        Logger.verbose(message);
    }

    /**
     * Stops the watch with a fixed label and sends the resulting message to the verbose log.
     */
    private static void stopAuthenticationInitWatch(StartStopWatch watch) {
        watch.stop("[Authentication] Initialized Privonor", message -> logAuthenticationInitTime(message));
    }

    /**
     * Starts event polling for the project with the new token; an `Error` from the start becomes a
     * `BillingResult`.
     */
    private static Either startEventManagerAfterAuthentication(Config.Integration.Privonor.Authentication authConfig,
            AuthPayload payload, PrivonorEventManager eventManager) {
        return eventManager.start(authConfig.getProjectId(), payload.authenticatorWithToken.authToken)
                .mapLeft(Error::toBillingResult);
    }

    /**
     * Drops the unit result of the event manager start and keeps the payload, so the chain still
     * yields the payload.
     */
    private static AuthPayload keepAuthPayloadAfterEventManagerStart(AuthPayload payload, Void unit) {
        return payload;
    }

    /**
     * Without an event manager the step is a right unit, so both cases end with the payload on
     * success.
     */
    private static Either startEventManagerIfPresentAfterAuthentication(BillingConnectionStatePrivonor.IAuthenticated authState,
            Config.Integration.Privonor.Authentication authConfig, AuthPayload payload) {
        return OptionalUtils.fold(authState.getEventManager(),
                eventManager -> startEventManagerAfterAuthentication(authConfig, payload, eventManager), Either::rightUnit)
                .mapRight(unit -> keepAuthPayloadAfterEventManagerStart(payload, (Void) unit));
    }

    /**
     * Applied after each successful authentication; the work depends on whether the payload
     * carries a new token.
     */
    private Either initSubsystemsForNewAuthToken(Config.Integration.Privonor.Authentication authConfig,
            Consumer initTimeReporter, BillingConnectionStatePrivonor.IAuthenticated authState, AuthPayload payload) {
        // Only a new token triggers subsystem init and event manager start; any other payload
        // passes through untouched.
        if (payload instanceof AuthPayload.WithNewToken) {
            // The store manager gets the new token before the init result is checked, so it is
            // updated even when `initPrivonor` returned left.
            final Either result = initPrivonor((AuthPayload.WithNewToken) payload, authConfig.getProjectId(),
                    getConfig().getAnalytics(),
                    initTimeReporter != null ? (watch -> stopAuthenticationInitWatch(watch)) : null);
            // Setting the token for the store manager.
            authState.getStoreManager().updateAuthToken(payload.authenticatorWithToken.authToken);
            // The event manager starts only if init succeeded; an init failure stays left and the
            // start is skipped.
            return result.flatMapRight((Function<AuthPayload, Either>) initializedPayload -> startEventManagerIfPresentAfterAuthentication(
                    authState, authConfig, initializedPayload));
        }
        return Either.right(payload);
    }

    /**
     * Immutable holder for a redirect scheme and host, either of which may be null.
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

}

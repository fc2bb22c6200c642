/*
 * Runs the Privonor billing client's product details query, purchases query and connection start
 * against a shared connection state that is read and replaced while holding this instance's lock.
 * Work runs on the thread pool's executor, and each listener is called through
 * scheduleOnMainThread, only if the connection is not closed at that moment. Product detail
 * requests are cached per signature with a reference count, and there is at most one stored
 * purchases query future, which later queries for the same product type join. Connection start
 * applies the PayStation domain overrides, then initializes the PayStation cache, both on the main
 * thread, and only then reports OK. The helpers at the end turn a decoded purchase token into an
 * order ID and token pair, or into an error, for validation.
 */
package com.privonor.android.mobile;

import android.util.Pair;
import androidx.annotation.NonNull;
import com.privonor.android.payments.CustomDomainConfig;
import com.privonor.android.payments.PayStationDomainConfig;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.caching.PayStationCache;
import com.privonor.android.payments.ui.utils.BrowserUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

final class BillingClientImplPrivonor extends IBillingClientImpl {

    /**
     * The executor of this pool runs every future continuation here (mapRight, flatMap,
     * ifCompleted), and the pool itself is passed to the virtual item fetcher, the request builder
     * and the purchase manager.
     */
    @NonNull
    private final ThreadPool threadPool;

    // Product type of the pending purchases query; read and written under this instance's lock.
    private String purchasesQueryProductType;

    // Device locale is used for the product query only when the fallback is enabled.
    private static Optional getDefaultLocale(ConfigWithoutIntegration.Common common) {
        // The result is empty when the fallback flag is false, and fetchProductDetails then passes
        // a null locale to the fetcher.
        return OptionalUtils.of(common.isFallbackToDeviceLocale(), LocaleInfo::getDefault);
    }

    private Boolean isProductDetailsPagingInterrupted(Integer offset, Integer limit) {
        // The live connection state is read on every call rather than once, so each paging check
        // sees state changes made after the fetch began.
        return checkIfInterruptedForPagedFetcher(offset, limit, getBillingConnectionStateInternal(),
                "QueryProductDetails");
    }

    private static void logFetchedVirtualItemsTime(String message) {
        Logger.verbose(message);
    }

    private static void stopFetchedVirtualItemsWatch(StartStopWatch watch) {
        watch.stop("[QueryProductDetails] Fetched virtual items", message -> logFetchedVirtualItemsTime(message));
    }

    private CompletableFuture fetchProductDetails(Optional queryLocale,
            BillingConnectionStatePrivonor.Authenticated authenticated, ConfigWithoutIntegration.Common common,
            StartStopWatch watch) {
        LocaleInfo localeInfo = (LocaleInfo) queryLocale.orElse(null);
        // Items are requested with a page size of 50, and the locale is null when none is present.
        // A null watch gives a null callback, so timing is only reported when a watch was
        // supplied.
        return fetchVirtualItemsAsync(50, localeInfo,
                (offset, limit) -> isProductDetailsPagingInterrupted(offset, limit),
                authenticated.getStoreManager(), common.isFetchPersonalizedProductsOnly(),
                common.isUseGeoLocaleOnProductQuery(), threadPool,
                watch != null ? (stopWatch -> stopFetchedVirtualItemsWatch(stopWatch)) : null);
    }

    private static void logUnexpectedState(IBillingConnectionStatePrivonor connectionState) {
        // Called when the state is not the IAuthenticated one the query needs, and only logs at
        // debug level.
        Logger.debug(MiscUtils.buildWrongConnectionStateErrorMessage("[QueryProductDetails]",
                BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState));
    }

    private static void logParsedVirtualItemsTime(String message) {
        Logger.verbose(message);
    }

    private static void stopParsedVirtualItemsWatch(StartStopWatch watch) {
        watch.stop("[QueryProductDetails] Parsed virtual items", message -> logParsedVirtualItemsTime(message));
    }

    private QueryProductsDetailsRequest createAndCacheProductsRequest(QueryProductDetailsParams params,
            ConfigWithoutIntegration.Common common, StartStopWatch watch, QueryProductDetailsParams.Signature signature,
            BillingConnectionStatePrivonor.AuthenticatedWithProducts products) {
        // The request parses the virtual items future already stored on the
        // AuthenticatedWithProducts state, so cached requests share one fetch. It is stored under
        // params.getSignature(), which later queries with the same signature look up and
        // completions decrement.
        QueryProductsDetailsRequest request = createQueryProductsDetailsRequest(params,
                products.fetchedVirtualItemsFuture, common.isSkipNonExistentProductsOnQuery(), threadPool,
                watch != null ? (stopWatch -> stopParsedVirtualItemsWatch(stopWatch)) : null);
        products.productsRequests.put(params.getSignature(), request);
        Logger.debug("Created and cached a new unique product details request (signature=%s)", signature);
        return request;
    }

    private QueryProductsDetailsRequest getOrCreateProductsRequest(QueryProductDetailsParams params,
            ConfigWithoutIntegration.Common common, StartStopWatch watch, QueryProductDetailsParams.Signature signature,
            Either state) {
        // The cast only holds because the mapping builds and returns a QueryProductsDetailsRequest
        // from the AuthenticatedWithProducts value. getRightOr decides what is returned for the
        // other side of the Either.
        return (QueryProductsDetailsRequest) state.getRightOr((Function<BillingConnectionStatePrivonor.AuthenticatedWithProducts, QueryProductsDetailsRequest>) products -> {
            return createAndCacheProductsRequest(params, common, watch, signature, products);
        });
    }

    private static void replaceDecrementedProductsRequest(HashMap productsRequests, QueryProductDetailsParams.Signature signature,
            QueryProductsDetailsRequest request) {
        // The key was read from this same map while holding the lock in
        // onProductDetailsRequestDone, so replace finds it and swaps in the copy with the lower
        // count.
        productsRequests.replace(signature, request);
        Logger.debug("Removed reference to the products details request (signature=%s refCount=%d)", signature,
                request.refCount);
    }

    private static void removeCachedProductsRequest(HashMap productsRequests, QueryProductDetailsParams.Signature signature) {
        // Reached when withDecRefCount yields empty. After removal, a later query with the same
        // signature builds a fresh request instead of reusing this one.
        productsRequests.remove(signature);
        Logger.debug("Removed the products details request from the cache (signature=%s)", signature);
    }

    private static void logQueryProductDetailsTotalTime(String message) {
        Logger.verbose(message);
    }

    private static void deliverProductDetailsError(ProductDetailsResponseListener listener,
            BillingResult result) {
        listener.onProductDetailsResponse(result, null);
    }

    private static void deliverProductDetails(ProductDetailsResponseListener listener, List productDetails) {
        listener.onProductDetailsResponse(BillingResultHelper.OK, productDetails);
    }

    private static void deliverProductDetailsResponse(Either response, ProductDetailsResponseListener listener) {
        // An error result reaches the listener with a null list. A success reaches it as OK with
        // the product details list.
        response.voidFold((Consumer<BillingResult>) result -> deliverProductDetailsError(listener, result),
                (Consumer<List>) productDetails -> deliverProductDetails(listener, productDetails));
    }

    private void deliverProductDetailsResponseIfOpen(Either response, ProductDetailsResponseListener listener) {
        // The state is checked on the main thread at delivery time, so a client closed between
        // completion and delivery never calls the listener.
        getBillingConnectionStateInternal().ifNotClosed(() -> deliverProductDetailsResponse(response, listener));
    }

    // Releases one reference to the cached request, dropping it from the cache once unused,
    // then delivers the response on the main thread.
    private void onProductDetailsRequestDone(QueryProductDetailsParams.Signature signature,
            StartStopWatch watch, ProductDetailsResponseListener listener, Either response) {
        // The state is read again under the lock because it may have changed while the request
        // ran. If it is no longer AuthenticatedWithProducts, the cache is left alone but the
        // response is still delivered below.
        synchronized (this) {
            if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
                HashMap productsRequests = ((BillingConnectionStatePrivonor.AuthenticatedWithProducts) getBillingConnectionStateInternal()).productsRequests;
                QueryProductsDetailsRequest request = (QueryProductsDetailsRequest) productsRequests.get(signature);
                if (request != null) {
                    // For example, when withDecRefCount returns a copy, the map entry becomes that
                    // copy. When it returns empty, the entry is removed.
                    OptionalUtils.voidFold(request.withDecRefCount(),
                            decremented -> replaceDecrementedProductsRequest(productsRequests, signature, decremented),
                            () -> removeCachedProductsRequest(productsRequests, signature));
                }
            }
        }
        if (watch != null) {
            // The total is measured up to completion, so it leaves out the wait for the main
            // thread that follows.
            watch.stop("[QueryProductDetails] Total", message -> logQueryProductDetailsTotalTime(message));
        }
        scheduleOnMainThread(() -> deliverProductDetailsResponseIfOpen(response, listener));
    }

    private static void notifyPurchaseHistoryNotSupported(PurchaseHistoryResponseListener listener) {
        // Purchase history is always answered with NOT_SUPPORTED and a null list.
        listener.onPurchaseHistoryResponse(BillingResultHelper.NOT_SUPPORTED, null);
    }

    private static void logQueryPurchasesAuthenticatedTime(String message) {
        Logger.verbose(message);
    }

    private static void stopQueryPurchasesAuthenticatedWatch(StartStopWatch watch) {
        watch.stop("[QueryPurchases] Authenticated", message -> logQueryPurchasesAuthenticatedTime(message));
    }

    private static CompletableFuture joinPendingPurchasesQuery(CompletableFuture pendingFuture) {
        Logger.debug("Found a pending purchases fetch request, waiting on it..");
        // Returns the same pending future, so the joining caller and the original caller both
        // receive one shared query result.
        return pendingFuture;
    }

    private static void logFetchedPurchasesTime(String message) {
        Logger.verbose(message);
    }

    private static void stopFetchedPurchasesWatch(StartStopWatch watch) {
        watch.stop("[QueryPurchases] Fetched purchases", message -> logFetchedPurchasesTime(message));
    }

    private void clearPendingPurchasesQuery(BillingConnectionStatePrivonor.IAuthenticated authenticated,
            CompletableFuture pendingFuture) {
        Logger.debug("Removing existing pending purchases fetch request");
        // The state is replaced with a copy whose purchases query future is null, so the next
        // query starts a new one.
        setBillingConnectionState(authenticated.withPurchasesQueryFutureI(null));
    }

    private void onPendingPurchasesQueryDone(Either result) {
        // Runs on the pool executor after the query completes. The state is checked again under
        // the lock, and if it is no longer IAuthenticated there is nothing to clear.
        synchronized (this) {
            if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                BillingConnectionStatePrivonor.IAuthenticated authenticated = (BillingConnectionStatePrivonor.IAuthenticated) getBillingConnectionStateInternal();
                authenticated.getPurchasesQueryFuture()
                        .ifPresent(pendingFuture -> clearPendingPurchasesQuery(authenticated, pendingFuture));
            }
        }
    }

    // Starts a new purchases query, stores it as the pending one and clears it once completed.
    private CompletableFuture startPurchasesQuery(BillingConnectionStatePrivonor.IAuthenticated authenticated,
            AuthPayload payload, QueryPurchasesParams params, StartStopWatch watch) {
        Logger.debug("No pending purchases fetch request found, creating a new one..");
        // The retry policy comes from the configured retry policies, with the purchases override
        // accessor and the default profile given as its sources.
        CompletableFuture queryFuture = authenticated.getPurchaseManager()
                .query(payload.authenticatorWithToken.authToken, params,
                AsyncRetryScheduler.RetryPolicy.fromRetryPolicies(getConfig().getCommon().getRetryPolicies(),
                RetryPolicies::getQueryPurchasesRetryProfileOverride, RetryProfile::getDefault), threadPool,
                watch != null ? (stopWatch -> stopFetchedPurchasesWatch(stopWatch)) : null);
        // Both the stored future and the product type are set inside the caller's synchronized
        // block, so the filter in queryPurchasesWhenAuthenticated always compares against the type
        // of the stored future.
        setBillingConnectionState(authenticated.withPurchasesQueryFutureI(queryFuture));
        purchasesQueryProductType = params.getProductType();
        // When the future completes, onPendingPurchasesQueryDone removes it from the state.
        FutureUtils.ifCompleted(queryFuture, result -> onPendingPurchasesQueryDone(result),
                threadPool.getExecutorService());
        return queryFuture;
    }

    private static void logQueryPurchasesWrongState(Error error) {
        Logger.errorD(error);
    }

    private CompletableFuture queryPurchasesWhenAuthenticated(QueryPurchasesParams params, StartStopWatch watch,
            AuthPayload payload) {
        // The check and the start of a new query happen under one lock, so two concurrent callers
        // cannot both find no pending query and start two. For example, with an "inapp" query
        // pending, another "inapp" call joins it, while a "subs" call starts a new query and
        // replaces the stored future and type.
        synchronized (this) {
            IBillingConnectionState connectionState = getBillingConnectionStateInternal();
            if (connectionState instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                BillingConnectionStatePrivonor.IAuthenticated authenticated = (BillingConnectionStatePrivonor.IAuthenticated) connectionState;
                // A pending query of the same product type is joined instead of starting another,
                // since its purchases are filtered by that type.
                return FutureUtils.mapRight(OptionalUtils.fold(authenticated.getPurchasesQueryFuture()
                        .filter(pendingFuture -> params.getProductType().equals(purchasesQueryProductType)),
                        pendingFuture -> joinPendingPurchasesQuery(pendingFuture),
                        () -> startPurchasesQuery(authenticated, payload, params, watch)),
                        PrivonorPurchaseManager.QueryResult::getPurchases, threadPool.getExecutorService());
            }
            // The error names IAuthenticated as the expected state, together with the state that
            // was found.
            Error error = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage("[QueryPurchases]",
                    BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), connectionState));
            // Nothing is logged once the client is closed, but the caller still gets a future
            // already completed with the error's billing result.
            connectionState.ifNotClosed(() -> logQueryPurchasesWrongState(error));
            return FutureUtils.completedAsLeft(error.toBillingResult());
        }
    }

    private static void logQueryPurchasesTotalTime(String message) {
        Logger.verbose(message);
    }

    private static void deliverQueryPurchasesError(PurchasesResponseListener listener, BillingResult result) {
        listener.onQueryPurchasesResponse(result, null);
    }

    private static void deliverQueriedPurchases(PurchasesResponseListener listener, List purchases) {
        listener.onQueryPurchasesResponse(BillingResultHelper.OK, purchases);
    }

    private static void deliverQueryPurchasesResponse(Either response, PurchasesResponseListener listener) {
        response.voidFold((Consumer<BillingResult>) result -> deliverQueryPurchasesError(listener, result),
                (Consumer<List>) purchases -> deliverQueriedPurchases(listener, purchases));
    }

    private void deliverQueryPurchasesResponseIfOpen(Either response, PurchasesResponseListener listener) {
        getBillingConnectionStateInternal().ifNotClosed(() -> deliverQueryPurchasesResponse(response, listener));
    }

    private void onQueryPurchasesDone(StartStopWatch watch, PurchasesResponseListener listener,
            Either response) {
        // The watch is stopped before delivery is posted, as in the product details path, so the
        // total leaves out the wait for the main thread.
        if (watch != null) {
            watch.stop("[QueryPurchases] Total", message -> logQueryPurchasesTotalTime(message));
        }
        scheduleOnMainThread(() -> deliverQueryPurchasesResponseIfOpen(response, listener));
    }

    private static void notifyStartConnectionAlreadyConnected(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResultHelper.OK);
    }

    private static void notifyStartConnectionAlreadyConnecting(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResultHelper.ALREADY_CONNECTING);
    }

    private static void notifyStartConnectionClientClosed(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResultHelper.SERVICE_DISCONNECTED);
    }

    private static void notifyStartConnectionError(BillingClientStateListener listener, Error error) {
        listener.onBillingSetupFinished(error.toBillingResult());
    }

    private void reportStartConnectionRefused(BillingClientStateListener listener, IBillingConnectionStatePrivonor connectionState) {
        // The checks run in a fixed order (connected, connecting, closed), and any other state is
        // reported as an error that names Disconnected as the state initialization expects.
        if (connectionState.isConnected()) {
            Logger.warn("Client is already initialized. No need to re-initialize");
            scheduleOnMainThread(() -> notifyStartConnectionAlreadyConnected(listener));
        } else if (connectionState.isConnecting()) {
            Logger.warn("Client is already being initialized");
            scheduleOnMainThread(() -> notifyStartConnectionAlreadyConnecting(listener));
        } else if (connectionState.isClosed()) {
            Logger.warn("Client has already been disposed of and cannot be re-used, create a new instance instead");
            scheduleOnMainThread(() -> notifyStartConnectionClientClosed(listener));
        } else {
            Error error = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage("Client initialization has been attempted while in a",
                    BillingConnectionStatePrivonor.Disconnected.getInstance().toString(), connectionState));
            Logger.warn(error.toString());
            scheduleOnMainThread(() -> notifyStartConnectionError(listener, error));
        }
    }

    private void onStartConnectionRefused(BillingClientStateListener listener, Optional previousState) {
        // An empty previous state means the listener gets no callback at all for the refusal.
        previousState.ifPresent((Consumer<IBillingConnectionStatePrivonor>) connectionState -> reportStartConnectionRefused(listener,
                connectionState));
    }

    private static void logStartConnectionTotalTime(String message) {
        Logger.verbose(message);
    }

    private static void logStartConnectionAuthenticatedTime(String message) {
        Logger.verbose(message);
    }

    private static void stopStartConnectionAuthenticatedWatch(StartStopWatch watch) {
        watch.stop("[StartConnection] Authenticated", message -> logStartConnectionAuthenticatedTime(message));
    }

    private void finishStartConnectionSetup(StartStopWatch watch, BillingResult result,
            BillingClientStateListener listener, ConfigWithoutIntegration.Common common) {
        // Runs on the main thread. The state becomes Connected before the result code is checked,
        // so a failing setup passes through Connected before endConnection below.
        setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
        if (watch != null) {
            watch.stop("[StartConnection] Total", message -> logStartConnectionTotalTime(message));
        }
        if (result.getResponseCode() != 0) {
            // The connection is ended before the listener is notified, so the listener never
            // observes a connected client after a failed setup.
            endConnection();
        }
        listener.onBillingSetupFinished(result);
        // Authentication starts automatically only after an OK result (code 0) and only when
        // deferred authentication is disabled.
        if (result.getResponseCode() == 0 && !common.isDeferredAuthenticationEnabled()) {
            authenticateAsync(watch != null ? (stopWatch -> stopStartConnectionAuthenticatedWatch(stopWatch)) : null);
        }
    }

    private void postStartConnectionSetupResult(StartStopWatch watch, BillingClientStateListener listener,
            ConfigWithoutIntegration.Common common, BillingResult result) {
        scheduleOnMainThread(() -> finishStartConnectionSetup(watch, result, listener, common));
    }

    private void onStartConnectionSetupResult(StartStopWatch watch, BillingClientStateListener listener,
            ConfigWithoutIntegration.Common common, Optional setupResult) {
        // An empty result comes from runStartConnectionSetup when the client was closed, so a
        // closed client gets no setup callback.
        setupResult.ifPresent((Consumer<BillingResult>) result -> postStartConnectionSetupResult(watch, listener,
                common, result));
    }

    private void onStartConnectionOutcome(BillingClientStateListener listener, StartStopWatch watch,
            ConfigWithoutIntegration.Common common, Either outcome) {
        // The left side carries the previous state of a refused start. The right side carries the
        // optional setup result.
        outcome.voidFold((Consumer<Optional>) previousState -> onStartConnectionRefused(listener, previousState),
                (Consumer<Optional>) setupResult -> onStartConnectionSetupResult(watch, listener, common, setupResult));
    }

    private static Pair pairStartConnectionDomains(Optional productionDomain, Optional sandboxDomain) {
        return Pair.create(productionDomain, sandboxDomain);
    }

    // Yields the domain pair only when at least one domain is overridden.
    private static Optional getStartConnectionDomainOverrides(ConfigWithoutIntegration.Payments.DomainOverrideConfig config) {
        Optional productionDomain = Optional.ofNullable(config.getProductionDomain());
        Optional sandboxDomain = Optional.ofNullable(config.getSandboxDomain());
        // For example, if only a production domain is set, the pair holds it and an empty sandbox
        // domain, and the sandbox then falls back to the default when applied. With neither domain
        // set, nothing is applied.
        return OptionalUtils.of(productionDomain.isPresent() || sandboxDomain.isPresent(),
                () -> pairStartConnectionDomains(productionDomain, sandboxDomain));
    }

    private static void applyStartConnectionDomainOverrides(Pair domains, CompletableFuture future) {
        // An absent domain is passed to the builder as null.
        PayStationDomainConfig domainConfig = PayStationDomainConfig.newBuilder()
                .setProductionDomain((String) ((Optional) domains.first).orElse(null))
                .setSandboxDomain((String) ((Optional) domains.second).orElse(null)).build();
        // The same domain configuration is registered for both PayStation versions V3 and V4.
        XPayments.setCustomDomainConfig(CustomDomainConfig.newBuilder()
                .setDomainConfig(XPayments.PayStationVersion.V3, domainConfig)
                .setDomainConfig(XPayments.PayStationVersion.V4, domainConfig).build());
        Logger.debug("Applied domain overrides (production=%s sandbox=%s)", ((Optional) domains.first).orElse("<default>"),
                ((Optional) domains.second).orElse("<default>"));
        // The future is completed only after the configuration is set, so cache initialization
        // never runs before the overrides are in place.
        future.complete(null);
    }

    private void scheduleStartConnectionDomainOverrides(CompletableFuture future, Pair domains) {
        scheduleOnMainThread(() -> applyStartConnectionDomainOverrides(domains, future));
    }

    private static void completeStartConnectionWithoutDomainOverrides(CompletableFuture future) {
        future.complete(null);
    }

    private void initStartConnectionPayStationCache(ConfigWithoutIntegration.Payments payments, CompletableFuture future) {
        try {
            ConfigWithoutIntegration.Payments.Activity activity = payments.getActivity();
            // The browser provider settings are applied only for the embedded browser activity.
            // Other activity types skip straight to cache creation.
            if (activity instanceof ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) {
                ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser browser = (ConfigWithoutIntegration.Payments.Activity.EmbeddedBrowser) activity;
                BrowserUtils.setUserBlacklistedProviders(browser.getBlacklistedProviders());
                BrowserUtils.setEmbeddedProviderBlacklistEnabled(browser.isInternalProviderBlacklistEnabled());
                BrowserUtils.setUserBlacklistedTWAProviders(browser.getBlacklistedTWAProviders());
                BrowserUtils.setEmbeddedTWAProviderBlacklistEnabled(browser.isInternalTWAProviderBlacklistEnabled());
                BrowserUtils.setUserProviderWeights(browser.getProviderWeights());
                BrowserUtils.setUserFallbackToFirstAvailableTWA(browser.isFallbackToFirstAvailableTWAProvider());
            }
            // The returned instance is not used. The call is made so that the cache is created
            // with the application context.
            PayStationCache.Companion.getInstance(getContext());
            Logger.debug("Initialized PayStation activity cache");
        } catch (Exception e) {
            // Failures are logged and swallowed, so a broken cache never blocks connection setup.
            Logger.warn(e, "Failed to initialize the PayStation cache");
        }
        // The future is completed on both the success and the failure path, and setup continues
        // either way.
        future.complete(null);
    }

    /**
     * The ignored value is the empty completion of the domain override step. The returned future
     * completes on the main thread when cache initialization finishes.
     */
    private CompletableFuture scheduleStartConnectionPayStationCacheInit(ConfigWithoutIntegration.Payments payments, Void ignored) {
        CompletableFuture future = new CompletableFuture<>();
        scheduleOnMainThread(() -> initStartConnectionPayStationCache(payments, future));
        return future;
    }

    private static void completeStartConnectionSetup(CompletableFuture future, Void ignored) {
        FutureUtils.completeAsRight(future, Optional.of(BillingResultHelper.OK));
    }

    private BillingResult startConnectionWrongStateResult() {
        // This describes a start-connection attempt made while the state was not Connecting, the
        // state it expects.
        return BillingResult.forWrongState("Connecting", BillingConnectionStatePrivonor.Connecting.getStaticName(),
                getBillingConnectionStateInternal());
    }

    // Applies domain overrides, then initializes the PayStation cache, and completes with OK.
    // Outside the connecting state it completes with a wrong-state result, or with nothing once closed.
    private void runStartConnectionSetup(CompletableFuture future) {
        // The Connecting check and the start of the setup chain happen under the lock, so the
        // decision matches the state at that moment.
        synchronized (this) {
            if (getBillingConnectionStateInternal().isConnecting()) {
                ConfigWithoutIntegration.Payments payments = getConfig().getPayments();
                Optional domainOverrides = Optional.ofNullable(payments.getDomainOverrideConfig())
                        .flatMap(config -> getStartConnectionDomainOverrides(config));
                CompletableFuture domainsApplied = new CompletableFuture<>();
                // When there is nothing to override, the first step completes at once and the
                // chain moves straight on to cache initialization.
                OptionalUtils.voidFold(domainOverrides, domains -> scheduleStartConnectionDomainOverrides(domainsApplied, domains),
                        () -> completeStartConnectionWithoutDomainOverrides(domainsApplied));
                // The steps are chained in order (domain overrides, then cache init, then an OK
                // result), and the continuations run on the pool executor.
                FutureUtils.ifCompleted(FutureUtils.flatMap(domainsApplied,
                        ignored -> scheduleStartConnectionPayStationCacheInit(payments, ignored), threadPool.getExecutorService()),
                        ignored -> completeStartConnectionSetup(future, ignored), threadPool.getExecutorService());
            } else {
                boolean notClosed = !getBillingConnectionStateInternal().isClosed();
                // If the client is closed, the flag is false and the result is empty, which
                // onStartConnectionSetupResult treats as "no callback". Any other state gives a
                // wrong-state result.
                FutureUtils.completeAsRight(future, OptionalUtils.of(notClosed, () -> startConnectionWrongStateResult()));
            }
        }
    }

    private static Error _lambda$validateAsync$58(ValidateParams params) {
        // The message includes the purchase token so that the failing purchase can be identified
        // in logs.
        return Error.of("Purchase doesn't have the original order ID associated with it (purchaseToken=%s)",
                params.getPurchaseToken());
    }

    private static Pair _lambda$validateAsync$59(DecodedPurchaseTokenPrivonor decodedToken, Long originalOrderId) {
        // The pair puts the original order ID first and the decoded token second.
        return Pair.create(originalOrderId, decodedToken);
    }

    private static Either _lambda$validateAsync$60(ValidateParams params, DecodedPurchaseTokenPrivonor decodedToken) {
        // A missing original order ID becomes a left error built from the params. A present ID is
        // mapped to the order ID and token pair on the right side.
        return Either.ofOptional(decodedToken.getOriginalOrderId(), () -> _lambda$validateAsync$58(params))
                .mapRight(originalOrderId -> _lambda$validateAsync$59(decodedToken, originalOrderId));
    }

    private static Either _lambda$validateAsync$61() {
        // This is the left result used for validation when no valid purchase token could be
        // obtained.
        return Either.left(Error.of("A valid purchase token is required for validation"));
    }
}

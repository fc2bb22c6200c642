/*
 * Implements a billing client over a store backend. A volatile connection state moves from
 * Disconnected to Connecting, then to states set by setup code, and finally to Closed; work runs
 * on one thread pool's executor. Each public operation checks that the client is not Closed,
 * starts an asynchronous authentication and chains its store call onto that. The caller is
 * notified through a listener, or an immediate BillingResult for launchBillingFlow. Validation
 * instead decodes the purchase token and checks the order status, and only if the state is already
 * authenticated. Calling endConnection shuts the executor down, so work queued after it is not
 * run.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import com.privonor.android.store.entity.request.payment.UiProjectSetting;
import com.privonor.android.store.entity.response.order.OrderResponse;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class BillingClientImplPrivonor extends IBillingClientImpl {
  /**
   * Fixed short key strings for custom parameters, grouped in one holder so callers share the same
   * literals.
   */
  static final class CustomParams {
    @NonNull static final String CUSTOM_EXTERNAL_TRANSACTION_ID = "custom_etid";
    @NonNull static final String CUSTOM_OBFUSCATED_ACCOUNT_ID = "custom_oaid";
    @NonNull static final String CUSTOM_OBFUSCATED_PROFILE_ID = "custom_opid";
    @NonNull static final String CUSTOM_PAYLOAD = "custom_payload";
    @NonNull static final String CUSTOM_TRACKING_ID = "custom_tid";
    @NonNull static final String CUSTOM_USER_ID = "custom_user_id";
  }

  /**
   * Each nested holder creates its INSTANCE when that holder class is first used, so reading one
   * default does not build the others.
   */
  @AnyThread private static final class DefaultInstances {
    public static final class MobileSettings {
      public static final com.privonor.android.store.entity.request.payment.MobileSettings INSTANCE
          = new com.privonor.android.store.entity.request.payment.MobileSettings();
    }

    public static final class UiDesktopProjectSettingHeader {
      /**
       * The argument order follows the header type's constructor; change it there and here
       * together.
       */
      public static final com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader INSTANCE
          = new com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader(
              true,
              true,
              true,
              true,
              "normal",
              true,
              "cross"
          );
    }

    public static final class UiMobileProjectSettingHeader {
      public static final com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader INSTANCE
          = new com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader(
              true,
              "cross"
          );
    }

    public static final class UiProjectSettings {
      public static final UiProjectSetting INSTANCE = new UiProjectSetting();
    }
  }

  /**
   * Immutable pair of a possibly null scheme and host, as returned by makePaymentRedirectUrl.
   */
  private static final class RedirectUrl {
    public RedirectUrl(@Nullable String scheme, @Nullable String host) {
      this.scheme = scheme;
      this.host = host;
    }

    @Nullable public final String scheme;
    @Nullable public final String host;
  }

  /**
   * Volatile so any thread sees the latest state without taking the lock; startConnection and
   * endConnection write it inside synchronized (this). It starts as Disconnected, so the first
   * startConnection call runs setup.
   */
  @NonNull private volatile IBillingConnectionStatePrivonor connectionState
      = BillingConnectionStatePrivonor.Disconnected.getInstance();

  /**
   * Runs every asynchronous continuation of this client; endConnection calls shutdownNow on its
   * executor.
   */
  @NonNull private final ThreadPool threadPool;

  @Override
  @AnyThread
  public void startConnection(@NonNull BillingClientStateListener listener) {
    final @NonNull ConfigWithoutIntegration.Common commonConfig = getConfig().getCommon();
    // The stopwatch exists only when debug is enabled; a null value is passed down and checked
    // before each use.
    @Nullable final StartStopWatch startStopWatch = commonConfig.isDebugEnabled()
        ? new StartStopWatch()
        : null;
    // Left carries the current state when no setup was started; the setup path started below
    // completes it otherwise.
    final CompletableFuture<Either<Optional<IBillingConnectionStatePrivonor>, IBillingConnectionStatePrivonor>> future
        = new CompletableFuture<>();
    // The listener is notified on the executor in either branch, because the callback fires
    // whether the future completes later or has already completed.
    FutureUtils.ifCompleted(future,
        (either) -> onStartConnectionOutcome(listener, startStopWatch, commonConfig, either),
        threadPool.getExecutorService()
    );

    // Checking Disconnected and switching to Connecting under one lock means two concurrent calls
    // cannot both start setup; the second one sees Connecting and is told the current state.
    synchronized (this) {
      if (getBillingConnectionStateInternal().isDisconnected()) {
        Logger.verbose("Client has started the initialization process (version: %s)", "3.0.35");

        setBillingConnectionState(BillingConnectionStatePrivonor.Connecting.getInstance());

        // Setup runs on the executor, so the caller's thread is not blocked.
        CompletableFuture.runAsync(
            () -> runStartConnectionSetup(future),
            threadPool.getExecutorService()
        );
      } else {
        // Already connecting, connected or closed: report the current state.
        FutureUtils.completeAsLeft(future, Optional.of(connectionState));
      }
    }
  }

  @Override
  @AnyThread
  public void endConnection() {
    final @NonNull ExecutorService executorService;

    synchronized (this) {
      final @NonNull IBillingConnectionStatePrivonor state = getBillingConnectionStateInternal();
      // Closed and Disconnected states are left as they are; every other state moves to Closed.
      if (!state.isClosed() && !state.isDisconnected()) {
        // Only authenticated states hold an event manager, and it is shut down before the state
        // becomes Closed.
        if (state instanceof BillingConnectionStatePrivonor.IAuthenticated) {
          final var authState = (BillingConnectionStatePrivonor.IAuthenticated) state;
          authState.getEventManager().ifPresent(PrivonorEventManager::shutdown);
          Logger.debug("Shutdown the event manager..");
        }
        setBillingConnectionState(BillingConnectionStatePrivonor.Closed.getInstance());
        Logger.debug("Switched to '" + getBillingConnectionStateInternal() + "'");
      }
      // The executor is read under the lock but shut down outside it; shutdownNow runs even when
      // the state did not change, which interrupts running tasks and drops queued ones.
      executorService = threadPool.getExecutorService();
    }
    executorService.shutdownNow();
  }

  @Override
  @UiThread @NonNull
  public BillingResult launchBillingFlow(
      @NonNull Activity activity, @NonNull BillingFlowParams params
  ) {
    // A closed client is rejected before the parameters are looked at.
    if (getBillingConnectionStateInternal().isClosed()) {
      return BillingResultHelper.SERVICE_DISCONNECTED;
    }

    final @NonNull List<BillingFlowParams.ProductDetailsParams> detailsParams
        = params.productDetailsParamsList;

    // Exactly one product is accepted: an empty list gives EMPTY_SKU_LIST, and a list of two gives
    // MULTI_ITEM_PURCHASES_UNSUPPORTED.
    if (detailsParams.isEmpty()) {
      return BillingResultHelper.EMPTY_SKU_LIST;
    }
    if (detailsParams.size() > 1) {
      return BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED;
    }
    final @NonNull ConfigWithoutIntegration.Common common = getConfig().getCommon();
    final @NonNull ConfigWithoutIntegration.Payments payments = getConfig().getPayments();

    final @Nullable StartStopWatch startStopWatch = common.isDebugEnabled()
        ? new StartStopWatch() : null;

    final boolean isTest = common.isSandboxEnabled();
    final @NonNull ProductDetails details = detailsParams.get(0).getProductDetails();

    // The log arguments are built only when DEBUG is allowed; a product with no one-time offer
    // logs "n/a" for price, currency and micros.
    if (Logger.isAllowed(LogLevel.DEBUG)) {
      final @NonNull Optional<ProductDetails.OneTimePurchaseOfferDetails> oneTimePurchaseDetails
          = Optional.ofNullable(details.getOneTimePurchaseOfferDetails());
      Logger.debug("[LaunchBillingFlow] Sandbox: %b\n\tSku: %s\n\tPrice: %s\n\tCurrency: %s\n\tPriceMicros: %s",
          isTest,
          details.getProductId(),
          oneTimePurchaseDetails
              .map(ProductDetails.OneTimePurchaseOfferDetails::getFormattedPrice)
              .orElse("n/a"),
          oneTimePurchaseDetails
              .map(ProductDetails.OneTimePurchaseOfferDetails::getPriceCurrencyCode)
              .orElse("n/a"),
          oneTimePurchaseDetails
              .map(ProductDetails.OneTimePurchaseOfferDetails::getFullPriceAmountMicros)
              .map(String::valueOf)
              .orElse("n/a")
      );
    }
    // The cancellation error is built lazily, only when a cancellation has to be reported.
    final @NonNull Supplier<Error> error
        = () -> createProductBillingFlowCancelledError(details);

    final @Nullable BillingFlowCanceller canceller = params.getCanceller();
    // A canceller that is already cancelled gets an error result at once, before any
    // authentication or order work starts.
    if (canceller != null && canceller.isCancelled()) {
      return error.get().toBillingResult(1);
    }
    // Adapts the caller's canceller for the retry scheduler; with no canceller this stays null.
    final @Nullable AsyncRetryScheduler.Canceller retryCanceller = Optional.ofNullable(canceller)
        .map((source) -> createProductBillingFlowRetryCanceller(canceller, source))
        .orElse(null);
    final @Nullable Consumer<StartStopWatch> authWatchConsumer = startStopWatch != null
        ? ((watch) -> stopProductBillingFlowAuthWatch(watch))
        : null;
    // Chain: authentication, then, only on success, order creation with retry, then
    // onProductBillingFlowOrderResult on the executor for both success and failure.
    FutureUtils.ifCompleted(
        FutureUtils.flatMapRight(
            authenticateAsync(authWatchConsumer),
            (payload) -> continueProductBillingFlowAfterAuthentication(this, activity, payments, params, detailsParams,
                common, startStopWatch, retryCanceller, payload),
            threadPool.getExecutorService()
        ),
        (either) -> onProductBillingFlowOrderResult(payments, activity, isTest, common, retryCanceller, startStopWatch, error,
            either),
        threadPool.getExecutorService()
    );
    // OK means only that the flow was accepted; the real outcome arrives later through the chain
    // above.
    return BillingResultHelper.OK;
  }

  /**
   * Same pattern as the product flow, but a payment token replaces the product list, so there are
   * no list-size checks, and the auth result goes straight to onTokenBillingFlowAuthResult.
   */
  @Override
  @UiThread @NonNull
  public BillingResult launchBillingFlow(@NonNull Activity activity,
                                         @NonNull BillingFlowTokenParams params) {
    if (getBillingConnectionStateInternal().isClosed()) {
      return BillingResultHelper.SERVICE_DISCONNECTED;
    }
    final @NonNull ConfigWithoutIntegration.Common common = getConfig().getCommon();
    final @NonNull ConfigWithoutIntegration.Payments payments = getConfig().getPayments();
    final @NonNull ConfigWithoutIntegration.Payments.EventListeners eventListeners
        = payments.getEventListeners();

    final @Nullable StartStopWatch startStopWatch = common.isDebugEnabled()
        ? new StartStopWatch() : null;

    final boolean isTest = common.isSandboxEnabled();
    final @NonNull String token = params.getPaymentToken();

    Logger.debug("[LaunchBillingFlow] Sandbox: " + isTest);

    final @NonNull Supplier<Error> error
        = () -> createTokenBillingFlowCancelledError(token);

    final @Nullable BillingFlowCanceller canceller = params.getCanceller();
    if (canceller != null && canceller.isCancelled()) {
      return error.get().toBillingResult(1);
    }
    final @Nullable AsyncRetryScheduler.Canceller retryCanceller = Optional.ofNullable(canceller)
        .map((source) -> createTokenBillingFlowRetryCanceller(canceller, source))
        .orElse(null);
    final @Nullable Consumer<StartStopWatch> authWatchConsumer = startStopWatch != null
        ? ((watch) -> stopTokenBillingFlowAuthWatch(watch))
        : null;
    FutureUtils.ifCompleted(authenticateAsync(authWatchConsumer),
        (either) -> onTokenBillingFlowAuthResult(activity, isTest, params, payments, eventListeners, token, common,
            retryCanceller, error, startStopWatch, either),
        threadPool.getExecutorService()
    );
    return BillingResultHelper.OK;
  }

  /**
   * A plain volatile write; the check-then-set sequences in startConnection and endConnection hold
   * the lock around it.
   */
  @AnyThread
  private void setBillingConnectionState(
      @NonNull IBillingConnectionStatePrivonor state
  ) {
    connectionState = state;
  }

  /**
   * A present decoded token is passed to _lambda$validateAsync$60 and an empty one to
   * _lambda$validateAsync$61; the resulting Either continues the validation chain.
   */
  private static Either<Error, Pair<Long, DecodedPurchaseTokenPrivonor>> _lambda$validateAsync$62(
      ValidateParams params, Optional<DecodedPurchaseTokenPrivonor> decodedToken
  ) {
    return OptionalUtils.fold(decodedToken,
        (token) -> _lambda$validateAsync$60(params, token),
        () -> _lambda$validateAsync$61());
  }

  /**
   * A decode or lookup failure completes the validation future as Left with that error's billing
   * result.
   */
  private static void _lambda$validateAsync$63(CompletableFuture<Either<BillingResult, String>> future, Error e) {
    FutureUtils.completeAsLeft(future, e.toBillingResult());
  }

  /**
   * The order query error is only logged; the caller receives a generic message that names the
   * purchase token.
   */
  private static void _lambda$validateAsync$64(
      CompletableFuture<Either<BillingResult, String>> future, ValidateParams params, Error e
  ) {
    Logger.errorD(e);
    FutureUtils.completeAsLeft(future,
        Error.of("Failed to validate a purchase (purchaseToken=%s)", params.getPurchaseToken())
            .toBillingResult());
  }

  private static void _lambda$validateAsync$65(String message) {
    Logger.verbose(message);
  }

  // Only paid or completed orders count as a valid purchase.
  private static boolean _lambda$validateAsync$66(OrderResponse.Status status) {
    return status == OrderResponse.Status.PAID || status == OrderResponse.Status.DONE;
  }

  /**
   * Completes validation from the order status: PAID or DONE gives Right with the caller's own
   * purchase token; a null or other status gives Left with code 8, naming the sku and order id.
   */
  private static void _lambda$validateAsync$67(
      StartStopWatch watch, CompletableFuture<Either<BillingResult, String>> future, ValidateParams params,
      DecodedPurchaseTokenPrivonor decodedToken, Long orderId, OrderResponse response
  ) {
    if (watch != null) {
      watch.stop("[Validate] XStore order status", (message) -> _lambda$validateAsync$65(message));
    }
    if (Optional.ofNullable(response.getStatus())
        .filter((status) -> _lambda$validateAsync$66(status))
        .isPresent()) {
      FutureUtils.completeAsRight(future, params.getPurchaseToken());
    } else {
      FutureUtils.completeAsLeft(future,
          Error.of("The specified purchase couldn't be validated (sku=%s originalOrderId=%s)",
              decodedToken.getSku(), orderId).toBillingResult(8));
    }
  }

  /**
   * Runs on the executor: parse the token, resolve its order id, then either fail the future or go
   * on to _lambda$validateAsync$68.
   */
  private void _lambda$validateAsync$69(
      ValidateParams params, CompletableFuture<Either<BillingResult, String>> future, StartStopWatch watch
  ) {
    DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken())
        .flatMapRight((decodedToken) -> _lambda$validateAsync$62(params, decodedToken))
        .voidFold((e) -> _lambda$validateAsync$63(future, e),
            (pair) -> _lambda$validateAsync$68(watch, future, params, pair));
  }

  private static void _lambda$validateAsync$70(String message) {
    Logger.verbose(message);
  }

  private static void _lambda$validateAsync$71(ValidateResponseListener listener, BillingResult result) {
    listener.onValidateResponse(result, null);
  }

  private static void _lambda$validateAsync$72(ValidateResponseListener listener, String purchaseToken) {
    listener.onValidateResponse(BillingResultHelper.OK, purchaseToken);
  }

  /**
   * Left becomes (result, null) for the listener; Right becomes (OK, purchaseToken).
   */
  private static void _lambda$validateAsync$73(
      Either<BillingResult, String> either, ValidateResponseListener listener
  ) {
    either.voidFold((result) -> _lambda$validateAsync$71(listener, result),
        (purchaseToken) -> _lambda$validateAsync$72(listener, purchaseToken));
  }

  /**
   * State is checked again at delivery time, so a client closed while validation ran never calls
   * the listener.
   */
  private void _lambda$validateAsync$74(Either<BillingResult, String> either, ValidateResponseListener listener) {
    getBillingConnectionStateInternal().ifNotClosed(() -> _lambda$validateAsync$73(either, listener));
  }

  /**
   * The total stopwatch is stopped before the hop to the main thread, so the time measured leaves
   * out scheduling delay.
   */
  private void _lambda$validateAsync$75(
      StartStopWatch watch, ValidateResponseListener listener, Either<BillingResult, String> either
  ) {
    if (watch != null) {
      watch.stop("[Validate] Total", (message) -> _lambda$validateAsync$70(message));
    }
    scheduleOnMainThread(() -> _lambda$validateAsync$74(either, listener));
  }

  /**
   * A configured redirect URI wins; without one, the default is derived from the context.
   */
  @NonNull
  private static RedirectUrl makePaymentRedirectUrl(
      @NonNull Context context,
      @NonNull ConfigWithoutIntegration.Payments payments
  ) {
    return Optional.ofNullable(payments.getRedirectUri())
        .map((uri) -> redirectUrlFromUri(uri))
        .orElseGet(() -> defaultRedirectUrl(context));
  }

  // Runs the post-authentication step of launchBillingFlow(Activity, BillingFlowParams).
  public static CompletableFuture continueProductBillingFlowAfterAuthentication(
      BillingClientImplPrivonor client, Activity activity, ConfigWithoutIntegration.Payments payments,
      BillingFlowParams params, List detailsParams, ConfigWithoutIntegration.Common common,
      StartStopWatch watch, AsyncRetryScheduler.Canceller canceller, AuthPayload payload
  ) {
    return client.createProductBillingFlowOrderWithRetry(activity, payments, params, detailsParams, common, watch, canceller,
        payload);
  }

  @Override
  @AnyThread
  public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params,
                                  @NonNull AcknowledgePurchaseResponseListener listener) {
    // Always answers not supported through the main thread; unlike the other operations, it does
    // not check for Closed first.
    scheduleOnMainThread(() -> notifyAcknowledgePurchaseNotSupported(listener));
  }

  @Override
  @AnyThread
  public void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener listener) {
    // A closed client returns without calling the listener, and the same holds for the other async
    // queries below.
    if (getBillingConnectionStateInternal().isClosed()) {
      return;
    }
    final @Nullable StartStopWatch startStopWatch = getConfig().getCommon().isDebugEnabled()
        ? new StartStopWatch() : null;
    final @Nullable Consumer<StartStopWatch> authWatchConsumer = startStopWatch != null
        ? ((watch) -> stopConsumeAuthenticatedWatch(watch))
        : null;
    // The consume request runs only after authentication succeeds; onConsumeCompleted gets both
    // outcomes.
    FutureUtils.ifCompleted(
        FutureUtils.flatMapRight(
            authenticateAsync(authWatchConsumer),
            (payload) -> consumeWhenAuthenticated(params, startStopWatch, payload),
            threadPool.getExecutorService()
        ),
        (either) -> onConsumeCompleted(startStopWatch, listener, params, either),
        threadPool.getExecutorService()
    );
  }

  @Override
  @AnyThread
  public void getAuthenticationToken(@NonNull IAuthenticationTokenCallback callback) {
    if (getBillingConnectionStateInternal().isClosed()) {
      return;
    }
    final @Nullable StartStopWatch startStopWatch = getConfig().getCommon().isDebugEnabled()
        ? new StartStopWatch() : null;
    final @Nullable Consumer<StartStopWatch> authWatchConsumer = startStopWatch != null
        ? ((watch) -> stopAuthenticationTokenAuthWatch(watch))
        : null;
    // The authentication result itself, success or failure, is what the callback receives.
    FutureUtils.ifCompleted(authenticateAsync(authWatchConsumer),
        (either) -> postAuthenticationTokenResult(callback, either),
        threadPool.getExecutorService()
    );
  }

  @Override
  @AnyThread
  public void getBillingConfigAsync(@NonNull GetBillingConfigParams params,
                                    @NonNull BillingConfigResponseListener listener) {
    scheduleOnMainThread(() -> reportBillingConfigNotSupported(listener));
  }

  @Override
  @AnyThread
  @NonNull
  public IBillingConnectionState getBillingConnectionState() {
    // Public view of the same state object the client uses internally.
    return getBillingConnectionStateInternal();
  }

  @Override
  @AnyThread
  @NonNull
  public BillingResult isFeatureSupported(@BillingClient.FeatureType @NonNull String feature) {
    // A string switch throws NullPointerException on a null feature; any string not listed gives
    // UNKNOWN_FEATURE, and "fff" is the only listed case that returns OK.
    switch (feature) {
      case "subscriptionsUpdate":
        return BillingResultHelper.SUBSCRIPTIONS_UPDATE_UNSUPPORTED;
      case "bbb":
        return BillingResultHelper.INAPP_MESSAGES_UNSUPPORTED;
      case "fff":
        return BillingResultHelper.OK;
      case "ggg":
        return BillingResultHelper.BILLING_CONFIG_UNSUPPORTED;
      case "jjj":
        return BillingResultHelper.ALTERNATE_BILLING_UNSUPPORTED;
      case "priceChangeConfirmation":
        return BillingResultHelper.PRICE_CHANGE_CONFIRMATION_UNSUPPORTED;
      case "subscriptions":
        return BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED;
      default:
        return BillingResultHelper.UNKNOWN_FEATURE;
    }
  }

  @Override
  @AnyThread
  public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params,
                                       @NonNull ProductDetailsResponseListener listener) {
    if (getBillingConnectionStateInternal().isClosed()) {
      return;
    }
    final @NonNull ConfigWithoutIntegration.Common common = getConfig().getCommon();
    final @Nullable StartStopWatch startStopWatch = common.isDebugEnabled()
        ? new StartStopWatch() : null;
    final @Nullable Consumer<StartStopWatch> authWatchConsumer = startStopWatch != null
        ? ((watch) -> stopAuthenticatedWatch(watch))
        : null;
    // Unlike consume and queryPurchases, the two auth outcomes are split here: failure goes to
    // postProductDetailsFailure, and success starts the query.
    FutureUtils.voidFold(authenticateAsync(authWatchConsumer),
        (result) -> postProductDetailsFailure(listener, result),
        (payload) -> queryProductDetailsInternal(params, common, startStopWatch, listener, payload),
        threadPool.getExecutorService()
    );
  }

  @Override
  @AnyThread
  public void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams params,
                                        @NonNull PurchaseHistoryResponseListener listener) {
    // Answered as not supported through the main thread, whatever the connection state.
    scheduleOnMainThread(() -> notifyPurchaseHistoryNotSupported(listener));
  }

  @Override
  @AnyThread
  public void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull PurchasesResponseListener listener) {
    if (getBillingConnectionStateInternal().isClosed()) {
      return;
    }
    final @Nullable StartStopWatch startStopWatch = getConfig().getCommon().isDebugEnabled()
        ? new StartStopWatch() : null;
    final @Nullable Consumer<StartStopWatch> authWatchConsumer = startStopWatch != null
        ? ((watch) -> stopQueryPurchasesAuthenticatedWatch(watch))
        : null;
    // Authentication, then the purchase query on success, then onQueryPurchasesDone for both
    // outcomes.
    FutureUtils.ifCompleted(
        FutureUtils.flatMapRight(
            authenticateAsync(authWatchConsumer),
            (payload) -> queryPurchasesWhenAuthenticated(params, startStopWatch, payload),
            threadPool.getExecutorService()
        ),
        (either) -> onQueryPurchasesDone(startStopWatch, listener, either),
        threadPool.getExecutorService()
    );
  }

  @Override
  @AnyThread
  public void validateAsync(@NonNull ValidateParams params, @NonNull ValidateResponseListener listener) {
    if (getBillingConnectionStateInternal().isClosed()) {
      return;
    }
    final @Nullable StartStopWatch startStopWatch = getConfig().getCommon().isDebugEnabled()
        ? new StartStopWatch() : null;
    // The work and the listener meet only through this future, so each validation path must
    // complete it, either Left or Right.
    final CompletableFuture<Either<BillingResult, String>> future = new CompletableFuture<>();
    CompletableFuture.runAsync(
        () -> _lambda$validateAsync$69(params, future, startStopWatch),
        threadPool.getExecutorService()
    );
    // Attaching the listener after the work has started is fine, because a completed future still
    // calls callbacks attached to it later.
    FutureUtils.ifCompleted(future,
        (either) -> _lambda$validateAsync$75(startStopWatch, listener, either),
        threadPool.getExecutorService()
    );
  }

  /**
   * Unlike the other operations, this one does not authenticate; it needs the client to be
   * authenticated already. For example, a client still Connecting gets a wrong-state result.
   */
  private void _lambda$validateAsync$68(
      StartStopWatch watch, CompletableFuture<Either<BillingResult, String>> future, ValidateParams params,
      Pair<Long, DecodedPurchaseTokenPrivonor> pair
  ) {
    final Long orderId = pair.first;
    final DecodedPurchaseTokenPrivonor decodedToken = pair.second;
    final @NonNull IBillingConnectionStatePrivonor state = getBillingConnectionStateInternal();
    if (state.isAuthenticated()) {
      try {
        // The order stopwatch exists only when the total stopwatch does, so both are debug-only.
        final @Nullable StartStopWatch orderWatch = watch != null ? new StartStopWatch() : null;
        // The cast relies on isAuthenticated meaning the state implements IAuthenticated.
        FutureUtils.voidFold(((BillingConnectionStatePrivonor.IAuthenticated) state)
                .getStoreManager().queryOrderAsync(orderId.longValue()),
            (e) -> _lambda$validateAsync$64(future, params, e),
            (response) -> _lambda$validateAsync$67(orderWatch, future, params, decodedToken, orderId, response),
            threadPool.getExecutorService()
        );
      } catch (Exception unknownError) {
        // Any exception thrown while starting the query is turned into a Left result, so the
        // future still completes and the listener still fires.
        final Error error = Error.of(unknownError, "Failed to validate a purchase (purchaseToken=%s)",
            params.getPurchaseToken());
        Logger.errorD(error);
        FutureUtils.completeAsLeft(future, error.toBillingResult());
      }
    } else {
      FutureUtils.completeAsLeft(future,
          BillingResult.forWrongState("Validate", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(),
              state));
    }
  }
}

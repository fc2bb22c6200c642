/*
 * Creates pay station orders for single products, turns paged virtual-item fetches into product
 * details, and reports token-based billing flow and authentication results. An order is built by
 * resolving the redirect URL, a locale that gives currency, language and country, optional custom
 * parameters, UI and redirect settings, and a browser type, and then sending a create-order
 * request whose result is handled on the thread pool executor. Virtual items are fetched page by
 * page, each tagged with a locale, and then matched to the requested product ids in request order.
 * Results of the token billing flow and the authentication token lookup are posted to the main
 * thread. The flow result reaches the purchases listener only while the connection is not closed.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import com.privonor.android.store.entity.request.payment.BrowserType;
import com.privonor.android.store.entity.request.payment.CustomParameters;
import com.privonor.android.store.entity.request.payment.DesktopSettings;
import com.privonor.android.store.entity.request.payment.InstallSource;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.request.payment.PaymentProjectSettings;
import com.privonor.android.store.entity.request.payment.SDKTokenSettings;
import com.privonor.android.store.entity.request.payment.SettingsRedirectPolicy;
import com.privonor.android.store.entity.request.payment.Solution;
import com.privonor.android.store.entity.request.payment.TrackingId;
import com.privonor.android.store.entity.request.payment.UiProjectSetting;
import com.privonor.android.store.entity.response.common.Price;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Billing client backed by the Privonor store. It builds pay station orders and product details from
 * the store's virtual items, and it reports results back on the main thread.
 */
final class BillingClientImplPrivonor extends IBillingClientImpl {

    /**
     * Holder classes with one shared default instance each, used as fallbacks when building order
     * UI settings. Each INSTANCE is created the first time its nested holder class is initialized,
     * not when the outer class loads.
     */
    @AnyThread
    private static final class DefaultInstances {
        public static final class MobileSettings {
            /**
             * Only its mode and footer are read when mobile settings are rebuilt for an order.
             */
            public static final com.privonor.android.store.entity.request.payment.MobileSettings INSTANCE = new com.privonor.android.store.entity.request.payment.MobileSettings();
        }
        public static final class UiMobileProjectSettingHeader {
            /**
             * Only the close button icon of this header is read. Close button visibility is always
             * taken from the config or from orderCloseButtonVisibleByDefault.
             */
            public static final com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader INSTANCE = new com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader(true, "cross");
        }
        public static final class UiDesktopProjectSettingHeader {
            /**
             * Serves as the template that desktopSettingsWithShowLogo copies when the config sets
             * a show-logo flag.
             */
            public static final com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader INSTANCE = new com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader(true, true, true, true, "normal", true, "cross");
        }
        public static final class UiProjectSettings {
            /**
             * Supplies every UiProjectSetting field that the payments config does not override:
             * version, license URL, mode, user account, quick payment button, and the size, theme
             * and desktop fallbacks.
             */
            public static final UiProjectSetting INSTANCE = new UiProjectSetting();
        }
    }

    /**
     * Its executor runs the completion handler of the token billing flow. The static methods
     * receive their own ThreadPool as a parameter instead.
     */
    @NonNull
    private final ThreadPool threadPool;

    /**
     * Builds the pay station options for one product and sends a create-order request for a
     * quantity of one. Failure goes through onCreateOrderFailed and success through
     * onCreateOrderSucceeded, both on the thread pool executor.
     */
    private static void createOrderForProduct(
        ProductDetails details,
        ConfigWithoutIntegration.Payments payments,
        Context context,
        ConfigWithoutIntegration.Common common,
        BillingFlowParams flowParams,
        ConfigWithoutIntegration.Payments.Activity activity,
        PrivonorStoreManager store,
        CompletableFuture result,
        Consumer createOrderTimeReporter,

        StartStopWatch orderCreationWatch,
        ThreadPool threadPool
    ) {
        Logger.debug("Started creating an order for a product (sku=%s)", details.getProductId());

        // The default redirect URL is computed from the context only when the config gives none,
        // because orElseGet is lazy.
        final String redirectUrl = Optional.ofNullable(payments.getRedirectUrl())
            .orElseGet(() -> orderDefaultRedirectUrl(context));

        Logger.debug("Payments redirect URL: " + redirectUrl);

        // The config locale override wins, and the device fallback is resolved only when no
        // override is set. If both are absent, currency, language and country all end up null in
        // PaymentOptions.
        final Optional localeOverride = OptionalUtils.or(
            common.getLocaleOverride(),
            () -> orderFallbackDeviceLocale(common)
        );

        // Uses flatMap because a locale need not map to a currency. A locale with no currency
        // leaves currencyCode null even when language and country are set.
        final String currencyCode = (String) localeOverride
            .flatMap((Function<LocaleInfo, Optional>) info -> orderCurrencyCodeFromLocale(info))
            .orElse(null);

        final String language = (String) localeOverride
            .map((Function<LocaleInfo, String>) info -> orderLanguageFromLocale(info))
            .orElse(null);

        final String country = (String) localeOverride
            .map((Function<LocaleInfo, String>) info -> orderCountryFromLocale(info))
            .orElse(null);

        // A null or empty currency or language is logged as "n/a".
        Logger.debug(
            "PayStation settings:\n   -> CurrencyCode: %s\n   -> Language: %s",
            NonEmptyString
                .of(currencyCode)
                .map(NonEmptyString::toString)
                .orElse("n/a"),
            NonEmptyString
                .of(language)
                .map(NonEmptyString::toString)
                .orElse("n/a")
        );

        final UiProjectSetting defaultUiProjectSettings = DefaultInstances.UiProjectSettings.INSTANCE;
        final com.privonor.android.store.entity.request.payment.MobileSettings defaultMobileSettings = DefaultInstances.MobileSettings.INSTANCE;
        final com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader defaultUiMobileHeader = DefaultInstances.UiMobileProjectSettingHeader.INSTANCE;
        final com.privonor.android.store.entity.request.payment.UiDesktopProjectSettingHeader defaultUiDesktopHeader = DefaultInstances.UiDesktopProjectSettingHeader.INSTANCE;
        final ConfigWithoutIntegration.Payments.Theme theme = payments.getTheme();

        // Each optional is empty when NonEmptyString.of rejects the raw value. Only present ones
        // count toward building custom parameters.
        final Optional<NonEmptyString> customUserId = NonEmptyString.of(payments.getCustomUserId());
        final Optional<NonEmptyString> developerPayload = NonEmptyString.of(flowParams.developerPayload);
        final Optional<NonEmptyString> obfuscatedAccountId = NonEmptyString.of(flowParams.obfuscatedAccountId);
        final Optional<NonEmptyString> obfuscatedProfileId = NonEmptyString.of(flowParams.obfuscatedProfileId);
        // Not part of the custom parameters condition. It is passed straight into
        // PaymentProjectSettings, or null when absent.
        final Optional<Integer> paymentMethodId = Optional.ofNullable(flowParams.paymentMethodId);
        final Optional<NonEmptyString> externalTransactionId = NonEmptyString.of(flowParams.externalTransactionId);
        // A tracking id string that parseTrackingIdOrNull cannot parse becomes null, and the
        // filter drops it. It is then treated as absent both for custom parameters and for
        // PaymentOptions.
        final Optional<TrackingId> trackingId = NonEmptyString.of(flowParams.trackingId)
            .map(string -> parseTrackingIdOrNull(string))
            .filter(Objects::nonNull);


        // Custom parameters are built only when at least one of the six values is present. With
        // none present, PaymentOptions receives null instead of an empty object.
        final Optional<CustomParameters> customParameters = OptionalUtils.of(
            customUserId.isPresent()
             || developerPayload.isPresent()
             || obfuscatedAccountId.isPresent()
             || obfuscatedProfileId.isPresent()
             || externalTransactionId.isPresent()
             || trackingId.isPresent(),
            () -> buildOrderCustomParameters(
                customUserId,
                developerPayload,
                obfuscatedAccountId,
                obfuscatedProfileId,
                externalTransactionId,
                trackingId
            )
        );

        // Assigned only after the mobile and desktop settings it depends on have been built.
        final UiProjectSetting uiProjectSettings;

        // Close button visibility comes from the config when a close button is set, and from
        // orderCloseButtonVisibleByDefault when it is not. The icon, mode and footer always come from the defaults.
        final com.privonor.android.store.entity.request.payment.MobileSettings mobileSettings = new com.privonor.android.store.entity.request.payment.MobileSettings(
            defaultMobileSettings.getMode(),
            new com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader(
                OptionalUtils.fold(
                    Optional.ofNullable(payments.getCloseButton()),
                    ConfigWithoutIntegration.Payments.CloseButton::isVisible,
                    () -> orderCloseButtonVisibleByDefault(payments)
                ),
                defaultUiMobileHeader.getCloseButtonIcon()
            ),
            defaultMobileSettings.getFooter()
        );

        // Desktop settings are overridden only when the config returns a non-null show-logo flag.
        // Otherwise the default desktop settings are used unchanged.
        final Optional<DesktopSettings> desktopSettings = Optional
            .ofNullable(payments.isShowLogoEnabled())
            .map(showLogo -> desktopSettingsWithShowLogo(defaultUiDesktopHeader, showLogo));

        // Size and style come from the theme when they are set and fall back to the defaults
        // otherwise. Every other field is copied from the default UiProjectSetting.
        uiProjectSettings = new UiProjectSetting(
            Optional
                .ofNullable(theme.getSize())
                .map(ConfigWithoutIntegration.Payments.Theme::sizeToString)
                .orElseGet(defaultUiProjectSettings::getSize),

            Optional
                .ofNullable(theme.getStyle())
                .map(ConfigWithoutIntegration.Payments.Theme.Style::toString)
                .orElse(defaultUiProjectSettings.getTheme()),

            defaultUiProjectSettings.getVersion(),

            desktopSettings.orElseGet(defaultUiProjectSettings::getDesktop),

            mobileSettings,

            defaultUiProjectSettings.getLicenseUrl(),
            defaultUiProjectSettings.getMode(),
            defaultUiProjectSettings.getUserAccount(),
            defaultUiProjectSettings.getGpQuickPaymentButton()
        );

        // A null redirect condition or timeout falls back to 3 each. For example, a config with
        // neither set gives redirectConditionToString(3) and a 3-second timeout. The button text
        // is passed through as is, even when null.
        final SettingsRedirectPolicy redirectPolicy = new SettingsRedirectPolicy(
            ConfigWithoutIntegration.Payments.redirectConditionToString(Optional
                .ofNullable(payments.getRedirectCondition())
                .orElse(3)
            ),

            Optional
                .ofNullable(payments.getRedirectTimeoutSecs())
                .orElse(3),

            "any",

            payments.getRedirectButtonText()
        );

        // The same optional token feeds both SDKTokenSettings and the create-order call, as null
        // when absent.
        final Optional<String> externalTransactionToken = Optional
            .ofNullable(flowParams.externalTransactionToken);

        // Chooses one of four browser types by which variant the configured activity is. Each
        // method reference handles exactly one variant.
        final BrowserType browserType = activity.fold(
            BillingClientImplPrivonor::externalBrowserForOrder,
            BillingClientImplPrivonor::webViewForOrder,
            BillingClientImplPrivonor::customTabsForOrder,
            BillingClientImplPrivonor::trustedWebActivityForOrder
        );

        final SDKTokenSettings sdkTokenSettings = new SDKTokenSettings(
            externalTransactionToken.orElse(null),
            browserType
        );

        Logger.debug("BrowserType: %s (activity=%s)", browserType, activity);

        // The external transaction id is passed here as the raw field. An empty string can
        // therefore reach these settings while NonEmptyString treats it as absent for custom
        // parameters.
        final PaymentProjectSettings paymentProjectSettings = new PaymentProjectSettings(
            uiProjectSettings,
            paymentMethodId.orElse(null),
            redirectUrl,
            redirectPolicy,
            flowParams.externalTransactionId,
            payments.isBuyButtonSolutionEnabled()
                ? Solution.BuyButton.INSTANCE
                : null,
            sdkTokenSettings,
            payments.isEmailCollectionConsentOptInEnabled()
        );

        // Can be null, which is why the log below wraps it in an Optional.
        final InstallSource installSource = InstallSource.detect(context);

        Logger.debug(
            "InstallSource: " + Optional.ofNullable(installSource).map(InstallSource::toString).orElse("n/a")
        );

        final PaymentOptions paymentOptions = new PaymentOptions(
            currencyCode, language, country,
            common.isSandboxEnabled(),
            paymentProjectSettings,
            customParameters.orElse(null),
            trackingId.orElse(null),
            installSource
        );

        // Always orders a quantity of 1. The error and success handlers run on the given executor
        // and receive the result future, the watch and the time reporter, so they decide how and
        // when the future is completed.
        FutureUtils.voidFold(
            store.createOrderBySkuAsync(
                details.getProductId(),
                paymentOptions,
                1L,
                externalTransactionToken.orElse(null)
            ),
            error -> onCreateOrderFailed(details, result, error),
            response -> onCreateOrderSucceeded(
                details,
                createOrderTimeReporter,
                orderCreationWatch,
                result,
                flowParams,
                activity,
                response
            ),
            threadPool.getExecutorService()
        );
    }

    /**
     * Joins amount and currency with a semicolon. For example, an amount of 1.99 with currency id
     * USD gives "1.99;USD".
     */
    private static String joinProductDetailsPriceAmountAndCurrency(
        @NonNull Price price,
        @NonNull BigDecimal amountDecimal
    ) {
        return amountDecimal + ";" + price.getCurrencyId();
    }

    /**
     * Empty when the price has no decimal amount, so the debug line shows "n/a" rather than a
     * partial value.
     */
    private static Optional<String> formatProductDetailsItemPrice(@NonNull Price price) {
        return Optional
            .ofNullable(price.getAmountDecimal())
            .map(amountDecimal -> joinProductDetailsPriceAmountAndCurrency(price, amountDecimal))
        ;
    }

    /**
     * Builds one debug line, such as "    -> sku=gold|type=...|price=1.99;USD|locale=en_US". A
     * missing price, amount or locale is shown as "n/a".
     */
    private static String formatProductDetailsFetchedItemLine(
        FetchedVirtualItem fetchedVirtualItem
    ) {
        return "    -> sku="
            + fetchedVirtualItem.getVirtualItem().getSku()
            + "|type="
            + fetchedVirtualItem.getVirtualItem().getType()
            + "|price="
            + Optional
            .ofNullable(fetchedVirtualItem.getVirtualItem().getPrice())
            .flatMap(BillingClientImplPrivonor::formatProductDetailsItemPrice)
            .orElse("n/a")
            + "|locale="
            + fetchedVirtualItem.getLocale().map(Locale::toString).orElse("n/a");
    }

    /**
     * TextUtils.equals treats two nulls as equal, so an item without a SKU matches a requested
     * product whose id is also null.
     */
    private static boolean fetchedItemMatchesRequestedProduct(
        QueryProductDetailsParams.Product requestedProduct,
        FetchedVirtualItem fetchedProduct
    ) {
        return TextUtils.equals(
            fetchedProduct.getVirtualItem().getSku(),
            requestedProduct.getProductId()
        );
    }

    private static List<ProductDetails> appendQueriedProductDetails(
        List<ProductDetails> acc,
        ProductDetails newDetails
    ) {
        return ListUtils.append(acc, newDetails);
    }

    /**
     * A conversion failure from fromFetchedVirtualItem stays a left and stops accumulation. Only a
     * successful conversion is appended.
     */
    private static Either appendFetchedItemAsProductDetails(
        List<ProductDetails> acc,
        FetchedVirtualItem fetchedVirtualItem
    ) {
        return ProductDetails.fromFetchedVirtualItem(fetchedVirtualItem)
            .mapRight(p -> appendQueriedProductDetails(acc, p));
    }

    /**
     * With doNotFailOnMissingProducts set, a missing product is logged as a warning and the list
     * so far is kept. Otherwise the whole query fails with response code 4.
     */
    private static Either handleMissingRequestedProduct(
        QueryProductDetailsParams.Product requestedProduct,
        boolean doNotFailOnMissingProducts,
        List<ProductDetails> acc
    ) {
        final String message = StringUtils.format(
            "Requested product (sku=%s) not available",
            requestedProduct.getProductId()
        );

        if (doNotFailOnMissingProducts) {
            Logger.warn(message);
            return Either.right(acc);
        }

        return Either.left(Error
            .of(message)
            .toBillingResult(4));
    }

    /**
     * findFirst keeps encounter order even on a parallel stream. When several fetched items share
     * a SKU, the earliest one in the fetched list is used and the rest are ignored.
     */
    private static Either appendRequestedProductDetails(
        List<FetchedVirtualItem> fetchedVirtualItems,
        QueryProductDetailsParams.Product requestedProduct,
        boolean doNotFailOnMissingProducts,
        List<ProductDetails> acc
    ) {
        return fetchedVirtualItems
            .parallelStream()
            .filter(x -> fetchedItemMatchesRequestedProduct(requestedProduct, x))
            .findFirst()
            .map(x -> appendFetchedItemAsProductDetails(acc, x))
            .orElseGet(() -> handleMissingRequestedProduct(requestedProduct, doNotFailOnMissingProducts, acc));
    }

    /**
     * Once the accumulator holds an error, flatMapRight skips every later requested product, so
     * the first failure short-circuits the rest of the chunk.
     */
    private static Either accumulateRequestedProductDetails(
        List<FetchedVirtualItem> fetchedVirtualItems,
        boolean doNotFailOnMissingProducts,
        Either acc,
        QueryProductDetailsParams.Product requestedProduct
    ) {
        return acc.flatMapRight((Function<List, Either>) products ->
            appendRequestedProductDetails(fetchedVirtualItems, requestedProduct, doNotFailOnMissingProducts, products));
    }

    private static List<ProductDetails> concatQueriedProductDetails(
        List<ProductDetails> one,
        List<ProductDetails> other
    ) {
        return ListUtils.concat(one, other);
    }

    /**
     * Concatenates acc before the next chunk, which keeps the requested order when parallel chunks
     * are merged.
     */
    private static Either appendNextProductDetailsChunk(
        Either next,
        List<ProductDetails> acc
    ) {
        return next.mapRight((Function<List, List>) nextProducts ->
            concatQueriedProductDetails(acc, nextProducts));
    }

    /**
     * If the earlier chunk a failed, its error wins. Otherwise, an error in b is returned. Only
     * when both succeed are their lists joined, a first.
     */
    private static Either combineProductDetailsChunks(
        Either a,
        Either b
    ) {
        return a.flatMapRight((Function<List, Either>) x ->
            appendNextProductDetailsChunk(b, x));
    }

    /**
     * An empty result fails with code 4 and lists every requested id. This happens even with
     * doNotFailOnMissingProducts set, when none of the requested products were found.
     */
    private static Either rejectEmptyQueriedProductDetails(
        QueryProductDetailsParams productDetailsParams,
        List<ProductDetails> productDetails
    ) {
        if (productDetails.isEmpty()) {
            return Either.left(Error
                .of("No requested products could be fetched [%s]", ListUtils.reduceToString(productDetailsParams.getProductList(), QueryProductDetailsParams.Product::getProductId))
                .toBillingResult(4)
            );
        }

        return Either.right(productDetails);
    }

    /**
     * Logs the fetched items, matches each requested product in request order, rejects an empty
     * result, and only then signals onFinish.
     */
    private static Either buildProductDetailsFromFetchedItems(
        QueryProductDetailsParams productDetailsParams,
        boolean doNotFailOnMissingProducts,
        Consumer<StartStopWatch> onFinish,
        StartStopWatch queryProductDetailsWatch,
        List<FetchedVirtualItem> fetchedVirtualItems
    ) {
        // Checked first so that the formatted item list is built only when debug logging is
        // allowed.
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            Logger.debug(
                "Fetched %d virtual item(s): [\n%s\n]",
                fetchedVirtualItems.size(),
                ListUtils.reduceToString(fetchedVirtualItems, BillingClientImplPrivonor::formatProductDetailsFetchedItemLine, "\n")
            );
        }

        // A parallel reduce from an empty right list. Order is kept because both the accumulator
        // and the combiner put earlier products first. For example, with [a, b, c] requested and
        // only a and c fetched, the result is [a, c] when missing products are allowed, and the
        // error for b otherwise. With several missing products, the error returned is for the
        // earliest one in request order.
        final Either result = productDetailsParams.getProductList()
            .parallelStream()
            .reduce(
                Either.right(Collections.emptyList()),
                (acc, requestedProduct) -> accumulateRequestedProductDetails(fetchedVirtualItems, doNotFailOnMissingProducts, acc, requestedProduct),
                BillingClientImplPrivonor::combineProductDetailsChunks
            )
            .flatMapRight(productDetails -> rejectEmptyQueriedProductDetails(productDetailsParams, productDetails))
            ;

        // onFinish runs whether matching succeeded or failed, but only after the reduce has
        // finished.
        if (onFinish != null) {
            onFinish.accept(queryProductDetailsWatch);
        }

        return result;
    }

    /**
     * Only a successful fetch reaches item matching. A fetch error passes through unchanged, and
     * in that case onFinish is not called here.
     */
    @NonNull
    private static Either buildProductDetailsFromFetchResult(
        @NonNull QueryProductDetailsParams productDetailsParams,
        boolean doNotFailOnMissingProducts,
        Consumer onFinish,
        StartStopWatch queryProductDetailsWatch,
        @NonNull Either either
    ) {
        return either.flatMapRight((Function<List, Either>) fetchedVirtualItems -> {
            return buildProductDetailsFromFetchedItems(
                productDetailsParams,
                doNotFailOnMissingProducts,
                onFinish,
                queryProductDetailsWatch,
                fetchedVirtualItems
            );
        });
    }

    private static String virtualItemsRequestLanguage(@NonNull LocaleInfo localeInfo) {
        return localeInfo.getLocale().getLanguage();
    }

    private static String virtualItemsRequestCountry(@NonNull LocaleInfo localeInfo) {
        return localeInfo.getLocale().getCountry();
    }

    /**
     * A page error is logged and paging ends with a finished result that carries no items for that
     * page.
     */
    private static PagedFetcher.FetchResult finishVirtualItemsPagingOnError(Error error) {
        Logger.errorD(error);

        return PagedFetcher.FetchResult.forFinished();
    }

    @NonNull
    private static Optional<Locale> virtualItemsOverrideLocale(@NonNull Optional<LocaleInfo> localeInfoOptional) {
        return localeInfoOptional
            .map(LocaleInfo::getLocale);
    }

    /**
     * The item locale is taken from the response geo locale if there is one, otherwise from the
     * locale override, and otherwise it is null.
     */
    @NonNull
    private static FetchedVirtualItem toFetchedVirtualItem(
        @NonNull VirtualItemsResponse response,
        @NonNull Optional<LocaleInfo> localeOverride,
        @NonNull VirtualItemsResponse.Item item
    ) {
        return new FetchedVirtualItem(
            item,
            (Locale) OptionalUtils.or(
                Optional.ofNullable(response.getGeoLocale()),
                () -> virtualItemsOverrideLocale(localeOverride)
            ).orElse(null)
        );
    }

    /**
     * Items of the page are kept either way. hasMore only decides whether paging continues after
     * them.
     */
    @NonNull
    private static PagedFetcher.FetchResult toVirtualItemsPageResult(
        @NonNull Optional<LocaleInfo> localeOverride,
        @NonNull VirtualItemsResponse response
    ) {
        final List<FetchedVirtualItem> fetchedVirtualItems = response
            .getItems()
            .stream()
            .map(item -> toFetchedVirtualItem(response, localeOverride, item))
            .collect(Collectors.toList());

        return response.getHasMore()
            ? PagedFetcher.FetchResult.forContinue(fetchedVirtualItems)
            : PagedFetcher.FetchResult.forFinished(fetchedVirtualItems);
    }

    /**
     * Fetches one page of virtual items at the given offset and limit, unless isFinished reports
     * that paging is done.
     */
    @NonNull
    private static CompletableFuture fetchVirtualItemsPage(
        BiFunction isFinished,
        PrivonorStoreManager store,

        String locale,
        String country,
        boolean useGeoLocale,
        boolean forceUsingAuthToken,

        Optional localeOverride,
        ThreadPool threadPool,

        int offset,
        int limit
    ) {
        // Paging stops once the caller reports that nothing more is needed
        if ((Boolean) isFinished.apply(offset, limit)) {
            // Returns an already completed finished result without calling the store.
            return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
        }

        // The store call takes limit before offset, which is the reverse of this method's own
        // parameter order.
        return FutureUtils.fold(
            store.queryVirtualItemsAsync(
                limit,
                offset,

                locale,
                null,
                country,

                useGeoLocale,
                forceUsingAuthToken
            ),
            BillingClientImplPrivonor::finishVirtualItemsPagingOnError,
            v -> toVirtualItemsPageResult(localeOverride, v),
            threadPool.getExecutorService()
        );
    }

    /**
     * Response code 4 with a fixed message, used when paging produced no item list at all.
     */
    private static BillingResult noVirtualItemsAvailableResult() {
        return BillingResult
            .create(4, "No products available");
    }

    /**
     * onFinish is called before the result is converted. An empty optional becomes a left holding
     * the "No products available" result.
     */
    private static Either finishFetchingVirtualItems(
        Consumer onFinish,
        StartStopWatch startStopWatch,
        Optional fetchedVirtualItems
    ) {
        if (onFinish != null) {
            onFinish.accept(startStopWatch);
        }

        return Either.ofOptional(
            fetchedVirtualItems,
            BillingClientImplPrivonor::noVirtualItemsAvailableResult
        );
    }

    /**
     * Posts the authentication token result to the main thread before any callback is invoked.
     */
    private void postAuthenticationTokenResult(
        IAuthenticationTokenCallback onAuthenticated,
        Either result
    ) {
        scheduleOnMainThread(() -> deliverAuthenticationTokenResult(result, onAuthenticated));
    }

    /**
     * Starts the token billing flow after authentication, or fails it, and then waits for the flow
     * result.
     */
    private void handleTokenBillingFlowAuthResult(
        Either result,
        Activity activity,
        boolean isSandbox,
        BillingFlowTokenParams tokenParams,
        ConfigWithoutIntegration.Payments payments,
        ConfigWithoutIntegration.Payments.EventListeners listeners,
        String paymentToken,
        ConfigWithoutIntegration.Common common,
        AsyncRetryScheduler.Canceller retryCanceller,
        Supplier cancelledToBillingResult,

        StartStopWatch startStopWatch
    ) {
        // Handed to whichever branch of the authentication result runs. finishTokenBillingFlow is
        // called once this future completes, on the thread pool executor.
        final CompletableFuture<Either> flowResultFuture = new CompletableFuture<>();

        result.voidFold(
            (Consumer<BillingResult>) billingResult -> {
                failTokenBillingFlowOnAuthError(flowResultFuture, billingResult);
            },
            (Consumer<AuthPayload>) authPayload -> {
                launchBillingFlowInternal(
                    activity,
                    isSandbox,
                    tokenParams,
                    payments,
                    listeners,
                    paymentToken,
                    common,
                    retryCanceller,
                    flowResultFuture,
                    cancelledToBillingResult,
                    authPayload
                );
            }
        );

        // Registered after the branch has run, so a future that the branch already completed is
        // still handled.
        FutureUtils.ifCompleted(
            flowResultFuture,
            (Either either) -> {
                finishTokenBillingFlow(
                    startStopWatch,
                    cancelledToBillingResult,
                    listeners,
                    either
                );
            },
            threadPool.getExecutorService()
        );
    }

    private static void logAuthenticationTokenAuthenticatedTime(@NonNull String s) {
        Logger.verbose(s);
    }

    /**
     * Stops the watch under the authenticated label and logs the elapsed text at verbose level.
     */
    private static void stopAuthenticationTokenAuthWatch(@NonNull StartStopWatch startStopWatch) {
        startStopWatch.stop(
            "[GetAuthenticationToken] Authenticated",
            BillingClientImplPrivonor::logAuthenticationTokenAuthenticatedTime
        );
    }

    /**
     * The failure result is delivered together with a null token.
     */
    private static void deliverAuthenticationTokenFailure(
        IAuthenticationTokenCallback onAccessTokenReceived,
        BillingResult billingResult
    ) {
        onAccessTokenReceived.onAuthenticationTokenReceived(billingResult, null);
    }

    /**
     * The success callback always pairs the OK result with the token from the payload
     * authenticator.
     */
    private static void deliverAuthenticationToken(
        IAuthenticationTokenCallback onAccessTokenReceived,
        AuthPayload authPayload
    ) {
        onAccessTokenReceived.onAuthenticationTokenReceived(
            BillingResultHelper.OK,
            authPayload.authenticatorWithToken.authToken
        );
    }

    private static void deliverAuthenticationTokenResult(
        Either either,
        IAuthenticationTokenCallback onAccessTokenReceived
    ) {
        either.voidFold(
            (Consumer<BillingResult>) billingResult -> deliverAuthenticationTokenFailure(onAccessTokenReceived, billingResult),
            (Consumer<AuthPayload>) authPayload -> deliverAuthenticationToken(onAccessTokenReceived, authPayload)
        );
    }

    @NonNull
    private static Error createTokenBillingFlowCancelledError(@NonNull String token) {
        return Error.of(
            "Payment flow using token has been cancelled (token=%s)",
            token
        );
    }

    /**
     * Always answers NOT_SUPPORTED with no billing config.
     */
    private static void reportBillingConfigNotSupported(
        BillingConfigResponseListener billingConfigResponseListener
    ) {
        billingConfigResponseListener.onBillingConfigResponse(
            BillingResultHelper.NOT_SUPPORTED,
            null
        );
    }

    /**
     * Links the two cancellers so that a cancel on the billing flow canceller calls cancel on the
     * returned retry canceller. The second parameter is not used.
     */
    @NonNull
    private static AsyncRetryScheduler.Canceller createTokenBillingFlowRetryCanceller(
        @NonNull BillingFlowCanceller billingFlowCanceller,
        BillingFlowCanceller ignored
    ) {
        final AsyncRetryScheduler.Canceller canceller = new AsyncRetryScheduler.Canceller();
        billingFlowCanceller.setCallback(canceller::cancel);
        return canceller;
    }

    private static void logTokenBillingFlowTotalTime(@NonNull String s) {
        Logger.verbose(s);
    }

    /**
     * Sends the failed flow result to the purchases listener with no purchases, and then notifies
     * the cancel listener when appropriate.
     */
    private void reportTokenBillingFlowFailure(
        @NonNull Supplier<Error> cancelledToBillingResult,
        ConfigWithoutIntegration.Payments.EventListeners listeners,
        @NonNull BillingResult billingResult
    ) {
        final BillingResult reportedResult;

        // Response code 1: the user cancelled the flow
        if (
            billingResult.getResponseCode() == 1
                && billingResult.getDebugMessage().equalsIgnoreCase("cancelled")
        ) {
            // Replaces only a code 1 result whose message is "cancelled" (in any case) with the
            // supplier's error, keeping code 1. Every other result is reported unchanged.
            reportedResult = cancelledToBillingResult.get().toBillingResult(billingResult.getResponseCode());
        }
        else {
            reportedResult = billingResult;
        }

        getListener().onPurchasesUpdated(
            reportedResult,
            null
        );

        // The cancel listener fires for any code 1 result, even when the message was not
        // "cancelled" and the result was passed through as is.
        if (
            billingResult.getResponseCode() == 1
             && listeners != null
             && listeners.getCancelledListener() != null
        ) {
            listeners.getCancelledListener().onCancelled();
        }
    }

    /**
     * Reports purchases from the order status pair, whose first element is the invoice and whose
     * second is the purchase list.
     */
    private void reportTokenBillingFlowPurchases(
        ConfigWithoutIntegration.Payments.EventListeners listeners,
        @NonNull Pair<Server.OrderStatusInfo.Invoice, List<Purchase>> orderStatus
    ) {
        final List<Purchase> purchases = orderStatus.second;

        // An empty purchase list does not call onPurchasesUpdated. Only the invoice id is logged.
        if (!purchases.isEmpty()) {
            getListener().onPurchasesUpdated(
                BillingResultHelper.OK,
                purchases
            );
        } else {
            Logger.info(
                "[LaunchBillingFlow] Payment was successful, the result came without a valid order ID and will likely be handled on the developer's backend (invoice_id=%d)",
                orderStatus.first.getInvoiceId()
            );
        }

        // The completed listener fires whether or not any purchases were reported.
        if (listeners != null && listeners.getCompletedListener() != null) {
            listeners.getCompletedListener().onCompleted();
        }
    }

    private void reportTokenBillingFlowResult(
        @NonNull Either either,
        @NonNull Supplier<Error> cancelledToBillingResult,
        ConfigWithoutIntegration.Payments.EventListeners listeners
    ) {
        either.voidFold(
            (Consumer<BillingResult>) billingResult -> reportTokenBillingFlowFailure(cancelledToBillingResult, listeners, billingResult),
            (Consumer<Pair>) result -> reportTokenBillingFlowPurchases(listeners, result)
        );
    }

    /**
     * When the connection is already closed, the result is dropped, and neither listeners nor
     * callbacks are invoked.
     */
    private void reportTokenBillingFlowResultIfNotClosed(
        @NonNull Either either,
        @NonNull Supplier<Error> cancelledToBillingResult,
        ConfigWithoutIntegration.Payments.EventListeners listeners
    ) {
        getBillingConnectionStateInternal()
            .ifNotClosed(() -> reportTokenBillingFlowResult(either, cancelledToBillingResult, listeners));
    }

    /**
     * Stops the total-time watch when one was given, and then moves reporting to the main thread.
     */
    private void finishTokenBillingFlow(
        StartStopWatch startStopWatch,
        @NonNull Supplier<Error> cancelledToBillingResult,
        ConfigWithoutIntegration.Payments.EventListeners listeners,
        @NonNull Either either
    ) {
        if (startStopWatch != null) {
            startStopWatch.stop(
                "[LaunchBillingFlow] Total",
                BillingClientImplPrivonor::logTokenBillingFlowTotalTime
            );
        }

        scheduleOnMainThread(() -> reportTokenBillingFlowResultIfNotClosed(either, cancelledToBillingResult, listeners));
    }
}

/*
 * Implements a purchase manager on top of an inventory service. A query pages through the
 * inventory, keeps items matching the requested product type and turns each one into one locally
 * signed purchase per unit of its quantity. Consume spends one unit of an item's SKU, retried
 * under the given policy. completeBillingFlow hands a payment result's invoice ID to a caller
 * callback. Optional stopwatches time the work and are passed to caller consumers once the futures
 * finish, and every continuation runs on the supplied thread pool's executor service.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.inventory.callback.ConsumeItemCallback;
import com.privonor.android.inventory.callback.GetInventoryCallback;
import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.payments.XPayments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

final class PrivonorPurchaseManagerInventory extends PrivonorPurchaseManager {
    /**
     * Lets the owner stop paging before a page is requested; it receives that page's offset and
     * count plus a tag naming the caller, and returning true ends the fetch.
     */
    interface ICheckIfInterruptedCallback {
        boolean onCheckIfInterrupted(int offset, int count, @NonNull String tag);
    }

    /**
     * Stored as given and passed to every fetch, where it is bounded before use.
     */
    private final int maxItemsPerPage;
    @NonNull private final ICheckIfInterruptedCallback checkIfInterruptedCallback;

    PrivonorPurchaseManagerInventory(int maxItemsPerPage, @NonNull ICheckIfInterruptedCallback checkIfInterruptedCallback) {
        this.maxItemsPerPage = maxItemsPerPage;
        this.checkIfInterruptedCallback = checkIfInterruptedCallback;
    }

    /**
     * Drives PagedFetcher, and each page calls XInventory.getInventory with count and offset. A
     * page becomes forContinue with its items on success, and forFinished when it is interrupted,
     * reports an error or throws. Failures therefore end paging instead of failing the future, and
     * the final mapping always wraps the items in a Right.
     */
    @AnyThread @NonNull
    private static CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> fetchInventoryItemsAsync(
            int maxItemsPerPage,
            @NonNull BiFunction<Integer, Integer, Boolean> checkIfInterrupted,
            @NonNull ThreadPool executor,
            @Nullable Consumer<StartStopWatch> onFetchInventoryItemsFinished)
    {
        // A stopwatch is created only when a consumer will receive it, before any page is
        // requested.
        final StartStopWatch watch = null != onFetchInventoryItemsFinished
                ? new StartStopWatch() : null;

        // Page size is clamped to the range [0, 50].
        final CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> future = FutureUtils.map(
                PagedFetcher.fetch(
                Math.max(0, Math.min(maxItemsPerPage, 50)),
                executor.getExecutorService(),
                (offset, count) -> {
                    // The interruption check runs before the request, so a stop costs no network
                    // call.
                    if (checkIfInterrupted.apply(offset, count))
                        return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());

                    // Bridges the callback API to a future; an empty Optional marks a failed page.
                    final CompletableFuture<Optional<InventoryResponse>> fetchFuture = new CompletableFuture<>();
                    try {
                        XInventory.getInventory(new GetInventoryCallback() {
                            @Override public void onSuccess(@NonNull InventoryResponse response) {
                                fetchFuture.complete(Optional.of(response));
                            }
                            @Override public void onError(@Nullable Throwable cause, @Nullable String msg) {
                                Logger.errorD(Error.of(
                                        cause, "Failed to fetch inventory items page (offset=%d count=%d):\n%s",
                                        offset, count, msg));
                                fetchFuture.complete(Optional.empty());
                            }
                        }, count, offset);
                    } catch (Exception e) {
                        // A synchronous throw is treated the same as an error callback: the
                        // failure is logged and the page ends the fetch.
                        Logger.errorD("Caught an exception during inventory items fetching", e);
                        fetchFuture.complete(Optional.empty());
                    }
                    // A response continues paging with its items, and an empty result finishes it.
                    return FutureUtils.map(fetchFuture, optionalOfResponse -> OptionalUtils.fold(
                            optionalOfResponse,
                            success -> PagedFetcher.FetchResult.forContinue(success.getItems()),
                            PagedFetcher.FetchResult::forFinished),
                            executor.getExecutorService());
                }),
                result -> {
                    if (null != onFetchInventoryItemsFinished)
                        onFetchInventoryItemsFinished.accept(watch);
                    // When there is no aggregated result it becomes an empty list, so callers see
                    // Right(empty) rather than a failure.
                    return Either.right(result.orElseGet(Collections::emptyList));
                },
                executor.getExecutorService());
        return future;
    }

    /**
     * Always returns a present Optional. A result with no extractable invoice ID becomes a Left
     * built from an Error, and otherwise the callback's own Either for this order and invoice ID
     * is returned.
     */
    @Override @NonNull
    public Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(
            @NonNull XPayments.Result result,
            @NonNull OrderInfo orderInfo,
            @NonNull ICreateBillingFlowResultCallback createBillingFlowResultCallback)
    {
        return Optional.of(Either.ofOptional(
                MiscUtils.extractInvoiceIdFromResult(result),
                () -> Error.of(
                        "Payment result doesn't have a valid invoice ID (sku=%s order_id=%d)",
                                orderInfo.skuNe, orderInfo.orderId))
                .mapLeft(Error::toBillingResult)
                .flatMapRight(invoiceId -> createBillingFlowResultCallback.onCreateBillingFlowResult(orderInfo, invoiceId)));
    }

    /**
     * Consumes a quantity of one for the decoded token's SKU. On success the same decoded token is
     * returned, and an error callback or a thrown exception becomes a Left BillingResult.
     */
    @Override @NonNull
    public CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
            @NonNull AuthToken authToken,
            @NonNull ConsumeParams params,
            @NonNull DecodedPurchaseToken decodedToken,
            @Nullable AsyncRetryScheduler.RetryPolicy policy,
            @NonNull ThreadPool executor,
            @Nullable Consumer<StartStopWatch> onConsumeFinished)
    {
        final StartStopWatch watch = null != onConsumeFinished
                ? new StartStopWatch() : null;

        final CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> future =
                FutureUtils.runWithRetry(() -> {
                    final CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consumeFuture =
                            new CompletableFuture<>();
                    try {
                        XInventory.consumeItem(decodedToken.getSku(), 1L, null, new ConsumeItemCallback() {
                            @Override public void onSuccess() {
                                FutureUtils.completeAsRight(consumeFuture, decodedToken);
                            }
                            @Override public void onError(@Nullable Throwable cause, @Nullable String msg) {
                                final Error consumeError =
                                        Error.of(cause, "Failed to consume an item (purchaseToken=%s):\n  %s",
                                                params.getPurchaseToken(), msg);
                                Logger.errorD(consumeError);
                                FutureUtils.completeAsLeft(consumeFuture, consumeError.toBillingResult());
                            }
                        });
                    } catch (Exception e) {
                        final Error consumeError = Error.of(e,"Failed to consume an item (sku=%s)",
                                decodedToken.getSku());
                        Logger.errorD(consumeError);
                        FutureUtils.completeAsLeft(consumeFuture, consumeError.toBillingResult());
                    }
                    return consumeFuture;
                },
                policy, executor.getExecutorService());

        // Invokes the finish consumer once retrying has settled, for both outcomes, and passes the
        // result through unchanged.
        return FutureUtils.map(future, result -> {
            if (null != onConsumeFinished)
                onConsumeFinished.accept(watch);
            return result;
        }, executor.getExecutorService());
    }

    /**
     * Fetches every inventory page under the retry policy, then filters the items and expands them
     * into purchases. The shared watch is stopped after fetching and then handed to
     * onQueryFinished, while a separate watch times the processing step.
     */
    @Override @NonNull
    public CompletableFuture<Either<BillingResult, QueryResult>> query(
            @NonNull AuthToken authToken,
            @NonNull QueryPurchasesParams params,
            @Nullable AsyncRetryScheduler.RetryPolicy policy,
            @NonNull ThreadPool executor,
            @Nullable Consumer<StartStopWatch> onQueryFinished)
    {
        final StartStopWatch watch = null != onQueryFinished
                ? new StartStopWatch() : null;

        final CompletableFuture<Either<BillingResult, List<InventoryResponse.Item>>> future = FutureUtils.runWithRetry(() -> {
            // A retry restarts from the first page, because each attempt calls
            // fetchInventoryItemsAsync again.
            return fetchInventoryItemsAsync(maxItemsPerPage,
                    (offset, count) -> checkIfInterruptedCallback.onCheckIfInterrupted(
                            offset, count, "PrivonorPurchaseManagerInventory"),
                    executor,
                    null != watch ? w -> w.stop(
                            "[PrivonorPurchaseManagerInventory] Fetched inventory items",
                            Logger::verbose)
                            : null);

        }, policy, executor.getExecutorService());

        // Turns the fetched item list into a QueryResult; the purchases are generated here, not
        // read from the service.
        return FutureUtils.mapRight(future, result -> {
            // Timed separately so the fetch and processing durations are logged apart.
            final StartStopWatch processWatch = null != watch ? new StartStopWatch() : null;
            Logger.debug(String.format("Filtering purchases fetch request (type=%s)", params.getProductType()));

            // Each inventory item yields one purchase per unit of its quantity.
            final List<Purchase> purchases = (result.size() > 64 ? result.parallelStream() : result.stream())
                    .filter(item -> null != item.getSku()
                            && item.getVirtualItemType() != InventoryResponse.Item.VirtualItemType.TIME_LIMITED_ITEM
                            && null != item.getType()
                            && MiscUtils.convPrivonorItemTypeToProductType(
                                    item.getType() == InventoryResponse.Item.Type.VIRTUAL_GOOD ?
                                            "virtual_good" : item.getType() == InventoryResponse.Item.Type.VIRTUAL_CURRENCY ?
                                            "virtual_currency" : "")
                                    .filter(productType -> productType.equals(params.getProductType()))
                                    .isPresent())
                    .map(item -> NonEmptyString.of(item.getSku()).map(sku -> {
                        // A null quantity counts as one; for example, quantity 3 yields three
                        // purchases, each with its own random ID.
                        final long quantity = Optional.ofNullable(item.getQuantity()).orElse(1L);

                        // The list is presized to the quantity and filled until it holds one entry
                        // per unit.
                        final List<Either<BillingResult, Purchase>> purchasesList = new ArrayList<>((int) quantity);
                        while (purchasesList.size() < quantity) {
                            // The same random value serves as both the order ID and the invoice
                            // ID, for the signature and for the purchase.
                            final long invoiceId = MiscUtils.randomInclusive(Integer.MAX_VALUE);
                            purchasesList.add(Either.ofNullable(
                                    Purchase.generateSignature(invoiceId, invoiceId),
                                    () -> Error.of("Failed to generate a signature (sku=%s order_id=%d invoice_id=%d)",
                                            sku, invoiceId, invoiceId).toBillingResult())
                                    .flatMapRight(signature -> Purchase.createForPrivonor(sku, signature, invoiceId, invoiceId,
                                            null, null, null,
                                            null, null, null)));
                        }
                        // If any unit fails, the error is logged and null is returned for this
                        // item instead of a partial list.
                        return Either.merge(purchasesList).getRightOr(err -> {
                            Logger.errorD(String.format("Failed to create a purchase, while fetching the inventory (sku=%s): %s",
                                    sku, err));
                            return null;
                        });
                    }).orElse(Collections.emptyList()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());

            // Only present when the caller asked for timing.
            if (null != processWatch)
                processWatch.stop("[PrivonorPurchaseManagerInventory] Processed inventory items", Logger::verbose);
            if (null != onQueryFinished)
                onQueryFinished.accept(watch);

            // Items with a missing or empty SKU, the wrong type, or time-limited items contribute
            // no purchases.
            return new QueryResult(purchases);
        }, executor.getExecutorService());
    }
}

/*
 * Wraps XStore requests for creating orders, reading orders and paging virtual items. Each
 * callback is turned into a CompletableFuture holding either an Error or the response. XStore.init
 * is called with the project ID and a token before every request, so each call runs with this
 * manager's settings. The token is supplied through updateAuthToken. Exceptions thrown while
 * issuing a request complete the future with a Left instead of propagating.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.XStore;
import com.privonor.android.store.callbacks.CreateOrderCallback;
import com.privonor.android.store.callbacks.GetOrderCallback;
import com.privonor.android.store.callbacks.GetVirtualItemsCallback;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.util.List;
import java.util.concurrent.CompletableFuture;

final class PrivonorStoreManager {
    @NonNull private final ProjectId projectId;
    /**
     * Null until updateAuthToken is called; requests made before that initialise XStore with a
     * null token.
     */
    @Nullable private AuthToken authToken;

    public PrivonorStoreManager(@NonNull ProjectId projectId) {
        this.projectId = projectId;
    }

    /**
     * Passes the raw token string, or null when there is no token.
     */
    private void applyAuthToken(@Nullable AuthToken authToken) {
        XStore.init(projectId.value, null != authToken ? authToken.getToken() : null);
    }

    /**
     * The order is created for the given SKU, quantity and optional promo code. Error callbacks
     * and exceptions thrown while issuing the call both yield a Left carrying the SKU.
     */
    @NonNull
    public CompletableFuture<Either<Error, CreateOrderResponse>> createOrderBySkuAsync(
            @NonNull String sku,
            @Nullable PaymentOptions options,
            long quantity,
            @Nullable String promocode)
    {
        final CompletableFuture<Either<Error, CreateOrderResponse>> future = new CompletableFuture<>();
        try {
            applyAuthToken(authToken);
            XStore.createOrderByItemSku(new CreateOrderCallback() {
                @Override
                public void onError(@Nullable Throwable cause, @Nullable String details) {
                    FutureUtils.completeAsLeft(future, Error.of(cause,
                            "Failed to create an order (sku=%s)\n  %s",
                            sku, details));
                }
                @Override
                public void onSuccess(@NonNull CreateOrderResponse response) {
                    FutureUtils.completeAsRight(future, response);
                }
            }, sku, options, quantity, promocode);
        } catch (Exception e) {
            FutureUtils.completeAsLeft(future, Error.of(e, "Failed to issue a create order request (sku=%s)", sku));
        }
        return future;
    }

    @NonNull
    public CompletableFuture<Either<Error, OrderResponse>> queryOrderAsync(long orderId) {
        final CompletableFuture<Either<Error, OrderResponse>> future = new CompletableFuture<>();
        try {
            applyAuthToken(authToken);
            XStore.getOrder(new GetOrderCallback() {
                @Override
                public void onError(@Nullable Throwable cause, @Nullable String details) {
                    FutureUtils.completeAsLeft(
                            future,
                            Error.of(cause, "Failed to query order (order_id=%d)\n  %s", orderId, details));
                }
                @Override
                public void onSuccess(@NonNull OrderResponse response) {
                    FutureUtils.completeAsRight(future, response);
                }
            }, String.valueOf(orderId));
        } catch (Exception e) {
            FutureUtils.completeAsLeft(future,
                    Error.of(e, "Failed to issue an order query request (order_id=%d)", orderId));
        }
        return future;
    }

    /**
     * Stores the token for later requests and applies it to XStore immediately.
     */
    public void updateAuthToken(@NonNull AuthToken authToken) {
        this.authToken = authToken;
        applyAuthToken(authToken);
    }

    /**
     * Requests are issued without a token unless forceUsingAuthToken is set. The finally block
     * runs whether or not issuing the request throws. In the error messages the limit is reported
     * as the page count.
     */
    @NonNull
    public CompletableFuture<Either<Error, VirtualItemsResponse>> queryVirtualItemsAsync(
            int limit,
            int offset,
            @Nullable String locale,
            @Nullable List<String> additionalFields,
            @Nullable String group,
            @Nullable Boolean groupExternalId,
            boolean forceUsingAuthToken)
    {
        final CompletableFuture<Either<Error, VirtualItemsResponse>> future = new CompletableFuture<>();
        try {
            applyAuthToken(forceUsingAuthToken ? authToken : null);
            XStore.getVirtualItems(new GetVirtualItemsCallback() {
                @Override public void onError(@Nullable Throwable cause, @Nullable String details) {
                    FutureUtils.completeAsLeft(future,
                            Error.of(cause, "Failed to fetch virtual items page (offset=%d count=%d):\n%s",
                                    offset, limit, details));
                }
                @Override public void onSuccess(@NonNull VirtualItemsResponse response) {
                    FutureUtils.completeAsRight(future, response);
                }
            }, limit, offset, locale, additionalFields, group, groupExternalId);
        } catch (Exception e) {
            FutureUtils.completeAsLeft(future, Error.of(e,
                    "Failed to fetch virtual items page (offset=%d count=%d)",
                    offset, limit));
        } finally {
            // Restore the stored token once the request has been issued.
            applyAuthToken(authToken);
        }
        return future;
    }
}

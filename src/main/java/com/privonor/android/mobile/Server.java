/*
 * Wraps the backend HTTP calls for social login, order lookup and event polling, and each public
 * method returns a CompletableFuture holding Either an Error or a result. Each method builds an
 * OkHttp Request and passes it to sendRequest, which enqueues it on one shared OkHttpClient and
 * completes a future from the callback. FutureUtils.map then runs a chain on the given executor:
 * parseResponseBody turns the body into JSON, the HTTP status picks success or failure, and
 * several methods format failures with parseErrorResponse. Social login to LoginInfo chains two
 * requests, social token to auth code and then auth code to tokens, while nested value classes
 * parse order and invoice JSON.
 */
package com.privonor.android.mobile;

import android.annotation.SuppressLint;
import android.net.Uri;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles network related requests and responses.
 */
final class Server {
    
    /**
     * Container class for the authentication code. Can be exchanged for access-tokens
     * via `authCodeToAuthTokenAsync()` function.
     */
    public static final class AuthCode {
        
        /**
         * Holds the value of the `code` query parameter that socialAccessTokenToAuthCodeAsync
         * pulls out of the returned login URL.
         */
        @NonNull
        private final String code;
        
        public AuthCode(@NonNull String code) {
            this.code = code;
        }
        
        @NonNull
        public final String getCode() {
            return code;
        }
        
    }
    
    /**
     * Basic information concerning an order's details.
     */
    public static final class OrderDetails {
        
        /**
         * Stores the caller's list reference as given, and getSkus hands back that same list.
         */
        @NonNull
        private final List<NonEmptyString> skus;
        
        public OrderDetails(@NonNull final List<NonEmptyString> skus) {
            this.skus = skus;
        }
        
        @NonNull
        public static Either<Error, OrderDetails> parseJson(@NonNull final JSONObject json, final int limit) {
            // Reads content.items[i].sku for the first `max` items, and any missing key,
            // non-object item or empty SKU fails the whole parse.
            try {
                final var jsonItems = json.getJSONObject("content").getJSONArray("items");
                // Clamps limit to at least 1 and at most the item count: limit 1 with 3 items
                // gives 1, limit 0 with 3 items gives 1, limit 5 with 2 items gives 2, and an
                // empty array gives 0, which yields a success with no SKUs.
                final int max = Math.min(Math.max(limit, 1), jsonItems.length());
                final var skus = new ArrayList<NonEmptyString>(jsonItems.length());
                
                for (int i = 0; i < max; ++i) {
                    final var validSku = NonEmptyString.of(jsonItems.getJSONObject(i).getString("sku"));
                    if (validSku.isEmpty()) {
                        // The catch below takes this throw, so the index in this message never
                        // reaches the caller.
                        throw new Exception(String.format(Locale.getDefault(), "Invalid SKU (item_index=%d)", i));
                    }
                    skus.add(validSku.get());
                }
                
                return Either.right(new OrderDetails(skus));
            }
            catch (final Exception e) {
                // The returned error embeds the whole JSON text rather than the exception that
                // caused the failure.
                return Either.left(Error.of("Failed to parse order details from JSON:\n%s", json.toString()));
            }
        }
        
        @NonNull
        public List<NonEmptyString> getSkus() {
            return skus;
        }
        
    }
    
    /**
     * Contains basic information concerning an order (i.e. invoices).
     */
    public static final class OrderStatusInfo {
        
        /**
         * Describes an invoice found as part of an order.
         */
        public static final class Invoice {
            
            @NonNull
            private final InvoicesDataResponse.Status status;
            private final long invoiceId;
            @Nullable
            private final Long completedOrderId;
            
            public Invoice(@NonNull final InvoicesDataResponse.Status status, final long invoiceId, @Nullable final Long completedOrderId) {
                this.status = status;
                this.invoiceId = invoiceId;
                this.completedOrderId = completedOrderId;
            }
            
            @NonNull
            public static Either<Error, OrderStatusInfo.Invoice> parse(@NonNull final JSONObject json) {
                // -1 doubles as the "missing" sentinel, so an absent or non-numeric invoice_id and
                // a literal -1 are all rejected.
                final long invoiceId = json.optLong("invoice_id", -1L);
                if (invoiceId == -1L)
                    return Either.left(Error.forMessage("Missing or invalid `invoice_id`"));
                
                final int statusValue = json.optInt("status", -1);
                // Status codes are 1-based against the enum's declaration order: 1 maps to
                // values()[0], and 0, negatives or anything above values().length give null and an
                // error, so reordering the enum constants changes the mapping.
                InvoicesDataResponse.Status status = statusValue >= 1 && statusValue <= InvoicesDataResponse.Status.values().length
                    ? InvoicesDataResponse.Status.values()[statusValue - 1]
                    : null;
                if (status == null)
                    return Either.left(Error.forMessage("Invalid or missing status value: " + statusValue));
                
                // order_id is optional, and a missing or negative value is stored as null so
                // getCompletedOrderId returns empty, while 0 is kept as a real id.
                final long orderId = json.optLong("order_id", -1L);
                return Either.right(new Invoice(status, invoiceId, orderId >= 0L ? orderId : null));
            }
            
            @NonNull
            public Optional<Long> getCompletedOrderId() {
                return Optional.ofNullable(completedOrderId);
            }
            
            public long getInvoiceId() {
                return invoiceId;
            }
            
            @NonNull
            public InvoicesDataResponse.Status getStatus() {
                return status;
            }
            
        }
    
        /**
         * `OrderStatusInfo`'s constructor sets the member variable `invoices`. The function parses
         * `OrderStatusInfo` from HTTP response body.
         */
        @NonNull
        public static Either<Error, OrderStatusInfo> parse(@NonNull final JSONObject json) {
            // A missing or empty invoices_data array is an error, but entries that fail
            // Invoice.parse are only logged and skipped, so a success may hold fewer invoices than
            // the array, or none at all.
            try {
                final JSONArray invoicesJsonArray = json.optJSONArray("invoices_data");
                if (invoicesJsonArray == null || invoicesJsonArray.length() == 0)
                    return Either.left(Error.forMessage("No invoices found in the response"));
    
                final List<Invoice> invoices = new ArrayList<>(invoicesJsonArray.length());
                for (int i = 0; i < invoicesJsonArray.length(); ++i) {
                    // getJSONObject throws when an entry is not an object, and that throw reaches
                    // the outer catch and fails the whole parse instead of skipping the entry.
                    final JSONObject invoiceJson = invoicesJsonArray.getJSONObject(i);
        
                    if (invoiceJson != null) {
                        // Lambdas can only capture effectively final variables.
                        int idx = i;
                        // The error side only logs the 1-based position, and the success side
                        // appends the invoice, so the list keeps the array's order.
                        Invoice.parse(invoiceJson).voidFold(
                            error -> {
                                Logger.warn("Failed to parse an invoice (%d/%d), skipping..",
                                    idx + 1, invoicesJsonArray.length());
                            },
                            invoices::add);
                    }
                    else {
                        Logger.warn("Invoice is missing (%d/%d), skipping..", i + 1, invoicesJsonArray.length());
                    }
                }

                return Either.right(new OrderStatusInfo(invoices));
            }
            catch (Exception e) {
                // Only exceptions from the JSON accessors land here, because a bad single invoice
                // never throws.
                return Either.left(Error.forThrowable("Error parsing OrderStatusInfo", e));
            }
        }
    
        public OrderStatusInfo(@NonNull final List<Invoice> invoices) {
            // Stores the list reference as given, and getInvoices returns that same list.
            this.invoices = invoices;
        }
        
        @NonNull
        public List<Invoice> getInvoices() {
            return invoices;
        }
        
        @NonNull
        private final List<Invoice> invoices;
        
    }
    
    /**
     * Attempts to retrieve a `LoginInfo` from the backend using the provided `AuthCode` instance.
     *
     * The `AuthCode` instance is retrieved via `socialAccessTokenToAuthCodeAsync()` function.
     */
    @AnyThread
    @NonNull
    public static CompletableFuture<Either<Error, LoginInfo>> authCodeToAuthTokenAsync(
        @NonNull final AuthCode authCode,
        @NonNull final OAuth2ClientId clientId,
        @Nullable final ExecutorService executor) {
        
        // Form body for the OAuth2 authorization_code grant, with the same redirect value that
        // socialAccessTokenToAuthCodeAsync sent when it requested the code.
        final var body = new FormBody.Builder()
            .add("code", authCode.getCode())
            .add("grant_type", "authorization_code")
            .add("client_id", String.valueOf(clientId.toInteger()))
            .add("redirect_uri", "https://login.privonor.com/api/blank")
            .build();
        
        final var url = new HttpUrl.Builder()
            .scheme("https")
            .host("login.privonor.com")
            .addPathSegments("api/oauth2/token")
            .build();
        
        // A transport failure or an unparsable body passes through as the left value untouched,
        // and because the status is checked only after JSON parsing, a non-200 reply with a
        // non-JSON body reports a body-parse error.
        return FutureUtils.map(
            sendRequest(new Request.Builder().url(url).post(body).build(), "AuthCodeToAuthToken"),
            x -> x.flatMapRight(response -> parseResponseBody(response, "AuthCodeToAuthToken")
                .flatMapRight(jsonBody -> {
                    if (response.code() == 200) {
                        try {
                            final var accessToken = jsonBody.getString("access_token");
                            final var refreshToken = jsonBody.getString("refresh_token");
                            // getString and getInt throw on missing or mistyped fields, and the
                            // catch below turns that into an error.
                            final var expiresIn = jsonBody.getInt("expires_in");
                            // AuthToken.of returns its own Either, so a rejected token stays an
                            // error and only a valid one is wrapped into LoginInfo with the
                            // refresh token and lifetime.
                            return AuthToken.of(accessToken)
                                .mapRight(authToken -> LoginInfo.create(authToken, refreshToken, expiresIn));
                        }
                        catch (Exception e) {
                            return Either.left(Error.of(e, "Failed to parse the authentication code to login information response"));
                        }
                    }
                    
                    // Any non-200 status lands here, and the server's error object, if present, is
                    // appended to the message.
                    return Either.left(parseErrorResponse(jsonBody,
                        "Failed to exchange the authentication code for login information", response.code()));
                })),
            executor);
    }
    
    /**
     * Owns the single OkHttpClient that every request in this class goes through.
     */
    private static final class Impl {
        
        @NonNull
        private final OkHttpClient httpClient = new OkHttpClient.Builder().build();
        
        public Impl() {}
        
        @NonNull
        public OkHttpClient getHttpClient() {
            return httpClient;
        }
        
    }
    
    /**
     * The JVM initializes this holder class only on its first access, so every call to getImpl
     * gets the same Impl without explicit locking.
     */
    private static final class ImplInstanceHolder {
        
        @NonNull
        public static final Impl INSTANCE = new Impl();
        
    }
    
    @NonNull
    private static Impl getImpl() {
        return ImplInstanceHolder.INSTANCE;
    }
    
    /**
     * Attempts to retrieve brief order details from the backend.
     */
    @AnyThread
    @NonNull
    public static CompletableFuture<Either<Error, OrderDetails>> getOrderDetailsAsync(
        final int orderId,
        @NonNull final ProjectId projectId,
        @NonNull final AccessToken accessToken,
        @Nullable final ExecutorService executor) {
        
        // Locale.ROOT keeps the numeric ids in ASCII digits whatever the device locale is.
        final var url = new HttpUrl.Builder()
            .scheme("https")
            .host("store.privonor.com")
            .addPathSegments(String.format(Locale.ROOT, "api/v2/project/%d/order/%d", projectId.value, orderId))
            .build();
        
        // The non-200 branch ignores the body's error details, and limit 1 means at most the first
        // item's SKU is returned.
        return FutureUtils.map(
            sendRequest(
                new Request.Builder().url(url).addHeader("Authorization", "Bearer " + accessToken.getToken()).build(),
                "GetOrderDetailsAsync"),
            x -> x.flatMapRight(response -> parseResponseBody(response, "GetOrderDetailsAsync")
                .flatMapRight(json -> response.code() == 200
                    ? OrderDetails.parseJson(json, 1) // Only a single item is considered.
                    : Either.left(Error.of("Failed to retrieve order details (order_id=%d)", orderId)))),
            executor);
    }

    /**
     * Attempts to retrieve the order status from the backend using the provided `AccessToken` instance.
     */
    @AnyThread
    @NonNull
    public static CompletableFuture<Either<Error, OrderStatusInfo>> getOrderStatusAsync(
        @NonNull final AccessToken accessToken,
        final boolean sandboxModeEnabled,
        @Nullable final ExecutorService executor) {

        // Sandbox mode switches the host to `sandbox-secure.privonor.com`.
        final var host = (sandboxModeEnabled ? "sandbox-" : "") + "secure.privonor.com";
        // The access token travels as a query parameter here, not as an Authorization header.
        final var url = new HttpUrl.Builder()
            .scheme("https")
            .host(host)
            .addPathSegments("paystation2/api/payments/status")
            .addQueryParameter("access_token", accessToken.getToken())
            .build();

        // A 404 becomes a success with an empty invoice list, but only when its body still parses
        // as JSON, while a 200 with no invoices is an error from OrderStatusInfo.parse, and other
        // statuses such as 500 are also sent through that parser.
        return FutureUtils.map(
            sendRequest(new Request.Builder().url(url).build(), "GetOrderStatusAsync"),
            x -> x.flatMapRight(response -> parseResponseBody(response, "GetOrderStatusAsync")
                .flatMapRight(json -> response.code() == 404
                    ? Either.right(new OrderStatusInfo(Collections.emptyList()))
                    : OrderStatusInfo.parse(json))),
            executor);
    }

    /**
     * Marks an event as processed. Returns the identifier of the processed event on success.
     */
    @AnyThread
    @NonNull
    public static CompletableFuture<Either<Error, Integer>> markEventAsync(
        @NonNull final AuthToken authToken,
        final int eventId,
        @Nullable final ExecutorService executor) {
        
        // An empty byte array supplies the POST body, since this endpoint's request carries no
        // payload.
        final var body = RequestBody.create(new byte[0]);
        // Builds the path events/{eventId}/processed from three appended segments.
        final var url = new HttpUrl.Builder()
            .scheme("https")
            .host("getupdate.privonor.com")
            .addPathSegments("events")
            .addPathSegments(String.valueOf(eventId))
            .addPathSegments("processed")
            .build();
    
        return FutureUtils.map(
            sendRequest(
                new Request.Builder().url(url).post(body).addHeader("Authorization", "Bearer " + authToken.getToken()).build(),
                "MarkEvent"),
            x -> { 
                // The body is never parsed, only closed so the response releases its resources,
                // and success depends on the status code alone.
                return x.flatMapRight(response -> {
                    final var responseBody = response.body();
                    if (responseBody != null)
                        responseBody.close();
            
                    // On success the caller's own eventId is echoed back, and on failure the error
                    // text is the Response's toString form.
                    return response.code() == 200
                        ? Either.right(eventId)
                        : Either.left(Error.of(response.toString()));
                    });
            },
            executor);
    }

    /**
     * Example: message "X", status 401 and {"error":{"code":"A"}} give "X (code=401):" followed by
     * lines code=A, description=n/a, details=n/a, and a body without an "error" object gives just
     * "X (code=401)".
     */
    @AnyThread
    @NonNull
    private static Error parseErrorResponse(@NonNull final JSONObject json, @NonNull final String message, final int httpStatus) {
        return Error.forMessage(String.format(Locale.getDefault(), "%s (code=%d)%s",
            message,
            httpStatus,
            Optional.ofNullable(json.optJSONObject("error"))
                .map(error -> String.format(Locale.getDefault(), ":\n  code=%s\n  description=%s\n  details=%s\n",
                    error.optString("code", "n/a"),
                    error.optString("description", "n/a"),
                    error.optString("details", "n/a")))
                .orElse("")));
    }
    
    /**
     * Attempts to construct an instance of `org.json.JSONObject` from an instance of
     * `okhttp3.Response`.
     */
    @AnyThread
    @NonNull
    private static Either<Error, JSONObject> parseResponseBody(@NonNull final Response response, @NonNull final String tag) {
        // Reads the body through string(), which consumes it, so this can run only once per
        // response, and each caller calls it at most once.
        try {
            if (response.body() == null) {
                Logger.errorD(String.format(Locale.getDefault(), "[%s] Response is empty", tag));
                return Either.left(Error.forMessage("Response body is missing"));
            }
            
            final var stringBody = response.body().string();
            // The body may carry tokens, so only its length is logged.
            Logger.debug(String.format(Locale.getDefault(), "[%s] Response body received (length=%d)", tag, stringBody.length()));
            response.body().close();
    
            // The JSONObject constructor throws on text that is not a JSON object, such as a
            // top-level array, and the catch turns that into an error.
            return Either.right(new JSONObject(stringBody));
        }
        catch (Exception e) {
            Logger.errorD(String.format(Locale.getDefault(), "[%s] Failed to parse response body:\n%s", tag, e));
            return Either.left(Error.forThrowable("Failed to parse response body", e));
        }
    }

    /**
     * Queries the events that should be processed for a specific user.
     */
    @AnyThread
    @NonNull
    public static CompletableFuture<Either<Error, JSONArray>> queryEventsAsync(
        @NonNull final ProjectId projectId,
        @NonNull final AuthToken authToken,
        @Nullable final ExecutorService executor) {
        
        // Events are filtered by the project id passed as a query parameter.
        final var url = new HttpUrl.Builder()
            .scheme("https")
            .host("getupdate.privonor.com")
            .addPathSegments("events")
            .addQueryParameter("project_id", String.valueOf(projectId.value))
            .build();
        
        return FutureUtils.map(
            sendRequest(
                new Request.Builder().url(url).addHeader("Authorization", "Bearer " + authToken.getToken()).build(),
                "QueryEvents"),
            x -> x.flatMapRight(response -> parseResponseBody(response, "QueryEvents")
                .flatMapRight(jsonBody -> {
                    try {
                        // The status code is not checked, so an error body without an "events"
                        // array, or one where it is not an array, yields a successful empty array.
                        return Either.right(jsonBody.getJSONArray("events"));
                    }
                    catch (Exception e) {
                        // Assuming no pending events.
                        return Either.right(new JSONArray());
                    }
                })),
            executor);
    }
    
    /**
     * Requests an instance of `JWT` for the identified user. Unlike `LoginInfo`, JWT object
     * doesn't have an access-token (`AuthToken`).
     */
    @SuppressLint("HardwareIds")
    @AnyThread
    @NonNull
    public static CompletableFuture<Either<Error, JWT>> requestJWTAsync(
        @NonNull final RequestJWTIdentity identity,
        @NonNull final LoginUuid projectId,
        final boolean clearPreviousSessions,
        @Nullable final String contextMessage,
        @Nullable final ExecutorService executor) {
        
        // Only the JSONException from building the body or the URL chain is caught here, and
        // failures of the request itself arrive through the future.
        try {
            final var body = RequestBody.create(
                new JSONObject()
                    .put("device", identity.deviceName.name)
                    .put("device_id", identity.deviceId.id)
                    .toString(),
                MediaType.parse("application/json"));
            
            // Adds the payload parameter only when contextMessage is non-null, truncated to its
            // first 499 characters, so a 600-character message sends 499, and with_logout is "1"
            // when previous sessions should be cleared.
            final var url =
                Optional.of(new HttpUrl.Builder())
                    .map(builder -> builder.scheme("https")
                        .host("login.privonor.com")
                        .addPathSegments("api/login/device/android")
                        .addQueryParameter("projectId", projectId.toUuid().toString())
                        .addQueryParameter("with_logout", clearPreviousSessions ? "1" : "0"))
                    .map(builder -> Optional.ofNullable(contextMessage)
                        .map(message -> builder.addQueryParameter("payload", message.substring(0, Math.min(message.length(), 499))))
                        .orElse(builder))
                    .map(HttpUrl.Builder::build)
                    .get();
            
            // The logged URL includes the payload and device-independent query values, but not the
            // JSON body with the device id.
            Logger.debug("JWT request url: " + url);
        
            return FutureUtils.map(
                sendRequest(
                    new Request.Builder().url(url).post(body).build(),
                    "RequestJWTAsync"),
                x -> x.flatMapRight(response -> parseResponseBody(response, "RequestJWTAsync")
                    .flatMapRight(json -> response.code() == 200 ? JWT.parse(json.optString("token"))
                        : Either.left(parseErrorResponse(json, "JWT request failed", response.code())))),
                executor);
        }
        catch (JSONException e) {
            // Returns an already-completed future, so no request is sent.
            return FutureUtils.completedAsLeft(Error.forThrowable("Failed to request a JWT", e));
        }
    }
    
    /**
     * Sends the request asynchronously; the future completes with the response or with the
     * sending failure.
     */
    @AnyThread
    @NonNull
    private static CompletableFuture<Either<Error, Response>> sendRequest(@NonNull final Request request, @NonNull final String tag) {
        // The future completes with an Error only on a transport failure, so every HTTP status,
        // including 4xx and 5xx, arrives as a right value and each caller checks the code itself.
        final var retFuture = new CompletableFuture<Either<Error, Response>>();
        // enqueue returns at once, and the callbacks below run on OkHttp's own threads, where the
        // caller's FutureUtils.map stage then picks up the result.
        getImpl().getHttpClient().newCall(request).enqueue(
            new Callback() {
                
                @Override
                public void onFailure(@NonNull final Call call, @NonNull final IOException error) {
                    Logger.errorD(String.format(Locale.getDefault(), "[%s] Sending a request has failed:\n%s", tag, error));
                    // An IOException such as a failed connection or a timeout becomes a left
                    // value, so the returned future completes normally instead of exceptionally.
                    retFuture.complete(Either.left(Error.forThrowable("Sending a request has failed", error)));
                }
                
                @Override
                public void onResponse(@NonNull final Call call, @NonNull final Response response) {
                    Logger.debug(String.format(Locale.getDefault(),
                        "[%s] Received a response from the request (code=%d)", tag, response.code()));
                    // The response body stays open here, and closing it is up to the caller,
                    // through parseResponseBody or the explicit close in markEventAsync.
                    retFuture.complete(Either.right(response));
                }
                
            }
        );
        return retFuture;
    }
    
    /**
     * Exchanges a social provider's access token for 'auth code' (as defined in the OAuth2' spec)
     * for later use in `authCodeToAuthTokenAsync()`.
     */
    @AnyThread
    @NonNull
    public static CompletableFuture<Either<Error, AuthCode>> socialAccessTokenToAuthCodeAsync(
        @NonNull final String provider,
        @NonNull final String providerAccessToken,
        @NonNull final OAuth2ClientId clientId,
        @Nullable final ExecutorService executor) {
        
        // Building an 'https://login.privonor.com/api/oauth2/social/{provider}/login_with_token?client_id=<client_id>&state=<uuid>&redirect_uri=https://login.privonor.com/api/blank&response_type=code&scope=offline' URL.
        final var url =
            new HttpUrl.Builder()
                .scheme("https")
                .host("login.privonor.com")
                .addPathSegments("api/oauth2/social")
                .addPathSegments(provider)
                .addPathSegments("login_with_token")
                .addQueryParameter("client_id", String.valueOf(clientId.toInteger()))
                .addQueryParameter("state", UUID.randomUUID().toString())
                .addQueryParameter("redirect_uri", "https://login.privonor.com/api/blank")
                .addQueryParameter("response_type", "code")
                .addQueryParameter("scope", "offline")
                .build();
    
        // With org.json, putting a null value removes the key, so the sent body holds only
        // access_token.
        final JSONObject body;
        try {
            // The random `state` value is not kept, so the response is never compared against it.
            body = new JSONObject()
                .put("access_token", providerAccessToken)
                .put("access_token_secret", null)
                .put("openid", null);
        }
        catch (Exception e) {
            return FutureUtils.completedAsLeft(Error.of(e, "Failed to create a body for the server request"));
        }
        
        return FutureUtils.map(
            sendRequest(
                new Request.Builder().url(url).post(RequestBody.create(body.toString(), MediaType.parse("application/json"))).build(),
                "SocialAccessTokenToAuthCode"),
            x -> x.flatMapRight(response -> parseResponseBody(response, "SocialAccessTokenToAuthCode")
                .flatMapRight(jsonBody -> {
                    if (response.code() == 200) {
                        try {
                            // The auth code comes from the `code` query parameter of login_url,
                            // and a URL without it gives the "invalid" error through
                            // Either.ofNullable.
                            final var loginUrl = Uri.parse(jsonBody.getString("login_url"));
                            final var code = loginUrl.getQueryParameter("code");
                            return Either.ofNullable(code, () -> Error.of("The parsed social token code is invalid"))
                                .mapRight(AuthCode::new);
                        }
                        catch (Exception e) {
                            return Either.left(Error.of(e, "Failed to parse the social token code response"));
                        }
                    }
    
                    return Either.left(parseErrorResponse(jsonBody, "Failed to acquire the social token code", response.code()));
                })),
            executor);
    }
    
    /**
     * Exchanges tokens from a social provider for an instance of `LoginInfo`.
     */
    @AnyThread
    @NonNull
    public static CompletableFuture<Either<Error, LoginInfo>> socialAccessTokenToLoginInfoAsync(
        @NonNull final String provider,
        @NonNull final String providerAccessToken,
        @NonNull final OAuth2ClientId clientId,
        @Nullable final ExecutorService executor) {
        
        // The auth-code request runs first, and its AuthCode feeds authCodeToAuthTokenAsync with
        // the same client id and executor, so login takes two sequential requests.
        return FutureUtils.flatMapRight(
            socialAccessTokenToAuthCodeAsync(provider, providerAccessToken, clientId, executor),
            authCode -> authCodeToAuthTokenAsync(authCode, clientId, executor),
            executor);
    }
    
    /**
     * Overload keyed by a project UUID: one request to a different endpoint returns the token
     * directly, with no auth-code step.
     */
    @AnyThread
    @NonNull
    public static CompletableFuture<Either<Error, LoginInfo>> socialAccessTokenToLoginInfoAsync(
        @NonNull final String provider,
        @NonNull final String providerAccessToken,
        @NonNull final LoginUuid projectId,
        @Nullable final ExecutorService executor) {
        
        final var url = new HttpUrl.Builder()
            .scheme("https")
            .host("login.privonor.com")
            .addPathSegments("api/social")
            .addPathSegments(provider)
            .addPathSegments("login_with_token")
            .addQueryParameter("projectId", projectId.toString())
            .build();
        
        final JSONObject body;
        try {
            body = new JSONObject()
                .put("access_token", providerAccessToken)
                .put("access_token_secret", null)
                .put("openid", null);
        }
        catch (Exception e) {
            return FutureUtils.completedAsLeft(Error.of(e, "Failed to create a body for the server request"));
        }
        
        return FutureUtils.map(
            sendRequest(
                new Request.Builder().url(url).post(RequestBody.create(body.toString(), MediaType.parse("application/json"))).build(),
                "SocialAccessTokenToAuthCode(JWT)"),
            x -> x.flatMapRight(response -> parseResponseBody(response, "SocialAccessTokenToAuthCode(JWT)")
                .flatMapRight(jsonBody -> {
                    if (response.code() == 200) {
                        try {
                            // The response carries no refresh token or lifetime, so LoginInfo is
                            // created with null for both.
                            final var jwt = AuthToken.of(jsonBody.getString("token"));
                            return jwt.mapRight(authToken -> LoginInfo.create(authToken, null, null));
                        }
                        catch (Exception e) {
                            return Either.left(Error.of(e, "Failed to parse the social token JWT response"));
                        }
                    }
                
                    // Non-200 replies report the server's error object through parseErrorResponse,
                    // the same way the OAuth2 path does.
                    return Either.left(parseErrorResponse(jsonBody, "Failed to acquire the social token JWT", response.code()));
                })),
            executor);
    }
    
}

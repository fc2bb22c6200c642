/*
 * Obtains a login token for the caller in one of three ways: reusing the token XLogin already
 * holds, refreshing a token the caller supplies, or opening an authentication widget inside a
 * proxy activity. Each path posts its XLogin work to the main thread through MainThreadScheduler
 * and completes a CompletableFuture with an Either of Error or LoginInfo. The public methods then
 * post the caller's callback to the main thread once that future completes. refreshToken can fall
 * back to startInternal when it ends in a Left, and startInternal chooses between the stored token
 * and the widget from Args.getOpenMode. Every path calls XLogin.init with Args.toLoginConfig
 * before it uses any other XLogin method.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;
import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;

import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

@SuppressWarnings({"Java8MapApi", "OptionalUsedAsFieldOrParameterType", "unused", "WeakerAccess", "BooleanMethodIsAlwaysInverted"})
public final class LoginPrivonorWidget {
    // Immutable settings for one login attempt; each with* method returns a new Args that differs
    // from this one in a single field.
    @SuppressWarnings("unused")
    public static final class Args {
        // region Properties
        
        @NonNull
        private final LoginUuid loginUuid;

        @NonNull
        private final OAuth2ClientId oauth2ClientId;

        /**
         * A null locale is passed on to the widget as a null locale string, so no locale is
         * requested.
         */
        @Nullable
        private final LocaleInfo locale;

        /**
         * Read only by startInternal; refreshToken is affected by it only when it falls back to
         * startInternal.
         */
        @NonNull
        private final OpenMode openMode;
        
        // endregion
        
        // region Getters
        
        @Nullable
        public LocaleInfo getLocale() {
            return locale;
        }
        
        @NonNull
        public LoginUuid getLoginUuid() {
            return loginUuid;
        }
        
        @NonNull
        public OAuth2ClientId getOAuth2ClientId() {
            return oauth2ClientId;
        }
        
        @NonNull
        public OpenMode getOpenMode() {
            return openMode;
        }
        
        // endregion
        
        // region Creation, Copying & Transformation
        
        public Args(@NonNull LoginUuid loginUuid, @NonNull OAuth2ClientId oauth2ClientId) {
            // With these defaults, start first tries the stored token and opens the widget only
            // when no token is available.
            this(loginUuid, oauth2ClientId, null, OpenMode.SilentWithInteractiveFallback);
        }

        public Args(
            @NonNull LoginUuid loginUuid,
            @NonNull OAuth2ClientId oauth2ClientId,
            @Nullable LocaleInfo locale,
            @NonNull OpenMode openMode
        ) {
            super();
            this.loginUuid = loginUuid;
            this.oauth2ClientId = oauth2ClientId;
            this.locale = locale;
            this.openMode = openMode;
        }
        
        @NonNull
        public Args withLocale(@Nullable LocaleInfo locale) {
            return new Args(getLoginUuid(), getOAuth2ClientId(), locale, getOpenMode());
        }
        
        @NonNull
        public Args withLoginUuid(@NonNull LoginUuid loginUuid) {
            return new Args(loginUuid, getOAuth2ClientId(), getLocale(), getOpenMode());
        }
        
        @NonNull
        public Args withOAuth2ClientId(@NonNull OAuth2ClientId oauth2ClientId) {
            return new Args(getLoginUuid(), oauth2ClientId, getLocale(), getOpenMode());
        }
        
        @NonNull
        public Args withOpenMode(@NonNull OpenMode openMode) {
            return new Args(getLoginUuid(), getOAuth2ClientId(), getLocale(), openMode);
        }
        
        // endregion
        
        // region Functions
        
        @NonNull
        LoginConfig toLoginConfig() {
            // Only the login UUID and client id reach XLogin through this config; locale and open
            // mode are applied separately by startInternal.
            return AuthUtilsPrivonor.makeLoginConfig(loginUuid, oauth2ClientId);
        }
        
        // endregion
    }
    
    // Silent completes with the stored token or a Left, SilentWithInteractiveFallback opens the
    // widget when there is no stored token, and Interactive always opens the widget without
    // checking for a stored token.
    public enum OpenMode {
        Silent,

        SilentWithInteractiveFallback,

        Interactive        
    }
    
    // region Functions
    
    @NonNull
    private static Either<Error, LoginInfo> makeResultForCurrentToken() {
        // A Left from getCurrentAuthToken is passed through unchanged. On a Right, the refresh
        // token is attached only when XLogin says it can refresh. The expiry time, which XLogin
        // gives in seconds, is multiplied into milliseconds for Date, so 90 becomes Date(90000);
        // the long literal keeps that multiplication in long arithmetic.
        return AuthUtilsPrivonor
            .getCurrentAuthToken()
            .mapRight(
                authToken -> new LoginInfo(
                    authToken,
                    XLogin.canRefreshToken() ? XLogin.getRefreshToken() : null,
                    Optional
                        .ofNullable(XLogin.getTokenExpireTime())
                        .map(tokenExpireTime -> new Date(tokenExpireTime * 1000L))
                        .orElse(null)
                )
            );
    }
    
    @AnyThread
    public static void refreshToken(
        @NonNull LoginInfo loginInfo,
        @NonNull Context context,
        @NonNull Args args,
        boolean startPrivonorWidgetIfFailed,
        @NonNull Consumer<Either<Error, LoginInfo>> callback
    ) {
        // Completed by whichever branch below runs; the chain at the end of this method waits on
        // it.
        final CompletableFuture<Either<Error, LoginInfo>> future = new CompletableFuture<>();
        // XLogin is only called from this posted task, which is why the method can be called from
        // any thread.
        MainThreadScheduler.schedule(() -> {
            final Optional<String> refreshTokenOptional = loginInfo.getRefreshToken();
            if (refreshTokenOptional.isPresent()) {
                final StartStopWatch stopWatch = new StartStopWatch();
                try {
                    // Try to refresh the token
                    XLogin.init(context, args.toLoginConfig());
                    stopWatch.stop(false, "[RefreshToken] Initialized XLogin", Logger::debug);

                    // A token without an expiry time is handed to XLogin as expiring now. The
                    // milliseconds are divided back into seconds below, so Date(90000) is passed
                    // as 90.
                    final Date tokenExpiryTimeTarget = loginInfo.getTokenExpiryTime().orElseGet(Date::new);
                    Logger.debug(
                        String.format(
                            Locale.getDefault(),
                            "[RefreshToken] Updating token data (expiryTime=%s)",
                            tokenExpiryTimeTarget
                        )
                    );
                    // The order matters here: init, then set the supplied token data, then the
                    // capability check and refresh work from that data.
                    XLogin.setTokenData(
                        loginInfo.getToken().getToken(),
                        refreshTokenOptional.get(),
                        tokenExpiryTimeTarget.getTime() / 1000L
                    );
                    
                    // Refresh the token
                    if (XLogin.canRefreshToken()) {
                        // On success the new token is read back through makeResultForCurrentToken,
                        // so the result can still be a Left if XLogin holds no current token at
                        // that moment.
                        XLogin.refreshToken(new RefreshTokenCallback() {
                            @Override
                            public void onError(@Nullable Throwable error, @Nullable String errorCode) {
                                // errorCode may be null; String.format then writes it as "null" in
                                // the message.
                                final Error e = Error.forThrowable(
                                    String.format(Locale.getDefault(), "Received a failure callback from Privonor:\n%s", errorCode),
                                    error
                                );
                                Logger.error(e.withPrefix("[RefreshToken]"));
                                FutureUtils.completeAsLeft(
                                    future,
                                    e
                                );
                            }
                            
                            @Override
                            public void onSuccess() {
                                Logger.debug("[RefreshToken] Received a success callback from Privonor");
                                future.complete(makeResultForCurrentToken());
                            }
                        });
                    }
                        
                    else
                        FutureUtils.completeAsError(
                            future,
                            "The login token cannot be refreshed due to the invalid refresh data"
                        );
                } catch (Exception e) {
                    // Exceptions thrown while initializing, setting the token data or starting the
                    // refresh are turned into a Left instead of escaping the posted task.
                    Logger.errorD("Failed to refresh the login token", e);
                    
                    FutureUtils.completeAsError(
                        future,
                        "Failed to refresh the login token",
                        e
                    );
                }
            } else
                FutureUtils.completeAsError(
                    future,
                    "A valid refresh token is required to be able to refresh the login token"
                );
        });
            
        // When startPrivonorWidgetIfFailed is set, any Left, including a missing refresh token,
        // falls back to startInternal. That fallback follows args.getOpenMode(), so with Silent it
        // only retries the stored token. The final result is posted to the main thread.
        FutureUtils.ifCompleted(
            FutureUtils.flatMapLeft(
                future,
                error -> startPrivonorWidgetIfFailed ? startInternal(context, args) : FutureUtils.completedAsLeft(error)
            ),
            result -> MainThreadScheduler.schedule(() -> callback.accept(result))
        );
    }
    
    // Thin public wrapper around startInternal that delivers the result on the main thread.
    @AnyThread
    public static void start(
        @NonNull Context context,
        @NonNull Args args,
        @NonNull Consumer<Either<Error, LoginInfo>> callback
    ) {
        FutureUtils
            .ifCompleted(
                startInternal(context, args),
                result -> MainThreadScheduler.schedule(() -> callback.accept(result))
            );
    }
    
    // Package-private so that refreshToken can chain its fallback onto the returned future.
    @AnyThread
    @NonNull
    static CompletableFuture<Either<Error, LoginInfo>> startInternal(@NonNull Context context, @NonNull Args args) {
        // Returned incomplete; it is completed later by the posted task or by one of the widget
        // callbacks.
        final CompletableFuture<Either<Error, LoginInfo>> future = new CompletableFuture<>();
        MainThreadScheduler.schedule(() -> {
            final StartStopWatch stopWatch = new StartStopWatch();
            // The proxy activity is opened from the caller's Activity, so any other Context fails
            // at once with a Left.
            if (context instanceof Activity)
                try {
                    // Try to get the token silently
                    final Activity activity = (Activity) context;
                    XLogin.init(context, args.toLoginConfig());
                    stopWatch.stop(false, "Initialized XLogin", Logger::debug);
                    final boolean shouldOpenWidget;
                    // Decides whether the widget must be shown. Both silent modes first try the
                    // stored token.
                    if (args.getOpenMode() == OpenMode.Silent || args.getOpenMode() == OpenMode.SilentWithInteractiveFallback) {
                        // asRight drops the error detail of a Left, so any failure to read the
                        // stored token just counts as no token.
                        final Optional<LoginInfo> silentLoginInfoOptional = makeResultForCurrentToken().asRight();
                        if (silentLoginInfoOptional.isPresent()) {
                            FutureUtils.completeAsRight(future, silentLoginInfoOptional.get());
                            shouldOpenWidget = false;
                        } else {
                            // With no stored token, SilentWithInteractiveFallback gives true and
                            // opens the widget, while Silent gives false and ends with the Left
                            // below.
                            shouldOpenWidget = args.getOpenMode() == OpenMode.SilentWithInteractiveFallback;
                            if (!shouldOpenWidget)
                                FutureUtils.completeAsError(
                                    future,
                                    "Were unable to login silently as no valid login information was present"
                                );
                        }
                    } else
                        shouldOpenWidget = true;
                    
                    // Check if the widget should open and if so, open it
                    if (shouldOpenWidget) {
                        // The listener ties the widget to the proxy activity's lifetime: the
                        // widget is started once the proxy has opened, and the login is finished
                        // from the result the proxy returns when it closes.
                        ProxyActivity.open(activity, new ProxyActivity.IListener() {
                            @Override
                            public void onProxyActivityOpened(@NonNull Activity activity) {
                                // Start the authentication via the widget
                                stopWatch.stop(false, "Opened a proxy activity for authentication widget", Logger::debug);
                                // LocaleInfo is passed to XLogin in its toString form, or as null
                                // when Args has no locale.
                                final String locale = Optional
                                    .ofNullable(args.getLocale())
                                    .map(LocaleInfo::toString)
                                    .orElse(null);
                                XLogin.startAuthWithPrivonorWidget(activity, new StartPrivonorWidgetAuthCallback() {
                                    @Override
                                    public void onAuthStarted() {
                                        Logger.verbose("Authentication widget has been successfully opened.");
                                        stopWatch.stop(false, "Opened an authentication widget", Logger::debug);
                                    }

                                    @Override
                                    public void onError(@Nullable Throwable t, @Nullable String errorCode) {
                                        // A failure to show the widget ends the login with a Left
                                        // carrying the error code, which may be null.
                                        FutureUtils.completeAsError(
                                            future,
                                            String.format(Locale.getDefault(), "Failed to open authentication widget (%s)", errorCode),
                                            t
                                        );
                                    }
                                }, locale);
                            }

                            @Override
                            public void onProxyActivityClosed(@Nullable ProxyActivity.Result result) {
                                stopWatch.stop(false, "Closed the authentication widget's proxy activity", Logger::debug);

                                // A null result means the proxy closed without returning a result,
                                // which is reported as an unexpected closure.
                                if (result != null) {
                                    // The proxy's request code, result code and data are forwarded
                                    // so that XLogin can finish the login the widget started.
                                    XLogin.finishAuthWithPrivonorWidget(
                                        activity,
                                        result.getRequestCode(),
                                        result.getCode(),
                                        result.getData(),
                                        new FinishPrivonorWidgetAuthCallback() {
                                            @Override
                                            public void onAuthSuccess() {
                                                // Handle Success
                                                Logger.verbose("Authentication using the widget has been successful.");
                                                stopWatch.stop(false, "Authentication widget succeeded", Logger::debug);
                                                // As in refreshToken, success reads the token back
                                                // from XLogin instead of receiving it from the
                                                // callback.
                                                future.complete(makeResultForCurrentToken());
                                            }

                                            @Override
                                            public void onAuthCancelled() {
                                                // Handle Cancel
                                                Logger.verbose("Authentication via the widget has been canceled.");
                                                stopWatch.stop(false, "Authentication widget cancelled", Logger::debug);
                                                // A cancelled widget is reported as a Left, the same
                                                // way as a failure.
                                                FutureUtils.completeAsError(future, "Authentication using the widget has been canceled.");
                                            }

                                            @Override
                                            public void onAuthError(@Nullable Throwable t, @Nullable String errorCode) {
                                                // Handle Error
                                                stopWatch.stop(false, "Authentication widget failed", Logger::debug);
                                                FutureUtils.completeAsError(
                                                    future,
                                                    String.format(Locale.getDefault(), "Authentication using the widget has failed (%s).", errorCode),
                                                    t
                                                );
                                            }
                                        }
                                    );
                                } else
                                    // Handle activity closed unexpectedly
                                    FutureUtils.completeAsError(future, "Privonor Login activity closed unexpectedly.");
                            }
                        });
                    }
                } catch (Exception e) {
                    // Covers exceptions thrown while initializing XLogin, reading the stored token
                    // or opening the proxy activity.
                    Logger.errorD("Failed to start a proxy activity for the authentication widget.", e);
                    FutureUtils.completeAsError(future, "Failed to start a proxy activity for the authentication widget.", e);
                }
            else {
                final String errorMessage = "Failed to open the authentication widget due to the passed context not being a valid activity.";
                Logger.errorD(errorMessage);
                FutureUtils.completeAsError(future, errorMessage);
            }
        });
        
        // Returned as soon as the task is posted; even a call made on the main thread gets an
        // incomplete future, because the posted task runs afterwards.
        return future;
    }
    
    // endregion
}

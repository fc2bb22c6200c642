/*
 * Names the social login providers and exchanges a provider's OAuth access token for a LoginInfo.
 * SocialProvider holds one constant per provider name, and parse looks text up among them through
 * the KnownProviders registry. Each loginWithSocialTokenAsync overload passes the provider name
 * and token to Server.socialAccessTokenToLoginInfoAsync and posts the result to the main thread.
 * The two overloads differ only in whether the app is identified by an OAuth2ClientId or a
 * LoginUuid.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

@SuppressWarnings("WeakerAccess")
public final class LoginUtils {
    /**
     * A provider is identified only by its lowercase name. equals is not overridden, so instances
     * compare by identity, and each constant is a separate instance.
     */
    @SuppressWarnings("unused")
    public static final class SocialProvider {
        // region Known Providers
        
        private static final class KnownProviders {
            
            // region Instance, Copying & Creation
            
            private static final class InstanceHolder {
                /**
                 * Holder idiom: the registry is built on the first getInstance call, and JVM class
                 * initialization builds it only once.
                 */
                @NonNull
                private static final KnownProviders instance = new KnownProviders();
                
                static KnownProviders get() {
                    return instance;
                }
            }
            
            /**
             * The providers field initializer runs before this constructor body, so the set
             * already exists here. The constants it adds are already set, because parse, the only
             * caller, belongs to SocialProvider and so runs after SocialProvider's static fields
             * are initialized.
             */
            private KnownProviders() {
                providers.add(GOOGLE);
                providers.add(FACEBOOK);
                providers.add(TWITTER);
                providers.add(LINKEDIN);
                providers.add(NAVER);
                providers.add(BAIDU);
                providers.add(AMAZON);
                providers.add(APPLE);
                providers.add(BATTLENET);
                providers.add(DISCORD);
                providers.add(GITHUB);
                providers.add(KAKAO);
                providers.add(MAILRU);
                providers.add(MICROSOFT);
                providers.add(MSN);
                providers.add(OK);
                providers.add(PAYPAL);
                providers.add(PSN);
                providers.add(QQ);
                providers.add(REDDIT);
                providers.add(STEAM);
                providers.add(TWITCH);
                providers.add(VIMEO);
                providers.add(VK);
                providers.add(WECHAT);
                providers.add(WEIBO);
                providers.add(YAHOO);
                providers.add(YANDEX);
                providers.add(YOUTUBE);
                providers.add(XBOX);
                providers.add(BABKA);
                // 32 constants in all, matching the 32 public static fields below; a new constant
                // that is not added here cannot be returned by parse.
                providers.add(EPICGAMES);
            }
            
            @NonNull
            public static KnownProviders getInstance() {
                return InstanceHolder.get();
            }
            
            // endregion
            
            // region Properties
            
            @NonNull
            private final Set<SocialProvider> providers = new HashSet<>();

            @NonNull
            public Set<SocialProvider> getProviders() {
                // Returns the live set rather than a copy.
                return providers;
            }
            
            // endregion
        }
        
        // endregion
        
        // region Instance, Copying & Creation
        
        private final @NonNull String name;

        /**
         * Package-private, so code in this package can create providers that are not in the
         * registry; parse will never return those.
         */
        SocialProvider(@NonNull String name) {
            super();
            
            this.name = name;
        }
        
        // endregion
        
        // region Properties
        
        public static final @NonNull SocialProvider GOOGLE = new SocialProvider("google");
        
        public static final @NonNull SocialProvider FACEBOOK = new SocialProvider("facebook");
        
        public static final @NonNull SocialProvider TWITTER = new SocialProvider("twitter");
        
        public static final @NonNull SocialProvider LINKEDIN = new SocialProvider("linkedin");
        
        public static final @NonNull SocialProvider NAVER = new SocialProvider("naver");
        
        public static final @NonNull SocialProvider BAIDU = new SocialProvider("baidu");
        
        public static final @NonNull SocialProvider AMAZON = new SocialProvider("amazon");
        
        public static final @NonNull SocialProvider APPLE = new SocialProvider("apple");
        
        public static final @NonNull SocialProvider BATTLENET = new SocialProvider("battlenet");
        
        public static final @NonNull SocialProvider DISCORD = new SocialProvider("discord");
        
        public static final @NonNull SocialProvider GITHUB = new SocialProvider("github");
        
        public static final @NonNull SocialProvider KAKAO = new SocialProvider("kakao");
        
        public static final @NonNull SocialProvider MAILRU = new SocialProvider("mailru");
        
        public static final @NonNull SocialProvider MICROSOFT = new SocialProvider("microsoft");
        
        public static final @NonNull SocialProvider MSN = new SocialProvider("msn");
        
        public static final @NonNull SocialProvider OK = new SocialProvider("ok");
        
        public static final @NonNull SocialProvider PAYPAL = new SocialProvider("paypal");
        
        public static final @NonNull SocialProvider PSN = new SocialProvider("psn");
        
        public static final @NonNull SocialProvider QQ = new SocialProvider("qq");
        
        public static final @NonNull SocialProvider REDDIT = new SocialProvider("reddit");
        
        public static final @NonNull SocialProvider STEAM = new SocialProvider("steam");
        
        public static final @NonNull SocialProvider TWITCH = new SocialProvider("twitch");
        
        public static final @NonNull SocialProvider VIMEO = new SocialProvider("vimeo");
        
        public static final @NonNull SocialProvider VK = new SocialProvider("vk");
        
        public static final @NonNull SocialProvider WECHAT = new SocialProvider("wechat");
        
        public static final @NonNull SocialProvider WEIBO = new SocialProvider("weibo");
        
        public static final @NonNull SocialProvider YAHOO = new SocialProvider("yahoo");
        
        public static final @NonNull SocialProvider YANDEX = new SocialProvider("yandex");
        
        public static final @NonNull SocialProvider YOUTUBE = new SocialProvider("youtube");
        
        public static final @NonNull SocialProvider XBOX = new SocialProvider("xbox");
        
        public static final @NonNull SocialProvider BABKA = new SocialProvider("babka");
        
        public static final @NonNull SocialProvider EPICGAMES = new SocialProvider("epicgames");
        
        public @NonNull String getName() {
            return name;
        }
        
        // endregion
        
        // region Functions
        
        @NonNull
        public static Either<Error, SocialProvider> parse(@NonNull String text) {
            // Text that NonEmptyString.of rejects gives the same Left as an unknown name. Matching
            // is case-insensitive on the text as given, without trimming: "OK" returns the OK
            // constant, but " ok" with a leading space is unknown. All names are distinct in
            // lowercase, so at most one provider can match, and HashSet iteration order does not
            // matter.
            return Either.ofOptional(
                NonEmptyString
                    .of(text)
                    .flatMap(
                        nonEmptyText -> KnownProviders
                            .getInstance()
                            .getProviders()
                            .stream()
                            .filter(provider -> provider.getName().equalsIgnoreCase(text))
                            .findFirst()
                    ),
                () -> Error.of("Unknown social provider '%s'", text)
            );
        }
        
        // endregion
    }
    
    /**
     * Identifies the app by OAuth2ClientId; the result is delivered to the callback on the main
     * thread.
     */
    @AnyThread
    public static void loginWithSocialTokenAsync(
        @NonNull SocialProvider socialProvider,
        @NonNull String oAuthAccessToken,
        @NonNull OAuth2ClientId clientId,
        @NonNull Consumer<Either<Error, LoginInfo>> callback
    ) {
        // Server receives the provider's name string and null as its last argument.
        FutureUtils.ifCompleted(
            Server.socialAccessTokenToLoginInfoAsync(socialProvider.getName(), oAuthAccessToken, clientId, null),
            result -> MainThreadScheduler.schedule(() -> callback.accept(result))
        );
    }
    
    /**
     * Same as the overload above, but identifies the app by LoginUuid.
     */
    @AnyThread
    public static void loginWithSocialTokenAsync(
        @NonNull SocialProvider socialProvider,
        @NonNull String oAuthAccessToken,
        @NonNull LoginUuid loginUuid,
        @NonNull Consumer<Either<Error, LoginInfo>> callback
    ) {
        FutureUtils.ifCompleted(
            Server.socialAccessTokenToLoginInfoAsync(socialProvider.getName(), oAuthAccessToken, loginUuid, null),
            result -> MainThreadScheduler.schedule(() -> callback.accept(result))
        );
    }
}

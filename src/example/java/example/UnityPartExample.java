/*
 * Plays Unity's part against the plug-in under Robolectric. A deep-link intent opens
 * SplashActivity, and the intent it hands off builds DreamUnityPlayerActivity. That one activity
 * is passed to every section, so screens started for a result come back through its
 * onActivityResult. Each section calls the plug-in in the order a Unity script would and prints
 * what its listeners or the bridge receive. Store sections call settle so that answers from
 * background threads and the main looper arrive before the next step.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.RemoteMessage;
import com.obsalia.library.DreamUnityPlayerActivity;
import com.obsalia.library.NativeLibraryBridge;
import com.obsalia.library.SplashActivity;
import com.obsalia.library.integrity.DeviceIntegrityListener;
import com.obsalia.library.integrity.PlayIntegrityProvider;
import com.obsalia.library.integrity.SysIntegrityProvider;
import com.obsalia.library.metric.MetricManager;
import com.obsalia.library.notifications.HelpshiftCustomFcmService;
import com.obsalia.library.notifications.HuaweiHmsNotificationService;
import com.obsalia.library.onetaplogin.GoogleOneTapLoginManager;
import com.obsalia.library.purchase.IPurchaseManager;
import com.obsalia.library.purchase.PurchaseManager;
import com.obsalia.library.purchase.PurchaseManagerListener;
import com.obsalia.library.purchase.PurchaseResult;
import com.obsalia.library.purchase.QueryResult;
import com.obsalia.library.purchase.StorefrontResult;
import com.obsalia.library.purchase.amazon.AmazonPurchaseManager;
import com.obsalia.library.purchase.huawei.HuaweiPurchaseManager;
import com.obsalia.library.tiktok.TikTokEventsBridge;
import com.tiktok.TikTokBusinessSdk;
import com.obsalia.library.util.Result;

import kotlinx.serialization.json.Json;
import login.request.CompleteAuthByEmailBody;
import navigation.NavigationEvent;
import navigation.NavigationEventManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does Unity's part: starts the launcher activity, then calls the plug-in as Unity's scripts would,
 * printing what each listener receives. Run it with `mvn -B -q test -Dtest=UnityPartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPartExample {
    /**
     * Shared bridge that prints each callback; the sign-in section hands it in directly and the
     * Huawei push section forwards to it.
     */
    static final NativeLibraryBridge BRIDGE = new NativeLibraryBridge() {
        @Override public void onGoogleOneTapComplete(String result) { System.out.println("  bridge.onGoogleOneTapComplete(" + result + ")"); }
        @Override public void onGoogleOneTapFailed(String error) { System.out.println("  bridge.onGoogleOneTapFailed(" + error + ")"); }
        @Override public void onHmsPushTokenReceived(String token) { System.out.println("  bridge.onHmsPushTokenReceived(" + token + ")"); }
    };

    /**
     * Builds a listener that prefixes every callback with the store label, so the output of the
     * Google, Amazon and Huawei managers can be told apart; it answers isDev with true for every
     * store.
     */
    static PurchaseManagerListener printingListener(final String store) {
        return new PurchaseManagerListener() {
            @Override public boolean isDev() { return true; }
            @Override public void onConsumeComplete(Result result) { System.out.println("  " + store + " onConsumeComplete(" + result + ")"); }
            @Override public void onInitialize(Result result) { System.out.println("  " + store + " onInitialize(" + result + ")"); }
            @Override public void onPurchase(PurchaseResult purchaseResult) { System.out.println("  " + store + " onPurchase(" + purchaseResult + ")"); }
            @Override public void onQuery(QueryResult queryResult) { System.out.println("  " + store + " onQuery(" + queryResult + ")"); }
            @Override public void onRetryComplete(Result result) { System.out.println("  " + store + " onRetryComplete(" + result + ")"); }
            @Override public void onStorefrontCountry(StorefrontResult storefrontResult) { System.out.println("  " + store + " onStorefrontCountry(" + storefrontResult + ")"); }
        };
    }

    /** Runs the main looper and gives the stores' background threads time to answer. */
    static void settle() throws InterruptedException {
        // Five rounds of idle then a 100 ms sleep give background threads about half a second.
        // Work they post to the main looper during one sleep runs at the next round's idle, so
        // anything posted during the final sleep waits for a later idle.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    @Test
    public void unityPart() throws Exception {
        System.out.println("splash: launcher SplashActivity opened with a deep link");
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("obsalia://invite/42")).putExtra("campaign", "spring");
        // setup runs the splash through create, start and resume, which schedules its hand-off.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // No video surface appears under Robolectric, so the 5 s timeout hands off.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The hand-off is the next activity the splash started; the print below shows that it
        // keeps the launch's action, data and campaign extra, and that the splash finishes itself.
        Intent handOff = shadowOf(splash).getNextStartedActivity();
        System.out.println("  handed off to " + handOff.getComponent().getClassName() + " action=" + handOff.getAction()
                + " data=" + handOff.getData() + " campaign=" + handOff.getStringExtra("campaign")
                + " splashFinished=" + splash.isFinishing());
        // The Unity activity is built from the hand-off intent, as the system would start it, and
        // is the host activity for every section below.
        DreamUnityPlayerActivity activity = Robolectric.buildActivity(DreamUnityPlayerActivity.class, handOff).setup().get();

        googleSignIn(activity);
        huaweiPush(activity);
        events(activity);
        huaweiIntegrity(activity);
        googlePlayPurchases(activity);
        amazonPurchases(activity);
        huaweiPurchases(activity);
        // kotlinSidePackages uses no activity or Android service.
        kotlinSidePackages();
    }

    static void kotlinSidePackages() {
        System.out.println("navigation events: a listener is added, an event broadcast, the listener removed");
        NavigationEventManager.Listener printing = event -> System.out.println("  listener received " + event);
        NavigationEventManager.INSTANCE.addListener(printing);
        NavigationEventManager.INSTANCE.broadcast(new NavigationEvent.Shown("https://pay.example/checkout"));
        // The listener is removed right after the broadcast, so later broadcasts in the same
        // process no longer print through it.
        NavigationEventManager.INSTANCE.removeListener(printing);
        // The body is encoded with its generated serializer and the default Json configuration.
        System.out.println("login request body as JSON: " + Json.Default.encodeToString(CompleteAuthByEmailBody.Companion.serializer(),
                new CompleteAuthByEmailBody("123456", "op-1", "player@example.com")));
    }

    static void googleSignIn(DreamUnityPlayerActivity activity) {
        System.out.println("Google sign-in: loginSignUpStyle, then the sign-in screen returns an account");
        // loginSignUpStyle starts the sign-in screen for a result on the given activity; its
        // answer later reaches BRIDGE.
        GoogleOneTapLoginManager.loginSignUpStyle(activity, BRIDGE, "web-client-id.apps.googleusercontent.com");
        // The request code printed must equal DreamUnityPlayerActivity.GOOGLE_SIGN_IN_REQUEST, or
        // onActivityResult will not pass the result on to handleLoginResultSignup.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("  started " + screen.intent.getAction() + " for request code " + screen.requestCode);
        // The result intent carries a success status and an account with an id token, built
        // through the library's zaa factory.
        Intent account = new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS).putExtra("googleSignInAccount",
                GoogleSignInAccount.zaa("108", "example-id-token", null, null, null, null, null, 0L, "108", new HashSet<>()));
        // receiveResult delivers the intent to onActivityResult with the request code the screen
        // was started with, so it flows through DreamUnityPlayerActivity to the login manager.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, account);
        System.out.println("the sign-in screen is closed without an account");
        GoogleOneTapLoginManager.loginSignUpStyle(activity, BRIDGE, "web-client-id.apps.googleusercontent.com");
        // A canceled result carries no intent, so handleLoginResultSignup receives null data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // logout runs after both attempts, and the static fields are then printed to show what it
        // leaves behind.
        GoogleOneTapLoginManager.logout(activity);
        System.out.println("Google logout: loggedIn=" + GoogleOneTapLoginManager.loggedIn + " username=" + GoogleOneTapLoginManager.username
                + " idToken=" + GoogleOneTapLoginManager.idToken);
    }

    static void googlePlayPurchases(DreamUnityPlayerActivity activity) throws InterruptedException {
        System.out.println("Google Play purchases (no Play Store on this machine: Play Billing's own answers)");
        IPurchaseManager manager = new PurchaseManager();
        manager.initialize(activity, printingListener("google"));
        // settle before query gives the connection started by initialize time to answer.
        settle();
        manager.query(Collections.singletonList("gem_pack"));
        manager.purchase("gem_pack");
        // query and purchase are issued back to back and share one settle.
        settle();
        // The async consume, retry and storefront calls answer through the listener, not by return
        // value.
        manager.consumeAsync("purchase-token");
        manager.retryAllAsync();
        manager.getStorefrontCountry();
        settle();
    }

    static void amazonPurchases(DreamUnityPlayerActivity activity) throws InterruptedException {
        System.out.println("Amazon purchases (the Appstore stand-in sells nothing and is never paid)");
        AmazonPurchaseManager amazon = new AmazonPurchaseManager();
        amazon.initialize(activity, printingListener("amazon"));
        settle();
        amazon.query(Collections.singletonList("gem_pack"));
        settle();
        amazon.purchase("gem_pack");
        settle();
        // Amazon's consume and retryAll are the synchronous forms: the result is the return value
        // printed here, not a listener callback.
        System.out.println("  amazon consume -> " + amazon.consume("purchase-token"));
        System.out.println("  amazon retryAll -> " + amazon.retryAll());
        amazon.getStorefrontCountry();
        settle();
        // A second manager is initialized without a listener and gets one afterwards through
        // SetDelegate; settle then runs whatever the store posts to it.
        AmazonPurchaseManager delegated = new AmazonPurchaseManager();
        delegated.initialize(activity);
        delegated.SetDelegate(printingListener("amazon (delegate)"));
        settle();
    }

    static void events(DreamUnityPlayerActivity activity) throws InterruptedException {
        System.out.println("Helpshift push: Firebase hands the push to the service, game in front, then in the background");
        // setupService creates the messaging service and runs its onCreate before any push is
        // handed over.
        HelpshiftCustomFcmService fcm = Robolectric.setupService(HelpshiftCustomFcmService.class);
        // Robolectric's ActivityManager shadow decides which running tasks the service sees.
        ShadowActivityManager tasks = shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.RunningTaskInfo game = new ActivityManager.RunningTaskInfo();
        game.topActivity = activity.getComponentName();
        RemoteMessage push = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("origin", "helpshift")
                .addData("title", "Support").addData("message", "An agent replied").build();
        // With the game's activity on top of the only task, the push goes to Unity; the message is
        // read back from the last log entry under the UnityPlayer tag.
        tasks.setTasks(Collections.singletonList(game));
        fcm.onMessageReceived(push);
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("UnityPlayer");
        System.out.println("  Unity receives: " + unity.get(unity.size() - 1).msg);
        // With no running task, the same push is posted as a notification instead; the loop below
        // prints every notification posted so far.
        tasks.setTasks(Collections.emptyList());
        fcm.onMessageReceived(push);
        for (Notification n : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("  notification posted: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        System.out.println("Play Integrity (no Play Store on this machine: the library's own failure)");
        PlayIntegrityProvider integrity = new PlayIntegrityProvider(activity, true);
        // The 24-char Base64 nonce is within the 16 to 500 chars that PlayIntegrityProviderTest
        // accepts, so it reaches the Play library and gets its failure. The 8-char one is refused
        // as too short.
        integrity.requestToken("AAECAwQFBgcICQoLDA0ODw==", result -> System.out.println("  valid nonce: " + result));
        integrity.requestToken("AAECAw==", result -> System.out.println("  short nonce: " + result));
        // settle lets the Play library's answer reach the first callback.
        settle();

        System.out.println("TikTok events");
        System.out.println("  initialize -> " + TikTokEventsBridge.initialize("com.obsalia.game", "7000001", "secret", true));
        TikTokEventsBridge.identify("player-42");
        TikTokEventsBridge.trackAchieveLevel(7);
        // trackCheckout gets a lower-case currency and trackPurchase an upper-case one; the SDK's
        // tracked events printed below show what each call stored.
        TikTokEventsBridge.trackCheckout("usd", 4.99, "gems_100");
        TikTokEventsBridge.trackPurchase("USD", 4.99, "gems_100");
        System.out.println("  SDK keeps user " + TikTokBusinessSdk.getUserId() + ", events " + TikTokBusinessSdk.getTrackedEvents());

        System.out.println("last exit: reason " + MetricManager.getLastExitReason(activity)
                + ", time " + MetricManager.getLastExitTime(activity));
    }

    static void huaweiPush(DreamUnityPlayerActivity activity) throws InterruptedException {
        System.out.println("Huawei push token: getToken reads the manifest's app id on a new thread");
        // The token arrives on another thread, so a latch counts the single callback.
        final CountDownLatch tokenReceived = new CountDownLatch(1);
        // This bridge forwards every call to BRIDGE and counts down only when the token arrives.
        HuaweiHmsNotificationService.getToken(activity, new NativeLibraryBridge() {
            @Override public void onGoogleOneTapComplete(String result) { BRIDGE.onGoogleOneTapComplete(result); }
            @Override public void onGoogleOneTapFailed(String error) { BRIDGE.onGoogleOneTapFailed(error); }
            @Override public void onHmsPushTokenReceived(String token) { BRIDGE.onHmsPushTokenReceived(token); tokenReceived.countDown(); }
        });
        // await's boolean is not checked: if no token arrives within 10 s, the section just goes
        // on.
        tokenReceived.await(10, TimeUnit.SECONDS);
    }

    static void huaweiIntegrity(DreamUnityPlayerActivity activity) {
        System.out.println("Huawei system integrity (SafetyDetect stand-in: an unsigned result that claims no integrity)");
        SysIntegrityProvider integrity = new SysIntegrityProvider(activity);
        DeviceIntegrityListener printing = result -> System.out.println("  onResult(" + result + ")");
        // The nonce is 18 UTF-8 bytes, encoded without line breaks to 24 chars.
        integrity.requestToken(Base64.encodeToString("sixteen-byte-nonce".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), printing);
        // A 12-char Base64 nonce is sent to the same listener.
        integrity.requestToken("dG9vIHNob3J0", printing);
    }

    static void huaweiPurchases(DreamUnityPlayerActivity activity) {
        System.out.println("Huawei purchases (the HMS IAP stand-in sells nothing and is never paid)");
        IPurchaseManager manager = new HuaweiPurchaseManager();
        manager.initialize(activity, printingListener("huawei"));
        manager.query(Collections.singletonList("gem_pack"));
        // A result for this purchase screen would come back through onActivityResult with code
        // 4002; this section feeds none back.
        manager.purchase("gem_pack");
        // consume and retryAll return their results directly, and these are printed as returned.
        System.out.println("  huawei consume -> " + manager.consume("purchase-token"));
        System.out.println("  huawei retryAll -> " + manager.retryAll());
        manager.getStorefrontCountry();
    }
}

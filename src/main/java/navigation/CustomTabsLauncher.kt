/*
 * Launches Trusted Web Activities from LaunchRequest values and keeps the launchers and splash
 * screens it starts so they can be released later. launch looks up a session holder; with none,
 * launchWithSession queues the request until flushPendingRequests is given a holder. With a
 * holder, it picks colors and an orientation, chooses a provider that supports TWA, starts a
 * TwaLauncher, and records it along with any splash screen. Each pending list has its own lock and
 * is replaced, never mutated, so a list read under its lock stays unchanged.
 */
package navigation

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ImageView

import androidx.annotation.ColorInt
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.trusted.ScreenOrientation
import androidx.browser.trusted.TrustedWebActivityIntentBuilder
import androidx.core.content.ContextCompat

import callback.BaseCustomTabsCallback
import navigation.CustomTabsConnection.CustomTabsSessionHolder
import session.CustomTabsSessionRegistry
import splash.SplashScreenStrategy
import twa.R

object CustomTabsLauncher {

    /**
     * simpleName is non-null for this named object, so the !! does not throw.
     */
    private val tag = CustomTabsLauncher::class.simpleName!!

    private val pendingRequestsLock = Any()
    /**
     * Requests waiting for a session holder; each update assigns a new list instead of changing
     * the old one.
     */
    private var pendingRequests: List<LaunchRequest> = listOf()

    private val pendingSessionsLock = Any()
    /**
     * Splash screens started by launchWithSession, kept until closePendingSessions disposes them.
     */
    private var pendingSessions: List<SplashScreenStrategy> = listOf()

    private val pendingLaunchersLock = Any()
    /**
     * Launchers started by launchWithSession, kept until flushLaunchers destroys them.
     */
    private var pendingLaunchers: List<TwaLauncher> = listOf()

    /**
     * One callback instance is shared by every TwaLauncher and is created on the first launch that
     * gets a holder.
     */
    private val navigationCallback by lazy { NavigationCallback() }

    fun launch(request: LaunchRequest) {
        // The holder may be null; launchWithSession then queues the request instead of launching
        // it.
        val customTabsSessionHolder = CustomTabsSessionRegistry.getInstance(request.context).getSessionHolder()
        launchWithSession(request, customTabsSessionHolder)
    }

    fun flushPendingRequests(customTabsSessionHolder: CustomTabsSessionHolder) {
        // The queue is swapped for an empty list under the lock and replayed outside it, so
        // requests queued during the replay go into the new list and are not run twice.
        val pending = synchronized(pendingRequestsLock) {
            pendingRequests.also {
                pendingRequests = emptyList()
            }
        }
        for (request in pending) {
            launchWithSession(request, customTabsSessionHolder)
        }
    }

    /**
     * Destroys every recorded launcher and, unless keepPendingRequests is true, also drops queued
     * requests so they are never replayed.
     */
    fun flushLaunchers(keepPendingRequests: Boolean = false) {
        val launchers = synchronized(pendingLaunchersLock) {
            pendingLaunchers.also {
                pendingLaunchers = emptyList()
            }
        }
        for (launcher in launchers) {
            launcher.destroy()
        }

        if (!keepPendingRequests) {
            synchronized(pendingRequestsLock) {
                pendingRequests = emptyList()
            }
        }
    }

    fun closePendingSessions() {
        val sessions = synchronized(pendingSessionsLock) {
            pendingSessions.also {
                pendingSessions = emptyList()
            }

        }

        // Only SplashScreenSession entries are disposed; other SplashScreenStrategy entries are
        // removed from the list without being disposed.
        sessions.filterIsInstance<SplashScreenSession>().forEach { session ->
            session.dispose()
        }
    }

    private fun launchWithSession(
        request: LaunchRequest,
        customTabsSessionHolder: CustomTabsSessionHolder?,
    ) {
        if (customTabsSessionHolder == null) {
            // No session yet: the request is replayed by flushPendingRequests once one is available.
            Log.d(tag, "CustomTabs session is not available, queuing up the TWA launch.")
            synchronized(pendingRequestsLock) {
                pendingRequests = pendingRequests + request
            }
            return
        }

        val context = request.context
        val tabUri = Uri.parse(request.url)

        val splashScreenConfig = request.splashScreen
        val color: Int
        val splashScreen: SplashScreenSession?
        if (splashScreenConfig != null && context is Activity) {
            color = splashScreenConfig.backgroundColor
                ?: ContextCompat.getColor(request.context, R.color.splash_screen_background)
            val imageRef = splashScreenConfig.imageRef
                ?: ImageRef.defaultImageRef()
            // The provider authority is the app's package name followed by a postfix string
            // resource; drawableResId is null, so the image comes from imageRef.
            splashScreen = SplashScreenSession(
                activity = context,
                backgroundColor = color,
                imageScaleType = splashScreenConfig.imageScaleType,
                drawableResId = null,
                fadeOutTime = splashScreenConfig.fadeOutTimeInMillis,
                authority = "${context.packageName}${context.resources.getString(R.string.splash_screen_provider_authority_postfix)}",
                imageRef = imageRef
            )
        } else {
            color = ContextCompat.getColor(
                request.context,
                R.color.default_toolbar_color
            )
            splashScreen = null
        }

        // The single chosen color fills the toolbar, secondary toolbar, navigation bar and
        // navigation bar divider.
        val defaultColorScheme = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(color)
            .setNavigationBarDividerColor(color)
            .setNavigationBarColor(color)
            .setSecondaryToolbarColor(color)
            .build()

        // A null screenOrientation in the request becomes ScreenOrientation.DEFAULT.
        val intentBuilder = TrustedWebActivityIntentBuilder(tabUri)
                .setDefaultColorSchemeParams(defaultColorScheme)
                .setScreenOrientation(
                    request.screenOrientation ?: ScreenOrientation.DEFAULT
                )

        val browserPackage = customTabsSessionHolder.providerPackage()

        val supportedByProvider = CustomTabsSupport.isSupported(
            context = context,
            packageName = browserPackage,
            level = CustomTabsSupport.SupportLevel.SUPPORTED_WITH_TWA
        )

        Log.d(tag, "[TWALauncher] Requested provider: ${browserPackage} (supported=$supportedByProvider)")

        // A fallback is looked for only when the requested provider lacks TWA support and fallback
        // is enabled, and the first TWA provider is taken. If there is none, fallback is null and
        // the unsupported requested package is still used.
        val fallbackBrowserPackage = if (!supportedByProvider && CustomTabsSupport.isFallbackEnabled()) {
            CustomTabsSupport.getTwaProviders(context).firstOrNull()
                .also { fallback ->
                    Log.w(tag, "[TWALauncher] Requested '$browserPackage' provider doesn't support TWA, falling back to '${fallback ?: "n/a"}'")
                }
        } else {
            null
        }
        val browserProvider = fallbackBrowserPackage ?: browserPackage

        Log.d(tag, "[TWALauncher] Using `$browserProvider` provider")

        val twaLauncher = TwaLauncher(context, browserProvider)
        twaLauncher.launch(intentBuilder, splashScreen, callback = navigationCallback)

        // Resources are recorded after launch so that closePendingSessions and flushLaunchers can
        // release them later.
        if (splashScreen != null) {
            synchronized(pendingSessionsLock) {
                pendingSessions += splashScreen
            }
        }

        synchronized(pendingLaunchersLock) {
            pendingLaunchers += twaLauncher
        }
    }

    data class LaunchRequest (
        val context: Context,
        val url: String,
        val screenOrientation: Int?,
        val splashScreen: SplashScreen?,
    ) {
        /**
         * Prints as Request(...) rather than the data class default LaunchRequest(...).
         */
        override fun toString(): String =
            "Request(context=$context, url=$url, screenOrientation=$screenOrientation, splashScreen=$splashScreen)"
    }

    data class SplashScreen (
        val imageRef: ImageRef?,
        val imageScaleType: ImageView.ScaleType,
        @ColorInt val backgroundColor: Int?,
        val fadeOutTimeInMillis: Int,
    )

    /**
     * Turns custom tabs navigation events into NavigationEvent values; codes the mapper turns into
     * null are only logged.
     */
    private class NavigationCallback : BaseCustomTabsCallback() {
        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
            super.onNavigationEvent(navigationEvent, extras)

            Log.d(tag, "[onNavigationEvent] Received a custom tabs navigation event: $navigationEvent (extras=$extras)")

            val mappedEvent = NavigationEventMapper.fromCustomTabsEvent(navigationEvent, extras)
            if (mappedEvent != null) {
                Log.d(tag, "[onNavigationEvent] Converted custom tabs navigation event to common navigation event: `${mappedEvent::class.java.simpleName}` (event=$navigationEvent extras=$extras)")
                // Listeners are called from the task posted through MainThread.post, not inline in
                // this callback.
                MainThread.post {
                    NavigationEventManager.broadcast(mappedEvent)
                }
            }
        }
    }
}

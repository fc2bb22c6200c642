/*
 * Defines the closed set of navigation events that listeners receive; each event carries the page
 * URL, which may be null.
 */
package navigation

sealed interface NavigationEvent {
    data class LoadingStarted(val url: String?) : NavigationEvent
    data class LoadingFinished(val url: String?) : NavigationEvent
    data class LoadingFailed(val url: String?) : NavigationEvent
    data class LoadingAborted(val url: String?) : NavigationEvent
    data class Shown(val url: String?) : NavigationEvent
    data class Hidden(val url: String?) : NavigationEvent
}

package navigation

import android.util.Log

/**
 * Keeps a list of listeners and delivers each broadcast event to them in the order they were
 * added. A listener added twice receives every event twice.
 */
object NavigationEventManager {

    private val listeners: MutableList<Listener> = mutableListOf()
    private val lock = Any()

    fun addListener(listener: Listener) {
        synchronized(lock) { listeners.add(listener) }
    }

    fun removeListener(listener: Listener) {
        synchronized(lock) { listeners.remove(listener) }
    }

    fun broadcast(event: NavigationEvent) {
        Log.d("NavigationEventManager", "[broadcast] event=$event")
        // The list is copied under the lock and called outside it, so a listener can add or remove
        // listeners safely mid-broadcast; such changes only affect later broadcasts.
        val listeners = synchronized(lock) { listeners.toList() }
        listeners.forEach { listener ->
            listener.onEvent(event)
        }
    }

    fun interface Listener {
        fun onEvent(event: NavigationEvent);
    }

}

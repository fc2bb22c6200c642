/*
 * Checks that NavigationEventManager's shared INSTANCE delivers a broadcast event to a listener
 * while it is added and no longer after removeListener.
 */
package navigation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationEventManagerTest {
    @Test
    public void broadcastReachesAnAddedListenerUntilItIsRemoved() {
        List<NavigationEvent> received = new ArrayList<>();
        // Kept in a variable so that removeListener gets the very object that was added.
        NavigationEventManager.Listener listener = received::add;

        NavigationEventManager.INSTANCE.addListener(listener);
        NavigationEventManager.INSTANCE.broadcast(new NavigationEvent.Shown("https://pay.example/checkout"));
        NavigationEventManager.INSTANCE.removeListener(listener);
        NavigationEventManager.INSTANCE.broadcast(new NavigationEvent.Hidden("https://pay.example/checkout"));

        // The expected Shown is a new object, so this relies on NavigationEvent.Shown comparing by
        // its url; the Hidden event sent after removal must not appear.
        assertEquals(Collections.singletonList(new NavigationEvent.Shown("https://pay.example/checkout")), received);
    }
}

/*
 * Runs Runnables later on the main thread through a single Handler bound to the main Looper. The
 * Handler is asynchronous (HandlerCompat.createAsync), so its messages are not held back by sync
 * barriers. The instance is created lazily on the first schedule call.
 */
package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;

final class MainThreadScheduler {
    // region Instance, Creation & Copying
    
    static final class InstanceHolder {
        @NonNull
        public static final MainThreadScheduler instance = new MainThreadScheduler();
    }
    
    private MainThreadScheduler() {
        super();
        
        handler = HandlerCompat.createAsync(Looper.getMainLooper());
    }
    
    // endregion
    
    // region Variables
    
    private final @NonNull Handler handler;
    
    // endregion
    
    // region Functions
    
    @AnyThread
    public static void schedule(@NonNull Runnable handler) {
        // Posts the task even when called on the main thread, so it never runs inline; the return
        // value of post is ignored.
        InstanceHolder.instance.handler.post(handler);
    }
    
    // endregion
}

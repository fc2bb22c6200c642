/*
 * String callbacks through which the plug-in answers Unity: the sign-in outcome and the HMS push
 * token.
 */
package com.obsalia.library;

/**
 * Callbacks into Unity. Unity's scripts implement this interface and hand it in.
 */
public interface NativeLibraryBridge {
    void onGoogleOneTapComplete(String result);

    void onGoogleOneTapFailed(String error);

    void onHmsPushTokenReceived(String token);
}

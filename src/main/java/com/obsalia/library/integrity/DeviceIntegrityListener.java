/*
 * Callback that receives a finished device-integrity result from either provider.
 */
package com.obsalia.library.integrity;

public interface DeviceIntegrityListener {
    void onResult(DeviceIntegrityResult result);
}

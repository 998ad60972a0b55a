package com.pelrivo.breakingpush.libraryconfiguration;

/**
 * Asks the app to request runtime permissions the library needs; the app passes the result on to
 * BreakingPush.onRequestPermissionsResult.
 */
public interface PermissionRequestListener {
    /**
     * requestCode must be passed back unchanged, or the location update is not retried.
     */
    void onPermissionRequest(String[] permissions, int requestCode);
}

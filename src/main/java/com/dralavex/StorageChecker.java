/*
 * Static check to run before touching files on external storage; the class cannot be instantiated.
 */
package com.dralavex;

import android.os.Environment;

public final class StorageChecker {
    private StorageChecker() {
    }

    /** Whether external storage is mounted for reading and writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

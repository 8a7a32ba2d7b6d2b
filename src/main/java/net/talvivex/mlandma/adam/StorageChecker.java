package net.talvivex.mlandma.adam;

import android.os.Environment;

/**
 * Checks the external storage that holds the downloaded files.
 */
public final class StorageChecker {

    /**
     * Check whether external storage is mounted.
     *
     * @return true if external storage is available
     */
    public static boolean isStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

/*
 * Stream helpers: closing a resource without throwing, and copying one stream into another through
 * 2048-byte buffers.
 */
package de.lanlerix.utilities;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {

    private static final String TAG = "IOUtils";

    private static final int BUFFER_SIZE = 2048;

    private IOUtils() {
    }

    public static void closeSilent(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException io) {
                Log.w(TAG, "io error while closing ", io);
            } catch (RuntimeException re) {
                Log.w(TAG, "error while closing ", re);
            }
        }

    }

    /**
     * Returns the number of bytes copied as an int. Both streams are closed through their buffered
     * wrappers even when the copy fails; close errors are logged, not thrown.
     */
    public static int copy(InputStream is, OutputStream os) throws IOException {
        byte[] data = new byte[BUFFER_SIZE];
        int count = 0;
        int read;
        BufferedInputStream origin = new BufferedInputStream(is, BUFFER_SIZE);
        BufferedOutputStream dest = new BufferedOutputStream(os, BUFFER_SIZE);
        try {
            while ((read = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                dest.write(data, 0, read);
                count += read;
            }

            // An explicit flush lets a write failure propagate, because the close in finally would
            // only log it.
            dest.flush();

            return count;
        } finally {
            try {
                dest.close();
            } catch (IOException io) {
                Log.w(TAG, io.getMessage(), io);
            }
            try {
                origin.close();
            } catch (IOException io) {
                Log.w(TAG, io.getMessage(), io);
            }
        }
    }
}

/*
 * Gives the app one random id per installation, kept in a file in the app's files directory. On
 * first use, getDeviceId writes a fresh UUID there if the file is absent, reads the file back and
 * caches the text in a static field. Later calls return the cached value without touching the
 * disk. I/O failures surface as IllegalStateException.
 */
package de.lanlerix.utilities;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * One random id per installation, made on first use and kept in the app's files, so it is gone
 * when the app is uninstalled.
 */
public final class Installation {

    private static final String INSTALLATION = "INSTALLATION";

    /**
     * Null until the first successful getDeviceId; guarded by the class lock of the synchronized
     * method.
     */
    private static String id;

    private Installation() {
    }

    public static synchronized String getDeviceId(Context context) {
        if (id == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                // The id is read back even right after writing, so the id is always the file's
                // contents: 36 characters for a fresh UUID string.
                id = readInstallationFile(installation);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return id;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        try {
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, "UTF-8");
        } finally {
            IOUtils.closeSilent(f);
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            // Only the UUID text is written, with no newline, so reading it back gives exactly
            // that text.
            out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
        } finally {
            IOUtils.closeSilent(out);
        }
    }
}

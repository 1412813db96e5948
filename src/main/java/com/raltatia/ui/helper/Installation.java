package com.raltatia.ui.helper;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Stable per-install identifier: a random UUID written to the app's files dir on first use and read
 * back afterwards, so it lasts until the app is uninstalled or its data cleared.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sId = null;

    /**
     * Synchronized so two first calls cannot both write a file with different UUIDs. The id is
     * then kept for the life of the process. An I/O failure is rethrown unchecked, so callers
     * never get null.
     */
    public synchronized static String id(Context context) {
        if (sId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sId = readInstallationFile(installation);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sId;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile file = new RandomAccessFile(installation, "r");
        try {
            // Reads the whole file. The written UUID text is 36 ASCII characters: hex digits
            // grouped 8-4-4-4-12 with dashes.
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            return new String(bytes, "UTF-8");
        } finally {
            file.close();
        }
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}

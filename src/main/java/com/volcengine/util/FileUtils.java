/*
 * Path helpers that treat a null or whitespace-only string as no file.
 */
package com.volcengine.util;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Null for a null or blank path.
     */
    public static File getFileByPath(final String filePath) {
        return filePath == null || filePath.trim().isEmpty() ? null : new File(filePath);
    }

    public static boolean isFileExists(final String filePath) {
        File file = getFileByPath(filePath);
        // False for a null or blank path, because getFileByPath returns null for it.
        return file != null && file.exists();
    }
}

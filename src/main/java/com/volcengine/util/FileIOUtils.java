/*
 * Reads and writes whole files and app assets as strings or byte arrays, logging I/O failures
 * through AcLog and reporting them with null, an empty string or false instead of exceptions.
 * closeIO is the shared close helper for readFile2String and writeFileFromString, while the other
 * methods rely on try-with-resources. Asset reads take their context from SDKContext.
 */
package com.volcengine.util;

import android.text.TextUtils;
import android.util.Log;

import com.volcengine.androidcloud.common.log.AcLog;
import com.volcengine.common.SDKContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public final class FileIOUtils {

    /**
     * Closes each non-null argument in order; an IOException from one is logged and the remaining
     * ones are still closed.
     */
    public static void closeIO(final Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (null != closeable) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    AcLog.w("FileIOUtils", "close: " + Log.getStackTraceString(e));
                }
            }
        }
    }

    public static String readFile2String(final String filePath) {
        final File file = FileUtils.getFileByPath(filePath);
        byte[] data = null;
        // Existence is checked directly and again through FileUtils on the absolute path; a null
        // or missing file leaves data null, so the method returns null.
        if (file != null && (file.exists() || FileUtils.isFileExists(file.getAbsolutePath()))) {
            ByteArrayOutputStream bos = null;
            BufferedInputStream bis = null;
            try {
                bos = new ByteArrayOutputStream();
                // Copies the file in 512 KiB chunks into an in-memory buffer, so the whole file is
                // held in memory before decoding.
                bis = new BufferedInputStream(new FileInputStream(file), 524288);
                byte[] b = new byte[524288];
                int len;
                while ((len = bis.read(b, 0, 524288)) != -1) {
                    bos.write(b, 0, len);
                }
                data = bos.toByteArray();
            } catch (IOException e) {
                AcLog.w("FileIOUtils", "readFile2BytesByStream: " + Log.getStackTraceString(e));
            } finally {
                closeIO(bis, bos);
            }
        }
        // data is assigned only after the loop finishes, so a read error midway also yields null
        // rather than a partial string.
        if (data == null) return null;
        String ret = "";
        // TextUtils.isEmpty(null) is true, so the bytes are decoded with the platform default
        // charset.
        if (TextUtils.isEmpty(null)) {
            ret = new String(data);
        } else {
            try {
                ret = new String(data, (String) null);
            } catch (UnsupportedEncodingException e) {
                AcLog.w("FileIOUtils", "readFile2String: " + Log.getStackTraceString(e));
            }
        }
        return ret;
    }

    /**
     * Line terminators are dropped, so a two-line asset "a\nb" comes back as "ab"; on any error
     * the text read so far is returned.
     */
    public static String readAssets2String(final String fileName) {
        StringBuilder sb = new StringBuilder();
        try (InputStream is = SDKContext.getContext().getAssets().open(fileName);
             BufferedReader bfReader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = bfReader.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            AcLog.w("FileIOUtils", "readAssets2String: " + Log.getStackTraceString(e));
        }
        return sb.toString();
    }

    public static byte[] readFile2Bytes(final File file) {
        // Returns null for a null or missing file, and also when reading throws.
        if (file == null) return null;
        if (!file.exists()) return null;
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            byte[] data = new byte[is.available()];
            is.read(data);
            return data;
        } catch (IOException e) {
            AcLog.w("FileIOUtils", "readFile2Bytes: " + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Returns false for a null file or byte array or on an I/O failure; append chooses between
     * adding to the file and replacing its content.
     */
    public static boolean writeFileFromBytes(final File file, final byte[] bytes, final boolean append) {
        if (file == null || bytes == null) return false;
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file, append))) {
            os.write(bytes);
            return true;
        } catch (IOException e) {
            AcLog.w("FileIOUtils", "writeFileFromBytes: " + Log.getStackTraceString(e));
            return false;
        }
    }

    public static boolean writeFileFromString(File file,
                                               String content,
                                               boolean append) {

        if (file == null || content == null) return false;
        // Make sure the file exists, creating its parent directories if needed.
        boolean fileReady;
        // An existing path counts as ready only if it is a regular file, so a path naming a
        // directory returns false.
        if (file.exists()) {
            fileReady = file.isFile();
        } else {
            File parentFile = file.getParentFile();
            // A null parent, as for a bare relative name, or a parent that exists but is not a
            // directory leaves fileReady false.
            if (parentFile != null && (parentFile.exists() ? parentFile.isDirectory() : parentFile.mkdirs())) {
                try {
                    fileReady = file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    fileReady = false;
                }
            } else {
                fileReady = false;
            }
        }
        if (!fileReady) {
            Log.e("FileIOUtils", "create file <" + file + "> failed.");
            return false;
        }

        Writer writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file, append));
            writer.write(content);
            // Flushed here, so a failed write to the file returns false.
            writer.flush();
            return true;
        } catch (IOException e) {
            AcLog.w("FileIOUtils", "writeFileFromString: " + Log.getStackTraceString(e));
            return false;
        } finally {
            // Runs on both the success and the failure path, so the writer is closed even when
            // write or flush throws.
            closeIO(writer);
        }
    }
}

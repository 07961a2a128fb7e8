/*
 * Static image helpers for the scanner. They prune and save files under the app's files/imgs
 * folder, decode a content Uri scaled to fit the screen, and convert a CameraX YUV frame into an
 * upright Bitmap. saveBitmapToTempFile and clearOldImages share that folder, so images written for
 * a scan result are later deleted by age.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.util.DisplayMetrics;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ImageUtils {
    /**
     * Deletes only plain files in imgs whose last-modified time is more than two minutes old.
     * Subfolders are left alone, a missing folder does nothing, and any exception is printed and
     * swallowed.
     */
    public static void clearOldImages(Context context) {
        try {
            // This is the same folder that saveBitmapToTempFile writes to.
            File cacheDir = new File(context.getFilesDir() + "/imgs/");
            if (cacheDir.exists() && cacheDir.isDirectory()) {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    long now = System.currentTimeMillis();
                    for (File f : files) {
                        if (f != null && f.exists() && f.isFile()) {
                            long lm = f.lastModified();
                            // For example, a file modified 150000 ms ago gives diff 150000, which
                            // is more than 120000, so it is deleted; one at exactly 120000 ms
                            // stays.
                            long diff = now - lm;

                            // Cached images older than two minutes are removed
                            long delTime = 1000 * 60 * 2;
                            if (diff > delTime) {
                                f.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the image at uri, reduced so it roughly fits the screen, and returns null on any
     * failure. The stream is opened twice because the bounds-only first pass consumes it.
     */
    public static Bitmap decodeSampledBitmap(final Context context, final Uri uri) {
        InputStream in = null;
        InputStream reloadedIn = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);


            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int hh = metrics.heightPixels;
            int ww = metrics.widthPixels;
            int height = options.outHeight;
            int width = options.outWidth;
            // Example: a 4000x3000 image on a 1080x2340 screen gives ceil(3000/2340)=2 and
            // ceil(4000/1080)=4, so inSampleSize is 4. BitmapFactory rounds a sample that is not a
            // power of two down to one.
            int inSampleSize = Math.max((int) Math.ceil(height / (float) hh), (int) Math.ceil(width / (float) ww));


            // A value of 1 or less, including the case where the bounds pass failed and left
            // negative sizes, keeps full resolution.
            if (inSampleSize > 1)
                options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            reloadedIn = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(reloadedIn, null, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (reloadedIn != null)
                    reloadedIn.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Converts a CameraX YUV frame into a Bitmap through an in-memory JPEG at quality 90, then
     * rotates it by rotation degrees when that value is not zero.
     */
    public static Bitmap toRotatedBitmap(final ImageProxy image, final int rotation) {
        final ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        final ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        final ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        final int ySize = yBuffer.remaining();
        final int uSize = uBuffer.remaining();
        final int vSize = vBuffer.remaining();

        // The buffer is sized from the bytes remaining in each plane, not from the frame's width
        // and height.
        final byte[] nv21 = new byte[ySize + uSize + vSize];

        // NV21 layout: Y plane first, then V, then U
        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);

        final YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(nv21.length);
        // YuvImage offers no direct Bitmap conversion, so the full frame is compressed to JPEG and
        // decoded back.
        yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 90, out);
        final byte[] imageBytes = out.toByteArray();
        Bitmap b = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        if (0 != rotation) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            // With filter set to true, the rotated pixels are smoothed; for 90 or 270 degrees the
            // result's width and height are swapped.
            return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        } else {
            return b;
        }
    }

    /**
     * Writes the bitmap into imgs under a unique temp name and returns its file Uri. It returns
     * null if the file cannot be created or written. The timestamp prefix plus createTempFile's
     * random part keep names distinct within the same second.
     */
    public static Uri saveBitmapToTempFile(Context context, final Bitmap picture) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = new File(context.getFilesDir() + "/imgs/");
        if (!storageDir.exists()) {
            // The folder is created on demand, because clearOldImages only reads it and never
            // creates it.
            storageDir.mkdirs();
        }
        File fileOut = null;
        try {
            fileOut = File.createTempFile(imageFileName, ".bmp", storageDir);
            fileOut.setWritable(true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try (FileOutputStream fos = new FileOutputStream(fileOut)) {
            // The data is written as PNG; the quality argument has no effect for this lossless
            // format.
            picture.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return Uri.fromFile(fileOut);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}

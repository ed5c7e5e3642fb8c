package com.oblenix.oblenix.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap helpers for the upload and share paths: decoding a photo at about screen size, reading
 * its EXIF rotation, and saving a bitmap where another app can read it.
 */
public class ImageUtils {

    /** Authority of the FileProvider declared in the manifest; its paths are in res/xml/file_paths. */
    public static final String FILE_PROVIDER = "com.oblenix.oblenix.fileprovider";

    /**
     * Decodes the image at path no larger than needed to fill reqWidth x reqHeight: it first
     * subsamples by powers of two, then scales down to fit the box. An OutOfMemoryError is left to
     * the caller, which retries with a smaller box.
     */
    public static BitmapDrawable getScaledDrawable(Activity activity, String path, float reqWidth, float reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            float scale = Math.min(reqWidth / bitmap.getWidth(), reqHeight / bitmap.getHeight());
            if (scale < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
        }
        return new BitmapDrawable(activity.getResources(), bitmap);
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) that makes the JPEG at path upright; 0 when the
     * file has no EXIF orientation or cannot be read.
     */
    public static int getExifDegreesFromJpeg(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Saves the bitmap as a JPEG named fileName in the app's "share" folder and returns a Uri that
     * the receiving app of a share intent may read. A null bitmap gives null, and a failed write
     * throws, so the caller shares plain text.
     */
    public static Uri createDirectoryAndSaveFile(Activity activity, Bitmap bitmap, String fileName) throws IOException {
        if (bitmap == null) {
            return null;
        }
        File file = new File(appDir(activity, "share"), fileName);
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return shareableUri(activity, file);
    }

    /**
     * A folder of the given name under the app's external files folder, or under its internal one
     * when no external storage is mounted; made if missing. Both roots are in res/xml/file_paths.
     */
    static File appDir(Context context, String name) {
        File dir = context.getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(context.getFilesDir(), name);
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * A Uri another app can open for the file: from API 24 on a file:// Uri may not leave the app,
     * so a content:// Uri from the FileProvider is given there.
     */
    static Uri shareableUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, FILE_PROVIDER, file);
        }
        return Uri.fromFile(file);
    }
}

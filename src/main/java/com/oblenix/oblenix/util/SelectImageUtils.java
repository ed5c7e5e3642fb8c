package com.oblenix.oblenix.util;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import java.io.File;

/**
 * Starts the system pickers and the camera for a result. The picked item comes back in
 * onActivityResult as data.getData(); a photo taken with the camera comes back only as the file
 * whose path takePhoto returned.
 */
public class SelectImageUtils {

    /** Opens a gallery or file picker for one image. */
    public static void pickImage(Activity activity, int requestCode) {
        pick(activity, "image/*", requestCode);
    }

    /** Opens a gallery or file picker for one video. */
    public static void pickVideo(Activity activity, int requestCode) {
        pick(activity, "video/*", requestCode);
    }

    private static void pick(Activity activity, String type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    /**
     * Asks the camera app to write a photo into a new file in the app's "photos" folder and returns
     * that file's absolute path, which the caller keeps until the result arrives.
     */
    public static String takePhoto(Activity activity, int requestCode) {
        File file = new File(ImageUtils.appDir(activity, "photos"), "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUtils.shareableUri(activity, file));
        // The camera app writes through the Uri, so it needs write access to it.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        return file.getAbsolutePath();
    }
}

/*
 * Checks the storage-write and camera permissions needed to take a photo and requests whichever
 * are missing. Below Android M it returns true without checking. From M on it returns true only
 * when both are granted; otherwise it asks for the missing ones under
 * PERMISSION_REQUEST_TAKE_PHOTO and returns false, and the caller learns the outcome later in its
 * permission-result callback with that code.
 */
package com.oblenix.oblenix.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Utility class that wraps access to the runtime permissions API in M and provides basic helper
 * methods.
 */
public class PermissionUtils {

    public final static int PERMISSION_REQUEST_TAKE_PHOTO = 1001;

    public static boolean checkTakePhotoPermissions(Activity c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean WRITE_EXTERNAL_STORAGE = (ContextCompat.checkSelfPermission(c,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);

            boolean CAMERA = (ContextCompat.checkSelfPermission(c,
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED);

            // Stays null when both permissions are granted, which skips the request; for example,
            // camera granted and storage denied yields only the storage permission.
            String targetPermissions[] = null;

            if (WRITE_EXTERNAL_STORAGE) {
                if (!CAMERA) {
                    targetPermissions = new String[]{Manifest.permission.CAMERA};
                }
            } else {
                if (CAMERA) {
                    targetPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                } else {
                    targetPermissions = new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    };
                }
            }

            if (targetPermissions != null) {
                ActivityCompat.requestPermissions(c, targetPermissions, PERMISSION_REQUEST_TAKE_PHOTO);
                return false;
            }
        }
        return true;
    }

}

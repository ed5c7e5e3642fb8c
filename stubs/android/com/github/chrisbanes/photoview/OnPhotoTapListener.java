// Stand-in for PhotoView's OnPhotoTapListener (com.github.chrisbanes.photoview), which is served
// only on AndroidX for this build.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Hears a tap on the picture; x and y are fractions (0..1) of the picture's width and height.
 */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}

// Stand-in for ChatKit's ImageLoader (com.stfalcon.chatkit), which is not served for this build:
// the app supplies it, and the message list calls it for image URLs and non-empty avatars.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/**
 * Loads the picture at a URL into a view of the message list.
 */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}

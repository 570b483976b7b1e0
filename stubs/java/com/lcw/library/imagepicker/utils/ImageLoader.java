/* Stand-in for the image picker library com.lcw.library.imagepicker (not served by any registry):
 * the loader the app supplies to draw the picker's thumbnails. */
package com.lcw.library.imagepicker.utils;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String imagePath);
}

/* Stand-in for the image picker library com.lcw.library.imagepicker (not served by any registry):
 * its FileProvider, under the authority "<package>.provider" with the paths in res/xml/file_paths.xml. */
package com.lcw.library.imagepicker.provider;

import android.content.Context;
import android.support.v4.content.FileProvider;

public class ImagePickerProvider extends FileProvider {

    public static String getFileProviderName(Context context) {
        return context.getPackageName() + ".provider";
    }
}

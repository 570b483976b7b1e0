/* Stand-in for the image viewer library com.hitomi.tilibrary (not served by any registry):
 * the loading indicator, a spinner shown in the middle of the viewer while the image loads. */
package com.hitomi.tilibrary.style.progress;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ProgressBarIndicator {

    /** Adds a centred spinner to the viewer; the viewer hides it when loading ends. */
    public View attach(FrameLayout parent) {
        ProgressBar progressBar = new ProgressBar(parent.getContext());
        parent.addView(progressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return progressBar;
    }
}

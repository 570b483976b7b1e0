/* Stand-in for the image viewer library com.hitomi.tilibrary (not served by any registry):
 * the index indicator, an "n/total" label at the top of the viewer for the page shown. */
package com.hitomi.tilibrary.style.index;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NumberIndexIndicator {

    private TextView text;
    private int total;

    /** Adds the label for the image at index (from 0) out of total. */
    public TextView attach(FrameLayout parent, int index, int total) {
        text = new TextView(parent.getContext());
        this.total = total;
        text.setTextColor(Color.WHITE);
        text.setTextSize(16);
        onPageSelected(index);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = (int) (24 * parent.getResources().getDisplayMetrics().density);
        parent.addView(text, params);
        return text;
    }

    /** Shows the label for the image at index (from 0). */
    public void onPageSelected(int index) {
        text.setText((index + 1) + "/" + total);
    }
}

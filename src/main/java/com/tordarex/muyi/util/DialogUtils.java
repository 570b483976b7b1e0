package com.tordarex.muyi.util;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.tordarex.muyi.R;
import com.kaopiz.kprogresshud.KProgressHUD;

/**
 * One HUD is shared by all callers in an activity. A showMessage call replaces a visible loading spinner instead
 * of stacking on top of it.
 */
public final class DialogUtils {

    private static KProgressHUD LOADING_DIALOG = null;
    // The activity the HUD was created for: another activity (a recreated one) gets a new HUD.
    private static Activity LOADING_ACTIVITY = null;
    // Counts the shows, so a delayed hide only hides the message that it was posted for.
    private static int SHOW_COUNT = 0;

    public static void showLoading(Activity activity) {
        DialogUtils.showLoading(activity, ResUtils.getString(R.string.loading));
    }

    public static void showLoading(Activity activity, String label) {
        // The HUD is bound to the activity passed when it was created. Later calls from that
        // activity reuse it until hideLoading clears it.
        if (null == LOADING_DIALOG || LOADING_ACTIVITY != activity) {
            LOADING_DIALOG = KProgressHUD.create(activity);
            LOADING_ACTIVITY = activity;
        }
        SHOW_COUNT++;
        LOADING_DIALOG.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(label)
                .setSize(100, 110)
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f);
        LOADING_DIALOG.show();
    }

    public static void showMessage(Activity activity, String message) {
        DialogUtils.showMessage(activity, message, 0);
    }

    public static void showMessage(Activity activity, String message, int hideDelay) {
        if (null == LOADING_DIALOG || LOADING_ACTIVITY != activity) {
            LOADING_DIALOG = KProgressHUD.create(activity);
            LOADING_ACTIVITY = activity;
        }
        final int shown = ++SHOW_COUNT;
        View view = new View(activity);
        view.setVisibility(View.GONE);
        LOADING_DIALOG.setCustomView(view)
                .setLabel(message)
                .setSize(120, 70)
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f);
        LOADING_DIALOG.show();
        // hideDelay is in milliseconds. Zero or a negative value keeps the message until
        // hideLoading is called. A show in the meantime keeps the HUD up.
        if (hideDelay > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shown == SHOW_COUNT) {
                        DialogUtils.hideLoading();
                    }
                }
            }, hideDelay);
        }
    }

    public static void hideLoading() {
        if (null != LOADING_DIALOG && LOADING_DIALOG.isShowing()) {
            LOADING_DIALOG.dismiss();
            // Clearing the field makes the next show create a fresh HUD for the activity passed
            // then.
            LOADING_DIALOG = null;
            LOADING_ACTIVITY = null;
        }
    }
}

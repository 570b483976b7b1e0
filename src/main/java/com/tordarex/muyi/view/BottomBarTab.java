/*
 * Builds its views in code: a vertical column with a 24dp icon and a 12sp title that fills the
 * tab, and a red rounded count label laid over the top. Every setter for a colour, a bitmap or the
 * selected state ends in updateState, which repaints the title and icon for the current state, so
 * the setters may be called in any order. The count label does not depend on the state and shows
 * only for counts above zero.
 */
package com.tordarex.muyi.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab of the bottom bar: an icon above a title, and a small unread count over the icon.
 * The selected state shows the selected colour and bitmap, the normal state the normal ones;
 * without a selected bitmap the normal one serves both, and without any bitmap the icon resource
 * is tinted with the state's colour.
 */
public class BottomBarTab extends FrameLayout {
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mUnreadView;
    private int mUnreadCount;
    /**
     * Drawn only when no bitmap applies, and then tinted with the current state's colour.
     */
    private int mIconResId;
    /**
     * Both colours start at 0, which is fully transparent, so the title and a tinted icon stay
     * invisible until the colours are set.
     */
    private int mNormalColor;
    private int mSelectedColor;
    private Bitmap mNormalBitmap;
    private Bitmap mSelectedBitmap;

    public BottomBarTab(Context context, int iconResId, CharSequence title) {
        super(context);
        mIconResId = iconResId;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);

        mIcon = new ImageView(context);
        mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(mIcon, new LinearLayout.LayoutParams(dp(24), dp(24)));

        mTitle = new TextView(context);
        mTitle.setText(title);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        content.addView(mTitle, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        GradientDrawable dot = new GradientDrawable();
        dot.setColor(Color.RED);
        dot.setCornerRadius(dp(8));
        mUnreadView = new TextView(context);
        mUnreadView.setBackground(dot);
        mUnreadView.setTextColor(Color.WHITE);
        mUnreadView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        mUnreadView.setGravity(Gravity.CENTER);
        mUnreadView.setMinWidth(dp(16));
        mUnreadView.setPadding(dp(4), 0, dp(4), 0);
        mUnreadView.setVisibility(View.GONE);
        // The label starts at the top centre and is shifted 20dp right and 2dp down, so it lies to
        // the right of the tab's centre line.
        LayoutParams countParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        countParams.leftMargin = dp(20);
        countParams.topMargin = dp(2);
        addView(mUnreadView, countParams);

        // Paints the starting normal state: with no bitmap set yet, it shows the resource icon
        // tinted with the normal colour.
        updateState();
    }

    private int dp(float value) {
        // Converts dp to pixels by the screen density, rounded; for example, 24dp at density 2.0
        // gives 48 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setTabNormalColor(int color) {
        mNormalColor = color;
        updateState();
    }

    public void setTabSelectedColor(int color) {
        mSelectedColor = color;
        updateState();
    }

    public void setTabNormalBitmap(Bitmap bitmap) {
        mNormalBitmap = bitmap;
        updateState();
    }

    public void setTabSelectedBitmap(Bitmap bitmap) {
        mSelectedBitmap = bitmap;
        updateState();
    }

    @Override
    public void setSelected(boolean selected) {
        // super runs first so that isSelected() inside updateState already reports the new state.
        super.setSelected(selected);
        updateState();
    }

    public void setUnreadCount(int count) {
        mUnreadCount = count;
        // The text is set for every count, but the label is visible only for counts above zero; 0
        // or a negative count hides it.
        mUnreadView.setText(String.valueOf(count));
        mUnreadView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    private void updateState() {
        int color = isSelected() ? mSelectedColor : mNormalColor;
        mTitle.setTextColor(color);
        // A selected tab without a selected bitmap falls back to the normal bitmap; for example,
        // selected with only a normal bitmap set shows that bitmap, untinted.
        Bitmap bitmap = isSelected() && mSelectedBitmap != null ? mSelectedBitmap : mNormalBitmap;
        if (bitmap != null) {
            // A bitmap is drawn untinted, so any filter left over from the resource icon is
            // cleared.
            mIcon.clearColorFilter();
            mIcon.setImageBitmap(bitmap);
        } else {
            mIcon.setImageResource(mIconResId);
            mIcon.setColorFilter(color);
        }
    }
}

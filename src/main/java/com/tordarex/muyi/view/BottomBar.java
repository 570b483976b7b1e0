package com.tordarex.muyi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A horizontal bar of BottomBarTabs sharing the width equally. The first tab added starts
 * selected; a tap on a tab selects it as setCurrentItem does.
 */
public class BottomBar extends LinearLayout {
    private int mCurrentPosition = 0;
    private OnTabSelectedListener mListener;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(BottomBarTab tab) {
        final int position = getChildCount();
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(position);
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        if (position == 0) {
            mCurrentPosition = 0;
            tab.setSelected(true);
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        mListener = listener;
    }

    public int getItemCount() {
        return getChildCount();
    }

    public BottomBarTab getItem(int index) {
        return (BottomBarTab) getChildAt(index);
    }

    /**
     * Selects the tab at position as a tap would: the listener hears onTabReselected for the tab
     * already selected, else onTabSelected(position, prePosition) and onTabUnselected(prePosition).
     */
    public void setCurrentItem(int position) {
        int prePosition = mCurrentPosition;
        if (position == prePosition) {
            if (mListener != null) {
                mListener.onTabReselected(position);
            }
            return;
        }
        getItem(prePosition).setSelected(false);
        getItem(position).setSelected(true);
        mCurrentPosition = position;
        if (mListener != null) {
            mListener.onTabSelected(position, prePosition);
            mListener.onTabUnselected(prePosition);
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int position, int prePosition);

        void onTabUnselected(int position);

        void onTabReselected(int position);
    }
}

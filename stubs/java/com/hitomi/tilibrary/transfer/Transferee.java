/* Stand-in for the image viewer library com.hitomi.tilibrary (not served by any registry):
 * a full-screen dialog paging through the images of the list, each loaded through
 * universal-image-loader (which the caller initialises), with the indicators and a long-press
 * listener. */
package com.hitomi.tilibrary.transfer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class Transferee {

    public interface OnTransfereeLongClickListener {
        void onLongClick(ImageView imageView, int pos);
    }

    private final Context context;
    private TransferConfig config;

    private Transferee(Context context) {
        this.context = context;
    }

    public static Transferee getDefault(Context context) {
        return new Transferee(context);
    }

    public Transferee apply(TransferConfig config) {
        this.config = config;
        return this;
    }

    public void show() {
        // A tap on an image does nothing in this stub, and only the back key closes the
        // full-screen dialog, whereas the library's viewer closes when an image is tapped.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);

        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return config.sourceImageList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = createPage(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(config.nowThumbnailIndex);
        root.addView(pager, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (config.indexIndicator != null) {
            config.indexIndicator.attach(root, config.nowThumbnailIndex, config.sourceImageList.size());
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    config.indexIndicator.onPageSelected(position);
                }
            });
        }
        dialog.setContentView(root);
        dialog.show();
    }

    /** A page of the pager: the image at position, with its own spinner while it loads. */
    private View createPage(final int position) {
        FrameLayout page = new FrameLayout(context);
        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        page.addView(imageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (config.longClickListener != null) {
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    config.longClickListener.onLongClick(imageView, position);
                    return true;
                }
            });
        }
        final View progress = config.progressIndicator == null ? null : config.progressIndicator.attach(page);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(config.missPlaceHolder)
                .showImageForEmptyUri(config.missPlaceHolder)
                .showImageOnFail(config.errorPlaceHolder)
                .build();
        ImageLoader.getInstance().displayImage(config.sourceImageList.get(position), imageView, options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        hide(progress);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        hide(progress);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        hide(progress);
                    }
                });
        return page;
    }

    private static void hide(View progress) {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }
}

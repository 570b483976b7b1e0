/* Stand-in for the image viewer library com.hitomi.tilibrary (not served by any registry):
 * a full-screen dialog showing one image of the list, loaded through universal-image-loader
 * (which the caller initialises), with the indicators and a long-press listener. */
package com.hitomi.tilibrary.transfer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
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
        final int index = config.nowThumbnailIndex;
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);

        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(imageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (config.longClickListener != null) {
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    config.longClickListener.onLongClick(imageView, index);
                    return true;
                }
            });
        }

        final View progress = config.progressIndicator == null ? null : config.progressIndicator.attach(root);
        if (config.indexIndicator != null) {
            config.indexIndicator.attach(root, index, config.sourceImageList.size());
        }
        dialog.setContentView(root);
        dialog.show();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(config.missPlaceHolder)
                .showImageForEmptyUri(config.missPlaceHolder)
                .showImageOnFail(config.errorPlaceHolder)
                .build();
        ImageLoader.getInstance().displayImage(config.sourceImageList.get(index), imageView, options,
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
    }

    private static void hide(View progress) {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }
}

/*
 * Saves images or a single video named by the page into the device album. On API 23 and above,
 * handle first checks for storage write permission and only requests it, with code 167, when it is
 * missing. Otherwise it shows a loading dialog and branches on Type. For "video" it downloads the
 * first URL with OkHttp. For any other type it saves the images one at a time from a queue: each
 * is loaded as a bitmap with Glide and written by AppUtils.saveImageToAlbum. The next image is
 * requested only from the previous one's callback, so saveImageQueue is the state shared across
 * those calls. Each saved file is announced with a media scanner broadcast.
 */
package com.tordarex.muyi.webhandler;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.tordarex.muyi.util.AppUtils;
import com.tordarex.muyi.util.DialogUtils;
import com.tordarex.muyi.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SaveToAlbumAction extends WebAction {

    public static final String MYSaveToAlbumActionKey = "SaveToAlbum";

    /**
     * URLs still waiting to be saved; the head entry is the one being loaded, and each image run
     * in handle replaces the list.
     */
    private List<String> saveImageQueue;

    @Override
    public void handle() {

        // 6.0以下没有动态权限认证
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(getTargetFragment().getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // handle returns after the request, so nothing is saved during this call.
            ActivityCompat.requestPermissions(getTargetFragment().getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    167);
        } else {
            List<String> urls = (List<String>) getData().get("Urls");
            String album = getData().getString("Album");
            String type = getData().getString("Type");
            DialogUtils.showLoading(getTargetFragment().getActivity(), "保存中");

            // The match ignores case; a null or any other Type takes the image path.
            if ("video".equalsIgnoreCase(type)) {
                // Only the first URL is used for a video; an empty or missing list just closes the
                // loading dialog.
                if (urls != null && urls.size() > 0) {
                    String url = urls.get(0);
                    requestSaveVideo(url, album, getTargetFragment());
                } else {
                    DialogUtils.hideLoading();
                }
            } else {
                // A copy is taken so that removing saved entries does not change the list held in
                // the action data.
                saveImageQueue = urls != null ? new ArrayList<>(urls) : new ArrayList<String>();
                if (saveImageQueue.size() > 0) {
                    requestSaveImage(saveImageQueue.get(0), album, getTargetFragment());
                } else {
                    DialogUtils.hideLoading();
                }
            }
        }
    }

    private void requestSaveImage(String imageUrl, String album, final SupportFragment targetFragment) {

        Glide.with(targetFragment)
                .asBitmap()
                .load(imageUrl)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        File imageFile = AppUtils.saveImageToAlbum(resource, album);
                        // 扫描文件
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile));
                        targetFragment.getActivity().sendBroadcast(scanIntent);
                        // remove deletes the first equal entry, so a URL listed twice, as in [a,
                        // b, a], is saved twice.
                        saveImageQueue.remove(imageUrl);

                        // The dialog closes and the success toast shows only once the queue is
                        // empty.
                        if (saveImageQueue.size() < 1) {
                            DialogUtils.hideLoading();
                            ToastUtils.show(targetFragment.getActivity(), "保存成功");
                        } else {
                            requestSaveImage(saveImageQueue.get(0), album, targetFragment);
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // An image that cannot be loaded is reported and skipped; the rest are
                        // still saved.
                        super.onLoadFailed(errorDrawable);
                        saveImageQueue.remove(imageUrl);
                        DialogUtils.showMessage(targetFragment.getActivity(), "图片加载失败", 1500);
                        if (saveImageQueue.size() > 0) {
                            // Moves on to the new head of the queue, as onResourceReady does after
                            // a save.
                            requestSaveImage(saveImageQueue.get(0), album, targetFragment);
                        }
                    }
                });
    }

    private void requestSaveVideo(String videoUrl, String album, final SupportFragment targetFragment) {
        // A new client is built for each download.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(videoUrl)
                .build();
        Call call = client.newCall(request);
        // OkHttp runs these callbacks on a background thread, so every dialog, toast and broadcast
        // step is posted with runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                targetFragment.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        DialogUtils.showMessage(targetFragment.getActivity(), "下载失败", 1500);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A failed HTTP status closes the response without reading the body.
                if (!response.isSuccessful()) {
                    response.close();
                    targetFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            DialogUtils.showMessage(targetFragment.getActivity(), "下载失败", 1500);
                        }
                    });
                } else {
                    // The file name is the last path segment of the request that produced the
                    // response, for example "clip.mp4" from ".../media/clip.mp4?x=1"; it stays
                    // empty only if there are no segments.
                    List<String> paths = response.request().url().pathSegments();
                    String name = "";
                    if (paths.size() > 0) {
                        name = paths.get(paths.size() - 1);
                    }

                    // The body is read on the callback thread by saveVideoToAlbum, and the stream
                    // is closed after it returns.
                    InputStream is = response.body().byteStream();

                    final File videoFile = AppUtils.saveVideoToAlbum(is, album, name);
                    is.close();
                    targetFragment.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // 扫描视频文件,将其添加到媒体库
                            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile));
                            targetFragment.getActivity().sendBroadcast(scanIntent);
                            DialogUtils.hideLoading();
                            ToastUtils.show(targetFragment.getActivity(), "保存成功");
                        }
                    });
                }
            }
        });

    }

}

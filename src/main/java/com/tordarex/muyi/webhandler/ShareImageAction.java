/*
 * Saves one video or a list of images named by the page to the device's album, copies the
 * description to the clipboard, and then offers the saved media to the system share sheet. handle
 * reads the request, shows a loading dialog and chooses a path by Type. For a video,
 * requestShareVideo downloads the first URL with OkHttp. For images, requestShareImage loads them
 * one at a time with Glide. The image path shares state through two fields: shareImageQueue holds
 * the URLs still to load, and shareImages collects a Uri for each saved image. Each Glide callback
 * starts the next load, and when the queue empties, a confirm dialog sends every collected Uri in
 * one share intent.
 */
package com.tordarex.muyi.webhandler;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.tordarex.muyi.util.AppUtils;
import com.tordarex.muyi.util.DialogUtils;
import com.tordarex.muyi.util.StringUtils;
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

public class ShareImageAction extends WebAction {
    public static final String MYShareImageActionKey = "ShareImage";

    /**
     * URLs of images not yet loaded, copied from the request so that removing entries leaves the
     * page's data untouched. Its head is always the image being loaded. The list is rebuilt on
     * each handle call.
     */
    private List<String> shareImageQueue;
    /**
     * Uris of saved images in the order they finished loading, passed whole as EXTRA_STREAM once
     * the queue is empty. It is declared as ArrayList because putParcelableArrayListExtra requires
     * that type.
     */
    private ArrayList<Uri> shareImages;

    @Override
    public void handle() {
        // On Android 6.0 and above, writing to the album needs a runtime grant. Without it, handle
        // asks for the grant and returns without saving anything, and nothing in this class
        // resumes the share after the user answers.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && ContextCompat.checkSelfPermission(getTargetFragment().getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getTargetFragment().getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 167);
            return;
        }
        final List<String> urls = (List<String>) getData().get("Urls");
        final String desc = getData().getString("Desc");
        String album = getData().getString("Album");
        final String type = getData().getString("Type");

        // A missing Album falls back to a fixed default name, so the save helpers never receive a
        // null album.
        if (album == null) {
            album = "商品图片";
        }

        // The loading dialog is hidden once the share dialog is shown, or at once when there is
        // nothing to save.
        DialogUtils.showLoading(getTargetFragment().getActivity(), "保存中");

        // Type is compared ignoring case, so "Video" also takes this path. Any other value,
        // including null, is treated as images. A video request uses only its first URL.
        if ("video".equalsIgnoreCase(type)) {
            if (urls != null && urls.size() > 0) {
                String url = urls.get(0);
                requestShareVideo(url, desc, album, getTargetFragment());
            } else {
                DialogUtils.hideLoading();
            }
        }
        else {
            // A null Urls list becomes an empty queue, which ends at once in the else branch
            // below.
            shareImageQueue = urls != null ? new ArrayList<>(urls) : new ArrayList<String>();
            // The capacity is the image count, since each successful load adds one Uri.
            shareImages = new ArrayList<>(shareImageQueue.size());

            if (shareImageQueue.size() > 0) {
                // Only the head is requested here. Each callback chains the next load, so at most
                // one load touches the two fields at a time.
                requestShareImage(shareImageQueue.get(0), desc, album, getTargetFragment());
            } else {
                DialogUtils.hideLoading();
            }
        }
    }

    /**
     * Loads one image as a Bitmap tied to the fragment's lifecycle, saves it and records its Uri.
     * It then either loads the new head of the queue or, when the queue is empty, copies the text
     * and shows the share dialog. imageUrl must be present in shareImageQueue, since it is removed
     * by index after the save.
     */
    private void requestShareImage(final String imageUrl, final String desc, final String album, final SupportFragment targetFragment) {
        Glide.with(targetFragment).asBitmap().load(imageUrl).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                // saveImageToAlbum returns the written file, which both the scan broadcast and the
                // MediaStore lookup below rely on.
                File file = AppUtils.saveImageToAlbum(bitmap, album);

                // 通知图库更新
                Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                // The scan broadcast asks the media scanner to index the new file so that it
                // appears in the gallery.
                targetFragment.getActivity().sendBroadcast(localIntent);

                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String filePath = file.getAbsolutePath();
                    Cursor cursor = AppUtils.getContext().getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ",
                            new String[]{filePath}, null);
                    // If the file is already indexed, its row id gives the Uri; for example, id 42
                    // yields the images table Uri ending in /42. Otherwise a row holding only the
                    // file path is inserted and the returned Uri is used. If the file does not
                    // exist, uri stays null and null is added to the list.
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
                    } else if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        uri = AppUtils.getContext().getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // The cursor is closed whichever branch ran, including when it had no rows.
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    uri = Uri.fromFile(file);
                }

                shareImages.add(uri);

                // indexOf finds the first equal URL. With duplicate URLs, one copy is removed per
                // load, so each copy is still saved once and the Uri count matches the number of
                // images loaded.
                int index = shareImageQueue.indexOf(imageUrl);
                shareImageQueue.remove(index);
                // An empty queue means this was the last image, so the clipboard, dialog and share
                // steps run once per batch.
                if (shareImageQueue.size() < 1) {
                    // The description is copied only when it is non-empty, so an empty Desc leaves
                    // the clipboard unchanged.
                    if (StringUtils.isNotEmpty(desc)) {
                        ClipData clip = ClipData.newPlainText("text", desc);
                        ClipboardManager clipboard = (ClipboardManager) targetFragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(clip);
                    }

                    // Sharing waits until the user confirms the dialog, which tells them the media
                    // is in the album and the text is on the clipboard.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(targetFragment.getActivity());
                    builder.setMessage("√图片已经保存到相册\n√分享文本已经复制到剪贴板\n\n\n请在微信发表朋友圈时：\n①选择相册图片\n②长按文本框粘帖分享文本");
                    builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent share_intent = new Intent();
                            share_intent.setAction(Intent.ACTION_SEND_MULTIPLE);//设置分享行为
                            share_intent.setType("image/*");  //设置分享内容的类型
                            // All saved images travel in one ACTION_SEND_MULTIPLE intent as a list
                            // of Uris.
                            share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareImages);
                            share_intent.putExtra(Intent.EXTRA_SUBJECT, desc);
                            share_intent.putExtra(Intent.EXTRA_TEXT, desc);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // Grants the receiving app access to the content Uris carried by
                                // this intent.
                                share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }
                            // Wrapping the intent in a chooser makes the system ask for a target
                            // app every time.
                            share_intent = Intent.createChooser(share_intent, "分享到");
                            targetFragment.getActivity().startActivity(share_intent);
                        }
                    });
                    builder.show();
                    DialogUtils.hideLoading();
                }
                else {
                    // The next load starts only after this image is saved, so images are saved in
                    // queue order.
                    requestShareImage(shareImageQueue.get(0), desc, album, targetFragment);
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // An image that cannot be loaded is reported and skipped; the rest are still saved
                // and shared.
                super.onLoadFailed(errorDrawable);
                // Removing by value takes out the first matching URL, the same entry the success
                // path would drop.
                shareImageQueue.remove(imageUrl);
                DialogUtils.showMessage(targetFragment.getActivity(), "图片加载失败", 1500);
                if (shareImageQueue.size() > 0) {
                    requestShareImage(shareImageQueue.get(0), desc, album, targetFragment);
                }
            }
        });
    }

    /**
     * Downloads a video with a new OkHttpClient on OkHttp's worker thread and writes the stream
     * into the album. It then switches to the UI thread to index the file, copy the text and show
     * the share dialog.
     */
    private void requestShareVideo(final String videoUrl, final String desc, final String album, final SupportFragment targetFragment) {
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder().url(videoUrl).build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures arrive off the main thread, so the message is posted through
                // runOnUiThread.
                e.printStackTrace();
                targetFragment.getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        DialogUtils.showMessage(targetFragment.getActivity(), "下载失败", 1500);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any response that is not successful goes to the else branch and is reported as a
                // failed download.
                if (response.isSuccessful()) {
                    List<String> pathList = response.request().url().pathSegments();
                    String filename = "";
                    if (pathList.size() > 0) {
                        filename = pathList.get(pathList.size()-1);
                    }

                    final InputStream inputStream = response.body().byteStream();
                    // The body is read and written here, on the worker thread, before any UI work,
                    // and the stream is closed once saving returns.
                    final File file = AppUtils.saveVideoToAlbum(inputStream, album, filename);
                    inputStream.close();
                    // The broadcast, MediaStore access, clipboard and dialog all run on the UI
                    // thread.
                    targetFragment.getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            // 通知图库更新
                            Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                            targetFragment.getActivity().sendBroadcast(localIntent);

                            Uri uri = null;
                            // This follows the same lookup-or-insert steps as the image path but
                            // against the video table. The _ID and DATA names taken from the image
                            // class are the same column strings as the video ones.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                String filePath = file.getAbsolutePath();
                                Cursor cursor = AppUtils.getContext().getContentResolver().query(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        new String[]{MediaStore.Images.Media._ID},
                                        MediaStore.Images.Media.DATA + "=? ",
                                        new String[]{filePath}, null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                                    uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
                                } else if (file.exists()) {
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Video.Media.DATA, filePath);
                                    uri = AppUtils.getContext().getContentResolver().insert(
                                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                            } else {
                                uri = Uri.fromFile(file);
                            }

                            if (StringUtils.isNotEmpty(desc)) {
                                ClipData clip = ClipData.newPlainText("text", desc);
                                ClipboardManager clipboard = (ClipboardManager) targetFragment.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(clip);
                            }

                            // A final copy lets the click listener use the Uri chosen above.
                            final Uri shareUri = uri;

                            final AlertDialog.Builder builder = new AlertDialog.Builder(targetFragment.getActivity());
                            builder.setMessage("√视频已经保存到相册\n√分享文本已经复制到剪贴板\n\n\n请在微信发表朋友圈时：\n①选择相册视频\n②长按文本框粘帖分享文本");
                            builder.setPositiveButton("确定",new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent share_intent = new Intent();
                                    share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
                                    share_intent.setType("video/*");  //设置分享内容的类型
                                    // A single video is sent as one Uri with ACTION_SEND.
                                    share_intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                                    share_intent.putExtra(Intent.EXTRA_SUBJECT, desc);
                                    share_intent.putExtra(Intent.EXTRA_TEXT, desc);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    }
                                    share_intent = Intent.createChooser(share_intent, "分享到");
                                    targetFragment.getActivity().startActivity(share_intent);
                                }
                            });
                            builder.show();

                            DialogUtils.hideLoading();
                        }
                    });
                } else {
                    // The failed response is closed to release its connection before the message
                    // is shown.
                    response.close();
                    targetFragment.getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            DialogUtils.showMessage(targetFragment.getActivity(), "下载失败", 1500);
                        }
                    });
                }
            }
        });
    }
}
